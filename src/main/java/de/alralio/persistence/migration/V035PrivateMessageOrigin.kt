/*
 * Adds an optional origin to private messages. The CHECK accepts only 'APP' or 'MINECRAFT', and it
 * lets NULL through, which is the value older rows hold.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Records whether a private message came from the app or from Minecraft. Existing rows keep a
 * null origin.
 */
internal object V035PrivateMessageOrigin : SqliteMigration {
    override val version = 35

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE private_messages ADD COLUMN origin TEXT CHECK (origin IN ('APP', 'MINECRAFT'))",
            )
        }
    }
}
