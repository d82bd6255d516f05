/*
 * Adds manual pairing approval: paired devices get an approval timestamp and pairing requests get
 * a requires_approval flag.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V021ManualPairingApproval : SqliteMigration {
    override val version: Int = 21

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE paired_devices ADD COLUMN approved_at_epoch_millis INTEGER")
            // Backfills every existing device with its pairing time, so none of them is left with
            // a NULL approval time.
            statement.execute("UPDATE paired_devices SET approved_at_epoch_millis = paired_at_epoch_millis")
            // DEFAULT 0 switches the flag off for every existing request.
            statement.execute("ALTER TABLE pairing_requests ADD COLUMN requires_approval INTEGER NOT NULL DEFAULT 0")
        }
    }
}
