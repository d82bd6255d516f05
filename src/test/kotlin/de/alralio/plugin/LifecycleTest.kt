/*
 * Checks the plug-in's enable and disable paths, each test on a server of its own in a fresh
 * temporary folder. TestServer.start stops the shared server first, because only one host runs at
 * a time. Each test stops its server in a finally block, so a failed assertion still frees the
 * host for the next test. The three cases are an offline-mode server, a clean stop, and a disable
 * followed by a re-enable while a player is online.
 */
package de.alralio.plugin

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import org.bukkit.Bukkit
import java.net.Socket
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 1 and 19: enabling and disabling the plug-in, on servers of their own. */
class LifecycleTest {
    /**
     * Makes a plain TCP connection to the loopback port and closes it again. Any exception, such
     * as a refused connection, counts as not listening.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test
    fun `the plug-in refuses to run on an offline-mode server`() {
        val server = TestServer.start("offline", onlineMode = false)
        try {
            assertFalse(server.host.plugin().isEnabled, "the plug-in disabled itself")
            val log = server.dir.resolve("plugins/AlraLio/logs/alralio.log")
            // awaitValue polls every 50 ms for up to 10 seconds. The lambda gives null while the
            // log is missing or lacks the marker, so the test waits for the log to be written
            // instead of reading it once.
            TestServer.awaitValue { log.toFile().takeIf { it.exists() }?.readText()?.takeIf { "bukkit_plugin_disabled_unverified_minecraft_identity" in it } }
            assertFalse(listening(server.port), "no app port on an offline-mode server")
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a clean stop records the stop within its budget and closes the app port`() {
        val server = TestServer.start("stop")
        // Pairing runs on the live server, and stop runs in finally whether pairing worked or not.
        // The returned app is then used only to watch the server close its WebSocket within
        // awaitClose's 10-second limit.
        val app = try { server.pairedApp("PlStopper") } finally { server.stop() }
        app.client.awaitClose()
        assertFalse(listening(server.port), "the app port is closed")
        val log = server.dir.resolve("plugins/AlraLio/logs/alralio.log").readText()
        assertTrue(listOf("spigot_shutdown_push_flush_timed_out", "spigot_shutdown_push_flush_failed", "bukkit_shutdown_deadline_reached")
            .none { it in log }, log.lines().filter { "shutdown" in it }.joinToString("\n"))
        assertTrue("transport_stopped" in log, "the app server stopped")
        // Exactly one SERVER_STOPPED row is required, so a stop recorded twice fails as surely as
        // one not recorded.
        server.database { db ->
            assertEquals(1, db.createStatement().executeQuery("SELECT COUNT(*) FROM server_events WHERE event_type = 'SERVER_STOPPED'").getInt(1))
        }
    }

    @Test
    fun `players online when the plug-in enables are treated as joined`() {
        val server = TestServer.start("online-at-enable")
        try {
            server.join("PlEarly")
            server.host.waitTicks(5) // the join's own work is done before the plug-in stops
            // The host enables the plug-in before anyone can join, so the plug-in is stopped and enabled again.
            val plugin = server.host.plugin()
            // The timestamp is taken after the player joined. Passing therefore shows that the
            // plug-in counts an already-online player as online from the re-enable, not from the
            // earlier join. A missing field reads as 0 and fails.
            val enabledAt = System.currentTimeMillis()
            server.host.onMainThread { Bukkit.getPluginManager().disablePlugin(plugin); Bukkit.getPluginManager().enablePlugin(plugin) }
            // The wait is for the status line first and then the port, as in
            // TestServer.awaitReady, because the components are published before the transport
            // listens.
            TestServer.awaitValue(60_000) { server.console("alralio status").firstOrNull { "is running at" in it } }
            TestServer.awaitValue(30_000) { listening(server.port).takeIf { it } }
            // join skips a player who is already online, so pairing reuses the player who was
            // online across the re-enable.
            val app = server.pairedApp("PlEarly")
            val players = app.client.request("GET_ONLINE_PLAYERS").expect("ONLINE_PLAYERS").getValue("players").jsonArray.map { it.jsonObject }
            val early = players.single { it.string("playerName") == "PlEarly" }
            assertTrue((early["onlineSinceEpochMillis"]?.jsonPrimitive?.long ?: 0) >= enabledAt, "$early")
            app.client.close()
        } finally {
            server.stop()
        }
    }
}
