/*
 * Creates plugin_version_state, a one-row table that holds a required version string and an
 * optional commit_hash. The CHECK pins singleton_id to 1, so any second row is refused.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V027PluginVersionState : SqliteMigration {
    override val version = 27

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE plugin_version_state (
                    singleton_id INTEGER PRIMARY KEY NOT NULL CHECK (singleton_id = 1),
                    version TEXT NOT NULL,
                    commit_hash TEXT
                )
                """.trimIndent(),
            )
        }
    }
}
