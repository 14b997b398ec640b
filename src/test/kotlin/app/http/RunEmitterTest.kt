/*
 * Runs an ApiClientRun through RunEmitter.runFlow against a TestServer, with a SqliteHistoryStore
 * in a temporary folder. Each data row goes through the requests in turn, and the X-Token reply
 * header of /login feeds the Authorization header of /me. The flow emits started, one step per
 * request per row, and finished. Each report goes to the store through the callback, so a
 * cancelled flow leaves a report behind marked stopped.
 */
package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestCheck
import com.altatix.client.apiclient.RunReport
import java.nio.file.Path
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunEmitterTest {
    @TempDir
    lateinit var dir: Path

    // /login hands out a token in a reply header; /me takes it back, and refuses user "bad".
    private val server = TestServer().apply {
        // The token is "t-" followed by whatever follows "user=" in the query.
        handle("/login") { it.reply(204, "", "X-Token" to "t-" + it.requestURI.query.substringAfter("user=")) }
        handle("/me") {
            val token = it.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            // Any token starting "t-" passes except "t-bad", which gets 401.
            if (token.startsWith("t-") && token != "t-bad") it.reply(200, """{"user":"${token.removePrefix("t-")}"}""") else it.reply(401, "")
        }
    }
    private val engine = JvmHttpEngine()
    private val history by lazy { SqliteHistoryStore(dir.resolve("history.db")) }
    /**
     * {{x-token}} picks up the X-Token header of the previous reply, by its lower-cased name.
     */
    private val requests = listOf(
        ApiClientRequest(id = "login", url = "{{base}}/login?user={{user}}"),
        ApiClientRequest(
            id = "me", name = "Me", url = "{{base}}/me",
            headers = listOf(NameValue("Authorization", "Bearer {{x-token}}")),
            checks = listOf(RequestCheck(kind = "status", value = "200")),
        ),
    )

    @AfterEach
    fun close() {
        history.close()
        engine.close()
        server.close()
    }

    /**
     * The callback stores each report it is handed under key "project". The only variable is base,
     * pointing at the test server.
     */
    private fun flow(run: ApiClientRun) = RunEmitter(HttpExecutor(engine, history), clock = System::currentTimeMillis).runFlow(
        run,
        HttpExecutor.RequestContext(TemplateResolver(listOf(mapOf("base" to server.base)), emptySet(), "environment local"), "project"),
    ) { history.putRunReport("project", it) }

    @Test
    fun `runs each data row through the requests, a reply header feeding the next request`() = runBlocking {
        val events = flow(ApiClientRun(name = "me", requests = requests, data = listOf(mapOf("user" to "ann"), mapOf("user" to "bob")))).toList()
        // Two rows times two requests gives four steps between started and finished.
        assertEquals(listOf("started", "step", "step", "step", "step", "finished"), events.map { it.type })
        val report = events.last().report
        assertEquals("passed", report.status)
        // A step is labelled by the request's name, or, when it has none, by its method and raw
        // URL. Row is the data row's index.
        assertEquals(listOf(0 to "GET {{base}}/login?user={{user}}", 0 to "Me", 1 to "GET {{base}}/login?user={{user}}", 1 to "Me"), report.steps.map { it.row to it.label })
        assertEquals("""{"user":"bob"}""", report.steps[3].response.body)
        // The run leaves a single report in the history, under its own id.
        assertEquals(listOf(report.id to "passed"), history.listRunReports("project", 10).map { it.id to it.status })
    }

    @Test
    fun `stops at a failed step when asked, and a cancelled run is kept as stopped`() = runBlocking {
        val data = listOf(mapOf("user" to "bad"), mapOf("user" to "ann"))
        // On row one, login passes and /me gets 401, so with stopOnFailure the run ends after 2
        // steps.
        val failed = flow(ApiClientRun(requests = requests, data = data, stopOnFailure = true)).toList().last().report
        assertEquals("failed" to 2, failed.status to failed.steps.size)
        assertEquals("Expected status 200, got 401.", failed.steps[1].response.checks.single().message)
        // Without stopOnFailure, all four steps run and the run still fails.
        assertEquals("failed" to 4, flow(ApiClientRun(requests = requests, data = data)).toList().last().report.let { it.status to it.steps.size })

        // take(2) cancels the flow after started and the first step. The report saved at that
        // point is read back as stopped.
        val started = flow(ApiClientRun(requests = requests)).take(2).toList().first().report
        val stopped = history.findRunReport("project", started.id)!!
        assertEquals("stopped" to 1, stopped.status to stopped.steps.size)
        // The list is newest first: the cancelled run, then the two failed ones.
        assertEquals(listOf("stopped", "failed", "failed"), history.listRunReports("project", 10).map(RunReport::status))
    }
}
