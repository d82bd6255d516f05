/*
 * Creates billing_attempt_outbox, keyed by event_id so each billing event is stored once;
 * attempt_id and product are nullable.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V051BillingAttempts : SqliteMigration { override val version = 51
    override fun migrate(connection: Connection) { connection.createStatement().use { s -> s.execute("""CREATE TABLE billing_attempt_outbox (
                event_id TEXT PRIMARY KEY NOT NULL, request_id TEXT NOT NULL, attempt_id TEXT, actor_id TEXT NOT NULL,
                store TEXT NOT NULL, operation TEXT NOT NULL, occurred_at INTEGER NOT NULL, product TEXT)""") } }
}
