/*
 * Routes authenticated notification-preference requests to a preferences service and wraps each
 * result in a JSON server envelope. handle first asks the access guard whether the connection
 * holds the notification-preferences-manage permission, then dispatches on message type to one of
 * four private handlers, passing the device's user id and an admin flag. Each handler decodes its
 * payload with the shared Json instance, calls the service, and builds its reply through response.
 * A player override update replies with the requester's full preferences, not a player entry.
 *
 * Converts between stored push-notification preferences and their protocol payloads. It hides
 * admin-only switches from non-admins on the way out and fills omitted optional switches from the
 * current settings on the way in.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.preferences.NotificationPlayerPreferenceOverride
import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.application.notifications.preferences.PushNotificationPreferences
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.notifications.GetNotificationPlayersPayload
import de.alralio.protocol.notifications.NotificationPlayerPayload
import de.alralio.protocol.notifications.NotificationPlayersPayload
import de.alralio.protocol.notifications.NotificationPreferencesPayload
import de.alralio.protocol.notifications.UpdateNotificationPreferencesPayload
import de.alralio.protocol.notifications.UpdatePlayerNotificationPreferencesPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class NotificationPreferencesProtocolHandler(
    private val service: NotificationPreferencesService,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    /**
     * A missing permission yields an UNAUTHENTICATED error envelope before any payload is read.
     * Types other than the four handled ones go to the guard's unsupportedOrUnauthenticated, the
     * only branch here whose result can be null.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope? {
        val device = access.requirePermission(
            connectionId,
            message,
            AlraLioPermission.NOTIFICATION_PREFERENCES_MANAGE,
        ) ?: return response(
            message.requestId,
            MessageType.ERROR,
            ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED),
        )
        val userId = device.userId
        // The admin flag is worked out once and passed to every handler that calls payload(admin),
        // and it gates the admin-only switches in updatePreferences.
        val admin = device.role == AlraLioRole.ADMIN
        return when (message.type) {
            MessageType.GET_NOTIFICATION_PREFERENCES -> preferences(message.requestId, service, userId, admin)
            MessageType.UPDATE_NOTIFICATION_PREFERENCES -> updatePreferences(message, service, userId, admin)
            MessageType.GET_NOTIFICATION_PLAYERS -> players(message, service, userId)
            MessageType.UPDATE_PLAYER_NOTIFICATION_PREFERENCES -> updatePlayer(message, service, userId, admin)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private suspend fun preferences(
        requestId: String,
        service: NotificationPreferencesService,
        userId: UserId,
        admin: Boolean,
    ): ServerEnvelope = response(
        requestId,
        MessageType.NOTIFICATION_PREFERENCES,
        service.preferences(userId).payload(admin),
    )

    private suspend fun updatePreferences(
        message: ClientEnvelope,
        service: NotificationPreferencesService,
        userId: UserId,
        admin: Boolean,
    ): ServerEnvelope {
        // There is no catch here, so malformed JSON makes decodeFromString throw out of handle
        // instead of producing an error envelope.
        val request = json.decodeFromString<UpdateNotificationPreferencesPayload>(message.payload)
        // Only admins may change the server-unreachable and plugin-update switches.
        if (!admin && (request.serverUnreachableEnabled != null || request.pluginUpdateEnabled != null)) {
            // This check runs before anything is saved, so a forbidden request leaves the stored
            // preferences unchanged even if it also carried allowed fields.
            return response(message.requestId, MessageType.ERROR, ErrorPayload(ProtocolErrorCode.FORBIDDEN))
        }
        // Each name must match a NotificationPreferenceKind constant exactly, because valueOf is
        // case-sensitive. An unknown name throws IllegalArgumentException and stops the update
        // before saving. Repeated names collapse in the set, so two copies of the same name give
        // one kind.
        val resetKinds = request.resetPlayerOverrideKinds.map { name ->
            runCatching { NotificationPreferenceKind.valueOf(name) }.getOrElse {
                throw IllegalArgumentException("Unknown notification preference kind: $name")
            }
        }.toSet()
        // The stored preferences are read first so that request.preferences(current) can build the
        // new value from them. The built value is both saved and echoed back, so the reply shows
        // what was written without a second read.
        val current = service.preferences(userId)
        val preferences = request.preferences(current)
        service.savePreferences(userId, preferences, resetKinds)
        return response(
            message.requestId,
            MessageType.NOTIFICATION_PREFERENCES,
            preferences.payload(admin),
        )
    }

    private suspend fun players(
        message: ClientEnvelope,
        service: NotificationPreferencesService,
        userId: UserId,
    ): ServerEnvelope {
        val request = json.decodeFromString<GetNotificationPlayersPayload>(message.payload)
        // The query and limit are passed on unchanged, together with the current wall-clock time
        // in epoch milliseconds.
        val players = service.players(userId, request.query, request.limit, System.currentTimeMillis())
        return response(
            message.requestId,
            MessageType.NOTIFICATION_PLAYERS,
            NotificationPlayersPayload(
                players.map { player ->
                    NotificationPlayerPayload(
                        playerId = player.player.id.value,
                        playerName = player.player.username,
                        lastSeenAtEpochMillis = player.player.lastSeenAtEpochMillis,
                        online = player.player.online,
                        playerJoinedEnabled = player.preferences.playerJoinedEnabled,
                        playerLeftEnabled = player.preferences.playerLeftEnabled,
                        playerDiedEnabled = player.preferences.playerDiedEnabled,
                        playerKickedEnabled = player.preferences.playerKickedEnabled,
                        privateMessageEnabled = player.preferences.privateMessageEnabled,
                    )
                },
            ),
        )
    }

    private suspend fun updatePlayer(
        message: ClientEnvelope,
        service: NotificationPreferencesService,
        userId: UserId,
        admin: Boolean,
    ): ServerEnvelope {
        val request = json.decodeFromString<UpdatePlayerNotificationPreferencesPayload>(message.payload)
        // The request's playerId is wrapped as the target UserId, and the five flags are copied
        // field by field into the override.
        service.savePlayerOverride(
            userId = userId,
            playerId = UserId(request.playerId),
            override = NotificationPlayerPreferenceOverride(
                playerJoinedEnabled = request.playerJoinedEnabled,
                playerLeftEnabled = request.playerLeftEnabled,
                playerDiedEnabled = request.playerDiedEnabled,
                playerKickedEnabled = request.playerKickedEnabled,
                privateMessageEnabled = request.privateMessageEnabled,
            ),
        )
        // The reply comes from a fresh read of the requester's preferences, so its type is
        // NOTIFICATION_PREFERENCES.
        return preferences(message.requestId, service, userId, admin)
    }

    /**
     * The reified T lets encodeToString choose the serializer for the payload's static type. Every
     * envelope carries protocol version 2 and returns the client's requestId so the client can
     * match replies to requests.
     */
    private inline fun <reified T> response(requestId: String, type: MessageType, payload: T) = ServerEnvelope(
        protocolVersion = 2,
        requestId = requestId,
        type = type,
        payload = json.encodeToString(payload),
    )
}

/**
 * Only admins see serverUnreachableEnabled and pluginUpdateEnabled. For example, with admin false
 * and pluginUpdateEnabled true, the payload carries pluginUpdateEnabled = null.
 */
internal fun PushNotificationPreferences.payload(admin: Boolean) =
    NotificationPreferencesPayload(
        serverStartedEnabled = serverStartedEnabled,
        serverStoppedEnabled = serverStoppedEnabled,
        serverUnreachableEnabled = if (admin) serverUnreachableEnabled else null,
        playerJoinedEnabled = playerJoinedEnabled,
        playerLeftEnabled = playerLeftEnabled,
        playerDiedEnabled = playerDiedEnabled,
        playerKickedEnabled = playerKickedEnabled,
        privateMessageEnabled = privateMessageEnabled,
        customAlertEnabled = customAlertEnabled,
        playerFirstJoinedEnabled = playerFirstJoinedEnabled,
        pluginUpdateEnabled = if (admin) pluginUpdateEnabled else null,
    )

/**
 * Three fields fall back to current when the update leaves them null: serverUnreachableEnabled,
 * playerFirstJoinedEnabled and pluginUpdateEnabled. For example, an update with
 * pluginUpdateEnabled null keeps a current value of true. All other fields are copied from the
 * update as given.
 */
internal fun UpdateNotificationPreferencesPayload.preferences(current: PushNotificationPreferences) =
    PushNotificationPreferences(
        serverStartedEnabled = serverStartedEnabled,
        serverStoppedEnabled = serverStoppedEnabled,
        serverUnreachableEnabled = serverUnreachableEnabled ?: current.serverUnreachableEnabled,
        playerJoinedEnabled = playerJoinedEnabled,
        playerLeftEnabled = playerLeftEnabled,
        playerDiedEnabled = playerDiedEnabled,
        playerKickedEnabled = playerKickedEnabled,
        privateMessageEnabled = privateMessageEnabled,
        customAlertEnabled = customAlertEnabled,
        playerFirstJoinedEnabled = playerFirstJoinedEnabled ?: current.playerFirstJoinedEnabled,
        pluginUpdateEnabled = pluginUpdateEnabled ?: current.pluginUpdateEnabled,
    )
