/*
 * Drives players through console lines on the shared test server and reads the results through a
 * paired app: recorded player events with filters and cursor paging, per-player profile counters,
 * and the since-last-login widget in its three request versions. Events and counters are written
 * asynchronously, so each test polls with TestServer.awaitValue until the expected data shows up.
 * Every player name starts with "Sv" so the after-test hook can remove them all. The two private
 * JsonObject helpers at the end read integer counters and gather a widget's headline and secondary
 * facts.
 */
package de.alralio.apptransport.server

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.inventory.ItemStack
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The server events page, player profile statistics and the since-last-login widget. */
class ServerEventsTest {
    /**
     * Shared with other test classes, so anything a test leaves behind, such as favorites or
     * blocks, stays visible to later tests.
     */
    private val server = TestServer.shared()

    /**
     * Quits every player whose name starts with "Sv" after each test, so the next test starts
     * without them.
     */
    @AfterTest
    fun leave() = server.quitAll("Sv")

    @Test
    fun `the events page filters by player, type, text and world and pages with a cursor`() {
        // SvFinn's paired app is the viewer; every query below reads SvEve's events, not his.
        val app = server.pairedApp("SvFinn")
        server.join("SvEve")
        val eveId = server.host.player("SvEve")!!.uniqueId.toString()
        // Together with the join, these lines produce the six event types in the recorded list
        // below.
        server.line("chat SvEve SvSecret words")
        server.line("die SvEve")
        server.line("quit SvEve")
        // Always filters on SvEve and appends the caller's pairs, so page("limit" to 1) sends both
        // playerId and limit.
        fun page(vararg filter: Pair<String, Any?>): JsonObject =
            app.client.request("GET_SERVER_EVENTS", obj("playerId" to eveId, *filter)).expect("SERVER_EVENTS_PAGE")
        val recorded = listOf("PLAYER_LOGIN_ATTEMPTED", "PLAYER_FIRST_JOINED", "PLAYER_CHAT", "PLAYER_DIED", "PLAYER_RESPAWNED", "PLAYER_LEFT")
        // Polls until every recorded type is present; this unfiltered page is then the reference
        // the filtered pages are compared against.
        val events = TestServer.awaitValue { page().list("events").takeIf { e -> e.map { it.string("type") }.containsAll(recorded) } }
        assertTrue(events.all { it.string("playerId") == eveId && it.string("title").isNotBlank() }, events.toString())
        val times = events.map { it.getValue("occurredAtEpochMillis").jsonPrimitive.long }
        // Equal timestamps would pass in either order, so this proves newest-first only for
        // distinct times.
        assertEquals(times.sortedDescending(), times, "newest first")

        // With limit 1 only the newest event comes back, and hasMore must be true because six were
        // recorded.
        val first = page("limit" to 1)
        assertEquals(listOf(events[0]), first.list("events"))
        assertTrue(first.getValue("hasMore").jsonPrimitive.boolean)
        // Sending nextCursor back continues right after events[0], so the next page must be
        // exactly events[1], with no gap and no repeat.
        val second = page("limit" to 1, "cursor" to first.string("nextCursor"))
        assertEquals(listOf(events[1]), second.list("events"))

        val deaths = page("eventTypes" to listOf("PLAYER_DIED")).list("events")
        assertEquals(listOf("PLAYER_DIED"), deaths.map { it.string("type") })
        assertTrue(deaths.single().string("title").contains("SvEve"), deaths.toString())

        // No playerId here: the lowercase query still finds "SvSecret words", so text matching
        // ignores case.
        val byText = app.client.request("GET_SERVER_EVENTS", obj("query" to "svsecret")).expect("SERVER_EVENTS_PAGE").list("events")
        assertEquals(listOf("SvSecret words"), byText.map { it.getValue("details").jsonObject.string("message") })
        val inWorld = page("worldName" to "world").list("events")
        assertEquals(events.filter { it["worldName"]?.jsonPrimitive?.content == "world" }, inWorld)
        // The size range proves the world filter both kept some events and dropped at least one,
        // the world-less login attempt.
        assertTrue(inWorld.size in 1 until events.size, "the login attempt has no world")
        // A viewer who blocks the player sees her chat event without its text.
        app.client.request("SET_PLAYER_BLOCKED", obj("playerId" to eveId, "blocked" to true)).expect("BLOCKED_PLAYERS")
        val masked = page("eventTypes" to listOf("PLAYER_CHAT")).list("events").single()
        assertTrue("SvSecret" !in masked.toString(), masked.toString())

        // An unparseable cursor, a zero limit and an unknown type must each give INVALID_PAYLOAD
        // rather than an empty page.
        for (bad in listOf(obj("cursor" to "not a cursor"), obj("limit" to 0), obj("eventTypes" to listOf("NO_SUCH_TYPE")))) {
            assertEquals("INVALID_PAYLOAD", app.client.request("GET_SERVER_EVENTS", bad).expect("ERROR").string("code"), bad.toString())
        }
    }

    @Test
    fun `profile statistics count joins, deaths, player kills and blocks`() {
        val app = server.pairedApp("SvGus")
        server.join("SvHal")
        val gus = server.host.player("SvGus")!!
        val halId = server.host.player("SvHal")!!.uniqueId.toString()
        // SvHal dies, killed by SvGus: one death for Hal and one player kill for Gus.
        server.line("die SvHal SvGus")
        // Fires the block events straight into the listeners on the server thread: two breaks and
        // one place, which must count as 2 and 1.
        server.host.onMainThread {
            val block = server.host.world().getBlockAt(3, 64, 3)
            repeat(2) { Bukkit.getPluginManager().callEvent(BlockBreakEvent(block, gus)) }
            Bukkit.getPluginManager().callEvent(BlockPlaceEvent(block, ItemStack(Material.STONE), gus))
        }
        // Leaving and joining again gives Gus a second join and a finished session, which is what
        // makes recorded playtime positive.
        server.line("quit SvGus")
        server.join("SvGus")
        fun stats(playerId: String) =
            app.client.request("GET_PLAYER_PROFILE_STATS", obj("playerId" to playerId)).expect("PLAYER_PROFILE_STATS")
        // The quit and the join after it are recorded by coroutines of their own, in either order.
        val gusStats = TestServer.awaitValue {
            // All three values are awaited together because each is written separately; waiting on
            // joinCount alone could return before the kill or the playtime lands.
            stats(app.userId).takeIf { it.count("joinCount") == 2 && it.count("playerKillCount") == 1 && it.getValue("recordedPlaytimeMillis").jsonPrimitive.long > 0 }
        }
        // The expected values follow the key order: 1 kill, 0 deaths, 2 breaks, 1 place.
        assertEquals(listOf(1, 0, 2, 1), listOf("playerKillCount", "deathCount", "blocksBrokenCount", "blocksPlacedCount").map(gusStats::count), gusStats.toString())
        assertTrue(gusStats.getValue("recordedPlaytimeMillis").jsonPrimitive.long > 0, gusStats.toString())
        // Hal joined once and killed no one.
        val halStats = TestServer.awaitValue { stats(halId).takeIf { it.count("deathCount") == 1 } }
        assertEquals(listOf(1, 0), listOf("joinCount", "playerKillCount").map(halStats::count), halStats.toString())
        assertEquals("INVALID_PAYLOAD", app.client.request("GET_PLAYER_PROFILE_STATS", obj("playerId" to " ")).expect("ERROR").string("code"))
    }

    @Test
    fun `the since-last-login widget shows what happened while the viewer was away, in all three versions`() {
        val viewer = server.pairedApp("SvIvy")
        // A second session of the same viewer, opened as BACKGROUND_QUERY, serves the widget
        // reads, while viewer.client still makes the event queries.
        val widget = server.reconnect(viewer, "BACKGROUND_QUERY")
        // Each pair is a request type and the reply type it must produce, so the loop below checks
        // all three versions the same way.
        val versions = listOf("GET_SINCE_LAST_LOGIN_WIDGET" to "SINCE_LAST_LOGIN_WIDGET",
            "GET_SINCE_LAST_LOGIN_WIDGET_V2" to "SINCE_LAST_LOGIN_WIDGET_V2", "GET_SINCE_LAST_LOGIN_WIDGET_V3" to "SINCE_LAST_LOGIN_WIDGET_V3")
        fun read(version: Pair<String, String>) = widget.request(version.first, obj("lastShownCategory" to "PRESENCE")).expect(version.second)
        // Hidden while the viewer plays and for five minutes after leaving.
        assertEquals("NOT_VISIBLE", read(versions[0]).string("state"))
        server.line("quit SvIvy")
        // Waits until the viewer's PLAYER_LEFT event is stored, so the widget's hidden state is
        // checked after the leave rather than before it.
        TestServer.awaitValue {
            viewer.client.request("GET_SERVER_EVENTS", obj("playerId" to viewer.userId, "eventTypes" to listOf("PLAYER_LEFT")))
                .expect("SERVER_EVENTS_PAGE").list("events").firstOrNull()
        }
        assertEquals("NOT_VISIBLE", read(versions[2]).string("state"))

        // Ten minutes on: the viewer's own history is moved back, since the plug-in's clock cannot be.
        val leftAt = System.currentTimeMillis() - 600_000
        server.database { db ->
            db.createStatement().execute("PRAGMA busy_timeout = 5000")
            // Each of the viewer's events becomes leftAt minus its age: an event from just now
            // lands on leftAt, one 30 s old on leftAt − 30 s, so their spacing is kept.
            db.prepareStatement("UPDATE server_events SET occurred_at_epoch_millis = ? - (? - occurred_at_epoch_millis) WHERE player_id = ?").use {
                it.setLong(1, leftAt); it.setLong(2, System.currentTimeMillis()); it.setString(3, viewer.userId); it.executeUpdate()
            }
        }
        // SvJay joins after the shifted leave time, so he is the new player the widget must
        // report.
        server.join("SvJay")
        for (version in versions) {
            val facts = TestServer.awaitValue {
                read(version).takeIf { w -> w.string("state") == "FACTS" && w.facts().any { "SvJay" in it.toString() } }
            }
            val newPlayers = facts.facts().single { it.string("factId") == "new_players" }
            assertTrue(newPlayers.list("players").any { it.string("name") == "SvJay" }, newPlayers.toString())
            // The reported window must start no later than the shifted leave time.
            assertTrue(facts.getValue("fromEpochMillis").jsonPrimitive.long <= leftAt, facts.toString())
        }
        assertEquals("INVALID_PAYLOAD", widget.request("GET_SINCE_LAST_LOGIN_WIDGET", obj("lastShownCategory" to "NOPE")).expect("ERROR").string("code"))
    }
}

/**
 * getValue throws when the key is absent, and int throws when the value is not an integer.
 */
private fun JsonObject.count(key: String): Int = getValue(key).jsonPrimitive.int

/**
 * Puts the headline, when present, in front of the secondary facts; gives an empty list when
 * neither key is present.
 */
private fun JsonObject.facts(): List<JsonObject> = listOfNotNull(get("headline")?.jsonObject) + (if ("secondary" in this) list("secondary") else emptyList())
