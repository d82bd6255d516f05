/*
 * Stores each user's push notification preferences in SQLite, in two tables. One table holds a
 * single row per user with a global on/off flag for every kind. The other holds optional
 * per-player override rows, where a NULL column means "no override for that kind". Reads run
 * inside database.read and writes inside database.transaction. Flags are stored as integers 1/0
 * through toInt and read back as "nonzero is true"; override columns go through setNullableBoolean
 * and nullableBoolean, so a null value survives the round trip.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.preferences.NotificationPlayerPreferenceOverride
import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.notifications.preferences.PushNotificationPreferences
import de.alralio.application.notifications.preferences.PushNotificationPreferencesRepositoryInterface
import de.alralio.persistence.SqliteDatabase

/**
 * Maps PushNotificationPreferences and NotificationPlayerPreferenceOverride to and from rows keyed
 * by user_id, and by user_id plus player_id for overrides.
 */
class SqlitePushNotificationPreferencesRepository(
    private val database: SqliteDatabase,
) : PushNotificationPreferencesRepositoryInterface {
    /**
     * A user with no row gets a default-constructed PushNotificationPreferences, so the defaults
     * are whatever that class declares. Columns are read by name, so the SELECT order need not
     * match the constructor order.
     */
    override suspend fun load(userId: String): PushNotificationPreferences = database.read { connection ->
        connection.prepareStatement(
            "SELECT server_started_enabled, server_stopped_enabled, player_joined_enabled, player_left_enabled, player_died_enabled, player_kicked_enabled, private_message_enabled, custom_alert_enabled, player_first_joined_enabled, server_unreachable_enabled, plugin_update_enabled FROM push_notification_preferences WHERE user_id = ?",
        ).use { statement ->
            statement.setString(1, userId)
            statement.executeQuery().use { rows ->
                if (!rows.next()) return@read PushNotificationPreferences()
                // Any nonzero integer reads as true, so a stored 2 also becomes true; only 0 is
                // false.
                PushNotificationPreferences(
                    serverStartedEnabled = rows.getInt("server_started_enabled") != 0,
                    serverStoppedEnabled = rows.getInt("server_stopped_enabled") != 0,
                    serverUnreachableEnabled = rows.getInt("server_unreachable_enabled") != 0,
                    playerJoinedEnabled = rows.getInt("player_joined_enabled") != 0,
                    playerLeftEnabled = rows.getInt("player_left_enabled") != 0,
                    playerDiedEnabled = rows.getInt("player_died_enabled") != 0,
                    playerKickedEnabled = rows.getInt("player_kicked_enabled") != 0,
                    privateMessageEnabled = rows.getInt("private_message_enabled") != 0,
                    customAlertEnabled = rows.getInt("custom_alert_enabled") != 0,
                    playerFirstJoinedEnabled = rows.getInt("player_first_joined_enabled") != 0,
                    pluginUpdateEnabled = rows.getInt("plugin_update_enabled") != 0,
                )
            }
        }
    }

    /**
     * Runs three steps. First it upserts the global row. Then, for each kind in
     * resetPlayerOverrideKinds, it sets that kind's override column to NULL on all of this user's
     * override rows. Finally it deletes override rows whose five columns are all NULL. That delete
     * has no user_id condition, so it removes empty rows of every user, not just this one.
     */
    override suspend fun save(
        userId: String,
        preferences: PushNotificationPreferences,
        resetPlayerOverrideKinds: Set<NotificationPreferenceKind>,
    ) {
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO push_notification_preferences(user_id, server_started_enabled, server_stopped_enabled, player_joined_enabled, player_left_enabled, player_died_enabled, player_kicked_enabled, private_message_enabled, custom_alert_enabled, player_first_joined_enabled, server_unreachable_enabled, plugin_update_enabled)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(user_id) DO UPDATE SET
                    server_started_enabled = excluded.server_started_enabled,
                    server_stopped_enabled = excluded.server_stopped_enabled,
                    player_joined_enabled = excluded.player_joined_enabled,
                    player_left_enabled = excluded.player_left_enabled,
                    player_died_enabled = excluded.player_died_enabled,
                    player_kicked_enabled = excluded.player_kicked_enabled,
                    private_message_enabled = excluded.private_message_enabled,
                    custom_alert_enabled = excluded.custom_alert_enabled,
                    player_first_joined_enabled = excluded.player_first_joined_enabled,
                    server_unreachable_enabled = excluded.server_unreachable_enabled,
                    plugin_update_enabled = excluded.plugin_update_enabled
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, userId)
                // Parameter indices follow the INSERT column list, not the constructor. That is
                // why server_unreachable is index 11 and plugin_update is 12: both are listed
                // last. Changing either the SQL list or these indices means changing the other to
                // match.
                statement.setInt(2, preferences.serverStartedEnabled.toInt())
                statement.setInt(3, preferences.serverStoppedEnabled.toInt())
                statement.setInt(4, preferences.playerJoinedEnabled.toInt())
                statement.setInt(5, preferences.playerLeftEnabled.toInt())
                statement.setInt(6, preferences.playerDiedEnabled.toInt())
                statement.setInt(7, preferences.playerKickedEnabled.toInt())
                statement.setInt(8, preferences.privateMessageEnabled.toInt())
                statement.setInt(9, preferences.customAlertEnabled.toInt())
                statement.setInt(10, preferences.playerFirstJoinedEnabled.toInt())
                statement.setInt(11, preferences.serverUnreachableEnabled.toInt())
                statement.setInt(12, preferences.pluginUpdateEnabled.toInt())
                statement.executeUpdate()
            }
            // Kinds whose overrideColumn is null, meaning the non-player kinds, are skipped.
            // Example: resetting {PLAYER_JOINED, PLAYER_DIED} runs two UPDATEs, one nulling
            // player_joined_enabled and one nulling player_died_enabled, across every player row
            // of this user.
            resetPlayerOverrideKinds.forEach { kind ->
                val column = kind.overrideColumn ?: return@forEach
                // The column name is put into the SQL text because a column cannot be a bound
                // parameter. It always comes from the fixed literals in overrideColumn.
                connection.prepareStatement("UPDATE push_player_notification_overrides SET $column = NULL WHERE user_id = ?").use { statement ->
                    statement.setString(1, userId)
                    // Rows that become all NULL here are removed by the delete that follows.
                    statement.executeUpdate()
                }
            }
            // Drop override rows that no longer carry any value.
            connection.createStatement().use { statement ->
                statement.executeUpdate(
                    "DELETE FROM push_player_notification_overrides WHERE player_joined_enabled IS NULL AND player_left_enabled IS NULL AND player_died_enabled IS NULL AND player_kicked_enabled IS NULL AND private_message_enabled IS NULL",
                )
            }
        }
    }

    /**
     * Returns null when the (user, player) pair has no row. Otherwise each field is null where its
     * column is NULL, meaning that kind falls back to the global setting.
     */
    override suspend fun playerOverride(userId: String, playerId: String): NotificationPlayerPreferenceOverride? =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT player_joined_enabled, player_left_enabled, player_died_enabled, player_kicked_enabled, private_message_enabled FROM push_player_notification_overrides WHERE user_id = ? AND player_id = ?",
            ).use { statement ->
                statement.setString(1, userId)
                statement.setString(2, playerId)
                // At most one row is expected for a (user_id, player_id) pair, and only the first
                // row is read.
                statement.executeQuery().use { rows ->
                    if (rows.next()) {
                        // Each column is read with nullableBoolean, so NULL stays null instead of
                        // turning into false.
                        NotificationPlayerPreferenceOverride(
                            playerJoinedEnabled = rows.nullableBoolean("player_joined_enabled"),
                            playerLeftEnabled = rows.nullableBoolean("player_left_enabled"),
                            playerDiedEnabled = rows.nullableBoolean("player_died_enabled"),
                            playerKickedEnabled = rows.nullableBoolean("player_kicked_enabled"),
                            privateMessageEnabled = rows.nullableBoolean("private_message_enabled"),
                        )
                    } else null
                }
            }
        }

    /**
     * Upserts keyed on (user_id, player_id). All five columns are replaced, so a null field clears
     * any earlier value instead of keeping it. This method never deletes a row, so an all-null
     * override stays stored until a later save prunes it.
     */
    override suspend fun savePlayerOverride(
        userId: String,
        playerId: String,
        override: NotificationPlayerPreferenceOverride,
    ) {
        database.transaction { connection ->
            connection.prepareStatement(
                """
                INSERT INTO push_player_notification_overrides(user_id, player_id, player_joined_enabled, player_left_enabled, player_died_enabled, player_kicked_enabled, private_message_enabled)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(user_id, player_id) DO UPDATE SET
                    player_joined_enabled = excluded.player_joined_enabled,
                    player_left_enabled = excluded.player_left_enabled,
                    player_died_enabled = excluded.player_died_enabled,
                    player_kicked_enabled = excluded.player_kicked_enabled,
                    private_message_enabled = excluded.private_message_enabled
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, userId)
                statement.setString(2, playerId)
                // Null becomes SQL NULL; true and false become 1 and 0.
                statement.setNullableBoolean(3, override.playerJoinedEnabled)
                statement.setNullableBoolean(4, override.playerLeftEnabled)
                statement.setNullableBoolean(5, override.playerDiedEnabled)
                statement.setNullableBoolean(6, override.playerKickedEnabled)
                statement.setNullableBoolean(7, override.privateMessageEnabled)
                statement.executeUpdate()
            }
        }
    }

}
