/*
 * Answers the two server-health request types on a protocol connection. Each path checks
 * SERVER_HEALTH_READ through the access guard, reads fresh data from ServerHealthService, copies
 * it into protocol payload classes, and returns it JSON-encoded inside a ServerEnvelope. Any other
 * message type goes to the guard's unsupportedOrUnauthenticated fallback. The handler keeps no
 * state of its own between calls.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.ServerHealthService
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.ServerHealthHistoryPayload
import de.alralio.protocol.server.ServerHealthPayload
import de.alralio.protocol.server.ServerHealthSamplePayload
import de.alralio.protocol.server.StorageBreakdownPayload
import de.alralio.protocol.server.StorageEntryPayload
import de.alralio.protocol.server.StorageMeasurementPayload

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * All collaborators are injected, and json encodes every payload string this handler returns.
 */
internal class ServerHealthProtocolHandler(
    private val service: ServerHealthService,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json,
)
{
    /**
     * Dispatches on message.type. A null result can come only from the fallback branch, because
     * both health routes always build an envelope.
     */
    suspend fun handle(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope? = when (message.type)
    {
        MessageType.GET_SERVER_HEALTH -> serverHealth(connectionId, message)
        MessageType.GET_SERVER_HEALTH_HISTORY -> serverHealthHistory(connectionId, message)
        else -> access.unsupportedOrUnauthenticated(connectionId, message)
    }

    private suspend fun serverHealth(connectionId: String, message: ClientEnvelope): ServerEnvelope
    {
        // A null from requirePermission means the check did not pass, so the request gets an error
        // envelope under its own requestId and the service is never queried.
        if(access.requirePermission(connectionId, message, AlraLioPermission.SERVER_HEALTH_READ) == null)
            return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        val health = service.health()
        // Optional sections of the snapshot become nulls. With no performance data, tps and
        // averageTickTimeMillis are null. With no storage, every storage field and the breakdown
        // are null. If storage lacks only server or alraLio, just that side's bytes and
        // timestamp are null. Breakdown entries keep their order, and an entry without
        // previousMeasurement stays null.
        val payload = ServerHealthPayload(
            platformName = health.platformName,
            minecraftVersion = health.minecraftVersion,
            onlinePlayerCount = health.onlinePlayerCount,
            maxPlayerCount = health.maxPlayerCount,
            observedAtEpochMillis = health.observedAtEpochMillis,
            heapUsedBytes = health.resources.heapUsedBytes,
            heapMaxBytes = health.resources.heapMaxBytes,
            processCpuLoad = health.resources.processCpuLoad,
            tps = health.performance?.tps,
            averageTickTimeMillis = health.performance?.averageTickTimeMillis,
            serverStorageBytes = health.storage?.server?.bytes,
            alraLioStorageBytes = health.storage?.alraLio?.bytes,
            serverStorageObservedAtEpochMillis = health.storage?.server?.observedAtEpochMillis,
            alraLioStorageObservedAtEpochMillis = health.storage?.alraLio?.observedAtEpochMillis,
            storageBreakdown = health.storage?.breakdown?.let { breakdown ->
                StorageBreakdownPayload(
                    observedAtEpochMillis = breakdown.observedAtEpochMillis,
                    complete = breakdown.complete,
                    entries = breakdown.entries.map { entry ->
                        StorageEntryPayload(
                            category = entry.category,
                            name = entry.name,
                            bytes = entry.bytes,
                            dataBytes = entry.dataBytes,
                            jarBytes = entry.jarBytes,
                            incomplete = entry.incomplete,
                            previousMeasurement = entry.previousMeasurement?.let { measurement ->
                                StorageMeasurementPayload(measurement.bytes, measurement.observedAtEpochMillis)
                            },
                        )
                    },
                )
            },
        )
        // Echoing message.requestId lets the client pair this reply with its request. The payload
        // travels as an encoded JSON string, not as a nested object.
        return ServerEnvelope(
            2,
            message.requestId,
            MessageType.SERVER_HEALTH,
            json.encodeToString(payload),
        )
    }

    /**
     * Uses the same permission gate as serverHealth, then maps every sample from service.history()
     * in the order the service returns them.
     */
    private suspend fun serverHealthHistory(
        connectionId: String,
        message: ClientEnvelope,
    ): ServerEnvelope
    {
        if(access.requirePermission(connectionId, message, AlraLioPermission.SERVER_HEALTH_READ) == null)
            return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        // An empty history still yields a normal response with an empty samples list.
        // intervalMillis is always sent as 60000, whatever the samples contain.
        return ServerEnvelope(
            2,
            message.requestId,
            MessageType.SERVER_HEALTH_HISTORY,
            json.encodeToString(
                ServerHealthHistoryPayload(
                    intervalMillis = 60_000L,
                    samples = service.history().map { sample ->
                        ServerHealthSamplePayload(
                            observedAtEpochMillis = sample.observedAtEpochMillis,
                            heapUsedBytes = sample.resources.heapUsedBytes,
                            heapMaxBytes = sample.resources.heapMaxBytes,
                            processCpuLoad = sample.resources.processCpuLoad,
                            tps = sample.tps,
                            averageTickTimeMillis = sample.averageTickTimeMillis,
                        )
                    },
                ),
            ),
        )
    }

}
