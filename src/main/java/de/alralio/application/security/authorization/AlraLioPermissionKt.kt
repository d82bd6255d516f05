/*
 * Maps roles to permissions. ADMIN is granted everything, and USER gets a fixed set that excludes
 * SERVER_HEALTH_READ, CONSOLE_ACCESS and PLUGIN_ADMIN.
 */
@file:JvmName("AlraLioPermissionKt")

package de.alralio.application.security.authorization

/**
 * The when must cover every role, so adding a role fails to compile until it is handled here.
 */
fun AlraLioRole.allows(permission: AlraLioPermission): Boolean = when (this) {
    AlraLioRole.ADMIN -> true
    AlraLioRole.USER -> permission in setOf(
        AlraLioPermission.CHAT_SEND,
        AlraLioPermission.APP_PRESENCE_READ,
        AlraLioPermission.SERVER_EVENTS_READ,
        AlraLioPermission.SERVER_PROFILE_READ,
        AlraLioPermission.NOTIFICATION_PREFERENCES_MANAGE,
        AlraLioPermission.FAVORITE_PLAYERS_MANAGE,
        AlraLioPermission.PLAYER_BLOCKS_MANAGE,
    )
}
