/*
 * Creates announcements, each with a player name, an optional term and a creation time. A delivery
 * table sits alongside, and its key allows one row per announcement and recipient.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Announcements are shared; a delivery row per recipient tracks who received one and is removed
 * together with its announcement.
 */
internal object V041ProPurchaseAnnouncements : SqliteMigration { override val version = 41
    override fun migrate(connection: Connection): Unit = connection.createStatement().use { statement ->
        statement.execute("CREATE TABLE pro_purchase_announcements (\n    id TEXT PRIMARY KEY NOT NULL,\n    player_name TEXT NOT NULL,\n    term TEXT,\n    created_at_epoch_millis INTEGER NOT NULL\n)")
        // Deleting an announcement cascades to its delivery rows, so no delivery row remains for
        // an announcement that is gone.
        statement.execute("CREATE TABLE pro_purchase_announcement_deliveries (\n    announcement_id TEXT NOT NULL REFERENCES pro_purchase_announcements(id) ON DELETE CASCADE,\n    recipient_id TEXT NOT NULL,\n    PRIMARY KEY (announcement_id, recipient_id)\n)")
    }
}
