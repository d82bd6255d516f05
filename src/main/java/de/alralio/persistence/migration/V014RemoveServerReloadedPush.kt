/*
 * Runs as one prepared delete that matches push_kind exactly. The affected row count returned by
 * executeUpdate is discarded.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Removes queued `SERVER_RELOADED` pushes while leaving persisted server events
 * untouched.
 */
object V014RemoveServerReloadedPush : SqliteMigration {
    override val version: Int = 14

    override fun migrate(connection: Connection) {
        connection.prepareStatement("DELETE FROM push_outbox WHERE push_kind = 'SERVER_RELOADED'")
            .use { statement -> statement.executeUpdate() }
    }
}
