/*
 * Adds skin_identifier and skin_model columns to known_players; both are nullable, so existing
 * rows keep NULL.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V025KnownPlayerSkin : SqliteMigration {
    override val version = 25

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE known_players ADD COLUMN skin_identifier TEXT")
            // The column CHECK accepts NULL, 'CLASSIC' or 'SLIM' only. The comparison is
            // case-sensitive, so 'classic' is rejected.
            statement.execute(
                "ALTER TABLE known_players ADD COLUMN skin_model TEXT " +
                    "CHECK (skin_model IS NULL OR skin_model IN ('CLASSIC', 'SLIM'))",
            )
        }
    }
}
