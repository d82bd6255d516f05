/*
 * Creates the death notification reply table. The GLOB check admits answers such as 'ENCOURAGE|0'
 * or 'TEASE|4', meaning a word, a bar and one digit from 0 to 4. Values like 'TEASE|5' or
 * 'TEASE|12' fail, while NULL passes.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/** Same structure as join notification replies; the answer may be omitted. */
internal object V040DeathNotificationReplies : SqliteMigration { override val version = 40
    override fun migrate(connection: Connection): Unit = connection.createStatement().use { it.execute(
        "CREATE TABLE death_notification_replies (\n    event_id TEXT NOT NULL,\n    user_id TEXT NOT NULL,\n    answer TEXT CHECK (answer GLOB 'ENCOURAGE|[0-4]' OR answer GLOB 'TEASE|[0-4]'),\n    delivery_outcome TEXT NOT NULL DEFAULT 'CLAIMED' CHECK (delivery_outcome IN ('CLAIMED', 'DELIVERED', 'UNAVAILABLE')),\n    created_at_epoch_millis INTEGER NOT NULL,\n    PRIMARY KEY (event_id, user_id)\n)") } }
