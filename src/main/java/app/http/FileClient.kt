package app.http

import com.altatix.codewriter.Author

// The host app's file service; paths are relative to the open folder.
interface FileClient {
    // Throws FileApiException 404 when there is no such file.
    suspend fun readFile(path: String): FileContent

    // Throws FileApiException 409 when the file exists.
    suspend fun createFile(path: String, text: String, author: Author)

    // Throws FileApiException 409 when the file has changed since [version] was read.
    suspend fun saveFile(path: String, text: String, version: Long)
}

// A file's text and the version it was read at.
class FileContent(val text: String, val version: Long)

class FileApiException(val code: Int, message: String) : Exception(message)
