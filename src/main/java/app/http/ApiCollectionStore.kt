package app.http

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.CollectionSaved
import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

// Reads and writes API collections, one JSON file each under `api/requests/`.
class ApiCollectionStore(private val client: FileClient) {

    // Every collection file under `api/requests/`, in path order. One that fails to
    // parse is dropped rather than failing the listing.
    suspend fun listCollections(root: Path): List<ApiCollection> {
        val dir = root.resolve("api/requests")
        if (!Files.isDirectory(dir)) return emptyList()
        // Files.list holds the directory open; use closes it before any collection is read.
        return Files.list(dir).use { stream ->
            stream.filter(::isCollectionFile)
                .map(::toRequestPath)
                .sorted()
                .toList()
        }.mapNotNull { path -> runCatching { readCollection(path) }.getOrNull() }
    }

    // Redacts [input], then writes it to its `file` (named from a slug of its name when
    // `file` is blank). Rejects a target that is not a collection file; an unchanged file
    // is not rewritten; a failed save becomes a StatusException with the file client's code.
    suspend fun saveCollection(input: ApiCollection): CollectionSaved {
        // A blank name would otherwise slug to "collection".
        if (input.name.isBlank()) throw StatusException(422, "A collection needs a name.")
        val (collection, redactions) = CollectionRedactor.redactCollection(input)
        // For example, "My API!" gives api/requests/my-api.json, and a name slugging to
        // "environments" gives environments-collection.json.
        val target = input.file.ifBlank {
            val slug = slugify(input.name)
            // A new collection must not take the environments file's name.
            "api/requests/${if (slug == "environments") "$slug-collection" else slug}.json"
        }
        val name = target.removePrefix("api/requests/")
        // This applies to a caller-given file too: "..", backslashes and subfolders are refused,
        // so writes stay directly in api/requests.
        if (!target.startsWith("api/requests/") || !target.endsWith(".json") ||
            target.contains("..") || target.contains('\\') || name.contains('/') ||
            name == ".json" || name == "environments.json"
        ) throw StatusException(422, "$target is not a file of api/requests.")
        // The file field is stored blank, because reading sets it from the file's path.
        val content = Json.mapper.writerWithDefaultPrettyPrinter()
            .writeValueAsString(collection.copy(file = "")) + "\n"
        try {
            val existing = try {
                client.readFile(target)
            } catch (e: FileApiException) {
                // A 404 means the file is new; any other read failure aborts the save.
                if (e.code != 404) throw e
                null
            }
            if (existing == null) {
                client.createFile(target, content, Author.USER)
            } else if (existing.text != content) {
                client.saveFile(target, content, existing.version)
            }
        } catch (e: FileApiException) {
            throw StatusException(e.code, "Couldn't save $target: ${e.message}")
        }
        return CollectionSaved(collection.copy(file = target), redactions)
    }

    /**
     * The path replaces whatever file value the JSON holds.
     */
    private suspend fun readCollection(path: String): ApiCollection =
        Json.mapper.readValue(client.readFile(path).text, ApiCollection::class.java).copy(file = path)

    private fun isCollectionFile(path: Path): Boolean =
        Files.isRegularFile(path) &&
            path.extension == "json" &&
            path.name != "environments.json"

    private fun toRequestPath(path: Path): String = "api/requests/${path.name}"

    companion object {
        // A collection's file stem: the name lowercased, non-alphanumeric runs turned into
        // single dashes, falling back to "collection" when nothing is left.
        fun slugify(name: String): String =
            name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "collection" }
    }
}
