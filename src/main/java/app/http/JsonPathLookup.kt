package app.http

import tools.jackson.databind.JsonNode

// Reads the node at a simple JSON path: `$`, `$.a.b`, `$.items[0].id`, `$['odd key']`.
object JsonPathLookup {
    private val STEP = Regex("""\.([^.\[\]]+)|\[(\d+)]|\['([^']*)']""")

    // Null when nothing is at the path; a path that cannot be read throws IllegalArgumentException.
    fun lookup(node: JsonNode, path: String): JsonNode? {
        require(path.startsWith("$")) { "$path does not start with \$" }
        var current: JsonNode? = node
        var at = 1
        while (at < path.length) {
            val step = STEP.matchAt(path, at) ?: throw IllegalArgumentException("$path cannot be read at ${path.substring(at)}")
            val (name, index, quoted) = step.destructured
            current = when {
                index.isNotEmpty() -> current?.takeIf { it.isArray }?.get(index.toInt())
                else -> current?.takeIf { it.isObject }?.get(name.ifEmpty { quoted })
            }
            at = step.range.last + 1
        }
        return current
    }
}
