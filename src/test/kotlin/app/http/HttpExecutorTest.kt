/*
 * Tests HttpExecutor end to end against a local TestServer, with a real JvmHttpEngine and an
 * SQLite history in a temporary folder. One call checks template resolution, bearer auth, checks
 * and reply headers, and that the history copy is masked; another covers a refused connection and
 * a missing variable. Each test closes the history, engine and server afterwards.
 */
package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import com.altatix.client.apiclient.RequestCheck
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HttpExecutorTest {
    @TempDir
    lateinit var dir: Path

    private val server = TestServer().apply {
        // /echo answers 201 with the Authorization header and the sent body inside JSON, plus an
        // X-Request-Id of "r1".
        handle("/echo") {
            val sent = String(it.requestBody.readAllBytes())
            it.reply(201, """{"auth":"${it.requestHeaders.getFirst("Authorization")}","got":$sent}""", "Content-Type" to "application/json", "X-Request-Id" to "r1")
        }
    }
    private val engine = JvmHttpEngine()
    private val history by lazy { SqliteHistoryStore(dir.resolve("history.db")) }
    private val variables by lazy {
        // Naming token as a secret makes its value "tok-secret" appear as "•••" in history.
        TemplateResolver(listOf(mapOf("base" to server.base, "token" to "tok-secret", "name" to "ann")), setOf("token"), "environment dev")
    }

    @AfterEach
    fun close() {
        history.close()
        engine.close()
        server.close()
    }

    @Test
    fun `sends with a secret token, checks the reply and keeps it masked in history`() = runBlocking {
        val request = ApiClientRequest(
            method = "POST",
            url = "{{base}}/echo?t={{token}}",
            auth = RequestAuth(kind = "bearer", token = "{{token}}"),
            body = RequestBody(kind = "json", text = """{"name":"{{name}}"}"""),
            checks = listOf(
                RequestCheck(kind = "status", value = "201"),
                RequestCheck(kind = "json", path = "$.got.name", op = "equals", value = "ann"),
                RequestCheck(kind = "header", path = "x-request-id", op = "equals", value = "r2"),
            ),
        )
        val sent = HttpExecutor(engine, history).execute(request, HttpExecutor.RequestContext(variables, "project"))
        val response = sent.response
        assertEquals(201, response.status)
        assertEquals("""{"auth":"Bearer tok-secret","got":{"name":"ann"}}""", response.body)
        // The header check expects "r2" but the server sent "r1"; it fails as a check, and error
        // stays null.
        assertEquals(listOf(true, true, false), response.checks.map { it.passed })
        assertEquals("r1", sent.headers["x-request-id"])
        assertEquals(null, response.error)

        val entry = history.listRecords("project", 10).single()
        // The token in the query string is masked in the stored URL.
        assertEquals("${server.base}/echo?t=•••", entry.url)
        assertEquals(201 to "POST", entry.status to entry.method)
        val kept = history.getRecord("project", entry.id)!!.response
        assertEquals("""{"auth":"Bearer •••","got":{"name":"ann"}}""", kept.body)
        assertEquals(response.checks.map { it.message }, kept.checks.map { it.message })
    }

    @Test
    fun `nothing listening or a missing variable gives status 0 and its error`() = runBlocking {
        val executor = HttpExecutor(engine, history)
        val context = HttpExecutor.RequestContext(variables, "project")
        // Swaps the server's port for 1, where nothing is expected to listen.
        val closed = server.base.substringBeforeLast(':') + ":1"
        val refused = executor.execute(ApiClientRequest(url = "$closed/x"), context).response
        assertEquals(0, refused.status)
        assertEquals("Nothing is listening at 127.0.0.1:1: is the app running?", refused.error)

        val missing = executor.execute(ApiClientRequest(url = "{{base}}/{{nope}}"), context)
        assertEquals(0, missing.response.status)
        // An unresolved variable fails before sending, and its message must not contain the
        // secret's value.
        assertTrue(missing.response.error!!.startsWith("{{nope}} has no value in environment dev."))
        assertFalse(missing.response.error.contains("tok-secret"))
        // Both failed sends are still stored, each with status 0.
        assertEquals(listOf(0, 0), history.listRecords("project", 10).map { it.status })
    }
}
