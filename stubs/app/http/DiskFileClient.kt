// Stand-in for the host app's file service, which can't be had here: a FileClient over a folder
// on disk, for the tests and the example. Versions count this client's writes to each file.
package app.http

import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class DiskFileClient(private val root: Path) : FileClient {
    private val versions = ConcurrentHashMap<String, Long>()

    override suspend fun readFile(path: String): FileContent {
        val file = root.resolve(path)
        if (!Files.isRegularFile(file)) throw FileApiException(404, "There is no file $path.")
        return FileContent(Files.readString(file), versions[path] ?: 0L)
    }

    override suspend fun createFile(path: String, text: String, author: Author) {
        val file = root.resolve(path)
        if (Files.exists(file)) throw FileApiException(409, "$path exists already.")
        Files.createDirectories(file.parent)
        write(path, file, text)
    }

    override suspend fun saveFile(path: String, text: String, version: Long) {
        val file = root.resolve(path)
        if (!Files.isRegularFile(file)) throw FileApiException(404, "There is no file $path.")
        if (version != (versions[path] ?: 0L)) throw FileApiException(409, "$path has changed since it was read.")
        write(path, file, text)
    }

    private fun write(path: String, file: Path, text: String) {
        Files.writeString(file, text)
        versions.merge(path, 1L, Long::plus)
    }
}
