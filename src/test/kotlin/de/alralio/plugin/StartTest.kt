/*
 * Starts its own server, then checks four things in turn. HELLO_ACK carries the installation id
 * read from disk and the configured server name. The status output shows the wss URL. The host
 * stops, and its log holds no ERROR line.
 */
package de.alralio.plugin

import de.alralio.testing.AppClient
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartTest {
    @Test
    fun `the plug-in enables, serves HELLO over TLS, reports its status and stops cleanly`() {
        val server = TestServer.start("start")
        val installationId = server.dir.resolve("plugins/AlraLio/alralio-installation-id").readText().trim()
        // The client pins the fingerprint taken from the status output, so a server certificate
        // with any other fingerprint fails the TLS handshake before HELLO is sent.
        AppClient(server.port, server.fingerprint).use { app ->
            val ack = app.hello().expect("HELLO_ACK")
            assertEquals(installationId, ack.string("serverInstallationId"))
            assertEquals("Test Server", ack.string("serverName"))
        }
        val status = server.console("alralio status").joinToString("\n")
        assertTrue("wss://127.0.0.1:${server.port}/alralio" in status, status)
        server.stop()
        assertFalse(server.host.isRunning)
        assertTrue(server.host.logLines().none { "ERROR" in it }, server.host.logLines().filter { "ERROR" in it }.joinToString("\n"))
    }
}
