/*
 * Suspending persistence contract for push preferences, keyed by user ID, with per-player
 * overrides read and written separately by user and player ID.
 */
package de.alralio.application.notifications.preferences

interface PushNotificationPreferencesRepositoryInterface {
    suspend fun load(userId: String): PushNotificationPreferences

    /**
     * The default empty set resets no player overrides.
     */
    suspend fun save(
        userId: String,
        preferences: PushNotificationPreferences,
        resetPlayerOverrideKinds: Set<NotificationPreferenceKind> = emptySet(),
    )

    suspend fun playerOverride(userId: String, playerId: String): NotificationPlayerPreferenceOverride?

    suspend fun savePlayerOverride(
        userId: String,
        playerId: String,
        override: NotificationPlayerPreferenceOverride,
    )
}
