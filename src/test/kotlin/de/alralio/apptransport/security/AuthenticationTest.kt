/*
 * Checks device authentication on fresh connections: the challenge and proof exchange done by
 * authenticate, what a BACKGROUND_QUERY connection may do, and the error code of each refused
 * case. Each test sets up its own player, opens new clients with newApp that use closes, and reads
 * refusals with errorCode.
 */
package de.alralio.apptransport.security

import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class AuthenticationTest {
    private val server = TestServer.shared()

    @Test
    fun `a paired device authenticates on a new connection, as the app or as a background query`() {
        val app = server.pairedApp("SeEmil")
        // The pairing connection is closed first, so the next login must authenticate from scratch
        // with the stored device id and keys.
        app.client.close()
        server.newApp().use { again ->
            val authenticated = again.authenticate(app.deviceId, app.keys).expect("AUTHENTICATED")
            assertEquals(app.userId, authenticated.string("userId"))
            assertEquals("SeEmil", authenticated.string("playerName"))
            val device = again.request("GET_MY_DEVICES").expect("MY_DEVICES").getValue("devices").jsonArray.single().jsonObject
            // A successful authentication records a last connection time on the device.
            assertNotNull(device["lastConnectedAtEpochMillis"])
        }
        // A background query session may read online player names, but device lists are forbidden
        // to it and it cannot turn itself into an app session.
        server.reconnect(app, "BACKGROUND_QUERY").use { widget ->
            widget.request("GET_ONLINE_PLAYER_NAMES").expect("ONLINE_PLAYER_NAMES")
            assertEquals("FORBIDDEN", widget.request("GET_MY_DEVICES").errorCode())
            assertEquals("FORBIDDEN", widget.authenticate(app.deviceId, app.keys, "APP").errorCode())
        }
    }

    @Test
    fun `unknown devices, bad signatures and attempts that are unknown or from elsewhere are refused`() {
        val app = server.pairedApp("SeFinn")
        server.newApp().use { client ->
            assertEquals("UNKNOWN_DEVICE", client.authenticate("no-such-device", app.keys).errorCode())
            // A fresh key pair that was never paired signs the challenge, so the signature does
            // not match the device.
            assertEquals("INVALID_DEVICE_SIGNATURE", client.authenticate(app.deviceId, DeviceKeys()).errorCode())
            assertEquals("AUTHENTICATION_ATTEMPT_NOT_FOUND", client.request("AUTHENTICATION_PROOF", obj("attemptId" to "none", "signature" to "AA")).errorCode())
            // The challenge is issued on this connection; proving it from another connection is
            // reported as an expired attempt, and this connection stays unauthenticated
            // throughout.
            val challenge = client.request("AUTHENTICATE_REQUEST", obj("deviceId" to app.deviceId)).expect("AUTHENTICATION_CHALLENGE")
            server.newApp().use { other ->
                assertEquals("AUTHENTICATION_ATTEMPT_EXPIRED", other.request("AUTHENTICATION_PROOF", authenticationProof(app.deviceId, app.keys, challenge)).errorCode())
            }
            assertEquals("UNAUTHENTICATED", client.request("GET_MY_DEVICES").errorCode())
        }
    }

    @Test
    fun `pending, revoked and banned devices cannot authenticate`() {
        val pending = server.pendingApp("SeGus")
        server.newApp().use { assertEquals("DEVICE_PENDING_APPROVAL", it.authenticate(pending.deviceId, pending.keys).errorCode()) }

        val unpaired = server.pairedApp("SeHana")
        // Unpairing revokes the device, so its keys no longer open a session.
        unpaired.client.request("UNPAIR_THIS_DEVICE").expect("THIS_DEVICE_UNPAIRED")
        server.newApp().use { assertEquals("DEVICE_REVOKED", it.authenticate(unpaired.deviceId, unpaired.keys).errorCode()) }

        val banned = server.pairedApp("SeIda")
        server.console("alralio ban SeIda")
        // The ban reaches the connected device as a push and then closes its connection; the ban
        // is lifted at the end so the player is not left banned for later tests on the same
        // server.
        banned.client.awaitPush("PLAYER_BANNED")
        banned.client.awaitClose()
        server.newApp().use { assertEquals("PLAYER_BANNED", it.authenticate(banned.deviceId, banned.keys).errorCode()) }
        server.console("alralio unban SeIda")
    }
}
