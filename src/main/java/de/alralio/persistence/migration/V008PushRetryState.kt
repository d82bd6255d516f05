/*
 * Adds retry bookkeeping to push_outbox as schema version 8. Existing rows start with
 * attempt_count 0 and next_attempt_at_epoch_millis 0, so they count as due under any current time.
 * The delivered, suppressed and expired timestamps are nullable and stay NULL.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V008PushRetryState : SqliteMigration {
    override val version: Int = 8

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_outbox ADD COLUMN attempt_count INTEGER NOT NULL DEFAULT 0"
            )
            statement.execute(
                "ALTER TABLE push_outbox ADD COLUMN next_attempt_at_epoch_millis INTEGER NOT NULL DEFAULT 0"
            )
            statement.execute(
                "ALTER TABLE push_outbox ADD COLUMN delivered_at_epoch_millis INTEGER"
            )
            statement.execute(
                "ALTER TABLE push_outbox ADD COLUMN suppressed_at_epoch_millis INTEGER"
            )
            statement.execute(
                "ALTER TABLE push_outbox ADD COLUMN expired_at_epoch_millis INTEGER"
            )
            // The index leads with state and then next attempt time, so rows in one state can be
            // range-scanned by when they are next due.
            statement.execute(
                "CREATE INDEX idx_push_outbox_due ON push_outbox(state, next_attempt_at_epoch_millis, expires_at_epoch_millis)"
            )
        }
    }
}
