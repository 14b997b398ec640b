package com.altatix.codewriter

// Who wrote a file through the file service.
enum class Author { USER }
