package app.http

// Names whose values are always secrets.
object IgnoredNames {
    private val parts = listOf("authorization", "cookie", "password", "secret", "token")

    fun isIgnored(name: String): Boolean = name.lowercase().let { lower -> parts.any { it in lower } }
}
