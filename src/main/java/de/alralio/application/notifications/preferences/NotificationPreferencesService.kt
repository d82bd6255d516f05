/*
 * Resolves a user's push notification settings by combining stored defaults with optional
 * per-player overrides. Save and load calls pass straight through to the preferences repository.
 * The players method pages through the known-player directory and attaches each player's effective
 * settings. Those settings are built field by field: an override value wins, and a null inherits
 * the user's default. The allows method uses the same resolution to decide whether one event kind
 * may notify the user.
 *
 * Answers whether a notification kind is switched on by mapping each NotificationPreferenceKind to
 * its Boolean flag, either on the user-wide push preferences or on one player's preferences.
 */
package de.alralio.application.notifications.preferences

import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.domain.player.UserId

class NotificationPreferencesService(
    private val preferencesRepository: PushNotificationPreferencesRepositoryInterface,
    private val playerRepository: KnownPlayerDirectoryInterface,
    private val recentPlayerWindowMillis: Long = 30 * 24 * 60 * 60 * 1_000L,
    private val fullListThreshold: Int = 50,
) {
    suspend fun preferences(userId: UserId): PushNotificationPreferences =
        preferencesRepository.load(userId.value)

    suspend fun savePreferences(
        userId: UserId,
        preferences: PushNotificationPreferences,
        resetPlayerOverrideKinds: Set<NotificationPreferenceKind>,
    ) = preferencesRepository.save(userId.value, preferences, resetPlayerOverrideKinds)

    suspend fun players(
        userId: UserId,
        query: String?,
        limit: Int,
        nowEpochMillis: Long,
    ): List<ConfiguredPlayer> {
        // A limit outside 1..100 throws IllegalArgumentException before any repository call.
        require(limit in 1..100) { "limit must be between 1 and 100" }
        // A blank or whitespace-only query counts as no query.
        val normalizedQuery = query?.trim()?.takeIf { it.isNotEmpty() }
        // Large directories without a search query only list recently active players.
        val activeSince = if (normalizedQuery == null && playerRepository.count() > fullListThreshold) {
            // With the default window and now = 3,000,000,000, only players active since
            // 407,200,000 are listed.
            nowEpochMillis - recentPlayerWindowMillis
        } else {
            null
        }
        // Defaults are loaded once and shared by every row, but each row still fetches its own
        // override.
        val defaults = preferencesRepository.load(userId.value)
        // One extra entry is fetched so the requesting user can be dropped without shrinking the page.
        return playerRepository.list(normalizedQuery, activeSince, limit + 1)
            .filterNot { it.id == userId }
            .take(limit)
            .map { player ->
                ConfiguredPlayer(
                    player = player,
                    preferences = effectivePreferences(userId, player.id, defaults),
                )
            }
    }

    suspend fun savePlayerOverride(
        userId: UserId,
        playerId: UserId,
        override: NotificationPlayerPreferenceOverride,
    ) = preferencesRepository.savePlayerOverride(userId.value, playerId.value, override)

    suspend fun allows(
        userId: UserId,
        eventKind: NotificationPreferenceKind,
        playerId: UserId?,
    ): Boolean {
        val defaults = preferencesRepository.load(userId.value)
        // Without a player, only the user's defaults decide.
        if (playerId == null) return defaults.enabled(eventKind)
        return effectivePreferences(userId, playerId, defaults).enabled(eventKind)
    }

    private suspend fun effectivePreferences(
        userId: UserId,
        playerId: UserId,
        defaults: PushNotificationPreferences,
    ): NotificationPlayerPreferences {
        // A missing override has every field null, so each flag falls back to the defaults.
        val override = preferencesRepository.playerOverride(userId.value, playerId.value)
            ?: NotificationPlayerPreferenceOverride()
        return NotificationPlayerPreferences(
            playerJoinedEnabled = override.playerJoinedEnabled ?: defaults.playerJoinedEnabled,
            playerLeftEnabled = override.playerLeftEnabled ?: defaults.playerLeftEnabled,
            playerDiedEnabled = override.playerDiedEnabled ?: defaults.playerDiedEnabled,
            playerKickedEnabled = override.playerKickedEnabled ?: defaults.playerKickedEnabled,
            privateMessageEnabled = override.privateMessageEnabled ?: defaults.privateMessageEnabled,
        )
    }
}

/**
 * There is no else branch, so every kind must be mapped here or this file stops compiling.
 */
private fun PushNotificationPreferences.enabled(kind: NotificationPreferenceKind): Boolean = when (kind) {
    NotificationPreferenceKind.SERVER_STARTED -> serverStartedEnabled
    NotificationPreferenceKind.SERVER_STOPPED -> serverStoppedEnabled
    NotificationPreferenceKind.PLAYER_JOINED -> playerJoinedEnabled
    NotificationPreferenceKind.PLAYER_LEFT -> playerLeftEnabled
    NotificationPreferenceKind.PLAYER_DIED -> playerDiedEnabled
    NotificationPreferenceKind.PLAYER_KICKED -> playerKickedEnabled
    NotificationPreferenceKind.PRIVATE_MESSAGE -> privateMessageEnabled
    NotificationPreferenceKind.CUSTOM_ALERT -> customAlertEnabled
    NotificationPreferenceKind.PLUGIN_UPDATE -> pluginUpdateEnabled
}

/**
 * Server, custom-alert and plugin-update kinds hit else and always read as off for a player.
 */
private fun NotificationPlayerPreferences.enabled(kind: NotificationPreferenceKind): Boolean = when (kind) {
    NotificationPreferenceKind.PLAYER_JOINED -> playerJoinedEnabled
    NotificationPreferenceKind.PLAYER_LEFT -> playerLeftEnabled
    NotificationPreferenceKind.PLAYER_DIED -> playerDiedEnabled
    NotificationPreferenceKind.PLAYER_KICKED -> playerKickedEnabled
    NotificationPreferenceKind.PRIVATE_MESSAGE -> privateMessageEnabled
    else -> false
}
