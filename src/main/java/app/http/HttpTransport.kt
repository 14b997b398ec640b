package app.http

// Sends a request and returns its response.
interface HttpTransport : AutoCloseable {
    suspend fun send(request: RequestSpec): HttpResponse
    // Receives a message; does nothing by default.
    fun onMessage(message: String) {}
    /**
     * Does nothing unless an implementation overrides it.
     */
    override fun close() {}
}
