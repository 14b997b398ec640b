package app.http

// One HTTP response: status, header list, body and timing.
class HttpResponse(
    val statusCode: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
    val streamed: Boolean,
    val startedAt: Long,
    val endedAt: Long,
    val reason: String,
) {
    // The value of the first header with this name, ignoring case.
    fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
}
