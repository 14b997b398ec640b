package app.http

// An error carrying an HTTP status code.
class StatusException(val code: Int, message: String) : RuntimeException(message)
