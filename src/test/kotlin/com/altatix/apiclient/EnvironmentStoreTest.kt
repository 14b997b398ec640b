/*
 * Tests EnvironmentStore over a DiskFileClient in a temporary folder. Environments are written to
 * api/requests/environments.json with secret names but not secret values. Values are held in
 * memory per scope, and values put later override the file until they are removed. Where requests
 * go is kept for the workspace and per environment. The store refuses blank or duplicate names and
 * a file it cannot read.
 */
package com.altatix.apiclient

import app.http.DiskFileClient
import app.http.StatusException
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class EnvironmentStoreTest {
    @TempDir
    lateinit var dir: Path

    private val store by lazy { EnvironmentStore(DiskFileClient(dir)) { "http://localhost:3000" } }
    private val file by lazy { dir.resolve("api/requests/environments.json") }

    private val dev = ApiEnvironment(
        "dev",
        listOf(EnvironmentVariable("baseUrl", "http://localhost:1"), EnvironmentVariable("auth", "t0k", secret = true)),
    )

    @Test
    fun `with no file there is one local environment from the base url`() = runBlocking {
        val environments = store.listEnvironments("s")
        // An empty file path means nothing is on disk yet.
        assertEquals("", environments.file)
        assertEquals(
            listOf(ApiEnvironment("local", listOf(EnvironmentVariable("baseUrl", "http://localhost:3000", hasValue = true)))),
            environments.environments,
        )
        assertEquals(mapOf("baseUrl" to "http://localhost:3000") to emptySet<String>(), store.loadSecrets("s", "local"))
        // With no environment named, there are no values and no secrets.
        assertEquals(emptyMap<String, String>() to emptySet<String>(), store.loadSecrets("s", null))
    }

    @Test
    fun `a secret is kept by name in the file and by value in memory`() = runBlocking {
        val listed = store.saveEnvironments("s", listOf(dev))
        assertEquals("api/requests/environments.json", listed.file)
        // The listed secret shows an empty value but hasValue = true.
        assertEquals(EnvironmentVariable("auth", "", secret = true, hasValue = true), listed.environments[0].variables[1])
        val text = Files.readString(file)
        // The file holds the secret's name and not its value.
        assertTrue(text.contains("\"auth\"") && !text.contains("t0k"), text)
        assertEquals(mapOf("baseUrl" to "http://localhost:1", "auth" to "t0k") to setOf("auth"), store.loadSecrets("s", "dev"))

        // Saved back without its value, the secret keeps the one held; another scope holds none.
        store.saveEnvironments("s", listOf(dev.copy(variables = dev.variables.map { it.copy(value = "") })))
        assertEquals("t0k", store.loadSecrets("s", "dev").first["auth"])
        // The second save stored every value as "", so scope "other" reads an empty baseUrl. It
        // holds no value for auth, though auth is still in the secret set.
        assertEquals(mapOf("baseUrl" to "") to setOf("auth"), store.loadSecrets("other", "dev"))
        // An unknown environment gives 404.
        assertEquals(404, assertThrows<StatusException> { runBlocking { store.loadSecrets("s", "prod") } }.code)
    }

    @Test
    fun `values put in memory win until they are removed`() = runBlocking {
        store.saveEnvironments("s", listOf(dev))
        // putSecrets may add names the file lacks. dev2 is not in the file and is still accepted.
        store.putSecrets("s", "dev", mapOf("baseUrl" to "http://localhost:2", "password" to "pw"))
        store.putSecrets("s", "dev2", mapOf("baseUrl" to "http://localhost:9"))
        assertEquals(
            mapOf("baseUrl" to "http://localhost:2", "auth" to "t0k", "password" to "pw") to setOf("auth", "password"),
            store.loadSecrets("s", "dev"),
        )
        val variables = store.listEnvironments("s").environments.single().variables
        // The preview shows a value put in memory in full, nothing for the file's secret, and a
        // mask for the secret that was put.
        assertEquals(listOf("http://localhost:2", null, "•••"), variables.map { it.preview })
        store.removeSecrets("s", "dev")
        // After removal, the file's value and the held secret come back.
        assertEquals(mapOf("baseUrl" to "http://localhost:1", "auth" to "t0k") to setOf("auth"), store.loadSecrets("s", "dev"))
        // Removing dev's values leaves dev2's alone.
        assertEquals(mapOf("baseUrl" to "http://localhost:9"), store.secretsOf("s", "dev2"))
    }

    @Test
    fun `where requests go is kept per environment and for the workspace`() = runBlocking {
        // A null environment means the workspace setting, which starts as SUGGESTED.
        assertEquals(SendTo.SUGGESTED, store.resolveSendTo(null))
        store.setSendTo(null, SendTo.RUNNING_APP)
        assertEquals(SendTo.RUNNING_APP, store.resolveSendTo(null))
        // An environment has its own setting, apart from the workspace one.
        assertEquals(SendTo.SUGGESTED, store.resolveSendTo("local"))
        store.setSendTo("local", SendTo.ENVIRONMENT)
        assertEquals(SendTo.ENVIRONMENT, store.resolveSendTo("local"))
        store.setSendTo(null, SendTo.SUGGESTED)
        // Setting SUGGESTED again removes RUNNING_APP from the file.
        assertFalse(Files.readString(file).contains("RUNNING_APP"))
        // An unknown environment gives 404.
        assertEquals(404, assertThrows<StatusException> { runBlocking { store.setSendTo("prod", SendTo.ENVIRONMENT) } }.code)
    }

    @Test
    fun `refuses unnamed and duplicate environments and a file it cannot read`() = runBlocking {
        // Names are trimmed before the duplicate check, so " dev" clashes with "dev".
        val duplicate = assertThrows<StatusException> { runBlocking { store.saveEnvironments("s", listOf(dev, dev.copy(name = " dev"))) } }
        assertEquals("There are two environments named dev.", duplicate.message)
        // A blank name is refused with 422.
        assertEquals(422, assertThrows<StatusException> { runBlocking { store.saveEnvironments("s", listOf(ApiEnvironment(" "))) } }.code)
        Files.createDirectories(file.parent)
        // Valid JSON of the wrong shape is refused, with a message naming the file.
        Files.writeString(file, "[1]")
        val unreadable = assertThrows<StatusException> { runBlocking { store.listEnvironments("s") } }
        assertTrue(unreadable.message!!.startsWith("api/requests/environments.json is not environments as this app writes them"))
    }
}
