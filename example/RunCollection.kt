// What a caller of this library writes: runs one collection of a folder and prints its steps.
// mvn -q test-compile exec:java -Dexec.args="FOLDER COLLECTION [ENVIRONMENT]"
package example

import app.http.ApiCollectionStore
import app.http.DevServerPortDetector
import app.http.DiskFileClient
import app.http.HttpExecutor
import app.http.JvmHttpEngine
import app.http.RunEmitter
import app.http.SqliteHistoryStore
import app.http.TemplateResolver
import com.altatix.apiclient.EnvironmentStore
import com.altatix.client.apiclient.ApiClientRun
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Reads the folder from args[0], the collection name from args[1] and the environment from
 * args[2], which defaults to "local" when only two arguments are given.
 */
fun main(args: Array<String>) {
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val environment = args.getOrElse(2) { "local" }
    val status = runBlocking {
        val files = DiskFileClient(folder)
        // Only an exact name match is taken, and the first one wins; when no collection has that
        // name, error() throws IllegalStateException and the program ends before any request is
        // sent.
        val collection = ApiCollectionStore(files).listCollections(folder).firstOrNull { it.name == args[1] }
            ?: error("There is no collection named ${args[1]} in $folder.")
        // The detector is given two lambdas: one lists every regular file under the folder as a
        // path relative to it, and the other reads a file by that relative path.
        val detector = DevServerPortDetector(
            { Files.walk(folder).use { paths -> paths.filter { it.isRegularFile() }.map { folder.relativize(it).toString() }.toList() } },
            { Files.readString(folder.resolve(it)) },
        )
        // The lambda gives the first base URL the detector suggests, or null when it finds none.
        val environments = EnvironmentStore(files) { detector.discoverBaseUrls().firstOrNull()?.url }
        val (values, secrets) = environments.loadSecrets(folder.toString(), environment)
        // Only enabled collection variables reach the resolver; the environment's values come
        // first in the list and its secrets are passed on their own.
        val variables = TemplateResolver(
            listOf(values, collection.variables.filter { it.enabled }.associate { it.name to it.value }),
            secrets,
            "environment $environment",
        )
        val context = HttpExecutor.RequestContext(variables, folder.toString(), collection.auth, folder)
        // Keeps "stopped" if the flow emits no event at all.
        var status = "stopped"
        // The nested use blocks close the engine and then the history once collecting ends, even
        // when it throws.
        SqliteHistoryStore(folder.resolve("api-history.db")).use { history ->
            JvmHttpEngine().use { engine ->
                RunEmitter(HttpExecutor(engine, history), System::currentTimeMillis)
                    .runFlow(ApiClientRun(collection.name, environment, collection.requests), context) {
                        history.putRunReport(folder.toString(), it)
                    }
                    .collect { event ->
                        event.step?.let { step ->
                            println("${step.label}: ${step.response.status} ${if (step.passed) "passed" else "failed"}")
                            // Only failed checks are printed, each indented under its step.
                            step.response.checks.filter { !it.passed }.forEach { println("  ${it.message}") }
                            step.response.error?.let { println("  $it") }
                        }
                        // Each event overwrites the status, so the last event's report decides the
                        // result.
                        status = event.report.status
                    }
            }
        }
        status
    }
    println("Run $status.")
    // Any status other than "passed", "stopped" included, exits with code 1.
    if (status != "passed") exitProcess(1)
}
