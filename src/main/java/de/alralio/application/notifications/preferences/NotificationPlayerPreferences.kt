/*
 * Holds required on/off switches for the five player-related notification kinds.
 */
package de.alralio.application.notifications.preferences

data class NotificationPlayerPreferences(
    val playerJoinedEnabled: Boolean,
    val playerLeftEnabled: Boolean,
    val playerDiedEnabled: Boolean,
    val playerKickedEnabled: Boolean,
    val privateMessageEnabled: Boolean,
)
