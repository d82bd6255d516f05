/*
 * Checks connection setup on the pinned TLS endpoint: the HELLO handshake, the locale it selects,
 * the protocol version check and the deadline for sending HELLO. Each test opens AppClient
 * instances with the server's port and certificate fingerprint and closes them through use.
 */
package de.alralio.apptransport.security

import de.alralio.testing.AppClient
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import io.ktor.websocket.CloseReason
import kotlinx.serialization.json.JsonObject
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionTest {
    private val server = TestServer.shared()

    @Test
    fun `a pinned TLS connection is greeted by HELLO_ACK and gated until it authenticates`() {
        // The installation id reported in HELLO_ACK is the one stored in the plugin's data
        // directory, trimmed of surrounding whitespace.
        val installationId = server.dir.resolve("plugins/AlraLio/alralio-installation-id").readText().trim()
        AppClient(server.port, server.fingerprint).use { app ->
            assertEquals(installationId, app.hello("de_de").expect("HELLO_ACK").string("serverInstallationId"))
            assertEquals("UNAUTHENTICATED", app.request("GET_MY_DEVICES").expect("ERROR").string("code"))
        }
    }

    @Test
    fun `the HELLO locale picks the language of the texts the server renders for the connection`() {
        val app = server.pairedApp("SeXaver")
        AppClient(server.port, server.fingerprint).use { german ->
            german.hello("de_de").expect("HELLO_ACK")
            german.authenticate(app.deviceId, app.keys).expect("AUTHENTICATED")
            server.line("join SeYuki")
            // Matches the login attempt event for the player joined just above, as pushed to both
            // sessions.
            val attempt = { event: JsonObject -> event.string("type") == "PLAYER_LOGIN_ATTEMPTED" && "SeYuki" in event.toString() }
            // The same event is rendered per connection: German for the session whose HELLO said
            // de_de, English for the session opened by pairedApp.
            assertEquals("SeYuki versucht sich anzumelden", german.awaitPush("SERVER_EVENT", attempt).string("title"))
            assertEquals("SeYuki is trying to log in", app.client.awaitPush("SERVER_EVENT", attempt).string("title"))
        }
        server.line("quit SeYuki")
    }

    @Test
    fun `an envelope of another protocol version is refused and the connection closed`() {
        AppClient(server.port, server.fingerprint).use { app ->
            app.sendRaw("""{"protocolVersion":3,"requestId":"v3","type":"HELLO","payload":"{}"}""")
            assertEquals("UNSUPPORTED_PROTOCOL_VERSION", app.await { it.type.name == "ERROR" }.expect("ERROR").string("code"))
            app.awaitClose()
        }
    }

    @Test
    fun `a connection that sends no HELLO within 10 seconds is closed, one that did stays open`() {
        AppClient(server.port, server.fingerprint).use { silent ->
            AppClient(server.port, server.fingerprint).use { greeted ->
                greeted.hello().expect("HELLO_ACK")
                // Waits up to 15 seconds, past the 10-second HELLO deadline; the silent connection
                // is closed with CANNOT_ACCEPT, while the greeted one still answers a second HELLO
                // afterwards.
                val reason = silent.awaitClose(15_000)
                assertEquals(CloseReason.Codes.CANNOT_ACCEPT.code, reason?.code)
                greeted.hello().expect("HELLO_ACK")
            }
        }
    }
}
