/*
 * Tests the remote console requests with an app paired under an admin and a user player. Commands
 * go through execute and are read back with status; both expect CONSOLE_COMMAND_STATUS, so a test
 * can compare the two replies whole. History is paged: a page of limit entries comes with hasMore
 * and a nextCursor, and the cursor fetches the next older page. Each test uses player names
 * starting with Sv, and quitAll runs with that prefix after each test.
 */
package de.alralio.apptransport.server

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.apache.logging.log4j.LogManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The remote console: watching, history, running commands and asking for their status. */
class ConsoleTest {
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Sv")

    @Test
    fun `an admin watches the console, runs a command and reads it back in the history`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        // This line is logged before the watch starts, so finding it shows that the snapshot
        // includes earlier output.
        server.console("say SvBeforeWatch")
        val snapshot = admin.client.request("WATCH_CONSOLE").expect("CONSOLE_SNAPSHOT")
        // The failure message is cut to 500 characters to keep a large snapshot readable.
        assertTrue(snapshot.list("entries").any { it.string("message") == "[Server] SvBeforeWatch" }, snapshot.toString().take(500))
        // A leading slash is accepted and gives the same say output.
        val run = execute(admin, "sv-1", "/say SvConsoleHello")
        assertEquals("DISPATCHED", run.string("status"))
        val output = admin.client.awaitPush("CONSOLE_OUTPUT") { push -> push.list("entries").any { it.string("message") == "[Server] SvConsoleHello" } }
        // Pushed output carries the streamId that the snapshot opened.
        assertEquals(snapshot.string("streamId"), output.string("streamId"))
        // Asking for the status later gives back exactly the object the execution returned.
        assertEquals(run, status(admin, "sv-1"))

        fun history(vararg page: Pair<String, Any?>) =
            admin.client.request("GET_CONSOLE_HISTORY", obj("limit" to 5, *page)).expect("CONSOLE_HISTORY_PAGE")
        val newest = TestServer.awaitValue {
            // History entries hold the full log line, which ends with the level and the message,
            // unlike the bare message in watched entries. The test polls until the command's line
            // reaches the history.
            history().takeIf { h -> h.list("entries").any { it.string("message").endsWith("INFO]: [Server] SvConsoleHello") } }
        }
        assertTrue(newest.getValue("hasMore").jsonPrimitive.boolean)
        val older = history("cursor" to newest.string("nextCursor")).list("entries")
        assertEquals(5, older.size)
        // The older page holds five entries and shares none with the newest page.
        assertTrue(older.none { it in newest.list("entries") }, older.toString())

        assertEquals(true, admin.client.request("UNWATCH_CONSOLE").expect("CONSOLE_UNWATCHED").getValue("unwatched").jsonPrimitive.boolean)
    }

    @Test
    fun `a logged exception reads back in the history as one entry that holds its stack trace`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        // Logs through log4j with an exception, so the logged entry carries a stack trace.
        LogManager.getLogger("SvTest").error("SvBoom", IllegalStateException("SvBoomCause"))
        val entry = TestServer.awaitValue {
            admin.client.request("GET_CONSOLE_HISTORY", obj("limit" to 200)).expect("CONSOLE_HISTORY_PAGE")
                .list("entries").firstOrNull { it.string("message") == "java.lang.IllegalStateException: SvBoomCause" }
        }
        // The stack trace is stored in its own field, and its first frame is inside the de.alralio
        // package, where this test runs. If the field is missing, orEmpty makes the check fail
        // instead of throwing.
        assertTrue(entry["stackTrace"]?.jsonPrimitive?.contentOrNull.orEmpty().startsWith("\tat de.alralio."), entry.toString())
    }

    @Test
    fun `commands are refused when unknown, when their id is reused for other text and for users`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        execute(admin, "sv-once", "say SvOnce").let { assertEquals("DISPATCHED", it.string("status")) }
        // The same id and text answers the first result without running it again.
        assertEquals(execute(admin, "sv-once", "say SvOnce"), execute(admin, "sv-once", " /say SvOnce "))
        assertEquals(1, server.host.logLines().count { it.endsWith("[Server] SvOnce") })
        // Reusing an id for different text is rejected with a reason instead of running the new
        // text.
        assertEquals(listOf("REJECTED", "EXECUTION_ID_REUSED"), execute(admin, "sv-once", "say other").let { listOf(it.string("status"), it.string("reason")) })
        assertEquals(listOf("REJECTED", "COMMAND_NOT_FOUND"), execute(admin, "sv-none", "nosuchcommand").let { listOf(it.string("status"), it.string("reason")) })
        assertEquals(listOf("UNKNOWN", "NOT_FOUND"), status(admin, "sv-never").let { listOf(it.string("status"), it.string("reason")) })
        // A 513-character command is refused as a bad payload.
        assertEquals("INVALID_PAYLOAD", admin.client.request("EXECUTE_CONSOLE_COMMAND", obj("executionId" to "sv-long", "command" to "x".repeat(513)))
            .expect("ERROR").string("code"))

        val user = server.pairedApp("SvPia")
        for (type in listOf("WATCH_CONSOLE", "GET_CONSOLE_HISTORY")) {
            assertEquals("FORBIDDEN", user.client.request(type).expect("ERROR").string("code"), type)
        }
        // A user-role app is refused all console requests, including running a command.
        assertEquals("FORBIDDEN", user.client.request("EXECUTE_CONSOLE_COMMAND", obj("executionId" to "sv-user", "command" to "say SvUser"))
            .expect("ERROR").string("code"))
    }

    private fun execute(app: TestServer.PairedApp, id: String, command: String): JsonObject =
        app.client.request("EXECUTE_CONSOLE_COMMAND", obj("executionId" to id, "command" to command)).expect("CONSOLE_COMMAND_STATUS")

    private fun status(app: TestServer.PairedApp, id: String): JsonObject =
        app.client.request("GET_CONSOLE_COMMAND_STATUS", obj("executionId" to id)).expect("CONSOLE_COMMAND_STATUS")
}
