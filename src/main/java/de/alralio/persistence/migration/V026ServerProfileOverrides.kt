/*
 * Creates server_profile_overrides as a single-row table: singleton_id must be 1, so any second
 * row fails either the CHECK or the primary key. The optional name, description and PNG icon
 * overrides share that row with its update time.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V026ServerProfileOverrides : SqliteMigration {
    override val version = 26

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE server_profile_overrides (
                    singleton_id INTEGER PRIMARY KEY NOT NULL CHECK (singleton_id = 1),
                    name_override TEXT,
                    description_override TEXT,
                    icon_png BLOB,
                    updated_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
}
