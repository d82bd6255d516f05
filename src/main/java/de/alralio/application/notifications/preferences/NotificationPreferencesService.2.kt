/*
 * Answers whether a notification kind is switched on by mapping each NotificationPreferenceKind to
 * its Boolean flag, either on the user-wide push preferences or on one player's preferences.
 */
package de.alralio.application.notifications.preferences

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
