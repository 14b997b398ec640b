/*
 * Tests ApiCollectionStore over a DiskFileClient on a temporary folder. Saving strips secrets and
 * names each one left out, listing skips unreadable files and the environments file, an unchanged
 * save writes nothing, and targets outside api/requests are refused. The tests read the written
 * files directly to check what reached disk.
 */
package app.http

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ApiCollectionStoreTest {
    @TempDir
    lateinit var dir: Path

    private val client by lazy { DiskFileClient(dir) }
    private val store by lazy { ApiCollectionStore(client) }

    /**
     * Mixes secret values (the apiKey variable, the basic password, the Cookie header, the bearer
     * token) with values that only hold templates, such as {{token}}.
     */
    private val collection = ApiCollection(
        name = "My API!",
        variables = listOf(NameValue("apiKey", "abc"), NameValue("host", "http://localhost"), NameValue("token", "{{token}}")),
        auth = RequestAuth(kind = "basic", username = "ann", password = "pw"),
        requests = listOf(
            ApiClientRequest(
                id = "1",
                name = "Get",
                url = "{{host}}/x",
                headers = listOf(NameValue("Authorization", "Bearer {{token}}"), NameValue("Cookie", "a=b")),
                auth = RequestAuth(kind = "bearer", token = "t0k"),
            ),
        ),
    )

    @Test
    fun `saves a collection without its secrets and lists it`() = runBlocking {
        val saved = store.saveCollection(collection)
        // The file name comes from the collection name: "My API!" becomes "my-api.json".
        assertEquals("api/requests/my-api.json", saved.collection.file)
        // The notes follow the collection's auth, its variables, then each request's headers and
        // auth.
        assertEquals(
            listOf("the password of the collection's auth", "the value of variable apiKey", "header Cookie of Get", "the token of Get's auth"),
            saved.redactions,
        )
        assertEquals("ann", saved.collection.auth.username)
        // The Authorization header holds only a template, so it is kept, while the Cookie header
        // with a literal value is left out.
        assertEquals("Bearer {{token}}", saved.collection.requests[0].headers[0].value)
        val text = Files.readString(dir.resolve("api/requests/my-api.json"))
        // The saved text must hold neither secret nor its own file path.
        assertFalse(text.contains("t0k") || text.contains("\"pw\"") || text.contains("my-api.json"), text)

        // A file that is not valid JSON and the environments file sit beside the collection but
        // must not be listed.
        Files.writeString(dir.resolve("api/requests/broken.json"), "{")
        Files.writeString(dir.resolve("api/requests/environments.json"), "{}")
        assertEquals(listOf(saved.collection), store.listCollections(dir))
    }

    @Test
    fun `an unchanged collection is not written again, a changed one is saved over its version`() = runBlocking {
        store.saveCollection(collection)
        store.saveCollection(collection)
        // Version 1 after two identical saves shows the second one did not write.
        assertEquals(1L, client.readFile("api/requests/my-api.json").version)
        store.saveCollection(collection.copy(variables = emptyList()))
        assertEquals(2L, client.readFile("api/requests/my-api.json").version)
        assertEquals(emptyList<NameValue>(), store.listCollections(dir).single().variables)
    }

    @Test
    fun `refuses targets outside api requests and keeps the environments file's name free`() = runBlocking {
        // Covers another folder, escaping with "..", a subfolder, a non-JSON file and the reserved
        // environments file.
        for (file in listOf("other/x.json", "api/requests/../x.json", "api/requests/sub/x.json", "api/requests/x.txt", "api/requests/environments.json")) {
            val refused = assertThrows<StatusException> { runBlocking { store.saveCollection(collection.copy(file = file)) } }
            assertEquals("$file is not a file of api/requests.", refused.message)
        }
        // A blank name is refused with 422.
        assertEquals(422, assertThrows<StatusException> { runBlocking { store.saveCollection(collection.copy(name = " ")) } }.code)
        // The name "Environments" gets a suffix so it cannot take environments.json, and "!!",
        // with no usable characters, falls back to "collection".
        assertEquals("api/requests/environments-collection.json", store.saveCollection(ApiCollection(name = "Environments")).collection.file)
        assertEquals("api/requests/collection.json", store.saveCollection(ApiCollection(name = "!!")).collection.file)
    }
}
