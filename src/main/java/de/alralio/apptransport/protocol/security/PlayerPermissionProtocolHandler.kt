/*
 * Serves the admin-only player permission messages of the app protocol. Each client envelope must
 * first pass the PLUGIN_ADMIN check, then is dispatched by message type to a private handler that
 * decodes its JSON payload, calls PlayerPermissionService and wraps the result in a server
 * envelope. Roster paging maps between the wire cursor codec and the service's KnownPlayerCursor
 * in both directions. Bad enum names and unknown players or nodes become ERROR envelopes carrying
 * the original request id, while JSON decoding errors from decodeFromString are not caught here.
 *
 * Converts domain player values into permission protocol payloads, keeping role names and skin
 * identifiers as plain strings.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.players.KnownPlayerCursor
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.permissions.PlayerPermissionAccess
import de.alralio.application.security.permissions.PlayerPermissionService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.PlayerPermissionErrorCode
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.permissions.GetPlayerPermissionAccessPayload
import de.alralio.protocol.permissions.GetPlayerPermissionPlayersPayload
import de.alralio.protocol.permissions.PlayerPermissionAccessPayload
import de.alralio.protocol.permissions.PlayerPermissionEntryPayload
import de.alralio.protocol.permissions.PlayerPermissionPlayerPayload
import de.alralio.protocol.permissions.PlayerPermissionPlayersPayload
import de.alralio.protocol.permissions.SetPlayerAppRolePayload
import de.alralio.protocol.permissions.SetPlayerPermissionPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps no per-connection state, and the same json instance both decodes requests and encodes
 * responses.
 */
class PlayerPermissionProtocolHandler(
    private val service: PlayerPermissionService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    suspend fun handle(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope {
        // The guard check runs before dispatch, so a connection without PLUGIN_ADMIN gets
        // UNAUTHENTICATED for any message type, including types this handler does not route.
        val actor = access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN)
            ?: return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED),
            )
        // Only the two setters receive the authenticated device, so changes are made under its
        // userId, while the reads take no actor.
        return when (message.type) {
            MessageType.GET_PLAYER_PERMISSION_PLAYERS -> players(message, service)
            MessageType.GET_PLAYER_PERMISSION_ACCESS -> playerAccess(message, service)
            MessageType.SET_PLAYER_PERMISSION -> setPermission(message, service, actor)
            MessageType.SET_PLAYER_APP_ROLE -> setAppRole(message, service, actor)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private suspend fun players(message: ClientEnvelope, service: PlayerPermissionService): ServerEnvelope {
        val payload = json.decodeFromString<GetPlayerPermissionPlayersPayload>(message.payload)
        // A null result from decode skips the mapping and sends a null cursor to the service;
        // otherwise the four sort fields are copied and the raw id is wrapped in UserId.
        val cursor = PlayerRosterCursorCodec.decode(payload.cursor)
            ?.let {
                KnownPlayerCursor(
                    online = it.online,
                    lastSeenAtEpochMillis = it.lastSeenAtEpochMillis,
                    username = it.username,
                    playerId = UserId(it.id),
                )
            }
        // Query and limit reach the service unchanged, and no bounds are checked here.
        val page = service.players(payload.query, payload.limit, cursor)
        // Each roster entry takes its app role from page.appRoles keyed by player id, and a player
        // with no entry passes null.
        return response(
            message.requestId,
            MessageType.PLAYER_PERMISSION_PLAYERS,
            PlayerPermissionPlayersPayload(
                players = page.players.map { it.rosterPayload(page.appRoles[it.id]) },
                nextCursor = page.nextCursor?.let {
                    // Re-encodes the service's next position with the same four fields, unwrapping
                    // playerId.value, so a client can send it back unchanged in its next request.
                    PlayerRosterCursorCodec.encode(
                        PlayerRosterCursor(
                            online = it.online,
                            lastSeenAtEpochMillis = it.lastSeenAtEpochMillis,
                            username = it.username,
                            id = it.playerId.value,
                        ),
                    )
                },
                hasMore = page.hasMore,
            ),
        )
    }

    private suspend fun playerAccess(message: ClientEnvelope, service: PlayerPermissionService): ServerEnvelope {
        val payload = json.decodeFromString<GetPlayerPermissionAccessPayload>(message.payload)
        // A null result means the id matched no player, which is reported as PLAYER_NOT_FOUND.
        val access = service.access(UserId(payload.playerId))
            ?: return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(PlayerPermissionErrorCode.PLAYER_NOT_FOUND),
            )
        return response(message.requestId, MessageType.PLAYER_PERMISSION_ACCESS, access.payload())
    }

    private suspend fun setPermission(
        message: ClientEnvelope,
        service: PlayerPermissionService,
        actor: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<SetPlayerPermissionPayload>(message.payload)
        // The node is checked before the value is parsed, so a request with both an unknown node
        // and a bad value gets PERMISSION_NOT_FOUND rather than INVALID_PAYLOAD.
        val permission = PlayerCommandPermission.fromNode(payload.node)
            ?: return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(PlayerPermissionErrorCode.PERMISSION_NOT_FOUND),
            )
        // valueOf throws for any string that is not an exact, case-sensitive constant name, and
        // runCatching turns that into INVALID_PAYLOAD. The return inside the inline getOrElse
        // lambda exits setPermission itself.
        val value = runCatching { PermissionValue.valueOf(payload.value) }.getOrElse {
            return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(ProtocolErrorCode.INVALID_PAYLOAD),
            )
        }
        // The reply uses the same PLAYER_PERMISSION_ACCESS type as a read, carrying the access
        // returned after the change; null means the target player is unknown.
        val access = service.setPermission(actor.userId.value, UserId(payload.playerId), permission, value)
            ?: return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(PlayerPermissionErrorCode.PLAYER_NOT_FOUND),
            )
        return response(message.requestId, MessageType.PLAYER_PERMISSION_ACCESS, access.payload())
    }

    private suspend fun setAppRole(
        message: ClientEnvelope,
        service: PlayerPermissionService,
        actor: PairedDevice,
    ): ServerEnvelope {
        val payload = json.decodeFromString<SetPlayerAppRolePayload>(message.payload)
        // Role names are parsed the same way as permission values, and a name that is not a
        // constant yields INVALID_PAYLOAD.
        val role = runCatching { AlraLioRole.valueOf(payload.role) }.getOrElse {
            return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(ProtocolErrorCode.INVALID_PAYLOAD),
            )
        }
        // Passes the acting device's userId together with the target player, and a null result is
        // reported as PLAYER_NOT_FOUND.
        val access = service.setAppRole(actor.userId.value, UserId(payload.playerId), role)
            ?: return response(
                message.requestId,
                MessageType.ERROR,
                ErrorPayload(PlayerPermissionErrorCode.PLAYER_NOT_FOUND),
            )
        return response(message.requestId, MessageType.PLAYER_PERMISSION_ACCESS, access.payload())
    }

    /**
     * Because Payload is reified, encodeToString resolves the serializer for each caller's
     * concrete payload type. Every reply, including errors, carries protocolVersion 2 and echoes
     * the request id.
     */
    private inline fun <reified Payload> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope =
        ServerEnvelope(
            protocolVersion = 2,
            requestId = requestId,
            type = type,
            payload = json.encodeToString(payload),
        )
}

/**
 * Builds one roster row. The role comes in separately, and a null role yields a null role name.
 * The arguments are positional, so their order must match the payload constructor's parameters.
 */
private fun KnownPlayer.rosterPayload(appRole: AlraLioRole?): PlayerPermissionPlayerPayload =
    PlayerPermissionPlayerPayload(
        id.value,
        username,
        lastSeenAtEpochMillis,
        online,
        appRole?.name,
        skinIdentifier,
    )

/** Lists every known command permission, reporting unset ones as [PermissionValue.INHERIT]. */
private fun PlayerPermissionAccess.payload(): PlayerPermissionAccessPayload =
    PlayerPermissionAccessPayload(
        player.id.value,
        player.username,
        player.online,
        appRole?.name,
        PlayerCommandPermission.entries.map { node ->
            PlayerPermissionEntryPayload(node.node, (permissions[node] ?: PermissionValue.INHERIT).name)
        },
        player.skinIdentifier,
    )
