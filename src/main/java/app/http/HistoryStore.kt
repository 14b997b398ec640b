/*
 * Declares per-project storage for request history and run reports, with every call scoped by a
 * project key; close does nothing unless an implementation overrides it.
 */
package app.http

import com.altatix.apiclient.HistoryRecord
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport

// Stores request history and run reports per project key.
interface HistoryStore : AutoCloseable {
    fun putRecord(projectKey: String, record: HistoryRecord)
    /**
     * Listing yields HistoryEntry values, a different type from the HistoryRecord that putRecord
     * stores and getRecord returns.
     */
    fun listRecords(projectKey: String, limit: Int): List<HistoryEntry>
    fun getRecord(projectKey: String, id: String): HistoryRecord?
    fun deleteRecords(projectKey: String)

    fun putRunReport(projectKey: String, report: RunReport)
    fun listRunReports(projectKey: String, limit: Int): List<RunReport>
    fun findRunReport(projectKey: String, id: String): RunReport?

    override fun close() {}

    companion object
}
