/*
 * Tests CheckEvaluator on a fixed JSON body and a 200 reply that took 120 ms. checkAll gives one
 * result per enabled check, with passed and a message, while checkOne gives null on success or the
 * failure message. The body has an array, a decimal total and a key with a space so paths and
 * number equality are exercised, and the OpenAPI root defines Item for schemas that use $ref.
 */
package app.http

import com.altatix.client.Json
import com.altatix.client.apiclient.RequestCheck
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CheckEvaluatorTest {
    /**
     * total is 1.0 so it equals 1 by value yet is not of type integer.
     */
    private val text = """{"items":[{"id":7,"name":"a"}],"total":1.0,"odd key":{"b":2,"a":1}}"""
    private val body = Json.mapper.readTree(text)
    private val root = Json.mapper.readTree(
        """{"components":{"schemas":{"Item":{"type":"object","required":["id"],"properties":{"id":{"type":"integer"}}}}}}""",
    )
    private val listSchema = Json.mapper.readTree(
        """{"type":"object","properties":{"items":{"type":"array","items":{"${'$'}ref":"#/components/schemas/Item"}}}}""",
    )

    /**
     * complete and type let a test cut the body or change the content type; the duration is always
     * 120 ms.
     */
    private fun response(complete: Boolean = true, type: String = "application/json") =
        HttpResponse(200, listOf("Content-Type" to type), text.toByteArray(), complete, text.length.toLong(), 120, "http://localhost/")

    @Test
    fun `checks status, time, headers, json and schema, and a malformed check fails alone`() {
        val checks = listOf(
            RequestCheck(kind = "status", value = "2xx"),
            RequestCheck(kind = "time", value = "100"),
            RequestCheck(kind = "header", path = "content-type", op = "contains", value = "JSON"),
            RequestCheck(kind = "json", path = "$.items[0].id", op = "equals", value = "7"),
            RequestCheck(kind = "json", path = "$['odd key']", op = "equals", value = """{"a":1,"b":2.0}"""),
            RequestCheck(kind = "json", path = "$.items[", op = "exists"),
            RequestCheck(kind = "schema", schema = listSchema),
            RequestCheck(kind = "status", value = "500", enabled = false),
        )
        // Eight checks give seven results: the disabled "500" status check gives none.
        val results = CheckEvaluator.checkAll(checks, response(), body, root)
        // Index 1 fails as 120 ms exceeds 100; index 5 fails as "$.items[" cannot be read, and the
        // checks after it still run.
        assertEquals(listOf(true, false, true, true, true, false, true), results.map { it.passed })
        assertEquals("Took 120 ms; the limit is 100 ms.", results[1].message)
        assertTrue(results[5].message.startsWith("The check cannot be read:"), results[5].message)
        assertEquals("Status is 2xx.", results[0].message)
    }

    @Test
    fun `status classes and ranges, and json values that are missing or of another type`() {
        fun failure(check: RequestCheck) = CheckEvaluator.checkOne(check, response(), body, root)
        // Ranges allow spaces around the dash; 200 lies in 200–204.
        assertEquals(null, failure(RequestCheck(kind = "status", value = "200 - 204")))
        assertEquals("Expected status 3XX, got 200.", failure(RequestCheck(kind = "status", value = "3XX")))
        // items has one element, so index 1 is missing rather than an error.
        assertEquals("Expected $.items[1].id; it is missing.", failure(RequestCheck(kind = "json", path = "$.items[1].id")))
        // Passes because 1.0 equals 1 by value.
        assertEquals(null, failure(RequestCheck(kind = "json", path = "$.total", op = "equals", value = "1")))
        // contains passes when an array element equals the value as JSON.
        assertEquals(null, failure(RequestCheck(kind = "json", path = "$.items", op = "contains", value = """{"id":7,"name":"a"}""")))
        assertEquals(
            "Expected $.total to be of type integer, got number 1.0.",
            failure(RequestCheck(kind = "json", path = "$.total", op = "type", value = "integer")),
        )
    }

    @Test
    fun `schema errors through a ref are listed, and a cut or non-json body is not validated`() {
        // Both errors are listed with their paths, joined by "; ": a wrong type and a missing
        // required property.
        val bad = Json.mapper.readTree("""{"items":[{"id":"x"},{"name":"b"}]}""")
        val schema = RequestCheck(kind = "schema", schema = listSchema)
        assertEquals(
            "The body does not match the schema: $.items[0].id: expected integer, got string \"x\"; " +
                "$.items[1]: lacks id, which is required.",
            CheckEvaluator.checkOne(schema, response(), bad, root),
        )
        // With no document, a $ref cannot resolve and is reported at the root path $.
        val dangling = RequestCheck(kind = "schema", schema = Json.mapper.readTree("""{"${'$'}ref":"#/components/schemas/Nope"}"""))
        assertEquals(
            "The body does not match the schema: $: the schema names #/components/schemas/Nope, which the document does not have.",
            CheckEvaluator.checkOne(dangling, response(), body, null),
        )
        // a's enum lacks null, so null fails; b allows only null, so 5 fails; c allows null and
        // passes.
        val nulls = Json.mapper.readTree(
            """{"type":"object","properties":{"a":{"enum":["on","off"]},"b":{"type":["null"]},"c":{"type":["string","null"]}}}""",
        )
        assertEquals(
            "The body does not match the schema: $.a: is null, which it may not be; $.b: expected null, got number 5.",
            CheckEvaluator.checkOne(RequestCheck(kind = "schema", schema = nulls), response(), Json.mapper.readTree("""{"a":null,"b":5,"c":null}"""), null),
        )
        // A body that was not read whole is not validated, and the check fails with this message.
        assertEquals(
            "The body is larger than what is read, so its schema was not checked.",
            CheckEvaluator.checkOne(schema, response(complete = false), body, root),
        )
        // A text/html reply with no parsed JSON fails a schema check and names its content type.
        assertEquals(
            "Expected a JSON body matching the schema, got text/html.",
            CheckEvaluator.checkOne(schema, response(type = "text/html"), null, root),
        )
    }
}
