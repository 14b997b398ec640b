/*
 * Maps the history table through Exposed, storing each entry's text value beside a root and a long
 * timestamp.
 */
package app.http

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

// Table of request history entries.
object HistoryTable : Table("history") {
    /**
     * The primary key column holds ids of at most 40 characters.
     */
    val idColumn: Column<String> = varchar("id", 40)
    val rootColumn: Column<String> = text("root")
    val atColumn: Column<Long> = long("at")
    val valueColumn: Column<String> = text("value")
    override val primaryKey: PrimaryKey = PrimaryKey(idColumn)
}
