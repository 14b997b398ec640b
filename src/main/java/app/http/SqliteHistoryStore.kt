/*
 * Keeps sent requests and run reports in an SQLite file through Exposed. Each put inserts one row
 * holding the project key, the id, a time and the whole object as JSON; each read filters by
 * project key and decodes that JSON. The tables are created when the store is built, every call
 * runs in its own transaction, and close unregisters the database, so no call should follow it.
 */
package app.http

import com.altatix.apiclient.HistoryRecord
import com.altatix.client.Json
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

// A HistoryStore in an SQLite file; each record or report is kept as JSON.
class SqliteHistoryStore(file: Path) : HistoryStore {
    private val db = Database.connect("jdbc:sqlite:$file", driver = "org.sqlite.JDBC")

    init {
        // SchemaUtils.create only creates tables that do not exist yet, so reopening an existing
        // file keeps its rows.
        transaction(db) { SchemaUtils.create(HistoryTable, RunsTable) }
    }

    override fun putRecord(projectKey: String, record: HistoryRecord) {
        transaction(db) {
            HistoryTable.insert {
                it[idColumn] = record.entry.id
                it[rootColumn] = projectKey
                it[atColumn] = record.entry.at
                // The whole record, response included, is stored as JSON; the other columns only
                // serve filtering and ordering.
                it[valueColumn] = Json.mapper.writeValueAsString(record)
            }
        }
    }

    /**
     * Newest first by send time, at most limit rows; the full record is decoded but only its entry
     * is returned.
     */
    override fun listRecords(projectKey: String, limit: Int): List<HistoryEntry> = transaction(db) {
        HistoryTable.selectAll().where { HistoryTable.rootColumn eq projectKey }
            .orderBy(HistoryTable.atColumn, SortOrder.DESC).limit(limit)
            .map { Json.mapper.readValue(it[HistoryTable.valueColumn], HistoryRecord::class.java).entry }
    }

    override fun getRecord(projectKey: String, id: String): HistoryRecord? = transaction(db) {
        // Both the project key and the id must match, so an id from another project gives null.
        HistoryTable.selectAll().where { (HistoryTable.rootColumn eq projectKey) and (HistoryTable.idColumn eq id) }
            .firstOrNull()?.let { Json.mapper.readValue(it[HistoryTable.valueColumn], HistoryRecord::class.java) }
    }

    override fun deleteRecords(projectKey: String) {
        // Deletes only request history; run reports of the project stay.
        transaction(db) { HistoryTable.deleteWhere { rootColumn eq projectKey } }
    }

    override fun putRunReport(projectKey: String, report: RunReport) {
        transaction(db) {
            RunsTable.insert {
                it[id] = report.id
                it[root] = projectKey
                // Reports are ordered by their start time, not by when they were stored.
                it[at] = report.started
                it[value] = Json.mapper.writeValueAsString(report)
            }
        }
    }

    /**
     * Newest started first, at most limit reports.
     */
    override fun listRunReports(projectKey: String, limit: Int): List<RunReport> = transaction(db) {
        RunsTable.selectAll().where { RunsTable.root eq projectKey }
            .orderBy(RunsTable.at, SortOrder.DESC).limit(limit)
            .map { Json.mapper.readValue(it[RunsTable.value], RunReport::class.java) }
    }

    override fun findRunReport(projectKey: String, id: String): RunReport? = transaction(db) {
        RunsTable.selectAll().where { (RunsTable.root eq projectKey) and (RunsTable.id eq id) }
            .firstOrNull()?.let { Json.mapper.readValue(it[RunsTable.value], RunReport::class.java) }
    }

    override fun close() {
        // Closes the database's connections and removes it from Exposed's registry.
        TransactionManager.closeAndUnregister(db)
    }
}
