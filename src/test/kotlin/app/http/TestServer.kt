/*
 * Runs a JDK HTTP server for the tests, mapping each path to a handler. reply writes headers,
 * status and body in the order HttpExchange needs.
 */
package app.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

// A JDK HTTP server on this machine's loopback address, at a port the system picks.
class TestServer : AutoCloseable {
    /**
     * The server starts at once, so base is usable as soon as the object exists.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { start() }
    val base = "http://127.0.0.1:${server.address.port}"

    fun handle(path: String, handler: (HttpExchange) -> Unit) {
        // use closes each exchange once the handler returns, even if it throws.
        server.createContext(path) { exchange -> exchange.use(handler) }
    }

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(status: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // A length of -1 tells HttpExchange there is no body, and any other length is sent as a fixed
    // length.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
