/*
 * Lists the notification categories that preference checks are keyed by.
 */
package de.alralio.application.notifications.preferences

enum class NotificationPreferenceKind {
    SERVER_STARTED,
    SERVER_STOPPED,
    PLAYER_JOINED,
    PLAYER_LEFT,
    PLAYER_DIED,
    PLAYER_KICKED,
    PRIVATE_MESSAGE,
    CUSTOM_ALERT,
    PLUGIN_UPDATE,
}
