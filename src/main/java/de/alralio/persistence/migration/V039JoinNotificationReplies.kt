/*
 * Creates the join notification reply table. The answer may be NULL or one of two values, and
 * delivery_outcome may hold only 'CLAIMED', 'DELIVERED' or 'UNAVAILABLE', defaulting to 'CLAIMED'.
 * A second row for the same event and user is rejected by the key.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * A row claims the reply to a join notification. Its primary key is the event and user, so each
 * user can claim at most one reply per event.
 */
internal object V039JoinNotificationReplies : SqliteMigration { override val version = 39
    override fun migrate(connection: Connection): Unit = connection.createStatement().use { it.execute(
        "CREATE TABLE join_notification_replies (\n    event_id TEXT NOT NULL,\n    user_id TEXT NOT NULL,\n    answer TEXT CHECK (answer IN ('JOINING_SOON', 'NOT_JOINING_SOON')),\n    delivery_outcome TEXT NOT NULL DEFAULT 'CLAIMED' CHECK (delivery_outcome IN ('CLAIMED', 'DELIVERED', 'UNAVAILABLE')),\n    created_at_epoch_millis INTEGER NOT NULL,\n    PRIMARY KEY (event_id, user_id)\n)") } }
