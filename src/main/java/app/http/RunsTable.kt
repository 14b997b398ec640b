/*
 * Defines the Exposed table "runs", keyed by an id of up to 40 characters.
 */
package app.http

import org.jetbrains.exposed.v1.core.Table

object RunsTable : Table("runs") {
    val id = varchar("id", 40)
    val root = text("root")
    val at = long("at")
    val value = text("value")

    override val primaryKey = PrimaryKey(id)
}
