/*
 * Routes map-related client envelopes to handlers that identify the device, check map access,
 * validate the decoded JSON payload, call the map service and wrap the result in a version 2
 * server envelope echoing the request id. Viewer requests call canViewMap, and the world map
 * handlers also check the worldMapsEnabled feature, both before and after each suspending service
 * call, so a change made during the wait yields FORBIDDEN instead of data. Cache and feature
 * settings need PLUGIN_ADMIN. Watch requests add or remove subscriptions in the session registry's
 * mapPositions. Failed require checks and payload decoding throw to the caller rather than
 * returning an error envelope.
 *
 * Validation constants for map messages: a strict revision pattern and a fixed set of allowed
 * cache limits, including zero.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.server.PlayerLocationMapInterface
import de.alralio.application.server.ProfileMapKnownTiles
import de.alralio.application.server.WorldMapTileQuery
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.server.GetPlayerLocationMapPayload
import de.alralio.protocol.server.GetWorldMapTilesPayload
import de.alralio.protocol.server.GetWorldMapWeatherPayload
import de.alralio.protocol.server.MapCacheStatsPayload
import de.alralio.protocol.server.MapFeaturesPayload
import de.alralio.protocol.server.MapRenderProgressPayload
import de.alralio.protocol.server.PlayerLocationMapPayload
import de.alralio.protocol.server.PlayerLocationMapStatus
import de.alralio.protocol.server.SetMapBackgroundRenderPayload
import de.alralio.protocol.server.SetMapCacheLimitPayload
import de.alralio.protocol.server.SetMapFeaturesPayload
import de.alralio.protocol.server.WatchPlayerMapPositionPayload
import de.alralio.protocol.server.WatchWorldMapPlayersPayload
import de.alralio.protocol.server.WorldMapCacheStatsPayload
import de.alralio.protocol.server.WorldMapPayload
import de.alralio.protocol.server.WorldMapTilePayload
import de.alralio.protocol.server.WorldMapTilesPayload
import de.alralio.protocol.server.WorldMapWeatherPayload
import de.alralio.protocol.server.WorldMapsPayload
import java.util.Base64
import java.util.UUID
import kotlin.text.Regex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Requests are decoded with json, while most responses are encoded with responses.json. The
 * feature broadcast is the one outgoing message encoded with json.
 */
internal class PlayerMapProtocolHandler(
    private val service: PlayerLocationMapInterface,
    private val canViewMap: suspend (UserId) -> Boolean,
    private val sessions: TransportSessionRegistry,
    private val access: ProtocolAccessGuard,
    private val responses: ProtocolResponses,
    private val json: Json
) {
    /**
     * Each branch returns exactly one envelope. Types not listed here are passed to
     * access.unsupportedOrUnauthenticated.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope = when (message.type) {
        MessageType.GET_PLAYER_LOCATION_MAP -> locationMap(connectionId, message)
        // These four types share one handler, which applies any setting first and then replies
        // with the full cache statistics.
        MessageType.GET_MAP_CACHE_STATS,
        MessageType.SET_MAP_CACHE_LIMIT,
        MessageType.SET_MAP_BACKGROUND_RENDER,
        MessageType.SET_MAP_FEATURES -> cacheStats(connectionId, message)
        MessageType.GET_WORLD_MAPS -> worldMaps(connectionId, message)
        MessageType.GET_WORLD_MAP_WEATHER -> worldMapWeather(connectionId, message)
        MessageType.GET_WORLD_MAP_TILES -> worldMapTiles(connectionId, message)
        MessageType.WATCH_WORLD_MAP_PLAYERS -> worldPlayers(connectionId, message)
        MessageType.WATCH_PLAYER_MAP_POSITION -> mapPosition(connectionId, message)
        else -> access.unsupportedOrUnauthenticated(connectionId, message)
    }

    /**
     * Sends the map around one player. An optional list of tiles the client already holds is
     * passed to the service with each tile's known revision.
     */
    private suspend fun locationMap(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null viewer means the device is not approved, and the result is UNAUTHENTICATED, not
        // FORBIDDEN.
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        if (!canViewMap(viewer.userId)) return responses.error(message.requestId, ProtocolErrorCode.FORBIDDEN)
        val request = json.decodeFromString<GetPlayerLocationMapPayload>(message.payload)
        val playerId = mapPlayerId(request.playerId)
        // The known list may hold at most 121 tiles, each with a unique (x, z) and a knownRevision
        // that matches MAP_REVISION. A null revision fails here because null == true is false. Two
        // tiles both at (0, 0) also fail, since distinctBy leaves one.
        val localKnown = request.known?.let { known ->
            require(known.tiles.size <= 121 && known.tiles.distinctBy { it.x to it.z }.size == known.tiles.size &&
                known.tiles.all { it.knownRevision?.matches(MAP_REVISION) == true }) {
                "Invalid profile map tiles"
            }
            // worldId goes through the same canonical UUID check as the player id.
            ProfileMapKnownTiles(
                mapPlayerId(known.worldId),
                known.sliceY,
                known.tiles.map { WorldMapTileQuery(it.x, it.z, it.knownRevision) }
            )
        }
        val map = service.read(playerId, localKnown) ?: return responses.error(message.requestId, ProtocolErrorCode.INTERNAL_ERROR)
        // Access is checked again after the service call
        if (!canViewMap(viewer.userId)) return responses.error(message.requestId, ProtocolErrorCode.FORBIDDEN)
        // status is converted by enum name, so valueOf throws if PlayerLocationMapStatus has no
        // constant of that name. isFilling false becomes null, so the field is only set when true.
        val payload = PlayerLocationMapPayload(
            status = PlayerLocationMapStatus.valueOf(map.status.name),
            online = map.online,
            worldName = map.worldName,
            worldId = map.worldId?.toString(),
            tiles = map.tiles.map { WorldMapTilePayload(it.x, it.z, it.revision, it.raster?.let(Base64.getEncoder()::encodeToString)) },
            isFilling = map.isFilling.takeIf { it },
            centerX = map.centerX,
            centerZ = map.centerZ,
            centerY = map.centerY,
            blocksAcross = map.blocksAcross,
            worldMapRadius = map.worldMapRadius
        )
        return ServerEnvelope(2, message.requestId, MessageType.PLAYER_LOCATION_MAP, responses.json.encodeToString(payload))
    }

    /**
     * requirePermission returning null ends the request through access.unauthenticated before any
     * setting changes.
     */
    private suspend fun cacheStats(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN) ?: return access.unauthenticated(connectionId, message)
        val stats = when (message.type) {
            // Out-of-range limits throw before the service is called. The range is
            // CACHE_LIMIT_BYTES.
            MessageType.SET_MAP_CACHE_LIMIT -> { val request = json.decodeFromString<SetMapCacheLimitPayload>(message.payload); require(request.maxDiskBytes in CACHE_LIMIT_BYTES) { "Invalid map cache limit" }; service.setCacheLimit(request.maxDiskBytes) }
            MessageType.SET_MAP_BACKGROUND_RENDER -> service.setBackgroundRender(json.decodeFromString<SetMapBackgroundRenderPayload>(message.payload).enabled)
            // The update is broadcast to all sessions only when setFeatures returns stats. It
            // carries a null request id and the feature state read after the change.
            MessageType.SET_MAP_FEATURES -> json.decodeFromString<SetMapFeaturesPayload>(message.payload).let { service.setFeatures(it.worldMapsEnabled)?.also { sessions.broadcast(ServerEnvelope(2, null, MessageType.MAP_FEATURES_UPDATED, json.encodeToString(featurePayload()))) } }
            else -> service.cacheStats()
        } ?: return responses.error(message.requestId, ProtocolErrorCode.INTERNAL_ERROR)
        // The permission is checked again after the service call, so statistics are not returned
        // once admin rights are gone.
        access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN) ?: return access.unauthenticated(connectionId, message)
        // Per-world render progress is optional and maps to a null progress field.
        val payload = MapCacheStatsPayload(stats.diskBytes, stats.maxDiskBytes, stats.backgroundRender, stats.worlds.map {
            WorldMapCacheStatsPayload(it.world, it.storedChunks, it.memoryChunks, it.pendingCaptures, it.pendingUpdates, it.progress?.let { p -> MapRenderProgressPayload(p.totalChunks, p.cachedChunks, p.outdatedChunks, p.state, p.chunksPerMinute, p.etaSeconds) })
        }, featurePayload())
        return ServerEnvelope(2, message.requestId, MessageType.MAP_CACHE_STATS, responses.json.encodeToString(payload))
    }

    /**
     * Unlike the other world map handlers, a disabled feature gives an empty list rather than
     * FORBIDDEN. The reply still carries the current feature state.
     */
    private suspend fun worldMaps(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        val maps = if (service.features().worldMapsEnabled) service.worldMaps() else emptyList()
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        // One read after the lookup decides both the feature state sent and whether the list goes
        // with it, so a list is never sent beside a disabled state.
        val features = featurePayload()
        val payload = WorldMapsPayload(maps.takeIf { features.worldMapsEnabled }.orEmpty().map { WorldMapPayload(it.name, it.id.toString(), it.radius, it.spawnX, it.spawnZ, it.maxZoom) }, features)
        return ServerEnvelope(2, message.requestId, MessageType.WORLD_MAPS, responses.json.encodeToString(payload))
    }

    /**
     * The feature flag and view permission are checked in the same order before and after the
     * weather lookup.
     */
    private suspend fun worldMapWeather(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        if (!service.features().worldMapsEnabled) return mapForbidden(message)
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        val request = json.decodeFromString<GetWorldMapWeatherPayload>(message.payload)
        // The world name must be 1 to 255 characters long. x and z are passed unchecked.
        require(request.world.length in 1..255) { "Invalid world name" }
        val weather = service.worldWeather(request.world, request.x, request.z)
        if (!service.features().worldMapsEnabled) return mapForbidden(message)
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        // A null weather result yields a payload with both condition and temperature null.
        val payload = WorldMapWeatherPayload(weather?.condition, weather?.temperature)
        return ServerEnvelope(2, message.requestId, MessageType.WORLD_MAP_WEATHER, responses.json.encodeToString(payload))
    }

    /**
     * Returns a batch of world map tiles at one zoom level. A client can send the revision it
     * already holds for each tile.
     */
    private suspend fun worldMapTiles(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        if (!service.features().worldMapsEnabled) return mapForbidden(message)
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        val request = json.decodeFromString<GetWorldMapTilesPayload>(message.payload)
        // A request may ask for 1 to 64 tiles at zoom 0 to 18. For example, zoom 19 or an empty
        // tile list throws.
        require(request.world.length in 1..255 && request.zoom in 0..18 && request.tiles.size in 1..64) { "Invalid world map viewport" }
        // Unlike the profile map, a null knownRevision is allowed here. A non-null one must match
        // MAP_REVISION, and (x, z) pairs must be unique.
        require(request.tiles.distinctBy { it.x to it.z }.size == request.tiles.size &&
            request.tiles.all { it.knownRevision == null || it.knownRevision.matches(MAP_REVISION) }) { "Invalid world map tiles" }
        val tiles = request.tiles.map { WorldMapTileQuery(it.x, it.z, it.knownRevision) }
        // A null page from the service is answered as FORBIDDEN, not as an internal error.
        val page = service.worldTiles(request.world, request.zoom, tiles) ?: return mapForbidden(message)
        if (!service.features().worldMapsEnabled) return mapForbidden(message)
        if (!canViewMap(viewer.userId)) return mapForbidden(message)
        // page.pending is passed through next to the encoded tiles.
        val payload = WorldMapTilesPayload(page.tiles.map {
            WorldMapTilePayload(it.x, it.z, it.revision, it.raster?.let(Base64.getEncoder()::encodeToString))
        }, page.pending)
        return ServerEnvelope(2, message.requestId, MessageType.WORLD_MAP_TILES, responses.json.encodeToString(payload))
    }

    /**
     * Starting a watch checks view permission around the first position lookup. Stopping one needs
     * only an approved device.
     */
    private suspend fun mapPosition(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        val request = json.decodeFromString<WatchPlayerMapPositionPayload>(message.payload)
        val playerId = mapPlayerId(request.playerId)
        // Subscription ids must be non-blank and at most 64 characters. The id is given to the
        // registry with the connection id when starting or stopping.
        require(request.subscriptionId.isNotBlank() && request.subscriptionId.length <= 64) { "Invalid map subscription" }
        // The registry's stop or start result is the response payload in both cases.
        val payload = if (!request.watching) sessions.mapPositions.stop(connectionId, playerId, request.subscriptionId) else {
            if (!canViewMap(viewer.userId)) return mapForbidden(message)
            val position = service.onlinePosition(playerId)
            if (!canViewMap(viewer.userId)) return mapForbidden(message)
            sessions.mapPositions.start(connectionId, viewer.userId, playerId, request.subscriptionId, position)
        }
        return ServerEnvelope(2, message.requestId, MessageType.PLAYER_MAP_POSITION, responses.json.encodeToString(payload))
    }

    /**
     * Works like mapPosition, but the watch is on all players in a named world and is also gated
     * by the worldMapsEnabled feature.
     */
    private suspend fun worldPlayers(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val viewer = access.requireApprovedDevice(connectionId, message) ?: return responses.error(message.requestId, ProtocolErrorCode.UNAUTHENTICATED)
        val request = json.decodeFromString<WatchWorldMapPlayersPayload>(message.payload)
        // Both the world name and the subscription id are validated before stop or start, so a bad
        // stop request also throws.
        require(request.world.isNotBlank() && request.world.length <= 255 && request.subscriptionId.isNotBlank() && request.subscriptionId.length <= 64) { "Invalid world player subscription" }
        val watches = sessions.mapPositions.worldPlayers
        val payload = if (!request.watching) watches.stop(connectionId, request.world, request.subscriptionId) else {
            if (!service.features().worldMapsEnabled) return mapForbidden(message)
            if (!canViewMap(viewer.userId)) return mapForbidden(message)
            // The service is asked for a single world. A missing entry for that world in the
            // result gives FORBIDDEN.
            val players = service.worldPlayers(setOf(request.world))[request.world] ?: return mapForbidden(message)
            if (!service.features().worldMapsEnabled) return mapForbidden(message)
            if (!canViewMap(viewer.userId)) return mapForbidden(message)
            watches.start(connectionId, viewer.userId, request.world, request.subscriptionId, players)
        }
        return ServerEnvelope(2, message.requestId, MessageType.WORLD_MAP_PLAYERS, responses.json.encodeToString(payload))
    }

    /**
     * Reads the feature state from the service on every call, so each payload shows the value at
     * that moment.
     */
    private fun featurePayload() = MapFeaturesPayload(service.features().worldMapsEnabled)

    /**
     * Shared FORBIDDEN reply for the map handlers, echoing the request id.
     */
    private fun mapForbidden(message: ClientEnvelope) = responses.error(message.requestId, ProtocolErrorCode.FORBIDDEN)

    /**
     * The round trip rejects forms that UUID.fromString accepts but that are not canonical.
     * "1-1-1-1-1" parses, yet its toString is "00000001-0001-0001-0001-000000000001", so it
     * throws. Only case is ignored.
     */
    private fun mapPlayerId(value: String): UUID = UUID.fromString(value).also { require(it.toString().equals(value, ignoreCase = true)) { "Invalid player UUID" } }
}

/** A map revision is exactly 64 lowercase hex characters. */
private val MAP_REVISION = Regex("[0-9a-f]{64}")

private const val MEBIBYTE = 1024L * 1024L

/** Accepted map cache limits, in bytes. */
private val CACHE_LIMIT_BYTES = setOf(256L * MEBIBYTE, 500L * MEBIBYTE, 1024L * MEBIBYTE, 0L)
