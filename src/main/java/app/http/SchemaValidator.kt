package app.http

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import tools.jackson.databind.JsonNode

/**
 * A JSON Schema validator for the schemas of an OpenAPI document.
 *
 * It covers type, required, properties, additionalProperties, items, allOf, oneOf, anyOf,
 * `$ref` into components, enum, nullability, string length and pattern and format
 * (`date-time`, `date`, `uuid` and `email`), number bounds and array bounds. Schemas marked
 * `x-unresolved`, and schemas that are not objects, accept any value.
 */
class SchemaValidator(private val root: JsonNode?) {

  /**
   * The problems with [value] against [schema], as one line each.
   *
   * Empty means the value conforms to the schema; otherwise every violation is listed, not
   * only the first.
   */
  fun validate(schema: JsonNode, value: JsonNode): List<String> = buildList {
    validateAt(schema, value, "$", depth = 0, this)
  }

  private fun validateAt(schema: JsonNode, value: JsonNode, path: String, depth: Int, errors: MutableList<String>) {
    // Beyond MAX_DEPTH, the value is accepted without checks.
    if (depth > MAX_DEPTH) return // bounds recursion through cyclic schemas

    val resolved = resolveRef(schema, path, errors) ?: return
    // Boolean schemas, including false, accept any value here.
    if (resolved.has("x-unresolved") || !resolved.isObject) return

    // Null is settled before enum, combinators and type, so none of those run on it.
    if (value.isNull) {
      if (!acceptsNull(resolved, depth)) errors += "$path: is null, which it may not be"
      return
    }

    val enum = resolved["enum"]
    // An empty enum constrains nothing.
    if (enum != null && enum.isArray && enum.size() > 0 && enum.none { JsonEquality.equal(it, value) })
      errors += "$path: ${describe(value)} is not one of ${enum.joinToString { describe(it) }}"

    resolved["allOf"]?.takeIf { it.isArray }?.forEach { validateAt(it, value, path, depth + 1, errors) }

    resolved["anyOf"]?.takeIf { it.isArray }?.let { options ->
      if (options.none { passes(it, value, path, depth) }) errors += "$path: matches none of its ${options.size()} variants"
    }
    resolved["oneOf"]?.takeIf { it.isArray }?.let { options ->
      val matching = options.count { passes(it, value, path, depth) }
      if (matching == 0) errors += "$path: matches none of its ${options.size()} variants"
      else if (matching > 1) errors += "$path: matches $matching of its variants; exactly one may"
    }

    val types = typeNames(resolved)
    // A type mismatch stops here, so a string where an object is expected yields one line instead
    // of a cascade of property errors. Enum and the combinators have already been checked above.
    if (types.isNotEmpty() && types.none { matchesType(it, value) }) {
      errors += "$path: expected ${types.joinToString(" or ")}, got ${typeLabel(value)} ${describe(value)}"
      return
    }

    when {
      value.isObject -> validateObject(resolved, value, path, depth, errors)
      value.isArray -> validateArray(resolved, value, path, depth, errors)
      value.isString -> validateString(resolved, value.asString(), path, errors)
      value.isNumber -> validateNumber(resolved, value, path, errors)
    }
  }

  private fun validateObject(schema: JsonNode, value: JsonNode, path: String, depth: Int, errors: MutableList<String>) {
    val properties = schema["properties"]
    // A required that is not an array is ignored, and non-string names in it are skipped.
    for (name in schema["required"]?.takeIf { it.isArray }.orEmpty()) {
      if (name.isString && !value.has(name.asString())) errors += "$path: lacks ${name.asString()}, which is required"
    }
    for ((name, field) in value.properties()) {
      val subSchema = properties?.get(name)
      when {
        subSchema != null -> validateAt(subSchema, field, propertyPath(path, name), depth + 1, errors)
        // Only an explicit false rejects unlisted fields. When it is absent or true, they pass
        // unchecked.
        schema["additionalProperties"]?.isBoolean == true && !schema["additionalProperties"].asBoolean() ->
          errors += "$path: has $name, which the schema does not list"
        schema["additionalProperties"]?.isObject == true ->
          validateAt(schema["additionalProperties"], field, propertyPath(path, name), depth + 1, errors)
      }
    }
  }

  private fun validateArray(schema: JsonNode, value: JsonNode, path: String, depth: Int, errors: MutableList<String>) {
    schema["minItems"]?.takeIf { it.isIntegralNumber }?.let {
      if (value.size() < it.asInt()) errors += "$path: has ${value.size()} items, fewer than ${it.asInt()}"
    }
    schema["maxItems"]?.takeIf { it.isIntegralNumber }?.let {
      if (value.size() > it.asInt()) errors += "$path: has ${value.size()} items, more than ${it.asInt()}"
    }
    // Without items, only the size bounds apply.
    val items = schema["items"] ?: return
    value.forEachIndexed { index, element -> validateAt(items, element, "$path[$index]", depth + 1, errors) }
  }

  private fun validateString(schema: JsonNode, value: String, path: String, errors: MutableList<String>) {
    // Length counts code points, so an emoji stored as a surrogate pair counts as 1, not 2.
    val length = value.codePointCount(0, value.length)
    schema["minLength"]?.takeIf { it.isIntegralNumber }?.let {
      if (length < it.asInt()) errors += "$path: is $length characters, shorter than ${it.asInt()}"
    }
    schema["maxLength"]?.takeIf { it.isIntegralNumber }?.let {
      if (length > it.asInt()) errors += "$path: is $length characters, longer than ${it.asInt()}"
    }
    schema["pattern"]?.takeIf { it.isString }?.asString()?.let { pattern ->
      // A pattern that does not compile is skipped rather than crashing the run.
      val regex = runCatching { Regex(pattern) }.getOrNull()
      // The pattern is unanchored, so "b" matches "abc". A schema must use ^ and $ to match the
      // whole string.
      if (regex != null && !regex.containsMatchIn(value)) errors += "$path: \"${truncate(value)}\" does not match $pattern"
    }
    schema["format"]?.takeIf { it.isString }?.asString()?.let { format ->
      val ok = when (format) {
        "date-time" -> runCatching { OffsetDateTime.parse(value) }.isSuccess
        "date" -> runCatching { LocalDate.parse(value) }.isSuccess
        "uuid" -> runCatching { UUID.fromString(value) }.isSuccess && value.length == 36
        "email" -> EMAIL_PATTERN.matches(value)
        else -> true // unknown formats are annotations
      }
      if (!ok) errors += "$path: \"${truncate(value)}\" is not a $format"
    }
  }

  private fun validateNumber(schema: JsonNode, value: JsonNode, path: String, errors: MutableList<String>) {
    val number = value.decimalValue()
    schema["minimum"]?.takeIf { it.isNumber }?.decimalValue()?.let { minimum ->
      val exclusive = schema["exclusiveMinimum"]?.isBoolean == true && schema["exclusiveMinimum"].asBoolean()
      // BigDecimal compareTo ignores scale where equals would not. With minimum 5 exclusive, the
      // value 5.00 is rejected.
      if (number < minimum || (exclusive && number.compareTo(minimum) == 0))
        errors += "$path: $number is below ${if (exclusive) "or at " else ""}the minimum $minimum"
    }
    schema["maximum"]?.takeIf { it.isNumber }?.decimalValue()?.let { maximum ->
      val exclusive = schema["exclusiveMaximum"]?.isBoolean == true && schema["exclusiveMaximum"].asBoolean()
      if (number > maximum || (exclusive && number.compareTo(maximum) == 0))
        errors += "$path: $number is above ${if (exclusive) "or at " else ""}the maximum $maximum"
    }
  }

  private fun passes(schema: JsonNode, value: JsonNode, path: String, depth: Int): Boolean {
    val nested = mutableListOf<String>()
    // Variant errors go to a throwaway list, so a failing anyOf or oneOf branch is reported only
    // as the summary line. The extra depth keeps probing under MAX_DEPTH.
    validateAt(schema, value, path, depth + 1, nested)
    return nested.isEmpty()
  }

  /**
   * Follow `$ref`s to the schema they name. A cycle of refs, or a ref the document does not
   * have, gives null; the latter is reported.
   */
  private fun resolveRef(schema: JsonNode, path: String, errors: MutableList<String>): JsonNode? {
    var current = schema
    val seen = mutableSetOf<String>()
    while (current.has("\$ref")) {
      val ref = current["\$ref"].asString()
      // The seen set catches loops such as A -> B -> A, which end as null without an error.
      if (!seen.add(ref)) return null // a cycle of refs names nothing
      current = resolvePointer(ref) ?: run {
        errors += "$path: the schema names $ref, which the document does not have"
        return null
      }
    }
    return current
  }

  private fun resolvePointer(ref: String): JsonNode? {
    // A ref outside components resolves to null and is reported as missing.
    if (!ref.startsWith("#/components/")) return null // only refs into components are resolved
    return ref.removePrefix("#/").split('/')
      .map { it.replace("~1", "/").replace("~0", "~") }
      .fold<String, JsonNode?>(root) { node, segment -> node?.get(segment) }
      ?.takeIf { !it.isMissingNode && !it.isNull }
  }

  private fun typeNames(schema: JsonNode): List<String> {
    val type = schema["type"] ?: return emptyList()
    return when {
      type.isString -> listOf(type.asString())
      // "null" stays, so ["null"] alone rejects every value that reaches the type check.
      type.isArray -> type.filter { it.isString }.map { it.asString() }
      else -> emptyList()
    }
  }

  private fun acceptsNull(schema: JsonNode, depth: Int): Boolean {
    // Null is accepted when the schema declares it - through `nullable`, a `null` type or an
    // enum holding null - when an anyOf variant or exactly one oneOf variant accepts it, or
    // when the schema says nothing about the value at all.
    if (depth > MAX_DEPTH) return true // deep enough that it is not worth checking
    val type = schema["type"]
    if (schema["nullable"]?.isBoolean == true && schema["nullable"].asBoolean()) return true
    if (type != null && type.isString && type.asString() == "null") return true
    if (type != null && type.isArray && type.any { it.isString && it.asString() == "null" }) return true
    if (schema["enum"]?.isArray == true && schema["enum"].any { it.isNull }) return true
    if (schema.has("x-unresolved")) return true
    val anyOf = schema["anyOf"]?.takeIf { it.isArray }
    if (anyOf != null && anyOf.any { variant -> matchesSubschema(variant, depth) }) return true
    val oneOf = schema["oneOf"]?.takeIf { it.isArray }
    if (oneOf != null && oneOf.count { variant -> matchesSubschema(variant, depth) } == 1) return true
    // A schema that says nothing about the value, not even with an enum, allows everything, null included.
    return type == null && schema["allOf"] == null && oneOf == null &&
      anyOf == null && schema["properties"] == null && schema["enum"]?.let { it.isArray && it.size() > 0 } != true
  }

  /**
   * Whether null would pass [variant], for the anyOf/oneOf probe.
   *
   * Probing says nothing about null when the sub-schema it reaches is not an object - a $ref
   * that does not resolve, or resolves to a boolean - because such a schema has no type keyword
   * to accept null with.
   */
  private fun matchesSubschema(variant: JsonNode, depth: Int): Boolean {
    // Errors from an unresolved ref are discarded, because this only probes.
    val resolved = resolveRef(variant, "$", mutableListOf()) ?: return false
    return resolved.isObject && acceptsNull(resolved, depth + 1)
  }

  private fun matchesType(type: String, value: JsonNode): Boolean = when (type) {
    "string" -> value.isString
    "number" -> value.isNumber
    "integer" -> value.isIntegralNumber || (value.isNumber && value.decimalValue().stripTrailingZeros().scale() <= 0)
    "boolean" -> value.isBoolean
    "array" -> value.isArray
    "object" -> value.isObject
    "null" -> value.isNull
    else -> true
  }

  private fun typeLabel(value: JsonNode) = when {
    value.isObject -> "object"
    value.isArray -> "array"
    value.isString -> "string"
    value.isNumber -> "number"
    value.isBoolean -> "boolean"
    else -> "value"
  }

  /**
   * A path segment for a field name: dotted when the name is an identifier, quoted otherwise.
   */
  private fun propertyPath(parent: String, name: String): String =
    if (name.matches(IDENTIFIER_PATTERN)) "$parent.$name" else "$parent['${name.replace("'", "\\'")}']"

  private fun describe(node: JsonNode) = truncate(node.toString())

  /**
   * Keeps messages bounded, so 61 or more characters become the first 60 plus an ellipsis.
   */
  private fun truncate(text: String) = if (text.length <= 60) text else text.take(60) + "…"

  private fun JsonNode?.orEmpty() = this ?: emptyList<JsonNode>()

  companion object {
    private const val MAX_DEPTH = 64

    private val IDENTIFIER_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*")
    private val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
  }
}
