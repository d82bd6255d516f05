/*
 * Checks what the app reads about the running server: online players with their world and weather,
 * the names list, the online-players widget with favorites, server health limited to admins, and
 * the server profile, whose admin changes are pushed to the user's other session. The widget part
 * also shows that a BACKGROUND_QUERY session may read only the widget and the names. At file
 * level, png builds a blank base64 PNG for the icon tests; list turns an array field into objects
 * and is also used by ServerEventsTest; has tells whether a key holds a non-null value.
 */
package de.alralio.apptransport.server

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Online players and their widget, server health and the server profile, as the app reads them. */
class ServerInfoTest {
    /**
     * Shared with other test classes; the "Sv" names keep this class's players apart.
     */
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Sv")

    @Test
    fun `the app lists online players and their names, and the widget counts online favorites`() {
        val app = server.pairedApp("SvAlex")
        server.join("SvBob")
        val players = app.client.request("GET_ONLINE_PLAYERS").expect("ONLINE_PLAYERS").list("players")
        val bob = players.single { it.string("playerName") == "SvBob" }
        assertEquals("world", bob.string("worldName"))
        // The app user's own entry carries its userId as playerId, so the two identifiers match.
        assertEquals(app.userId, players.single { it.string("playerName") == "SvAlex" }.string("playerId"))
        val names = app.client.request("GET_ONLINE_PLAYER_NAMES").expect("ONLINE_PLAYER_NAMES").list("players")
        assertTrue(names.any { it.string("playerId") == bob.string("playerId") && it.string("playerName") == "SvBob" }, names.toString())
        // Players under the open sky see the world's weather.
        server.console("weather thunder")
        // The finally block restores clear weather even when the assertion fails, so later tests
        // on the shared server do not see the storm.
        try {
            val wet = app.client.request("GET_ONLINE_PLAYERS").expect("ONLINE_PLAYERS").list("players").single { it.string("playerName") == "SvBob" }
            assertEquals(listOf("rain", "true"), listOf(wet.string("precipitation"), wet.string("isThundering")), wet.toString())
        } finally {
            server.console("weather clear")
        }

        // With Bob as the only favorite, favoritesTotal must be 1.
        app.client.request("SET_FAVORITE_PLAYER", obj("playerId" to bob.string("playerId"), "isFavorite" to true))
            .expect("FAVORITE_PLAYERS")
        val widgetSession = server.reconnect(app, "BACKGROUND_QUERY")
        val widget = widgetSession.request("GET_ONLINE_PLAYERS_WIDGET").expect("ONLINE_PLAYERS_WIDGET")
        assertEquals(1, widget.getValue("favoritesTotal").jsonPrimitive.int)
        assertEquals(listOf("SvBob"), widget.list("favoritesOnline").map { it.string("playerName") })
        // At least Alex and Bob are online; other players on the shared server may raise the
        // count.
        assertTrue(widget.getValue("onlinePlayerCount").jsonPrimitive.int >= 2, widget.toString())
        assertEquals(server.host.server().maxPlayers, widget.getValue("maxPlayerCount").jsonPrimitive.int)

        server.line("quit SvBob")
        val afterQuit = widgetSession.request("GET_ONLINE_PLAYERS_WIDGET").expect("ONLINE_PLAYERS_WIDGET")
        // Once Bob quits, the online favorites list is empty.
        assertEquals(emptyList(), afterQuit.list("favoritesOnline"))
        // A widget session may read the widget and names, nothing else.
        widgetSession.request("GET_ONLINE_PLAYER_NAMES").expect("ONLINE_PLAYER_NAMES")
        assertEquals("FORBIDDEN", widgetSession.request("GET_ONLINE_PLAYERS").expect("ERROR").string("code"))
    }

    @Test
    fun `an admin reads server health and its history, a user may not`() {
        // The second argument pairs the app with the admin role; the plain user later gets
        // FORBIDDEN for the same requests.
        val admin = server.pairedApp("SvAdmin", "admin")
        val health = admin.client.request("GET_SERVER_HEALTH").expect("SERVER_HEALTH")
        assertTrue(health.string("platformName").isNotBlank(), health.toString())
        assertEquals(server.host.server().minecraftVersion, health.string("minecraftVersion"))
        assertEquals(server.host.server().maxPlayers, health.getValue("maxPlayerCount").jsonPrimitive.int)
        assertTrue(health.getValue("heapUsedBytes").jsonPrimitive.long > 0, health.toString())
        val history = admin.client.request("GET_SERVER_HEALTH_HISTORY").expect("SERVER_HEALTH_HISTORY")
        // Health is sampled once a minute, and the history must already hold a sample.
        assertEquals(60_000L, history.getValue("intervalMillis").jsonPrimitive.long)
        assertTrue(history.list("samples").isNotEmpty(), history.toString())

        val user = server.pairedApp("SvCarl")
        assertEquals("FORBIDDEN", user.client.request("GET_SERVER_HEALTH").expect("ERROR").string("code"))
        assertEquals("FORBIDDEN", user.client.request("GET_SERVER_HEALTH_HISTORY").expect("ERROR").string("code"))
    }

    @Test
    fun `the profile is read by users, changed by admins and the change is pushed to other sessions`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        val user = server.pairedApp("SvDora")
        val before = user.client.request("GET_SERVER_PROFILE").expect("SERVER_PROFILE")
        // The default name comes from the server's own configuration, with no override set.
        assertEquals("Test Server", before.string("name"))
        assertEquals("FORBIDDEN", user.client.request("GET_SERVER_PROFILE_SETTINGS").expect("ERROR").string("code"))
        assertEquals("FORBIDDEN", user.client.request("UPDATE_SERVER_PROFILE", obj("description" to "x")).expect("ERROR").string("code"))

        // This 32×32 image is accepted, while the 32×16 one below is rejected.
        val icon = png(32, 32)
        val settings = admin.client.request("UPDATE_SERVER_PROFILE", obj("description" to "Sv profile test", "iconPngBase64" to icon))
            .expect("SERVER_PROFILE_SETTINGS")
        assertEquals("Sv profile test", settings.getValue("overrides").jsonObject.string("description"))
        assertEquals("Test Server", settings.getValue("defaults").jsonObject.string("name"))
        // The effective revision must change with the update; the user's session is then pushed
        // that same revision.
        val revision = settings.string("effectiveRevision")
        assertTrue(revision != before.string("revision"))
        user.client.awaitPush("SERVER_PROFILE_UPDATED") { it.string("revision") == revision }
        // Only sessions other than the one making the change get the push.
        assertTrue(admin.client.received.none { it.type.name == "SERVER_PROFILE_UPDATED" }, "the updating session is not told")
        val after = user.client.request("GET_SERVER_PROFILE").expect("SERVER_PROFILE")
        assertEquals("Sv profile test", after.string("description"))
        assertEquals(icon, after.string("iconPngBase64"))
        assertEquals(revision, after.string("revision"))
        // Reading the settings back must return exactly what the update returned.
        assertEquals(settings, admin.client.request("GET_SERVER_PROFILE_SETTINGS").expect("SERVER_PROFILE_SETTINGS"))
        // A blank name, a 32×16 icon and base64 text that is not a PNG must each be refused as
        // INVALID_PAYLOAD.
        for (bad in listOf(obj("name" to " "), obj("iconPngBase64" to png(32, 16)), obj("iconPngBase64" to "bm90IGEgcG5n"))) {
            assertEquals("INVALID_PAYLOAD", admin.client.request("UPDATE_SERVER_PROFILE", bad).expect("ERROR").string("code"), bad.toString())
        }
        // Clearing the override goes back to the default content.
        admin.client.request("UPDATE_SERVER_PROFILE", obj()).expect("SERVER_PROFILE_SETTINGS")
        // With the overrides gone, the profile must equal the first read, revision included.
        assertEquals(before, user.client.request("GET_SERVER_PROFILE").expect("SERVER_PROFILE"))
    }
}

/**
 * Draws a blank transparent ARGB image of the given size, encodes it as PNG and returns it as
 * standard base64; use closes the stream.
 */
private fun png(width: Int, height: Int): String = java.io.ByteArrayOutputStream().use { out ->
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", out)
    java.util.Base64.getEncoder().encodeToString(out.toByteArray())
}

/**
 * Throws when the key is missing or when any element is not a JSON object.
 */
internal fun JsonObject.list(key: String): List<JsonObject> = getValue(key).jsonArray.map { it.jsonObject }

/** Whether the key is present with a value other than null. */
internal fun JsonObject.has(key: String): Boolean = get(key).let { it != null && it !is kotlinx.serialization.json.JsonNull }
