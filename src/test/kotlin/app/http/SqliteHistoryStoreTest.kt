/*
 * Tests SqliteHistoryStore: request records and run reports are kept apart per key, listed newest
 * first and limited, found by id, deleted per key, and still there after the file is reopened.
 */
package app.http

import com.altatix.apiclient.HistoryRecord
import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SqliteHistoryStoreTest {
    @TempDir
    lateinit var dir: Path

    private fun record(id: String, at: Long) =
        HistoryRecord(HistoryEntry(id, at, "GET", "http://localhost/$id", 200), ApiClientResponse(200, "body $id"))

    @Test
    fun `keeps records and run reports per key, newest first, across a reopen`() {
        val file = dir.resolve("history.db")
        SqliteHistoryStore(file).use { store ->
            listOf(record("a1", 1), record("a3", 3), record("a2", 2)).forEach { store.putRecord("a", it) }
            store.putRecord("b", record("b1", 5))
            store.putRunReport("a", RunReport("r1", "flow", started = 10, status = "passed"))
            store.putRunReport("a", RunReport("r2", "flow", "dev", started = 20, status = "failed"))
            store.putRunReport("b", RunReport("r3", "other", started = 30))

            // The limit of 2 keeps the two newest.
            assertEquals(listOf("a3", "a2"), store.listRecords("a", 2).map { it.id })
            assertEquals(record("a1", 1), store.getRecord("a", "a1"))
            // A record is found only under the key it was stored with.
            assertNull(store.getRecord("b", "a1"))
            // Deleting records for "a" leaves key "b" alone.
            store.deleteRecords("a")
            assertEquals(emptyList<HistoryEntry>(), store.listRecords("a", 10))
        }
        // Reopening the same file shows the records and run reports were stored on disk.
        SqliteHistoryStore(file).use { store ->
            assertEquals(listOf(record("b1", 5).entry), store.listRecords("b", 10))
            assertEquals(listOf("r2", "r1"), store.listRunReports("a", 10).map { it.id })
            // The report comes back with all its fields, the environment "dev" included.
            assertEquals(RunReport("r2", "flow", "dev", started = 20, status = "failed"), store.findRunReport("a", "r2"))
            assertNull(store.findRunReport("a", "r3"))
        }
    }
}
