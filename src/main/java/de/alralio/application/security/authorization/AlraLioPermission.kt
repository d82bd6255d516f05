/*
 * Lists the actions a device can be authorized for. Which roles grant each action is decided by
 * AlraLioRole.allows.
 */
package de.alralio.application.security.authorization

enum class AlraLioPermission {
    CHAT_SEND,
    APP_PRESENCE_READ,
    SERVER_EVENTS_READ,
    SERVER_HEALTH_READ,
    CONSOLE_ACCESS,
    SERVER_PROFILE_READ,
    NOTIFICATION_PREFERENCES_MANAGE,
    FAVORITE_PLAYERS_MANAGE,
    PLAYER_BLOCKS_MANAGE,
    PLUGIN_ADMIN,
}
