package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth

object CollectionRedactor {

    // True for a name that looks like it holds a secret: one the ignored-names
    // check accepts, one containing `apikey` or `api_key`, or one ending in
    // `key` that does not mention `public`.
    fun isSensitiveName(name: String): Boolean {
        // A name the ignored-names check accepts always counts as sensitive.
        if (IgnoredNames.isIgnored(name)) return true
        val lower = name.lowercase()
        return "apikey" in lower || "api_key" in lower ||
            (lower.endsWith("key") && "public" !in lower)
    }

    // Strip every literal secret from the collection, keeping the templates.
    // Returns the redacted collection and a note for each thing that was
    // removed.
    fun redactCollection(collection: ApiCollection): Pair<ApiCollection, List<String>> {
        val notes = mutableListOf<String>()
        val auth = redactAuth(collection.auth, "the collection's auth", notes)
        // Only literal values are cleared. Empty values and blank templates are kept and not
        // noted.
        val variables = collection.variables.map { variable ->
            if (isSensitiveName(variable.name)
                && variable.value.isNotEmpty()
                && !TemplateResolver.isBlankTemplate(variable.value)
            ) {
                notes += "the value of variable ${variable.name}"
                variable.copy(value = "")
            } else {
                variable
            }
        }
        val requests = collection.requests.map { request -> redactRequest(request, notes) }
        return collection.copy(variables = variables, auth = auth, requests = requests) to notes
    }

    fun redactRequest(request: ApiClientRequest, notes: MutableList<String>): ApiClientRequest {
        // An unnamed request is identified in notes by its method and URL.
        val owner = request.name.ifBlank { "${request.method} ${request.url}" }
        val headers = request.headers.map { header -> redactHeader(header, owner, notes) }
        return request.copy(headers = headers, auth = redactAuth(request.auth, "$owner's auth", notes))
    }

    private fun redactHeader(header: NameValue, owner: String, notes: MutableList<String>): NameValue {
        if (!isSensitiveName(header.name) || header.value.isEmpty()) return header
        // Judge the value without its Bearer or Basic scheme prefix.
        val value = header.value.removePrefix("Bearer ").removePrefix("Basic ")
        return if (TemplateResolver.isBlankTemplate(value)) {
            header
        } else {
            notes += "header ${header.name} of $owner"
            header.copy(value = "")
        }
    }

    /**
     * Only the secret field is cleared, so a basic username stays. Other kinds pass through
     * unchanged.
     */
    private fun redactAuth(auth: RequestAuth, owner: String, notes: MutableList<String>): RequestAuth = when (auth.kind) {
        "apikey" -> auth.copy(value = redactSecret(notes, owner, auth.value, "key"))
        "bearer" -> auth.copy(token = redactSecret(notes, owner, auth.token, "token"))
        "basic" -> auth.copy(password = redactSecret(notes, owner, auth.password, "password"))
        else -> auth
    }

    private fun redactSecret(notes: MutableList<String>, owner: String, secret: String, what: String): String {
        // Empty or template secrets are returned as-is and add no note.
        if (secret.isEmpty() || TemplateResolver.isBlankTemplate(secret)) return secret
        notes += "the $what of $owner"
        return ""
    }
}
