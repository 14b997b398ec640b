/*
 * Checks JvmHttpEngine against a TestServer on the loopback address. It covers cookies kept per
 * cookie key, redirects followed only on request, bodies cut at a byte cap, and the message given
 * when nothing listens. JUnit makes a fresh instance for each test, so each test gets its own
 * server and engine, and both are closed after it.
 */
package app.http

import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JvmHttpEngineTest {
    /**
     * /set sets a cookie and /get echoes the Cookie header, or "none" when it is absent. /from
     * redirects to /get, and /big replies with as many "x" characters as the number in its query.
     */
    private val server = TestServer().apply {
        handle("/set") { it.reply(200, "", "Set-Cookie" to "s=1; Path=/") }
        handle("/get") { it.reply(200, it.requestHeaders.getFirst("Cookie") ?: "none") }
        handle("/from") { it.reply(302, "", "Location" to "/get") }
        handle("/big") { it.reply(200, "x".repeat(it.requestURI.query.toInt())) }
    }
    /**
     * The 10-byte cap cuts /big?100 short, while /big?10 fits it exactly.
     */
    private val engine = JvmHttpEngine(maxBodyBytes = 10)

    @AfterEach
    fun close() {
        engine.close()
        server.close()
    }

    /**
     * runBlocking bridges the suspending send. The follow and key arguments feed the redirect flag
     * and the cookie key of each RequestSpec.
     */
    private fun send(path: String, key: String = "a", follow: Boolean = true) = runBlocking {
        engine.send(RequestSpec("GET", URI(server.base + path), emptyList(), null, 5_000, follow, key))
    }

    @Test
    fun `keeps cookies per key until they are forgotten`() {
        send("/set")
        assertEquals("s=1", String(send("/get").body))
        assertEquals("none", String(send("/get", key = "b").body))
        // The cookie is still sent when redirects are off, so the jar does not depend on the
        // redirect setting.
        assertEquals("s=1", String(send("/get", follow = false).body))
        // Only the cookies of key "a" are dropped here.
        engine.clearCookies("a")
        assertEquals("none", String(send("/get").body))
    }

    @Test
    fun `follows a redirect only when the request says so`() {
        val followed = send("/from")
        assertEquals(200, followed.statusCode)
        // finalUri is the address after the redirect, not the one asked for.
        assertEquals(server.base + "/get", followed.finalUri)
        assertEquals(302, send("/from", follow = false).statusCode)
    }

    @Test
    fun `cuts a body past the cap and flags it`() {
        val cut = send("/big?100")
        assertEquals(10, cut.body.size)
        assertFalse(cut.complete)
        // contentLength keeps the 100 bytes the server declared, even though the body holds only
        // 10.
        assertEquals(100L, cut.contentLength)
        // A body of exactly the cap counts as complete, so the cap is inclusive.
        assertTrue(send("/big?10").complete)
        // This swaps the server's port for 1 and keeps the same host.
        val closed = server.base.substringBeforeLast(':') + ":1"
        val refused = assertThrows<IllegalStateException> {
            runBlocking { engine.send(RequestSpec("GET", URI("$closed/"), emptyList(), null, 5_000, true, "a")) }
        }
        // A refused connection surfaces as IllegalStateException, with a message naming the host
        // and port.
        assertEquals("Nothing is listening at 127.0.0.1:1: is the app running?", refused.message)
    }
}
