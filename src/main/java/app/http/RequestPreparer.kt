package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID

/**
 * Turns one [ApiClientRequest] into a finished [RequestSpec]:
 *
 *  1. the variables fill the templates,
 *  2. path parameters fill the `{placeholders}` in the URL,
 *  3. the auth block becomes a header or a query value,
 *  4. the body becomes bytes plus a `Content-Type` header,
 *  5. the URI is built against the allowed hosts.
 */
object RequestPreparer {

    /**
     * 100 MiB. The error message shifts it back to 100.
     */
    private const val MAX_UPLOAD_BYTES = 100L shl 20

    fun prepare(
        request: ApiClientRequest,
        variables: TemplateResolver,
        inheritedAuth: RequestAuth?,
        multipartDir: Path?,
        allowedHosts: Set<String>,
        hostOverride: String?,
        cookieKey: String,
    ): RequestSpec {
        // The method is trimmed and upper-cased, then must be letters only; for example " get "
        // becomes GET, while an empty method or "GET /" is rejected with 422.
        val method = request.method.trim().uppercase()
        if (method.isEmpty() || !method.all { it.isLetter() }) {
            throw StatusException(422, "${request.method} is not an HTTP method.")
        }

        // User headers go in first, so every later putIfAbsent for auth or Content-Type is skipped
        // when the user already set that name (case-insensitive). Disabled rows and rows with
        // blank names are dropped.
        val headers = request.headers
            .filter { it.enabled && it.name.isNotBlank() }
            .mapTo(mutableListOf()) { variables.substitute(it.name).trim() to variables.substitute(it.value) }

        // Path parameters are filled before variables are substituted, so template parts kept
        // inside a parameter value are still resolved by this same substitute call.
        val url = variables.substitute(fillPathParams(request))

        // Under "inherit" the inherited auth is used, or a default-constructed RequestAuth when
        // none is given.
        val auth = if (request.auth.kind == "inherit") {
            inheritedAuth ?: RequestAuth()
        } else {
            request.auth
        }
        val withAuth = when (auth.kind) {
            "apikey" -> {
                // The key is checked before substitution; when it is blank, nothing is added and
                // the URL is unchanged.
                if (auth.key.isBlank()) {
                    url
                } else {
                    val key = variables.substitute(auth.key)
                    val value = variables.substitute(auth.value)
                    if (auth.place == "query") {
                        appendQuery(url, "${key.urlEncode()}=${value.urlEncode()}")
                    } else {
                        headers.putIfAbsent(key, value)
                        url
                    }
                }
            }
            "bearer" -> {
                headers.putIfAbsent("Authorization", "Bearer ${variables.substitute(auth.token)}")
                url
            }
            "basic" -> {
                // Basic credentials are "username:password" as UTF-8 bytes, Base64-encoded.
                val credentials = "${variables.substitute(auth.username)}:${variables.substitute(auth.password)}"
                headers.putIfAbsent(
                    "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()),
                )
                url
            }
            else -> url
        }

        // The body is encoded after auth, so it sees the headers as they are by then. Multipart
        // replaces any Content-Type; the other kinds only add one when none is present.
        val body = encodeBody(request.body, variables, multipartDir, headers)

        // Spaces are escaped by hand before the URI is built.
        val uri = HostChecker.buildUri(withAuth.replace(" ", "%20"), allowedHosts, hostOverride)
        return RequestSpec(
            method = method,
            uri = uri,
            headers = headers,
            body = body,
            timeoutMillis = request.timeoutMs.coerceIn(1L, 600_000L),
            followRedirects = request.followRedirects,
            cookieKey = cookieKey,
        )
    }

    /**
     * Replaces `{name}` with the matching path parameter, percent-encoded so a
     * value can neither escape its segment nor rewrite the host. A `{name}` that
     * names no parameter is an error rather than a silently broken URL; `{{...}}`
     * is not matched here and is left for the template resolver.
     */
    private fun fillPathParams(request: ApiClientRequest): String {
        // Names are trimmed and a duplicate name keeps its last value.
        val values = request.pathParams.associate { it.name.trim() to it.value }
        return pathParamPattern.replace(request.url.trim()) { match ->
            val name = match.groupValues[1]
            val value = values[name]
            when {
                // An absent or empty value both throw, so a placeholder never ends up empty.
                value.isNullOrEmpty() -> throw StatusException(
                    422,
                    "The path parameter {$name} has no value: set it under Params.",
                )
                // Left exactly as typed.
                TemplateResolver.isBlankTemplate(value) -> value
                else -> encodePath(value)
            }
        }
    }

    /** Percent-encodes [value] while keeping the parts that match the template pattern as written. */
    private fun encodePath(value: String): String {
        // Parts and matches alternate. For "a/X/b" where X matches the pattern, parts are "a/" and
        // "/b" and templates is X, giving "a%2F" + X + "%2Fb".
        val parts = TemplateResolver.placeholderPattern.split(value)
        val templates = TemplateResolver.placeholderPattern.findAll(value).map { it.value }.toList()
        return parts
            .mapIndexed { index, part -> part.urlEncode() + (templates.getOrNull(index) ?: "") }
            .joinToString("")
    }

    private fun encodeBody(
        body: RequestBody,
        variables: TemplateResolver,
        multipartDir: Path?,
        headers: MutableList<Pair<String, String>>,
    ): ByteArray? = when (body.kind) {
        "text" -> {
            headers.putIfAbsent(
                "Content-Type",
                body.contentType?.takeIf { it.isNotBlank() } ?: "text/plain; charset=utf-8",
            )
            variables.substitute(body.text).toByteArray()
        }
        "json" -> {
            headers.putIfAbsent("Content-Type", "application/json")
            variables.substitute(body.text).toByteArray()
        }
        "form" -> {
            headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded")
            body.fields
                .filter { it.enabled && it.name.isNotBlank() }
                .joinToString("&") { "${variables.substitute(it.name).urlEncode()}=${variables.substitute(it.value).urlEncode()}" }
                .toByteArray()
        }
        "multipart" -> encodeMultipart(body, variables, multipartDir, headers)
        else -> null
    }

    private fun encodeMultipart(
        body: RequestBody,
        variables: TemplateResolver,
        multipartDir: Path?,
        headers: MutableList<Pair<String, String>>,
    ): ByteArray {
        // The boundary is random for each request and has the UUID dashes removed, so it stays one
        // token.
        val boundary = "----requests" + UUID.randomUUID().toString().replace("-", "")
        // Any earlier Content-Type is dropped because the parser needs this exact boundary.
        headers.removeAll { it.first.equals("Content-Type", ignoreCase = true) }
        headers += "Content-Type" to "multipart/form-data; boundary=$boundary"
        val out = ByteArrayOutputStream()
        for (field in body.fields) {
            if (!field.enabled || field.name.isBlank()) continue
            val name = variables.substitute(field.name).escapeHeaderValue()
            out.writeLine("--$boundary")
            if (field.file) {
                val file = resolveFile(multipartDir, variables.substitute(field.value))
                // The name and filename go through escapeHeaderValue, so neither can close the
                // quoted value or start a new header line.
                out.writeLine("Content-Disposition: form-data; name=\"$name\"; filename=\"${file.fileName.toString().escapeHeaderValue()}\"")
                // probeContentType may return null, and then octet-stream is sent.
                out.writeLine("Content-Type: ${Files.probeContentType(file) ?: "application/octet-stream"}")
                out.writeLine("")
                out.write(Files.readAllBytes(file))
                out.writeLine("")
            } else {
                out.writeLine("Content-Disposition: form-data; name=\"$name\"")
                out.writeLine("")
                out.writeLine(variables.substitute(field.value))
            }
        }
        // The trailing "--" marks the closing delimiter that ends the body.
        out.writeLine("--$boundary--")
        return out.toByteArray()
    }

    private fun resolveFile(base: Path?, path: String): Path {
        if (base == null) {
            throw StatusException(422, "Open a folder to send its files.")
        }
        // The root is made real first so that both checks below compare against the resolved
        // folder.
        val root = base.toRealPath()
        // Leading slashes are stripped so the value resolves under the root. An unparsable path
        // becomes null and is rejected; "../x" normalizes to outside the root and fails
        // startsWith.
        val candidate = runCatching { root.resolve(path.trimStart('/')).normalize() }.getOrNull()
        if (candidate == null || !candidate.startsWith(root) || !Files.isRegularFile(candidate)) {
            throw StatusException(422, "$path is not a file of the open folder.")
        }
        // This second check follows symbolic links, which normalize alone does not resolve.
        if (!candidate.toRealPath().startsWith(root)) {
            throw StatusException(422, "$path leads outside the open folder.")
        }
        // The size is checked before the whole file is read into memory by readAllBytes.
        if (Files.size(candidate) > MAX_UPLOAD_BYTES) {
            throw StatusException(422, "$path is larger than ${MAX_UPLOAD_BYTES shr 20} MB.")
        }
        return candidate
    }

    private fun MutableList<Pair<String, String>>.putIfAbsent(name: String, value: String) {
        // Header names match case-insensitively, so "authorization" already present blocks a new
        // "Authorization".
        if (none { it.first.equals(name, ignoreCase = true) }) {
            add(name to value)
        }
    }

    private fun appendQuery(url: String, encoded: String): String {
        // The query goes before any fragment; a "?" already in the core means "&" is used instead.
        val cut = url.indexOf('#')
        val core = if (cut < 0) url else url.substring(0, cut)
        val anchor = if (cut < 0) "" else url.substring(cut)
        val separator = if (core.contains('?')) "&" else "?"
        return core + separator + encoded + anchor
    }

    private fun String.urlEncode(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")

    private fun String.escapeHeaderValue(): String =
        replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")

    private fun ByteArrayOutputStream.writeLine(line: String) {
        // Multipart lines end in CRLF, and the text is UTF-8.
        write((line + "\r\n").toByteArray())
    }

    /**
     * The lookarounds skip "{{" and "}}", so only single braces match. A name starts with a letter
     * or underscore, then letters, digits, "_", "." or "-".
     */
    private val pathParamPattern = Regex("""(?<!\{)\{([A-Za-z_][A-Za-z0-9_.-]*)\}(?!\})""")
}
