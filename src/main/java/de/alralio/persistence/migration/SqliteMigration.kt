/*
 * Defines the contract for one numbered step in the SQLite schema upgrade.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal interface SqliteMigration {
    val version: Int

    fun migrate(connection: Connection)
}
