/*
 * Scans a project's file list for configuration and server entry files and turns the local ports
 * they declare into base URL suggestions. discoverBaseUrls sorts the paths, drops those under
 * ignored directories and picks a parser by file name: launchSettings.json goes to
 * suggestFromLaunchSettings, script entry files to suggestFromSource, and application property or
 * YAML files to portFromConfig. The last two share buildUrl to check the port and context path. A
 * file that fails to read or parse is skipped, cancellation still propagates, and duplicate
 * suggestions are removed at the end.
 */
package app.http

import com.altatix.apiclient.BaseUrlSuggestion
import com.altatix.client.Json
import java.io.StringReader
import java.net.URI
import java.util.Properties
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads project configuration files and suggests local HTTP service URLs.
 */
internal class DevServerPortDetector(
    private val fileLister: suspend () -> List<String>,
    private val fileReader: suspend (String) -> String,
) {
    suspend fun discoverBaseUrls(): List<BaseUrlSuggestion> = buildList {
        // Sorting keeps the output order independent of the order the lister returns paths in.
        fileLister().sorted().forEach { path ->
            if (ignoredDirectories.any(path.split('/')::contains)) return@forEach

            val fileName = path.substringAfterLast('/')
            if (!applicationConfigPattern.matches(fileName) &&
                !entryFilePattern.matches(fileName) &&
                fileName != "launchSettings.json"
            ) return@forEach

            try {
                val content = fileReader(path)
                when {
                    entryFilePattern.matches(fileName) -> addAll(suggestFromSource(path, content))
                    fileName == "launchSettings.json" -> addAll(suggestFromLaunchSettings(path, content))
                    else -> portFromConfig(fileName, content)?.let { add(BaseUrlSuggestion(it, path)) }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the generic catch below does not swallow coroutine cancellation.
                throw cancelled
            } catch (ignored: Exception) {
                // Files that cannot be read or parsed are skipped.
            }
        }
    }.distinct()

    private fun suggestFromLaunchSettings(path: String, content: String): List<BaseUrlSuggestion> = buildList {
        // A profile's applicationUrl may list several URLs separated by semicolons, and each one
        // is checked separately.
        Json.mapper.readTree(content).path("profiles").asIterable().forEach { profile ->
            profile.path("applicationUrl").asString("").split(';').forEach { candidate ->
                val uri = runCatching { URI(candidate.trim()) }.getOrNull()
                val host = uri?.host
                if (uri != null && uri.scheme in setOf("http", "https") && host != null &&
                    HostChecker.isAllowedHost(host) && uri.userInfo == null &&
                    uri.query == null && uri.fragment == null
                ) {
                    add(BaseUrlSuggestion(uri.toString(), path))
                }
            }
        }
    }

    private fun suggestFromSource(path: String, content: String): List<BaseUrlSuggestion> {
        // Maps constant names to their numeric literals, so `const PORT = process.env.PORT ||
        // 3000;` maps PORT to "3000". Grouping keeps every value when a name is declared twice.
        val ports = content.lines()
            .mapNotNull { line -> constDeclarationPattern.matchEntire(line)?.destructured }
            .groupBy({ it.component1() }, { it.component2() })
        return content.lines().mapIndexedNotNull { index, line ->
            val portOrName = listenCallPattern.find(line)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
            val port = ports[portOrName]?.singleOrNull() ?: portOrName
            val url = buildUrl(port, contextPath = "", secure = false) ?: return@mapIndexedNotNull null
            BaseUrlSuggestion(url, "$path:${index + 1}")
        }
    }

    private fun portFromConfig(fileName: String, content: String): String? {
        // Both branches expose the same dotted-key lookup. Properties keys are literal dotted
        // strings, while YAML keys are walked one segment at a time.
        val lookup: (String) -> String? = if (fileName.endsWith(".properties")) {
            val properties = Properties().apply { StringReader(content).use { load(it) } }
            properties::getProperty
        } else {
            val root = yamlMapper.readTree(content) ?: return null
            fun(key: String): String? {
                val value = key.split('.').fold(root) { node, part -> node.path(part) }
                // Only scalar nodes count, so missing or object nodes yield null.
                return value.takeIf { it.isValueNode }?.asString()
            }
        }
        // The first prefix that declares a port wins, and its siblings supply the context path and
        // SSL flag.
        val prefix = listOf("server", "micronaut.server", "ktor.deployment")
            .firstOrNull { lookup("$it.port") != null }
            ?: return null
        val contextPath = lookup("$prefix.servlet.context-path")
            ?: lookup("$prefix.context-path")
            ?: ""
        val portValue = lookup("$prefix.port").orEmpty()
        // A missing flag compares as not equal, so the scheme defaults to http.
        val isSecure = lookup("$prefix.ssl.enabled").equals("true", ignoreCase = true)
        return buildUrl(portValue, contextPath, isSecure)
    }

    private fun buildUrl(portValue: String, contextPath: String, secure: Boolean): String? {
        // A placeholder such as "${PORT:8080}" yields its default 8080. A placeholder without a
        // default stays unparsed and fails toIntOrNull.
        val portText = portPlaceholderPattern.matchEntire(portValue)?.groupValues?.get(1) ?: portValue
        val port = portText.toIntOrNull() ?: return null
        if (port !in 1..65535 || !contextPathPattern.matches(contextPath)) return null
        val scheme = if (secure) "https" else "http"
        return "$scheme://localhost:$port${contextPath.trimEnd('/')}"
    }

    private companion object {
        val yamlMapper = YAMLMapper.builder().build()
        val ignoredDirectories = setOf("test", "tests", "__tests__", "fixtures", "node_modules", "examples")
        /**
         * Accepts application.properties, application.yml and application.yaml, optionally with a
         * -local, -dev or -development suffix.
         */
        val applicationConfigPattern = Regex("application(?:-(?:local|dev|development))?\\.(?:properties|ya?ml)")
        /**
         * Accepts names like server.ts, index.mjs or main.cjs.
         */
        val entryFilePattern = Regex("(?:server|app|index|main)\\.(?:[cm]?[jt]s)")
        val constDeclarationPattern = Regex(
            """\s*const\s+([A-Za-z_$][\w$]*)\s*=\s*(?:process\.env\.\w+\s*(?:\|\||\?\?)\s*)?(\d+)\s*;?\s*""",
        )
        val listenCallPattern = Regex(
            """^\s*(?:await\s+)?(?:app|server|fastify)\.listen\(\s*(?:process\.env\.\w+\s*(?:\|\||\?\?)\s*)?(\d+|[A-Za-z_$][\w$]*)\s*[,)]""",
        )
        val portPlaceholderPattern = Regex("""\$\{[A-Za-z_][\w.]*:(\d+)}""")
        val contextPathPattern = Regex("""(?:/[A-Za-z0-9._~/-]*)?""")
    }
}
