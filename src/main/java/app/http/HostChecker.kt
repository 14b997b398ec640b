/*
 * Decides where a request may go: buildUri parses the URL, optionally swaps its host for an
 * override, and throws StatusException 422 unless the result is http or https with a host that
 * isLoopback-style allowed or listed in the allowed hosts. isAllowedHost is the check for this
 * machine that buildUri falls back on before the list.
 */
package app.http

import java.net.URI
import java.net.URISyntaxException

// Decides which hosts a request may go to.
object HostChecker {
    // This machine: localhost, 127.x.x.x and ::1.
    fun isAllowedHost(host: String): Boolean {
        // URI.host keeps IPv6 brackets, so "[::1]" is stripped to "::1" before comparing.
        val name = host.lowercase().removePrefix("[").removeSuffix("]")
        return name == "localhost" || name == "::1" || LOOPBACK_V4.matches(name)
    }

    // An absolute http or https URI; [hostOverride] takes the URL's host's place.
    fun buildUri(url: String, allowedHosts: Set<String>, hostOverride: String?): URI {
        val uri = try {
            val parsed = URI(url)
            if (hostOverride.isNullOrBlank() || parsed.host == null) parsed else URI(
                parsed.scheme + "://" + (parsed.rawUserInfo?.let { "$it@" } ?: "") + hostOverride +
                    (if (parsed.port >= 0) ":${parsed.port}" else "") + parsed.rawPath.orEmpty() +
                    (parsed.rawQuery?.let { "?$it" } ?: "") + (parsed.rawFragment?.let { "#$it" } ?: ""),
            )
        } catch (e: URISyntaxException) {
            // This also catches a rebuilt URI that fails to parse, such as one from a bad
            // override.
            throw StatusException(422, "${e.input} is not a valid URL: ${e.reason}.")
        }
        // A relative URL like "/x" has no host, so it fails here too.
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) {
            throw StatusException(422, "$url is not an http or https URL with a host, such as http://localhost:8080/.")
        }
        val host = uri.host
        // Allowed hosts match ignoring case, so "Api.Local" allows "api.local".
        if (!isAllowedHost(host) && allowedHosts.none { it.equals(host, ignoreCase = true) }) {
            throw StatusException(422, "$host is not this machine: add it to the allowed hosts to send requests there.")
        }
        return uri
    }

    private val LOOPBACK_V4 = Regex("""127\.\d{1,3}\.\d{1,3}\.\d{1,3}""")
}
