/*
 * Adds an opt-in flag for server-unreachable alerts and a single-row sync record whose revision
 * counts changes to alert-related data. Nine triggers cover insert, update and delete on paired
 * devices, user roles and notification preferences. Each one raises that revision and sets the
 * attempt count and next attempt time back to zero.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Offline alert settings are tracked by a singleton revision row. Triggers bump the revision and
 * reset the retry schedule whenever paired devices, user roles or notification preferences change.
 */
internal object V032OfflineAlerts : SqliteMigration {
    override val version = 32

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "ALTER TABLE push_notification_preferences ADD COLUMN server_unreachable_enabled INTEGER NOT NULL DEFAULT 0",
            )
            statement.execute(
                "CREATE TABLE offline_alert_sync (id INTEGER PRIMARY KEY CHECK(id = 1), revision INTEGER NOT NULL DEFAULT 1, acknowledged_revision INTEGER NOT NULL DEFAULT 0, synced_at INTEGER NOT NULL DEFAULT 0, attempt_count INTEGER NOT NULL DEFAULT 0, next_attempt_at INTEGER NOT NULL DEFAULT 0)",
            )
            // The triggers only update row 1, so this row must exist first. It starts at revision
            // 1 against an acknowledged revision of 0, so a fresh database already differs from
            // what was acknowledged.
            statement.execute("INSERT INTO offline_alert_sync(id) VALUES (1)")
            // Trigger names follow the pattern offline_sync_<table>_<operation>, such as
            // offline_sync_user_roles_delete. SQLite triggers fire once per row, so deleting three
            // roles raises the revision by three.
            listOf("paired_devices", "user_roles", "push_notification_preferences").forEach { table ->
                listOf("INSERT", "UPDATE", "DELETE").forEach { operation ->
                    statement.execute(
                        "CREATE TRIGGER offline_sync_${table}_${operation.lowercase()} AFTER $operation ON $table BEGIN UPDATE offline_alert_sync SET revision = revision + 1, attempt_count = 0, next_attempt_at = 0 WHERE id = 1; END",
                    )
                }
            }
        }
    }
}
