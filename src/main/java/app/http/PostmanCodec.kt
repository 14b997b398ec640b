/*
 * Converts Postman JSON into the client's requests, variables, auth and environments, and writes
 * them back out, working on a Jackson node tree throughout. On import, parseImport picks the
 * document's shape; collections flow through collectRequests, which walks folders recursively and
 * hands each request item to parseRequest, which in turn uses parseUrl, parseBody and parseAuth.
 * All these steps append to one warnings list per collection, which becomes the import's notes. On
 * export, nodes are built with the shared node factory and pretty-printed with a trailing newline.
 * The object keeps no mutable state; the two regexes carry the `:name` and `{name}` path
 * placeholder rewrite in each direction.
 */
package app.http

import com.altatix.apiclient.PostmanImport
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode
import java.util.UUID

/**
 * Reads Postman v2.0/v2.1 collections and environments into the API client's model, and
 * prints the client's collections and environments back out in Postman's v2.1 format.
 *
 * Folders become the requests' folder paths. Scripts, file bodies and auth types without a
 * counterpart do not come over; each of them leaves a note.
 */
object PostmanCodec {
    /**
     * The single factory behind every node built here: export trees and the GraphQL body envelope.
     */
    private val nodeFactory = Json.mapper.nodeFactory

    /** Parses Postman JSON: a single collection, a single environment, or an export holding
     *  collections and environments. */
    fun parseImport(json: String): PostmanImport {
        // A parse failure becomes a 422 that shows only the first line of the parser's message.
        val root = try {
            Json.mapper.readTree(json)
        } catch (e: Exception) {
            throw StatusException(422, "That is not JSON: ${e.message?.lineSequence()?.firstOrNull()}")
        }
        // The order of checks matters: a document with both info and item is read as a collection
        // even if it also has name and values. For example, {"name":"Dev","values":[]} becomes an
        // import with one environment and no requests.
        return when {
            root.has("info") && root.has("item") -> parseCollection(root)
            // a lone environment: {name, values: [...]}
            root.has("values") && root.has("name") ->
                PostmanImport(root.textField("name"), environments = listOf(parseEnvironment(root)))
            // an export holding several collections and environments
            root.has("collections") || root.has("environments") -> {
                // A missing "collections" gives an empty list, so the name falls back to "Postman"
                // and auth to the default. Requests, variables and notes from every collection are
                // concatenated in order, but only the first collection's name and auth are kept.
                val collections = root["collections"].arrayElements().map { parseCollection(it) }
                PostmanImport(
                    name = collections.firstOrNull()?.name ?: "Postman",
                    requests = collections.flatMap { it.requests },
                    variables = collections.flatMap { it.variables },
                    auth = collections.firstOrNull()?.auth ?: RequestAuth(),
                    environments = root["environments"].arrayElements().map { parseEnvironment(it) },
                    notes = collections.flatMap { it.notes },
                )
            }
            else -> throw StatusException(
                422,
                "That is not a Postman collection (v2.0 or v2.1) or environment: it has neither "
                    + "info and item, nor name and values."
            )
        }
    }

    private fun parseCollection(root: JsonNode): PostmanImport {
        val warnings = mutableListOf<String>()
        val items = mutableListOf<ApiClientRequest>()
        // Starts at the empty folder, so top-level requests get no folder path.
        root["item"].collectRequests(items, warnings, "")
        // Disabled variables are kept and marked off; a missing "disabled" counts as enabled.
        val variables = root["variable"].arrayElements().map {
            NameValue(it.textField("key"), it.textField("value"), enabled = !it.boolField("disabled"))
        }
        // Collection auth defaults to none when absent, whereas request auth defaults to inherit.
        val auth = root["auth"]?.parseAuth(warnings) ?: RequestAuth()
        if (root["event"].hasScripts()) {
            warnings.add("The collection's scripts did not come over; write its checks as checks.")
        }
        // A missing info object or a blank name falls back to "Postman collection".
        return PostmanImport(
            name = root["info"]?.textField("name").orEmpty().ifBlank { "Postman collection" },
            requests = items,
            variables = variables,
            auth = auth,
            notes = warnings,
        )
    }

    /**
     * collectRequests calls this only for items that have a "request" field, which is why the
     * non-null assertion below holds.
     */
    private fun JsonNode.parseRequest(folder: String, warnings: MutableList<String>): ApiClientRequest {
        val name = textField("name")
        // item.request may be a bare URL string.
        val request = get("request")!!
        // A bare URL string becomes a GET with inherited auth and no headers or body; this path
        // does not check the item's scripts.
        if (request.isString) {
            val (url, pathParams) = request.parseUrl()
            return ApiClientRequest(
                id = UUID.randomUUID().toString(),
                name = name,
                method = "GET",
                url = url,
                pathParams = pathParams,
                auth = RequestAuth(kind = "inherit"),
                folder = folder,
            )
        }
        val headers = request["header"].arrayElements().map {
            NameValue(it.textField("key"), it.textField("value"), enabled = !it.boolField("disabled"))
        }
        // A missing url yields an empty url and no path parameters.
        val (url, pathParams) = request.get("url").parseUrl()
        // A missing body gives an empty default body; a missing auth inherits from the collection.
        val body = request["body"]?.parseBody(warnings, name) ?: RequestBody()
        val auth = request["auth"]?.parseAuth(warnings) ?: RequestAuth(kind = "inherit")
        if (this["event"].hasScripts()) {
            warnings.add("$name's scripts did not come over.")
        }
        // Each import draws fresh random ids, so importing the same collection twice gives
        // different ids. A blank method becomes GET and any method is uppercased, so "post"
        // becomes "POST".
        return ApiClientRequest(
            id = UUID.randomUUID().toString(),
            name = name,
            method = request.textField("method").ifBlank { "GET" }.uppercase(),
            url = url,
            pathParams = pathParams,
            headers = headers,
            body = body,
            auth = auth,
            folder = folder,
        )
    }

    /** Returns the url, built from its parts when `raw` is blank, with its `:name` path
     *  placeholders rewritten to `{name}`, plus the path variables it uses with the values
     *  the url object gives them. */
    private fun JsonNode?.parseUrl(): Pair<String, List<NameValue>> {
        if (this == null) return "" to emptyList()
        // A plain string url carries no variable values, so each placeholder it uses gets an empty
        // value.
        if (isString) return resolveUrlVariables(asString(), emptyMap())
        val raw = textField("raw").ifBlank {
            val host = get("host")?.let { h ->
                if (h.isArray) h.arrayElements().joinToString(".") { it.asString() } else h.asString()
            }.orEmpty()
            val path = get("path")?.let { p ->
                if (p.isArray) p.arrayElements().joinToString("/") { it.asString() } else p.asString()
            }.orEmpty()
            val protocol = textField("protocol").let { if (it.isEmpty()) "" else "$it://" }
            val port = textField("port").let { if (it.isEmpty()) "" else ":$it" }
            val query = get("query").arrayElements()
                .filter { !it.boolField("disabled") }
                .joinToString("&") { "${it.textField("key")}=${it.textField("value")}" }
            "$protocol$host$port/" + path.trimStart('/') + if (query.isEmpty()) "" else "?$query"
        }
        // If a key repeats, the last entry's value wins.
        val values = get("variable").arrayElements()
            .associate { it.textField("key") to it.textField("value") }
        return resolveUrlVariables(raw, values)
    }

    /** Rewrites `:name` path placeholders to `{name}` and lists each name once, with its
     *  value from [values] or an empty one. */
    private fun resolveUrlVariables(raw: String, values: Map<String, String>): Pair<String, List<NameValue>> {
        // Keeps names in first-appearance order, so "/a/:id/b/:id" lists id once while both places
        // become {id}.
        val names = mutableListOf<String>()
        val url = variableRegex.replace(raw) { m ->
            val name = m.groupValues[1]
            if (name !in names) names.add(name)
            "{$name}"
        }
        return url to names.map { NameValue(it, values[it].orEmpty()) }
    }

    private fun JsonNode.parseBody(warnings: MutableList<String>, requestName: String): RequestBody {
        // A missing or unrecognised mode, such as "none", gives an empty body without a note.
        return when (textField("mode")) {
            "raw" -> {
                val language = this["options"]?.get("raw")?.textField("language").orEmpty()
                val text = textField("raw")
                // Without a language, text whose first non-space character is { or [ counts as
                // JSON; an explicit language other than json, such as "text", keeps it as text
                // even when it starts with {.
                if (language == "json" || (language.isEmpty()
                        && (text.trimStart().startsWith("{") || text.trimStart().startsWith("["))
                    )
                ) {
                    RequestBody(kind = "json", text = text)
                } else {
                    // Languages not listed here, including "text", leave the content type null.
                    val contentType = when (language) {
                        "html" -> "text/html"
                        "javascript" -> "application/javascript"
                        "xml" -> "application/xml"
                        else -> null
                    }
                    RequestBody(kind = "text", text = text, contentType = contentType)
                }
            }
            "urlencoded" -> RequestBody(kind = "form", fields = get("urlencoded").arrayElements().map {
                NameValue(it.textField("key"), it.textField("value"), enabled = !it.boolField("disabled"))
            })
            "formdata" -> RequestBody(kind = "multipart", fields = get("formdata").arrayElements().map {
                // A file field keeps its path in value and is flagged with file = true; text
                // fields keep their value.
                val isFile = it.textField("type") == "file"
                // src is one path string or an array of them; the first one is taken.
                val file = if (isFile) it["src"]?.let { src ->
                    if (src.isArray) src.arrayElements().firstOrNull()?.asString().orEmpty() else src.asString()
                }.orEmpty() else ""
                NameValue(
                    name = it.textField("key"),
                    value = if (isFile) file else it.textField("value"),
                    enabled = !it.boolField("disabled"),
                    file = isFile,
                )
            })
            "graphql" -> {
                val graphql = get("graphql")
                // The envelope is {"query": ..., "variables": ...}; a missing graphql node gives
                // an empty query.
                val envelope = nodeFactory.objectNode()
                    .put("query", graphql?.textField("query").orEmpty())
                val variables = graphql?.textField("variables").orEmpty()
                // Variables arrive as JSON text; text that does not parse is dropped without a
                // note, and the body is sent with the query alone.
                if (variables.isNotBlank()) {
                    runCatching { Json.mapper.readTree(variables) }.getOrNull()?.let {
                        envelope.set("variables", it)
                    }
                }
                RequestBody(
                    kind = "json",
                    text = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(envelope),
                )
            }
            "file" -> {
                warnings.add("$requestName sends a file as its whole body, which did not come over.")
                RequestBody()
            }
            else -> RequestBody()
        }
    }

    private fun JsonNode.parseAuth(warnings: MutableList<String>): RequestAuth {
        // A missing type reads as an empty string and means no auth; types without a branch here,
        // such as "oauth2", leave a note and no auth.
        return when (val type = textField("type")) {
            "noauth", "" -> RequestAuth()
            "bearer" -> RequestAuth(kind = "bearer", token = lookupValue("bearer", "token"))
            "basic" -> RequestAuth(
                kind = "basic",
                username = lookupValue("basic", "username"),
                password = lookupValue("basic", "password"),
            )
            "apikey" -> RequestAuth(
                kind = "apikey",
                key = lookupValue("apikey", "key"),
                value = lookupValue("apikey", "value"),
                place = if (lookupValue("apikey", "in") == "query") "query" else "header",
            )
            else -> {
                warnings.add("Auth of type $type did not come over; set it again.")
                RequestAuth()
            }
        }
    }

    /** Reads an auth value nested under its type, written either as a list of {key, value}
     *  entries or as a flat object. */
    private fun JsonNode.lookupValue(type: String, key: String): String {
        // The list form holds {key, value} entries and the first with the matching key wins; the
        // object form is read by field name. A missing type node gives an empty value.
        val node = get(type) ?: return ""
        if (node.isArray) {
            return node.arrayElements().firstOrNull { it.textField("key") == key }?.textField("value").orEmpty()
        }
        return node.textField(key)
    }

    /**
     * Unlike collection variables, disabled environment entries are dropped rather than kept
     * switched off; a type of "secret" marks the variable secret.
     */
    private fun parseEnvironment(root: JsonNode): ApiEnvironment = ApiEnvironment(
        name = root.textField("name"),
        variables = root["values"].arrayElements()
            // A missing "enabled" counts as on.
            .filter { !it.has("enabled") || it.boolField("enabled") }
            .map {
                EnvironmentVariable(
                    name = it.textField("key"),
                    value = it.textField("value"),
                    secret = it.textField("type") == "secret",
                )
            },
    )

    /** Prints an environment as a Postman environment export, with secret values left blank. */
    fun exportEnvironment(environment: ApiEnvironment): String {
        val root = nodeFactory.objectNode()
        root.put("name", environment.name)
        // The scope marker identifies the file as an environment export.
        root.put("_postman_variable_scope", "environment")
        val values = root.putArray("values")
        for (variable in environment.variables) {
            values.addObject()
                .put("key", variable.name)
                .put("value", if (variable.secret) "" else variable.value)
                .put("type", if (variable.secret) "secret" else "default")
                .put("enabled", true)
        }
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n"
    }

    /** Prints the client's requests as a Postman v2.1 collection: folder paths become nested
     *  folder items and `{name}` placeholders go back to Postman's `:name`. */
    fun exportCollection(
        name: String,
        requests: List<ApiClientRequest>,
        variables: List<NameValue>,
        auth: RequestAuth,
    ): String {
        val root = nodeFactory.objectNode()
        root.putObject("info")
            .put("name", name)
            .put("schema", "https://schema.getpostman.com/json/collection/v2.1.0/collection.json")
            .put("_postman_id", UUID.nameUUIDFromBytes(name.toByteArray()).toString())
        val items = root.putArray("item")
        // Folders become nested items, created as the requests that use them appear.
        val folders = mutableMapOf("" to items)
        // Builds missing parents first: for "a/b" it ensures "a" under the top level, then adds a
        // folder named "b" to a's item array. Folders appear in the order their first request
        // does.
        fun folderNode(path: String): ArrayNode = folders.getOrPut(path) {
            folderNode(path.substringBeforeLast('/', "")).addObject()
                .put("name", path.substringAfterLast('/'))
                .putArray("item")
        }
        for (request in requests) {
            // Trimming slashes makes "/a/b/" and "a/b" share one folder.
            folderNode(request.folder.trim('/')).add(request.toItem())
        }
        // The variable array is written only when there are variables.
        if (variables.isNotEmpty()) {
            val array = root.putArray("variable")
            for (variable in variables) {
                array.addObject().put("key", variable.name).put("value", variable.value)
                    .also { if (!variable.enabled) it.put("disabled", true) }
            }
        }
        // Collection auth is written only for bearer, basic and apikey; any other kind leaves the
        // field out.
        auth.toPostman()?.let { root.set("auth", it) }
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n"
    }

    private fun ApiClientRequest.toItem(): ObjectNode {
        val item = nodeFactory.objectNode()
        // A blank name falls back to the method and url, such as "GET {base}/users".
        item.put("name", name.ifBlank { "$method $url" })
        val request = item.putObject("request")
        request.put("method", method)
        // The header array is written even when empty.
        request.putArray("header").also { array ->
            for (header in headers) {
                array.addObject().put("key", header.name).put("value", header.value)
                    .also { if (!header.enabled) it.put("disabled", true) }
            }
        }
        // Single-brace placeholders turn back into :name, so "/users/{id}" becomes "/users/:id"
        // while {{token}} is left alone.
        val urlNode = request.putObject("url").put("raw", url.replace(templateRegex) { ":${it.groupValues[1]}" })
        if (pathParams.isNotEmpty()) {
            val array = urlNode.putArray("variable")
            for (variable in pathParams) {
                array.addObject().put("key", variable.name).put("value", variable.value)
            }
        }
        // Body kinds without a branch, such as the empty default, write no body object.
        when (body.kind) {
            "json" -> request.putObject("body").put("mode", "raw").put("raw", body.text)
                .putObject("options").putObject("raw").put("language", "json")
            "text" -> request.putObject("body").put("mode", "raw").put("raw", body.text)
            "form" -> request.putObject("body").put("mode", "urlencoded")
                .putArray("urlencoded").also { fields ->
                    for (field in body.fields) {
                        fields.addObject().put("key", field.name).put("value", field.value)
                            .also { if (!field.enabled) it.put("disabled", true) }
                    }
                }
            "multipart" -> request.putObject("body").put("mode", "formdata")
                .putArray("formdata").also { fields ->
                    for (field in body.fields) {
                        // File fields put their path in src; text fields put it in value.
                        fields.addObject().put("key", field.name).also { node ->
                            if (field.file) node.put("type", "file").put("src", field.value)
                            else node.put("type", "text").put("value", field.value)
                            if (!field.enabled) node.put("disabled", true)
                        }
                    }
                }
        }
        // Inherit writes no auth so Postman uses the collection's; kinds with no Postman mapping
        // become an explicit noauth.
        if (auth.kind != "inherit") {
            val node = auth.toPostman()
            if (node != null) request.set("auth", node) else request.putObject("auth").put("type", "noauth")
        }
        return item
    }

    private fun RequestAuth.toPostman(): ObjectNode? = when (kind) {
        "bearer" -> authObject("bearer", "token" to token)
        "basic" -> authObject("basic", "username" to username, "password" to password)
        "apikey" -> authObject("apikey", "key" to key, "value" to value, "in" to place)
        else -> null
    }

    /**
     * Writes the list form of {key, value, type} entries, which lookupValue reads back on import.
     */
    private fun authObject(type: String, vararg values: Pair<String, String?>): ObjectNode {
        val root = nodeFactory.objectNode()
        root.put("type", type)
        val node = root.putArray(type)
        for ((key, value) in values) {
            node.addObject().put("key", key).put("value", value).put("type", "string")
        }
        return root
    }

    /**
     * A missing or non-array node gives an empty list, so absent fields never throw.
     */
    private fun JsonNode?.arrayElements(): List<JsonNode> =
        if (this != null && isArray) toList() else emptyList()

    /**
     * An event counts only when its script's exec list is non-empty, so empty script stubs leave
     * no note.
     */
    private fun JsonNode?.hasScripts(): Boolean = if (this == null) false else any {
        (it["script"]?.get("exec")?.size() ?: 0) > 0
    }

    private fun JsonNode.boolField(name: String): Boolean = get(name)?.asBoolean() ?: false

    // Strings as they are, other values as JSON text, a missing or null field as empty.
    private fun JsonNode.textField(name: String): String = get(name)?.takeUnless { it.isNull }?.let {
        // Non-string values come out as JSON text, so a numeric value 42 becomes "42".
        if (it.isString) it.asString() else it.toString()
    }.orEmpty()

    private fun JsonNode?.collectRequests(
        out: MutableList<ApiClientRequest>,
        warnings: MutableList<String>,
        folder: String,
    ) {
        if (this == null) return
        for (item in this) {
            val name = item.textField("name")
            // Items with neither an item list nor a request are skipped without a note. Nested
            // folder names join with "/", so "Users" inside "Admin" becomes "Admin/Users".
            when {
                // An item with an item list is a folder, even an empty one.
                item.has("item") -> item["item"].collectRequests(out, warnings,
                    if (folder.isEmpty()) name else "$folder/$name")
                item.has("request") -> out.add(item.parseRequest(folder, warnings))
            }
        }
    }

    /**
     * A placeholder must follow a slash directly and end at a slash, "?", "#" or the end, so
     * "/users/:id.json" is left as it is.
     */
    private val variableRegex = Regex("""(?<=/):([A-Za-z_][A-Za-z0-9_]*)(?=/|\?|#|$)""")
    // Single braces only; `{{name}}` is left as it is.
    private val templateRegex = Regex("""(?<!\{)\{([A-Za-z_][A-Za-z0-9_.-]*)\}(?!\})""")
}
