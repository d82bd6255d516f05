/*
 * Creates three tables as schema version 10: a known_players roster with two lookup indexes,
 * per-user push preferences, and per-player overrides of those preferences. Boolean flags are
 * stored in INTEGER columns.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V010NotificationPreferences : SqliteMigration {
    override val version: Int = 10

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE known_players (
                    player_id TEXT PRIMARY KEY NOT NULL,
                    username TEXT NOT NULL,
                    last_seen_at_epoch_millis INTEGER NOT NULL,
                    is_online INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Sorts online players first and then by most recent sighting, both descending.
            statement.execute(
                "CREATE INDEX idx_known_players_recent ON known_players(is_online DESC, last_seen_at_epoch_millis DESC)"
            )
            // NOCASE makes username lookups through this index case-insensitive for ASCII letters.
            statement.execute(
                "CREATE INDEX idx_known_players_username ON known_players(username COLLATE NOCASE)"
            )
            // There is one row per user. Every event flag is NOT NULL, so a row always states each
            // kind explicitly.
            statement.execute(
                """
                CREATE TABLE push_notification_preferences (
                    user_id TEXT PRIMARY KEY NOT NULL,
                    server_started_enabled INTEGER NOT NULL,
                    server_stopped_enabled INTEGER NOT NULL,
                    player_joined_enabled INTEGER NOT NULL,
                    player_left_enabled INTEGER NOT NULL,
                    player_died_enabled INTEGER NOT NULL,
                    player_kicked_enabled INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // The composite key allows one override row per user and player. The flags are
            // nullable, so a row can set some event kinds and leave others NULL.
            statement.execute(
                """
                CREATE TABLE push_player_notification_overrides (
                    user_id TEXT NOT NULL,
                    player_id TEXT NOT NULL,
                    player_joined_enabled INTEGER,
                    player_left_enabled INTEGER,
                    player_died_enabled INTEGER,
                    player_kicked_enabled INTEGER,
                    PRIMARY KEY(user_id, player_id)
                )
                """.trimIndent()
            )
        }
    }
}
