/*
 * Holds one user's push-notification toggles as a data class. By default, server events, private
 * messages, custom alerts and plugin updates are enabled, while player-activity alerts start off.
 */
package de.alralio.application.notifications.preferences

data class PushNotificationPreferences(
    val serverStartedEnabled: Boolean = true,
    val serverStoppedEnabled: Boolean = true,
    val serverUnreachableEnabled: Boolean = true,
    val playerFirstJoinedEnabled: Boolean = false,
    val playerJoinedEnabled: Boolean = false,
    val playerLeftEnabled: Boolean = false,
    val playerDiedEnabled: Boolean = false,
    val playerKickedEnabled: Boolean = false,
    val privateMessageEnabled: Boolean = true,
    val customAlertEnabled: Boolean = true,
    val pluginUpdateEnabled: Boolean = true,
)
