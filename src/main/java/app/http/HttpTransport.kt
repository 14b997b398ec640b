package app.http

// Sends a request and returns its response.
interface HttpTransport : AutoCloseable {
    suspend fun send(request: RequestSpec): HttpResponse
    // Forgets the cookies kept under a cookie key; does nothing by default.
    fun clearCookies(cookieKey: String) {}
    /**
     * Does nothing unless an implementation overrides it.
     */
    override fun close() {}
}
