/*
 * Creates push delivery counters with one row per quota reset time and push kind. Counts from
 * different windows or kinds never share a row, and deliveries holds the total for that pair.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/** Push delivery counters are scoped to one quota window and push kind. */
internal object V042PushDeliveryUsage : SqliteMigration { override val version = 42
    override fun migrate(connection: Connection): Unit = connection.createStatement().use { it.execute(
        "CREATE TABLE push_delivery_usage (\n    quota_resets_at_epoch_millis INTEGER NOT NULL,\n    push_kind TEXT NOT NULL,\n    deliveries INTEGER NOT NULL,\n    PRIMARY KEY (quota_resets_at_epoch_millis, push_kind)\n)") } }
