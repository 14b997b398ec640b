package app.http

// One HTTP response: status, header list, body, whether the body was read whole, the length the
// reply announced, the time it took and the URI it came from after redirects.
class HttpResponse(
    val statusCode: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
    val complete: Boolean,
    val contentLength: Long,
    val durationMs: Long,
    val finalUri: String,
) {
    // The value of the first header with this name, ignoring case.
    fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
}
