/*
 * Tracks every transport connection from registration to disconnect and routes outbound envelopes
 * to it. Each connection id keys several concurrent maps and sets: its coroutine scope, its
 * outbound session, its authenticated device, its locale, and flags for pending approval or
 * background query. A connection counts as approved only if it is authenticated and carries
 * neither flag, and only approved connections receive broadcasts, presence updates and map
 * positions. Changes to the device map and flag sets run inside appPresence.connectionsChanged so
 * presence can compare the affected users before and after. register must come before any send,
 * and disconnect undoes all per-connection state.
 */
package de.alralio.apptransport.connection

import de.alralio.application.localization.SupportedLanguage
import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.server.PlayerMapPosition
import de.alralio.application.server.WorldMapPlayer
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.presence.AppPresencePayload
import de.alralio.protocol.presence.WatchAppPresencePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A false result from an OutboundSession offer is logged as a full queue of
 * maxQueuedMessagesPerSession entries and the connection is dropped.
 */
class TransportSessionRegistry(
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val maxQueuedMessagesPerSession: Int = 256,
) {
    private val authenticatedDevices = ConcurrentHashMap<String, AuthenticatedDevice>()
    private val pendingApprovalConnections = ConcurrentHashMap.newKeySet<String>()
    private val backgroundQueryConnections = ConcurrentHashMap.newKeySet<String>()
    private val outboundSessions = ConcurrentHashMap<String, OutboundSession>()
    private val connectionScopes = ConcurrentHashMap<String, CoroutineScope>()
    /**
     * A user counts as approved while any approved connection of theirs exists. Sends are launched
     * in the connection's own scope so the callback need not suspend. If the scope is gone because
     * the connection was removed, nothing is sent, and a failed send disconnects the connection.
     */
    private val appPresence =
        AppPresenceTracker(isAppOnline = { userId -> approvedDevices().any { it.userId.value == userId } }, publish = { connectionId, envelope ->
            connectionScopes[connectionId]?.launch {
                if (!send(connectionId, envelope)) disconnect(connectionId)
            }
        })

    /**
     * Yields the device's user id only for an authenticated connection that is neither pending
     * approval nor a background query, and null otherwise, so map data reaches only approved app
     * sessions.
     */
    internal val mapPositions =
        MapPositionSubscriptions(
            viewer = { connectionId ->
                authenticatedDevices[connectionId]?.let { device ->
                    device.userId.takeIf {
                        connectionId !in pendingApprovalConnections && connectionId !in backgroundQueryConnections
                    }
                }
            },
            send = ::send,
        )
    /**
     * Holds the resource suffix chosen from the Minecraft locale, not the raw locale string.
     */
    private val clientLocales = ConcurrentHashMap<String, String>()

    suspend fun awaitMapPositionSample() {
        mapPositions.awaitSample()
    }

    fun mapPositionChanged(player: UUID) {
        mapPositions.playerChanged(player)
    }

    suspend fun sampleMapPositions(
        positions: suspend (Set<UUID>) -> Map<UUID, PlayerMapPosition>,
        permissions: suspend (Set<UserId>) -> Map<UserId, Boolean>,
        worlds: suspend (Set<String>) -> Map<String, List<WorldMapPlayer>> = { emptyMap() },
    ) {
        // World player lists are sampled before per-player positions, and both passes share the
        // same permission lookup.
        mapPositions.sampleWorlds(
            worlds,
            permissions,
        )
        mapPositions.sample(positions, permissions)
    }

    fun register(
        connectionId: String,
        scope: CoroutineScope,
        sender: suspend (ServerEnvelope) -> Unit,
        close: suspend () -> Unit,
    ) {
        // The scope is stored first so presence sends launched for this connection find it.
        connectionScopes[connectionId] = scope
        val session =
            OutboundSession(maxQueuedMessagesPerSession, scope, sender, close) { error ->
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.TRANSPORT_CONNECTION,
                        name = "outbound_writer_failed",
                        fields = mapOf("connectionId" to connectionId),
                        throwable = error,
                    ),
                )
                // A writer failure tears down all state for this connection through the same path
                // as a normal disconnect.
                disconnect(connectionId)
            }
        // Registering an id again replaces its session, and the old session is shut down so its
        // writer does not keep running.
        outboundSessions.put(connectionId, session)?.shutdown()
    }

    fun setClientLocale(connectionId: String, locale: String?) {
        clientLocales[connectionId] = SupportedLanguage.fromMinecraftLocale(locale).resourceSuffix
    }

    /**
     * Falls back to "en" when no locale was set or the connection has already been removed.
     */
    fun clientLocale(connectionId: String): String = clientLocales[connectionId] ?: "en"

    fun authenticate(
        connectionId: String,
        device: AuthenticatedDevice,
        approved: Boolean = true,
        sessionKind: TransportSessionKind = TransportSessionKind.APP,
    ) {
        val previous = authenticatedDevices[connectionId]
        // Re-authentication drops map subscriptions made under the previous device so they cannot
        // stay bound to the old user.
        if (previous != null) mapPositions.release(connectionId)
        // Both old and new user ids are passed. For example, a connection switching from user A to
        // user B lets presence re-evaluate both A and B.
        appPresence.connectionsChanged(
            setOfNotNull(previous?.userId, device.userId),
        ) {
            if (approved) {
                pendingApprovalConnections.remove(connectionId)
            } else {
                pendingApprovalConnections.add(connectionId)
            }
            if (sessionKind == TransportSessionKind.BACKGROUND_QUERY) {
                backgroundQueryConnections.add(connectionId)
            } else {
                backgroundQueryConnections.remove(connectionId)
            }
            // The device is stored only after the flags are set, so within this block the
            // connection is never visible as approved with stale flags.
            authenticatedDevices[connectionId] = device
        }
    }

    fun isBackgroundQuerySession(connectionId: String): Boolean = connectionId in backgroundQueryConnections

    /**
     * The background-query flag is checked first because such connections are also authenticated
     * and would otherwise report APP.
     */
    internal fun sessionKind(connectionId: String): TransportSessionKind? =
        when {
            isBackgroundQuerySession(connectionId) -> TransportSessionKind.BACKGROUND_QUERY
            authenticatedDevice(connectionId) != null -> TransportSessionKind.APP
            else -> null
        }

    fun markApproved(deviceId: String) {
        // A device may be open on several connections, and all of them leave the pending set
        // together. If nothing matches, the change runs with an empty user set.
        val connections = authenticatedDevices.filterValues { it.deviceId == deviceId }
        appPresence.connectionsChanged(connections.values.mapTo(linkedSetOf()) { it.userId }) {
            pendingApprovalConnections.removeAll(connections.keys)
        }
    }

    private fun approvedDevices() =
        authenticatedDevices
            .asSequence()
            .filterNot { it.key in pendingApprovalConnections || it.key in backgroundQueryConnections }
            .map { it.value }

    fun watchAppPresence(
        connectionId: String,
        request: WatchAppPresencePayload,
    ): AppPresencePayload {
        // Throws IllegalStateException for a connection that has not authenticated.
        check(authenticatedDevices.containsKey(connectionId))
        return appPresence.watch(connectionId, request)
    }

    fun authenticatedDevice(connectionId: String) = authenticatedDevices[connectionId]

    /**
     * A device open on two approved connections appears once in the result.
     */
    fun connectedDeviceIds(userIds: Set<UserId>): Set<String> =
        approvedDevices()
            .filter { it.userId in userIds }
            .map(AuthenticatedDevice::deviceId)
            .toSet()

    /**
     * Returns false when no session is registered for the id.
     */
    suspend fun send(connectionId: String, envelope: ServerEnvelope): Boolean =
        outboundSessions[connectionId]?.offer(envelope) ?: false

    suspend fun broadcast(envelope: ServerEnvelope, excludingConnectionId: String? = null) {
        broadcastLocalized({ envelope }, excludingConnectionId)
    }

    suspend fun broadcastLocalized(
        envelopeForLocale: (String) -> ServerEnvelope,
        excludingConnectionId: String? = null,
        onlyUserIds: Set<UserId>? = null,
    ) {
        broadcastPersonalized(
            variantKey = { _, locale -> locale },
            envelopeFor = { _, locale -> envelopeForLocale(locale) },
            excludingConnectionId = excludingConnectionId,
            onlyUserIds = onlyUserIds,
        )
    }

    /**
     * If variantKey returns null, that connection is skipped. With locale as the key, two "de"
     * connections and one "en" connection call envelopeFor twice. The shared envelope is built
     * from the first matching connection's user id.
     */
    suspend fun broadcastPersonalized(
        variantKey: (UserId, String) -> Any?,
        envelopeFor: (UserId, String) -> ServerEnvelope,
        excludingConnectionId: String? = null,
        onlyUserIds: Set<UserId>? = null,
    ) {
        // Envelopes are built once per variant key and shared by all matching connections.
        val envelopes = linkedMapOf<Any, ServerEnvelope>()
        outboundSessions.forEach { (connectionId, session) ->
            if (connectionId == excludingConnectionId) return@forEach
            val device = authenticatedDevices[connectionId] ?: return@forEach
            if (
                (onlyUserIds != null && device.userId !in onlyUserIds) ||
                connectionId in pendingApprovalConnections ||
                connectionId in backgroundQueryConnections
            ) {
                return@forEach
            }
            // The locale comes from the stored suffix, so it is "en" when none was set.
            val locale = clientLocale(connectionId)
            val variant = variantKey(device.userId, locale) ?: return@forEach
            val envelope = envelopes.getOrPut(variant) { envelopeFor(device.userId, locale) }
            try {
                if (!session.offer(envelope)) {
                    diagnostics.record(
                        DiagnosticEvent(
                            level = DiagnosticsLevel.WARN,
                            category = DiagnosticCategory.TRANSPORT_CONNECTION,
                            name = "outbound_queue_full",
                            fields =
                                mapOf(
                                    "connectionId" to connectionId,
                                    "messageType" to envelope.type.name,
                                    "requestId" to (envelope.requestId ?: "none"),
                                    "queueCapacity" to maxQueuedMessagesPerSession.toString(),
                                ),
                        ),
                    )
                    // A connection whose queue rejects the envelope is disconnected rather than
                    // left behind on missed messages.
                    disconnect(connectionId)
                }
            } catch (exception: Exception) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.TRANSPORT_CONNECTION,
                        name = "broadcast_send_failed",
                        fields =
                            mapOf(
                                "connectionId" to connectionId,
                                "messageType" to envelope.type.name,
                                "requestId" to (envelope.requestId ?: "none"),
                            ),
                        throwable = exception,
                    ),
                )
                // One failing connection is logged and dropped without stopping delivery to the
                // rest.
                disconnect(connectionId)
            }
        }
    }

    suspend fun sendToDevice(
        deviceId: String,
        envelope: ServerEnvelope,
        excludingConnectionId: String? = null,
    ) {
        outboundSessions.forEach { (connectionId, session) ->
            if (connectionId == excludingConnectionId) return@forEach
            // A connection with no authenticated device yields null here and never matches
            // deviceId.
            val device = authenticatedDevices[connectionId]
            // Connections still awaiting approval only receive the pairing approval itself.
            if (
                device?.deviceId == deviceId &&
                connectionId !in backgroundQueryConnections &&
                (connectionId !in pendingApprovalConnections || envelope.type == MessageType.PAIRING_APPROVED) &&
                !session.offer(envelope)
            ) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.TRANSPORT_CONNECTION,
                        name = "outbound_queue_full",
                        fields =
                            mapOf(
                                "connectionId" to connectionId,
                                "messageType" to envelope.type.name,
                            ),
                    ),
                )
                // As in broadcasting, a rejected offer removes the connection.
                disconnect(connectionId)
            }
        }
    }

    /**
     * Returns the device ids whose role was actually changed. The replace only succeeds if the
     * entry still holds the value read here, so a device re-authenticated in between is left as is
     * and omitted.
     */
    fun updateRole(userId: UserId, role: AlraLioRole): Set<String> =
        authenticatedDevices.entries
            .filter { it.value.userId == userId }
            .mapNotNull { entry ->
                val updated = entry.value.copy(role = role)
                updated.deviceId.takeIf { authenticatedDevices.replace(entry.key, entry.value, updated) }
            }.toSet()

    suspend fun notifyPlayerBanned(deviceId: String) {
        // Sent through sendToDevice with an empty JSON object payload, so connections still
        // pending approval or running background queries do not receive it.
        sendToDevice(deviceId, ServerEnvelope(2, null, MessageType.PLAYER_BANNED, "{}"))
    }

    suspend fun disconnectDevice(deviceId: String) {
        authenticatedDevices.entries
            .filter { it.value.deviceId == deviceId }
            .forEach {
                // The session is closed before disconnect because disconnect removes it from
                // outboundSessions and the reference would be lost.
                outboundSessions[it.key]?.closeConnection()
                disconnect(it.key)
            }
    }

    fun disconnect(connectionId: String) {
        // The presence watch is released first, then the removal runs inside connectionsChanged so
        // other watchers learn that this user lost a connection.
        appPresence.release(connectionId)
        val previous = authenticatedDevices[connectionId]
        appPresence.connectionsChanged(setOfNotNull(previous?.userId)) {
            authenticatedDevices.remove(connectionId)
            pendingApprovalConnections.remove(connectionId)
            backgroundQueryConnections.remove(connectionId)
        }
        mapPositions.release(connectionId)
        connectionScopes.remove(connectionId)
        clientLocales.remove(connectionId)
        // The session is shut down last, after every lookup that could route messages to it is
        // gone.
        outboundSessions.remove(connectionId)?.shutdown()
    }
}
