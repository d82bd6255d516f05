/*
 * Adds a nullable minecraft_locale text column to known_players. Existing rows get NULL because no
 * default is given.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V022KnownPlayerLocale : SqliteMigration {
    override val version = 22

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE known_players ADD COLUMN minecraft_locale TEXT")
        }
    }
}
