/*
 * Checks how an admin's app sees plug-in updates while central reports no release: the check and
 * status replies, an empty release history, and refused download and restart requests. The test
 * first waits for this installation to register with central, using the id the plug-in wrote to
 * its data folder, then checks the central log for the release query and for the absence of any
 * artifact fetch. It ends by showing that a plain user gets FORBIDDEN for all five update
 * requests.
 */
package de.alralio.apptransport.server

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Plug-in updates as an admin's app sees them while central publishes no release. */
class UpdatesTest {
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Sv")

    @Test
    fun `an admin checks for updates and reads the release history, download and restart are refused`() {
        val admin = server.pairedApp("SvAdmin", "admin")
        val installationId = server.dir.resolve("plugins/AlraLio/alralio-installation-id").readText().trim()
        // Waits up to 20 s for registration, so the check below talks to a registered
        // installation.
        assertNotNull(TestServer.central.awaitLine({ it.startsWith("register $installationId") }, Duration.ofSeconds(20)))
        fun status(type: String): JsonObject = admin.client.request(type).expect("PLUGIN_UPDATE_STATUS")

        val checked = status("CHECK_PLUGIN_UPDATE")
        assertEquals("IDLE", checked.string("downloadState"), checked.toString())
        // With no release, the check must report neither an available version nor an error.
        assertFalse("availableVersion" in checked || "errorCode" in checked, checked.toString())
        assertTrue("lastCheckedAtEpochMillis" in checked)
        // The periodic check may have run meanwhile, so only the check time may differ.
        assertEquals(checked - "lastCheckedAtEpochMillis", status("GET_PLUGIN_UPDATE_STATUS") - "lastCheckedAtEpochMillis")
        assertTrue(TestServer.central.lines().any { it == "release-current $installationId none" })
        val history = admin.client.request("GET_PLUGIN_RELEASE_HISTORY").expect("PLUGIN_RELEASE_HISTORY_PAGE")
        assertEquals(emptyList(), history.list("releases"))

        // With nothing available, the download is refused with an error code.
        assertEquals("NO_UPDATE_AVAILABLE", status("DOWNLOAD_PLUGIN_UPDATE").string("errorCode"))
        val restart = status("RESTART_SERVER")
        assertEquals("NO_UPDATE_READY", restart.string("errorCode"))
        assertEquals("1.0.0", restart.string("installedVersion"))
        // A refused restart must leave the server running and must not request a restart.
        assertTrue(server.host.isRunning && !server.host.restartRequested())
        assertTrue(TestServer.central.lines().none { it.startsWith("release-artifact $installationId") })

        val user = server.pairedApp("SvQuin")
        // Each update request, read-only ones included, is refused to a plain user.
        for (type in listOf("GET_PLUGIN_UPDATE_STATUS", "CHECK_PLUGIN_UPDATE", "DOWNLOAD_PLUGIN_UPDATE", "RESTART_SERVER", "GET_PLUGIN_RELEASE_HISTORY")) {
            assertEquals("FORBIDDEN", user.client.request(type).expect("ERROR").string("code"), type)
        }
    }
}
