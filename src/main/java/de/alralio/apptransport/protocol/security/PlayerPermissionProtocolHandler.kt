/*
 * Converts domain player values into permission protocol payloads, keeping role names and skin
 * identifiers as plain strings.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.permissions.PlayerPermissionAccess
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.protocol.permissions.PlayerPermissionAccessPayload
import de.alralio.protocol.permissions.PlayerPermissionEntryPayload
import de.alralio.protocol.permissions.PlayerPermissionPlayerPayload

/**
 * Builds one roster row. The role comes in separately, and a null role yields a null role name.
 * The arguments are positional, so their order must match the payload constructor's parameters.
 */
private fun KnownPlayer.rosterPayload(appRole: AlraLioRole?): PlayerPermissionPlayerPayload =
    PlayerPermissionPlayerPayload(
        id,
        username,
        lastSeenAtEpochMillis,
        online,
        appRole?.name,
        skinIdentifier,
    )

/** Lists every known command permission, reporting unset ones as [PermissionValue.INHERIT]. */
private fun PlayerPermissionAccess.payload(): PlayerPermissionAccessPayload =
    PlayerPermissionAccessPayload(
        player.id,
        player.username,
        player.online,
        appRole?.name,
        PlayerCommandPermission.entries.map { node ->
            PlayerPermissionEntryPayload(node.node, (permissions[node] ?: PermissionValue.INHERIT).name)
        },
        player.skinIdentifier,
    )
