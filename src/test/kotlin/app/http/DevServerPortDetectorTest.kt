/*
 * Tests DevServerPortDetector on an in-memory map of file paths to text, passed as a lister and a
 * reader. The first test expects local URLs from Spring YAML and properties, .NET
 * launchSettings.json and Node listen calls, in the order asserted; the second covers
 * framework-specific port keys and out-of-range ports.
 */
package app.http

import com.altatix.apiclient.BaseUrlSuggestion
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DevServerPortDetectorTest {
    /**
     * getValue throws for an unknown path, so any read of an unlisted file fails the test.
     */
    private fun discover(files: Map<String, String>) =
        runBlocking { DevServerPortDetector({ files.keys.toList() }, { files.getValue(it) }).discoverBaseUrls() }

    @Test
    fun `suggests local urls from spring, dotnet and node projects`() {
        val files = mapOf(
            "api/src/main/resources/application.yml" to "server:\n  port: \${PORT:8081}\n  servlet:\n    context-path: /api/\n",
            "svc/application-dev.properties" to "server.port=9443\nserver.ssl.enabled=TRUE\n",
            "web/Properties/launchSettings.json" to """{"profiles": {"a": {"applicationUrl": "https://localhost:7001;http://localhost:5001"},
                "b": {"applicationUrl": "http://example.com:80"}}}""",
            "node/server.js" to "const PORT = process.env.PORT || 3000;\napp.listen(PORT, () => {});\n",
            "test/server.js" to "app.listen(4000)\n",
            "node/application.yml" to "server: [",
            "node/main.ts" to "app.listen(ELSEWHERE)\n",
        )
        assertEquals(
            listOf(
                BaseUrlSuggestion("http://localhost:8081/api", "api/src/main/resources/application.yml"),
                BaseUrlSuggestion("http://localhost:3000", "node/server.js:2"),
                BaseUrlSuggestion("https://localhost:9443", "svc/application-dev.properties"),
                BaseUrlSuggestion("https://localhost:7001", "web/Properties/launchSettings.json"),
                BaseUrlSuggestion("http://localhost:5001", "web/Properties/launchSettings.json"),
            ),
            discover(files),
        )
    }

    @Test
    fun `framework keys count only when server has no port, and bad ports give nothing`() {
        // micronaut.server.port is used because no top-level server port is set.
        assertEquals(
            listOf(BaseUrlSuggestion("http://localhost:8090", "application.yml")),
            discover(mapOf("application.yml" to "micronaut:\n  server:\n    port: 8090\n")),
        )
        // Port 70000 is above 65535, so no suggestion is made.
        assertEquals(emptyList<BaseUrlSuggestion>(), discover(mapOf("application.properties" to "server.port=70000\n")))
    }
}
