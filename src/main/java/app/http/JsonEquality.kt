package app.http

import tools.jackson.databind.JsonNode

// JSON equality: numbers by value (1 equals 1.0), objects regardless of key order.
object JsonEquality {
    fun equal(a: JsonNode, b: JsonNode): Boolean = when {
        a.isNumber && b.isNumber -> a.decimalValue().compareTo(b.decimalValue()) == 0
        a.isObject && b.isObject -> a.size() == b.size() &&
            a.properties().all { (name, value) -> b.has(name) && equal(value, b.get(name)) }
        a.isArray && b.isArray -> a.size() == b.size() && (0 until a.size()).all { equal(a.get(it), b.get(it)) }
        else -> a == b
    }
}
