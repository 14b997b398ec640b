/*
 * Tests PostmanCodec.parseImport on a Postman collection, an environment, and an export holding
 * several of each. It also covers its refusal of non-JSON or non-Postman text, and a round trip
 * through exportCollection and exportEnvironment. The collection fixture packs nested folders,
 * collection bearer auth, a disabled variable, a path variable, a test script, query API-key auth,
 * a raw body, a request given as a bare string, formdata with a file, and an oauth2 auth that does
 * not carry over.
 */
package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PostmanCodecTest {
    /**
     * The lower-case "get", the ":id" path variable, the raw body with a leading space and the
     * plain-string request are each checked below.
     */
    private val collection = """
        {"info": {"name": "Shop", "schema": "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"},
         "auth": {"type": "bearer", "bearer": [{"key": "token", "value": "{{token}}"}]},
         "variable": [{"key": "base", "value": "http://localhost:8080"}, {"key": "old", "value": "1", "disabled": true}],
         "item": [
           {"name": "Users", "item": [
             {"name": "Admins", "item": [
               {"name": "Get user", "event": [{"listen": "test", "script": {"exec": ["pm.test()"]}}],
                "request": {"method": "get", "url": {"raw": "{{base}}/users/:id?full=1", "variable": [{"key": "id", "value": "7"}]},
                            "header": [{"key": "Accept", "value": "application/json"}]}}]},
             {"name": "Create", "request": {"method": "POST", "url": "{{base}}/users",
                "auth": {"type": "apikey", "apikey": {"key": "X-Key", "value": "k", "in": "query"}},
                "body": {"mode": "raw", "raw": " {\"a\": 1}"}}}]},
           {"name": "Ping", "request": "{{base}}/ping"},
           {"name": "Upload", "request": {"method": "PUT", "url": "{{base}}/f", "auth": {"type": "oauth2"},
              "body": {"mode": "formdata", "formdata": [{"key": "f", "type": "file", "src": ["/tmp/a.txt"]}, {"key": "n", "value": "x"}]}}}
         ]}
    """.trimIndent()

    @Test
    fun `imports a collection with folders, auth and notes`() {
        val import = PostmanCodec.parseImport(collection)
        assertEquals("Shop", import.name)
        assertEquals(RequestAuth(kind = "bearer", token = "{{token}}"), import.auth)
        assertEquals(listOf(NameValue("base", "http://localhost:8080"), NameValue("old", "1", enabled = false)), import.variables)
        // Requests come out flat, in the order met walking folders depth first.
        val (get, create, ping, upload) = import.requests
        // A folder path joins the nested folder names with "/", and items at the top get an empty
        // folder.
        assertEquals(listOf("Users/Admins", "Users", "", ""), import.requests.map { it.folder })
        assertEquals("GET", get.method)
        // Postman's ":id" becomes "{id}", while the query is left as written.
        assertEquals("{{base}}/users/{id}?full=1", get.url)
        assertEquals(listOf(NameValue("id", "7")), get.pathParams)
        // A request with no auth of its own inherits the collection's.
        assertEquals(RequestAuth(kind = "inherit"), get.auth)
        // The raw body comes over as kind "json", with its text kept byte for byte, including the
        // leading space.
        assertEquals(RequestBody(kind = "json", text = " {\"a\": 1}"), create.body)
        assertEquals(RequestAuth(kind = "apikey", key = "X-Key", value = "k", place = "query"), create.auth)
        assertEquals("{{base}}/ping", ping.url)
        // A formdata file entry takes its path from the src list and is marked file = true.
        assertEquals(listOf(NameValue("f", "/tmp/a.txt", file = true), NameValue("n", "x")), upload.body.fields)
        // The oauth2 auth becomes the default RequestAuth, and a note is added for it.
        assertEquals(RequestAuth(), upload.auth)
        // The notes come in the order the items are met: the script note for "Get user" first,
        // then the oauth2 note.
        assertEquals(listOf("Get user's scripts did not come over.", "Auth of type oauth2 did not come over; set it again."), import.notes)
    }

    @Test
    fun `imports an environment and an export of several`() {
        val environment = """{"name": "dev", "values": [{"key": "base", "value": "http://localhost:1"},
            {"key": "token", "value": "t", "type": "secret"}, {"key": "off", "value": "x", "enabled": false}]}"""
        // The disabled variable is dropped, and type "secret" becomes secret = true.
        val dev = ApiEnvironment("dev", listOf(EnvironmentVariable("base", "http://localhost:1"), EnvironmentVariable("token", "t", secret = true)))
        assertEquals(listOf(dev), PostmanCodec.parseImport(environment).environments)

        // For an export, the name comes from the first collection. The requests of all collections
        // are concatenated in order, and the environments are read too.
        val export = PostmanCodec.parseImport("""{"collections": [$collection, {"info": {"name": "B"}, "item": [{"name": "b", "request": "http://localhost/b"}]}],
            "environments": [$environment]}""")
        assertEquals("Shop", export.name)
        assertEquals(listOf("Get user", "Create", "Ping", "Upload", "b"), export.requests.map { it.name })
        assertEquals(listOf(dev), export.environments)
    }

    @Test
    fun `refuses text that is not json or not postman`() {
        // Text that does not parse gives a message starting "That is not JSON: ".
        assertTrue(assertThrows<StatusException> { PostmanCodec.parseImport("not json") }.message!!.startsWith("That is not JSON: "))
        // Valid JSON in neither Postman shape gives code 422.
        assertEquals(422, assertThrows<StatusException> { PostmanCodec.parseImport("""{"name": "x"}""") }.code)
    }

    @Test
    fun `an exported collection and environment read back`() {
        val requests = listOf(
            ApiClientRequest(
                name = "Get", method = "GET", url = "{{base}}/users/{id}", folder = "/a/b/",
                pathParams = listOf(NameValue("id", "7")),
                headers = listOf(NameValue("Accept", "application/json", enabled = false)),
                auth = RequestAuth(kind = "basic", username = "u", password = "{{pw}}"),
            ),
            ApiClientRequest(name = "Send", method = "POST", url = "{{base}}/f", body = RequestBody(kind = "form", fields = listOf(NameValue("a", "1"))), auth = RequestAuth(kind = "inherit")),
            ApiClientRequest(name = "Json", method = "PUT", url = "{{base}}/j", folder = "a", body = RequestBody(kind = "json", text = "{}"), auth = RequestAuth()),
        )
        // The exported text is parsed back to show that nothing is lost on the way.
        val text = PostmanCodec.exportCollection("Shop", requests, listOf(NameValue("base", "http://localhost")), RequestAuth(kind = "bearer", token = "{{t}}"))
        val back = PostmanCodec.parseImport(text)
        assertEquals("Shop", back.name)
        assertEquals(RequestAuth(kind = "bearer", token = "{{t}}"), back.auth)
        assertEquals(listOf(NameValue("base", "http://localhost")), back.variables)
        // The folder "/a/b/" reads back trimmed to "a/b". Items inside folders come back before
        // top-level ones: first a/b, then a, then the request with no folder. Ids are blanked
        // because a re-import assigns its own.
        assertEquals(
            listOf(requests[0].copy(folder = "a/b"), requests[2], requests[1]),
            back.requests.map { it.copy(id = "") },
        )
        val environment = ApiEnvironment("dev", listOf(EnvironmentVariable("base", "http://localhost"), EnvironmentVariable("key", "v", secret = true)))
        // The secret's value is not exported, so it reads back as an empty string that is still
        // marked secret.
        assertEquals(
            listOf(environment.copy(variables = listOf(environment.variables[0], EnvironmentVariable("key", "", secret = true)))),
            PostmanCodec.parseImport(PostmanCodec.exportEnvironment(environment)).environments,
        )
    }
}
