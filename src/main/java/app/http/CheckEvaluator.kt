/*
 * Evaluates a list of request checks against an HTTP response and its parsed JSON body, and gives
 * each enabled check a pass or fail result with a message. checkAll skips disabled checks and runs
 * checkOne on each of the others. An IllegalArgumentException from a malformed check becomes that
 * check's failure message, so the other checks still run. checkOne picks the status, time, schema,
 * header or JSON test by the check's kind; each test returns null on success or a sentence that
 * explains the failure. A passing check gets its message from describe instead.
 */
package app.http

import com.altatix.client.Json
import com.altatix.client.apiclient.CheckResult
import com.altatix.client.apiclient.RequestCheck
import tools.jackson.databind.JsonNode

object CheckEvaluator {

    fun checkAll(
        checks: List<RequestCheck>,
        response: HttpResponse,
        body: JsonNode?,
        root: JsonNode?,
    ): List<CheckResult> = checks.filter { it.enabled }.map { check ->
        val failure = try {
            checkOne(check, response, body, root)
        } catch (e: IllegalArgumentException) {
            "The check cannot be read: ${e.message}"
        }
        // A null failure means the check passed, and describe's summary becomes the message;
        // otherwise the failure sentence is kept.
        CheckResult(check, failure == null, failure ?: describe(check))
    }

    fun checkOne(check: RequestCheck, response: HttpResponse, body: JsonNode?, root: JsonNode?): String? =
        when (check.kind) {
            "status" -> matchesStatus(check.value.trim(), response.statusCode)
            "time" -> {
                // The value is trimmed, so " 500" gives a limit of 500 ms, and a duration exactly
                // equal to the limit passes.
                val limit = check.value.trim().toLongOrNull()
                    ?: throw IllegalArgumentException("${check.value} is not a number of milliseconds")
                if (response.durationMs <= limit) null else "Took ${response.durationMs} ms; the limit is $limit ms."
            }
            "schema" -> {
                // A schema check with no schema attached passes without looking at the body.
                val schema = check.schema ?: return null
                when {
                    // The check fails without validating when the body was cut at the cap.
                    !response.complete -> "The body is larger than what is read, so its schema was not checked."
                    // A null body with empty raw bytes is reported as missing; a null body with
                    // content is reported by its content type.
                    body == null && response.body.isEmpty() -> "Expected a body matching the schema; there is none."
                    body == null ->
                        "Expected a JSON body matching the schema, got ${response.header("content-type") ?: "no content type"}."
                    else -> {
                        // At most five errors are listed; with 8 errors the message shows five and
                        // ends "; and 3 more.".
                        val errors = SchemaValidator(root).validate(schema, body)
                        if (errors.isEmpty()) null
                        else "The body does not match the schema: ${errors.take(5).joinToString("; ")}" +
                            if (errors.size > 5) "; and ${errors.size - 5} more." else "."
                    }
                }
            }
            "header" -> checkHeader(check, response.header(check.path.trim()))
            "json" ->
                if (body == null) {
                    "Expected a JSON body, got ${response.header("content-type") ?: "no content type"}."
                } else {
                    checkJson(check, body)
                }
            else -> throw IllegalArgumentException("${check.kind} is not a kind of check")
        }

    private fun matchesStatus(text: String, code: Int): String? {
        val matches = when {
            // The class is matched ignoring case, so "2XX" works, and 204 passes because 204 / 100
            // = 2 equals the leading digit.
            STATUS_CLASS.matches(text) -> code / 100 == text[0].digitToInt()
            STATUS_RANGE.matches(text) -> {
                // "200 - 299" splits into "200 " and " 299", which are trimmed to ints; the range
                // includes both ends.
                val (low, high) = text.split('-').map { it.trim().toInt() }
                code in low..high
            }
            else -> code == (text.toIntOrNull()
                ?: throw IllegalArgumentException("$text is not a status, a class such as 2xx or a range such as 200-299"))
        }
        return if (matches) null else "Expected status $text, got $code."
    }

    private fun checkHeader(check: RequestCheck, actual: String?): String? {
        val name = check.path.trim()
        // A blank op means "exists".
        return when (check.op.ifBlank { "exists" }) {
            "exists" -> if (actual != null) null else "Expected header $name; it is missing."
            "absent" -> if (actual == null) null else "Expected no header $name; it is \"$actual\"."
            "equals" -> when {
                actual == null -> "Expected header $name to be \"${check.value}\"; it is missing."
                // Equals compares exactly and case-sensitively, while contains below ignores case.
                actual == check.value -> null
                else -> "Expected header $name to be \"${check.value}\", got \"$actual\"."
            }
            "contains" -> when {
                actual == null -> "Expected header $name to contain \"${check.value}\"; it is missing."
                actual.contains(check.value, ignoreCase = true) -> null
                else -> "Expected header $name to contain \"${check.value}\", got \"$actual\"."
            }
            "matches" -> when {
                actual == null -> "Expected header $name to match ${check.value}; it is missing."
                // An invalid pattern throws PatternSyntaxException, an IllegalArgumentException,
                // which checkAll turns into a failure message.
                Regex(check.value).containsMatchIn(actual) -> null
                else -> "Expected header $name to match ${check.value}, got \"$actual\"."
            }
            else -> throw IllegalArgumentException("${check.op} is not a way to check a header")
        }
    }

    private fun checkJson(check: RequestCheck, node: JsonNode): String? {
        // A blank path means "$", the whole body.
        val path = check.path.trim().ifBlank { "\$" }
        val value = JsonPathLookup.lookup(node, path)
        return when (check.op.ifBlank { "exists" }) {
            "exists" -> if (value != null) null else "Expected $path; it is missing."
            "absent" -> if (value == null) null else "Expected no $path; it is ${previewJson(value)}."
            "equals" -> {
                // The expected text is read as JSON where it parses, so "42" becomes the number
                // 42; otherwise, as with hello, it becomes a string node.
                val expected = runCatching { Json.mapper.readTree(check.value) }.getOrNull()
                    ?.takeIf { !it.isMissingNode }
                    ?: Json.mapper.nodeFactory.stringNode(check.value)
                when {
                    value == null -> "Expected $path to be ${previewJson(expected)}; it is missing."
                    JsonEquality.equal(value, expected) -> null
                    // This also passes a string value whose text equals the raw check value, e.g.
                    // the string "42" against a check value of 42.
                    value.isString && value.asString() == check.value -> null
                    else -> "Expected $path to be ${previewJson(expected)}, got ${previewJson(value)}."
                }
            }
            "contains" -> when {
                value == null -> "Expected $path to contain \"${check.value}\"; it is missing."
                value.isString && value.asString().contains(check.value) -> null
                // Array elements are compared by their string text or their JSON text, so the
                // element 3 matches "3".
                value.isArray && value.any { (if (it.isString) it.asString() else it.toString()) == check.value } -> null
                // For an object, contains means the object has a field with that name.
                value.isObject && value.has(check.value) -> null
                else -> "Expected $path to contain \"${check.value}\", got ${previewJson(value)}."
            }
            "matches" -> when {
                value == null -> "Expected $path to match ${check.value}; it is missing."
                // Non-string values are matched against their JSON text, e.g. true as "true".
                Regex(check.value).containsMatchIn(if (value.isString) value.asString() else value.toString()) -> null
                else -> "Expected $path to match ${check.value}, got ${previewJson(value)}."
            }
            "type" -> when {
                value == null -> "Expected $path to be of type ${check.value}; it is missing."
                // Since integers are named "integer", the next line lets them also pass a "number"
                // check, e.g. 5.
                jsonTypeName(value) == check.value -> null
                check.value == "number" && value.isNumber -> null
                check.value == "integer" && value.isIntegralNumber -> null
                else -> "Expected $path to be of type ${check.value}, got ${jsonTypeName(value)} ${previewJson(value)}."
            }
            else -> throw IllegalArgumentException("${check.op} is not a way to check a JSON value")
        }
    }

    /**
     * Builds the message for a passing check from its fields, not from the response.
     */
    private fun describe(check: RequestCheck): String = when (check.kind) {
        "status" -> "Status is ${check.value}."
        "time" -> "Answered within ${check.value} ms."
        "schema" -> "The body matches the schema."
        "header" -> "Header ${check.path} ${check.op.ifBlank { "exists" }}" +
            (if (check.value.isNotEmpty()) " \"${check.value}\"" else "") + "."
        else -> {
            // Any kind other than those above, in practice json, is summarised by path and op; the
            // value is left out for exists and absent.
            val path = check.path.ifBlank { "\$" }
            "$path ${check.op.ifBlank { "exists" }}" +
                (if (check.value.isNotEmpty() && check.op !in listOf("exists", "absent")) " ${check.value}" else "") + "."
        }
    }

    /**
     * Integral is tested before number so whole numbers are named "integer", and anything
     * unmatched, such as JSON null, is named "null".
     */
    private fun jsonTypeName(node: JsonNode): String = when {
        node.isString -> "string"
        node.isIntegralNumber -> "integer"
        node.isNumber -> "number"
        node.isBoolean -> "boolean"
        node.isArray -> "array"
        node.isObject -> "object"
        else -> "null"
    }

    private fun previewJson(node: JsonNode): String {
        val text = node.toString()
        // Texts longer than 120 characters are cut to 120 and end with an ellipsis.
        return if (text.length <= 120) text else text.take(120) + "…"
    }

    private val STATUS_CLASS = Regex("[1-5]xx", RegexOption.IGNORE_CASE)
    /**
     * Spaces are allowed around the hyphen, e.g. "200 - 299".
     */
    private val STATUS_RANGE = Regex("\\d{3}\\s*-\\s*\\d{3}")
}
