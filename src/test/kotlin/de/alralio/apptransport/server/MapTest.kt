/*
 * Tests the map requests: the location map around a player, world map tiles and weather, watches
 * that push player positions, and the admin's map cache settings. Rendering happens in the
 * background, so the tests poll with TestServer.awaitValue until tiles or statuses appear, rather
 * than expecting them on the first request. The location map test sends back the revisions the app
 * already holds and checks that only changed tiles come with raster data. The admin test changes
 * the persisted settings and restores the values it read first in a finally block, so later tests
 * on the shared server see the world maps enabled again. tileList builds the x and z tile list
 * these requests take.
 */
package de.alralio.apptransport.server

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The player location map, world maps and their watches, and the admin's map settings. */
class MapTest {
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Sv")

    @Test
    fun `the location map of an online player answers its tiles and leaves out the rasters the app holds`() {
        val app = server.pairedApp("SvKim")
        // known stays null on the first request, so the app claims no tiles. Later it lists tile
        // revisions that the reply can then leave out.
        fun map(playerId: String = app.userId, known: JsonObject? = null) =
            app.client.request("GET_PLAYER_LOCATION_MAP", obj("playerId" to playerId, "known" to known)).expect("PLAYER_LOCATION_MAP")
        // The test polls until the map reports READY, because the first replies may come before
        // rendering has finished.
        val ready = TestServer.awaitValue { map().takeIf { it.string("status") == "READY" } }
        assertEquals("world", ready.string("worldName"))
        assertEquals(640, ready.getValue("blocksAcross").jsonPrimitive.int)
        val held = ready.list("tiles").filter { it.has("rasterBase64") }
        assertTrue(held.isNotEmpty(), ready.toString())

        val known = obj("worldId" to ready.string("worldId"),
            "tiles" to JsonArray(held.map { obj("x" to it.getValue("x"), "z" to it.getValue("z"), "knownRevision" to it.string("revision")) }))
        val again = TestServer.awaitValue {
            // The test waits for a reply that repeats a held revision; until then every tile may
            // have changed and the check below would prove nothing.
            map(known = known).takeIf { reply -> reply.list("tiles").any { it.string("revision") in held.map { h -> h.string("revision") } } }
        }
        for (tile in again.list("tiles")) {
            val unchanged = held.any { it.getValue("x") == tile.getValue("x") && it.getValue("z") == tile.getValue("z") && it.string("revision") == tile.string("revision") }
            // A tile comes without raster data exactly when the app already holds that revision at
            // the same x and z. For example, held (0,0) rev r1 and answered (0,0) rev r1 gives no
            // raster, while answered rev r2 gives a raster.
            assertEquals(unchanged, !tile.has("rasterBase64"), tile.toString().take(200))
        }

        // A well-formed id of no known player gives a NO_LOCATION status, not an error. The
        // malformed id on the next line is a payload error.
        assertEquals("NO_LOCATION", map(UUID.randomUUID().toString()).string("status"))
        assertEquals("INVALID_PAYLOAD", app.client.request("GET_PLAYER_LOCATION_MAP", obj("playerId" to "1-1-1-1-1")).expect("ERROR").string("code"))
    }

    @Test
    fun `world maps list the world and answer tiles at every zoom and the weather at a point`() {
        val app = server.pairedApp("SvLeo")
        val maps = app.client.request("GET_WORLD_MAPS").expect("WORLD_MAPS")
        val world = maps.list("worlds").single { it.string("world") == "world" }
        assertTrue(maps.getValue("features").jsonObject.getValue("worldMapsEnabled").jsonPrimitive.boolean)
        fun tiles(zoom: Int, vararg at: Pair<Int, Int>) =
            app.client.request("GET_WORLD_MAP_TILES", obj("world" to "world", "zoom" to zoom, "tiles" to tileList(*at))).expect("WORLD_MAP_TILES")
        // Both the (0,0) tile and the negative (-1,-1) tile must render at zoom 0.
        TestServer.awaitValue { tiles(0, 0 to 0, -1 to -1).takeIf { t -> t.list("tiles").count { it.has("rasterBase64") } == 2 } }
        // maxZoom comes from the world entry, so the deepest zoom it lists is also served.
        TestServer.awaitValue { tiles(world.getValue("maxZoom").jsonPrimitive.int, 0 to 0).takeIf { t -> t.list("tiles").any { it.has("rasterBase64") } } }
        // Tiles outside the world map's radius are not answered.
        assertEquals(emptyList(), tiles(0, 1000 to 1000).list("tiles"))

        fun weather(x: Int, z: Int) = app.client.request("GET_WORLD_MAP_WEATHER", obj("world" to "world", "x" to x, "z" to z)).expect("WORLD_MAP_WEATHER")
        // Before the weather is changed, the point reads clear or night.
        assertTrue(weather(0, 0).string("condition") in setOf("clear", "night"))
        server.console("weather thunder")
        try {
            assertEquals("thunder", weather(0, 0).string("condition"))
        } finally {
            // The weather is reset in finally so that a failed assertion does not leave thunder
            // for later tests.
            server.console("weather clear")
        }
        // A point at exactly the radius is answered with an empty object, so the edge counts as
        // outside the map.
        assertEquals(obj(), weather(world.getValue("radius").jsonPrimitive.int, 0))
        // Zoom 19 is out of range and refused.
        assertEquals("INVALID_PAYLOAD", app.client.request("GET_WORLD_MAP_TILES", obj("world" to "world", "zoom" to 19, "tiles" to tileList(0 to 0)))
            .expect("ERROR").string("code"))
    }

    @Test
    fun `watches send a player's position and the players of a world as they move and leave`() {
        val app = server.pairedApp("SvMia")
        // SvNed joins with no app, so only the watching app's subscriptions report him.
        server.join("SvNed")
        val ned = server.host.player("SvNed")!!.uniqueId.toString()
        val position = app.client.request("WATCH_PLAYER_MAP_POSITION", obj("playerId" to ned, "subscriptionId" to "pos")).expect("PLAYER_MAP_POSITION")
        assertEquals("world", position.getValue("position").jsonObject.string("worldName"))
        val players = app.client.request("WATCH_WORLD_MAP_PLAYERS", obj("world" to "world", "subscriptionId" to "wp", "watching" to true))
            .expect("WORLD_MAP_PLAYERS")
        // The first WORLD_MAP_PLAYERS reply is marked as a snapshot and already lists SvNed.
        assertTrue(players.getValue("snapshot").jsonPrimitive.boolean)
        assertTrue(players.list("players").any { it.string("playerId") == ned }, players.toString())

        server.console("tp SvNed 40 70 -30")
        // The test waits for a push on the pos subscription with revision above 0 and a position,
        // which skips any push from before the teleport.
        val moved = app.client.awaitPush("PLAYER_MAP_POSITION") { it.string("subscriptionId") == "pos" && it.has("position") && it.getValue("revision").jsonPrimitive.long > 0 }
        assertEquals(listOf(40.0, -30.0), moved.getValue("position").jsonObject.let { listOf(it.getValue("x"), it.getValue("z")) }.map { it.jsonPrimitive.double })
        app.client.awaitPush("WORLD_MAP_PLAYERS") { push -> push.list("players").any { it.string("playerId") == ned && it.getValue("x").jsonPrimitive.double == 40.0 } }

        server.line("quit SvNed")
        // After SvNed quits, the position watch pushes a newer revision with no position, and the
        // world watch names him under removed.
        app.client.awaitPush("PLAYER_MAP_POSITION") { it.getValue("revision").jsonPrimitive.long > 1 && !it.has("position") }
        app.client.awaitPush("WORLD_MAP_PLAYERS") { push -> push.getValue("removed").toString().contains(ned) }
        // An empty world name is refused.
        assertEquals("INVALID_PAYLOAD", app.client.request("WATCH_WORLD_MAP_PLAYERS", obj("world" to "", "subscriptionId" to "wp", "watching" to true))
            .expect("ERROR").string("code"))
    }

    @Test
    fun `an admin reads the map cache and sets its limit, background rendering and world maps`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        val user = server.pairedApp("SvOla")
        val stats = admin.client.request("GET_MAP_CACHE_STATS").expect("MAP_CACHE_STATS")
        assertTrue(stats.list("worlds").any { it.string("world") == "world" }, stats.toString())
        assertEquals("FORBIDDEN", user.client.request("GET_MAP_CACHE_STATS").expect("ERROR").string("code"))
        // A limit of 1000 bytes is refused, while the larger limit below is accepted.
        assertEquals("INVALID_PAYLOAD", admin.client.request("SET_MAP_CACHE_LIMIT", obj("maxDiskBytes" to 1000)).expect("ERROR").string("code"))
        val config = server.dir.resolve("plugins/AlraLio/config.yml").toFile()
        try {
            // 524288000 bytes is 500 × 1024 × 1024, which is why the config file is checked for
            // cache-max-mib: 500.
            val limited = admin.client.request("SET_MAP_CACHE_LIMIT", obj("maxDiskBytes" to 524288000L)).expect("MAP_CACHE_STATS")
            assertEquals(524288000L, limited.getValue("maxDiskBytes").jsonPrimitive.long)
            val render = admin.client.request("SET_MAP_BACKGROUND_RENDER", obj("enabled" to false)).expect("MAP_CACHE_STATS")
            assertEquals(false, render.getValue("backgroundRender").jsonPrimitive.boolean)
            val off = admin.client.request("SET_MAP_FEATURES", obj("worldMapsEnabled" to false)).expect("MAP_CACHE_STATS")
            assertEquals(false, off.getValue("features").jsonObject.getValue("worldMapsEnabled").jsonPrimitive.boolean)
            // The changes are written to config.yml and not only kept in memory.
            assertTrue(config.readText().let { "cache-max-mib: 500" in it && "background-render: false" in it }, config.readText())

            // Turning world maps off is pushed to the user's open connection.
            assertEquals(false, user.client.awaitPush("MAP_FEATURES_UPDATED").getValue("worldMapsEnabled").jsonPrimitive.boolean)
            // With world maps off, the world list is empty and tile requests are forbidden even
            // for the world that was listed before.
            assertEquals(emptyList(), user.client.request("GET_WORLD_MAPS").expect("WORLD_MAPS").list("worlds"))
            assertEquals("FORBIDDEN", user.client.request("GET_WORLD_MAP_TILES", obj("world" to "world", "zoom" to 0, "tiles" to tileList(0 to 0)))
                .expect("ERROR").string("code"))
        } finally {
            admin.client.request("SET_MAP_FEATURES", obj("worldMapsEnabled" to true)).expect("MAP_CACHE_STATS")
            // The background render setting and the limit are restored from the stats read before
            // any change, not from fixed values.
            admin.client.request("SET_MAP_BACKGROUND_RENDER", obj("enabled" to stats.getValue("backgroundRender").jsonPrimitive.boolean)).expect("MAP_CACHE_STATS")
            admin.client.request("SET_MAP_CACHE_LIMIT", obj("maxDiskBytes" to stats.getValue("maxDiskBytes").jsonPrimitive.long)).expect("MAP_CACHE_STATS")
        }
    }
}

/**
 * Turns (x, z) pairs into the JSON objects that the tile requests take.
 */
private fun tileList(vararg at: Pair<Int, Int>) = JsonArray(at.map { obj("x" to it.first, "z" to it.second) })
