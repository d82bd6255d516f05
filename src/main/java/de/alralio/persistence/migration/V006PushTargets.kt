/*
 * Adds nullable columns to paired_devices for an APNs token, its environment and the time the push
 * registration happened. Existing devices get null in all three.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V006PushTargets : SqliteMigration {
    override val version = 6

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE paired_devices ADD COLUMN apns_token TEXT")
            statement.execute("ALTER TABLE paired_devices ADD COLUMN apns_environment TEXT")
            statement.execute(
                "ALTER TABLE paired_devices ADD COLUMN push_registered_at_epoch_millis INTEGER",
            )
        }
    }
}
