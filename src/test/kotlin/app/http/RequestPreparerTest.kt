/*
 * Tests RequestPreparer.prepare, which turns an ApiClientRequest into a RequestSpec ready to send.
 * It resolves variables through a TemplateResolver, fills and encodes path parameters, and applies
 * own or inherited auth. It encodes text, json, form and multipart bodies, reading files only from
 * the open folder. It refuses missing values, bad methods and URLs, and hosts off this machine
 * that are not on the allowed list.
 */
package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RequestPreparerTest {
    /**
     * The arguments are one map of values, the set of names that are secret, and the label that
     * error messages quote.
     */
    private val variables = TemplateResolver(
        listOf(mapOf("baseUrl" to "http://localhost:8080", "token" to "s3cret", "user" to "ann", "pw" to "pw")),
        setOf("token"),
        "environment dev",
    )

    /**
     * The cookie key is fixed to "key" here. The other arguments default to no inherited auth, no
     * folder, no allowed hosts and no host override.
     */
    private fun prepare(request: ApiClientRequest, inherited: RequestAuth? = null, dir: Path? = null, allowed: Set<String> = emptySet(), override: String? = null) =
        RequestPreparer.prepare(request, variables, inherited, dir, allowed, override, "key")

    @Test
    fun `fills variables, path parameters, inherited auth and a json body`() {
        val request = ApiClientRequest(
            method = " post",
            url = "{{baseUrl}}/users/{id}?n={{\$randomInt}}",
            pathParams = listOf(NameValue("id", "a b/c")),
            headers = listOf(NameValue("X-User", "{{user}}"), NameValue("X-Off", "1", enabled = false)),
            body = RequestBody(kind = "json", text = """{"u":"{{user}}"}"""),
            auth = RequestAuth(kind = "inherit"),
            timeoutMs = 0,
        )
        val spec = prepare(request, inherited = RequestAuth(kind = "bearer", token = "{{token}}"))
        assertEquals("POST", spec.method)
        assertTrue(Regex("""http://localhost:8080/users/a%20b%2Fc\?n=\d+""").matches(spec.uri.toString()), spec.uri.toString())
        // The order is the enabled headers of the request, then the auth header, then the body's
        // Content-Type. The disabled X-Off is left out.
        assertEquals(
            listOf("X-User" to "ann", "Authorization" to "Bearer s3cret", "Content-Type" to "application/json"),
            spec.headers,
        )
        assertEquals("""{"u":"ann"}""", String(spec.body!!))
        assertEquals(1L, spec.timeoutMillis)
        assertEquals("key", spec.cookieKey)
    }

    @Test
    fun `basic and api key auth, where a request's own header wins`() {
        val basic = prepare(ApiClientRequest(url = "http://localhost/", auth = RequestAuth(kind = "basic", username = "{{user}}", password = "{{pw}}")))
        // Basic auth encodes the resolved username and password. The expected header is a fixed
        // encoded value.
        assertEquals(listOf("Authorization" to "Basic YW5uOnB3"), basic.headers)
        val query = prepare(ApiClientRequest(url = "http://localhost/a?x=1#f", auth = RequestAuth(kind = "apikey", key = "api key", value = "{{token}}", place = "query")))
        // The key goes after the existing query with "&", the space in its name is
        // percent-encoded, and the fragment stays at the end.
        assertEquals("http://localhost/a?x=1&api%20key=s3cret#f", query.uri.toString())
        val header = prepare(
            ApiClientRequest(
                url = "http://localhost/",
                headers = listOf(NameValue("x-key", "mine")),
                auth = RequestAuth(kind = "apikey", key = "X-Key", value = "{{token}}"),
            ),
        )
        // A header of the request with the same name in other case, x-key against X-Key, wins, so
        // the API-key header is not added.
        assertEquals(listOf("x-key" to "mine"), header.headers)
    }

    @Test
    fun `text, form and multipart bodies with a file of the open folder`(@TempDir dir: Path) {
        val text = prepare(ApiClientRequest(url = "http://localhost/", body = RequestBody(kind = "text", text = "hi {{user}}", contentType = "text/csv")))
        // A text body sends its own contentType as the Content-Type header.
        assertEquals(listOf("Content-Type" to "text/csv"), text.headers)
        val form = prepare(ApiClientRequest(url = "http://localhost/", body = RequestBody(kind = "form", fields = listOf(NameValue("a b", "{{user}}&"), NameValue("off", "1", enabled = false)))))
        // Both name and value are percent-encoded, "&" included as %26, and the disabled field is
        // dropped.
        assertEquals("a%20b=ann%26", String(form.body!!))
        assertEquals("application/x-www-form-urlencoded", form.headers.single().second)

        Files.writeString(dir.resolve("data.txt"), "file content")
        // Unlike the API-key case, the request's own Content-Type does not survive here. The
        // single header left is the multipart one with its boundary.
        val multipart = prepare(
            ApiClientRequest(
                url = "http://localhost/",
                headers = listOf(NameValue("Content-Type", "text/plain")),
                body = RequestBody(kind = "multipart", fields = listOf(NameValue("who", "{{user}}"), NameValue("upload", "/data.txt", file = true))),
            ),
            dir = dir,
        )
        val contentType = multipart.headers.single().second
        val boundary = contentType.substringAfter("boundary=")
        assertTrue(contentType.startsWith("multipart/form-data; boundary="))
        val sent = String(multipart.body!!)
        assertTrue(sent.contains("name=\"who\"\r\n\r\nann\r\n"), sent)
        // The file part names the file and carries some Content-Type line before the file's bytes.
        assertTrue(Regex("name=\"upload\"; filename=\"data.txt\"\r\nContent-Type: \\S+\r\n\r\nfile content\r\n").containsMatchIn(sent), sent)
        // The body closes with the boundary, then "--" and CRLF.
        assertTrue(sent.endsWith("--$boundary--\r\n"))
        val outside = assertThrows<StatusException> {
            // "../x" would leave the open folder, so it is refused.
            prepare(ApiClientRequest(url = "http://localhost/", body = RequestBody(kind = "multipart", fields = listOf(NameValue("f", "../x", file = true)))), dir = dir)
        }
        assertEquals("../x is not a file of the open folder.", outside.message)
    }

    @Test
    fun `refuses a variable or path parameter with no value and a host that is not allowed`() {
        val missing = assertThrows<StatusException> { prepare(ApiClientRequest(url = "{{baseUrl}}/{{nope}}")) }
        assertEquals(422, missing.code)
        // The listed values put the secret token last and the rest in alphabetical order, not in
        // the map's order.
        assertEquals(
            "{{nope}} has no value in environment dev. Set it in the environment, or take it from a response. " +
                "Set: {{baseUrl}}, {{pw}}, {{user}}, {{token}}.",
            missing.message,
        )
        // A {id} path segment with no path parameter to fill it is refused.
        assertThrows<StatusException> { prepare(ApiClientRequest(url = "{{baseUrl}}/users/{id}")) }
        // A method containing a space is refused.
        assertThrows<StatusException> { prepare(ApiClientRequest(method = "GE T", url = "{{baseUrl}}")) }

        val remote = assertThrows<StatusException> { prepare(ApiClientRequest(url = "https://api.example.com/v1")) }
        // Without an allowed-hosts entry, any host that is not this machine is refused.
        assertEquals("api.example.com is not this machine: add it to the allowed hosts to send requests there.", remote.message)
        // The allowed-hosts match ignores case.
        assertEquals("https://api.example.com/v1", prepare(ApiClientRequest(url = "https://api.example.com/v1"), allowed = setOf("API.example.com")).uri.toString())
        // The override swaps only the host, keeping the port, path and query.
        assertEquals("http://127.0.0.2:8080/a?b=1", prepare(ApiClientRequest(url = "{{baseUrl}}/a?b=1"), override = "127.0.0.2").uri.toString())
        // The IPv6 loopback address counts as this machine.
        assertEquals("http://[::1]/", prepare(ApiClientRequest(url = "http://[::1]/")).uri.toString())
        // A scheme other than http(s) is refused, and so is a URL with no scheme at all.
        assertThrows<StatusException> { prepare(ApiClientRequest(url = "ftp://localhost/file")) }
        assertThrows<StatusException> { prepare(ApiClientRequest(url = "localhost:8080/a")) }
    }
}
