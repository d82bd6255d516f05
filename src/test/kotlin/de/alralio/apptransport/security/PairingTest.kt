/*
 * Tests pairing an app with a player through a QR secret or a manual code. Each pairing is a
 * two-step handshake on one connection: PAIR_DEVICE_REQUEST sends the secret and the device keys
 * and gets a PAIRING_CHALLENGE, then PAIRING_PROOF sends a signature over that challenge. The
 * tests check that a secret is used only once, that a newer map withdraws an older secret, that
 * wrong signatures and proofs sent on another connection fail, and that a manual-code device stays
 * pending until the player approves it in game.
 */
package de.alralio.apptransport.security

import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import org.bukkit.inventory.meta.MapMeta
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class PairingTest {
    private val server = TestServer.shared()

    @Test
    fun `a QR secret pairs an approved device once and its pairing map is withdrawn`() {
        val secret = server.qrSecret("SeAlex")
        server.newApp().use { app ->
            val complete = app.pair(secret)
            assertEquals(server.host.player("SeAlex")!!.uniqueId.toString(), complete.string("userId"))
            assertEquals("SeAlex", complete.string("playerName"))
            // A QR pairing comes back approved. The check also passes when approved is missing,
            // because null never equals "false".
            assertNotEquals("false", complete["approved"]?.toString())
            app.request("GET_MY_DEVICES").expect("MY_DEVICES")
        }
        // takeIf turns false into null, so awaitValue keeps waiting while any inventory item still
        // has map metadata, which means the pairing map is still there.
        TestServer.awaitValue {
            server.host.player("SeAlex")!!.inventory.contents.none { it?.itemMeta is MapMeta }.takeIf { it }
        }
        server.newApp().use { again ->
            assertEquals("INVALID_OR_EXPIRED_PAIRING_SECRET", again.request("PAIR_DEVICE_REQUEST", pairRequest(secret, DeviceKeys())).errorCode())
        }
    }

    @Test
    fun `unknown and withdrawn secrets, bad signatures and proofs from elsewhere are refused`() {
        server.newApp().use { app ->
            val unknown = pairRequest("AAAA-BBBB-CCCC-DDDD-EEEE-FFFF-GGG", DeviceKeys())
            assertEquals("INVALID_OR_EXPIRED_PAIRING_SECRET", app.request("PAIR_DEVICE_REQUEST", unknown).errorCode())
            // A new map withdraws the grant of the first one, as its expiry would.
            val withdrawn = server.qrSecret("SeBea")
            val secret = server.qrSecret("SeBea")
            assertEquals("INVALID_OR_EXPIRED_PAIRING_SECRET", app.request("PAIR_DEVICE_REQUEST", pairRequest(withdrawn, DeviceKeys())).errorCode())

            val keys = DeviceKeys()
            val challenge = app.request("PAIR_DEVICE_REQUEST", pairRequest(secret, keys)).expect("PAIRING_CHALLENGE")
            // The proof is signed with keys other than those named in the request.
            assertEquals("INVALID_DEVICE_SIGNATURE", app.request("PAIRING_PROOF", pairingProof(DeviceKeys(), challenge)).errorCode())
            // The failed proof used up the attempt, so even the correct signature now finds no
            // attempt.
            assertEquals("PAIRING_ATTEMPT_NOT_FOUND", app.request("PAIRING_PROOF", pairingProof(keys, challenge)).errorCode())

            // The secret itself survives the failed attempt and still gives a new challenge.
            val again = app.request("PAIR_DEVICE_REQUEST", pairRequest(secret, keys)).expect("PAIRING_CHALLENGE")
            server.newApp().use { other ->
                assertEquals("PAIRING_ATTEMPT_EXPIRED", other.request("PAIRING_PROOF", pairingProof(keys, again)).errorCode())
            }
        }
    }

    @Test
    fun `a manual code pairs a pending device that works once approved in game`() {
        val (code, address) = server.manualCode("SeCleo")
        // The chat message gives the loopback address with the test server's port.
        assertEquals("127.0.0.1:${server.port}", address)
        server.newApp().use { app ->
            val complete = app.pair(code, name = "Cleo phone")
            // Unlike a QR pairing, a manual code gives a device that is not yet approved.
            assertEquals("false", complete["approved"].toString())
            server.awaitMessage("SeCleo") { "Cleo phone" in it }
            // A pending device cannot use device requests until it is approved.
            assertEquals("DEVICE_PENDING_APPROVAL", app.request("GET_MY_DEVICES").errorCode())
            server.asPlayer("SeCleo", "alralio approve")
            // The approval is pushed to the waiting connection, which can then use the same
            // requests.
            assertEquals("true", app.awaitPush("PAIRING_APPROVED")["approved"].toString())
            app.request("GET_MY_DEVICES").expect("MY_DEVICES")
        }
    }

    @Test
    fun `a manual code proven on two connections pairs only the first and is spent afterwards`() {
        val (code, _) = server.manualCode("SeDora")
        server.newApp().use { first ->
            server.newApp().use { second ->
                val firstKeys = DeviceKeys()
                val secondKeys = DeviceKeys()
                val firstChallenge = first.request("PAIR_DEVICE_REQUEST", pairRequest(code, firstKeys)).expect("PAIRING_CHALLENGE")
                // Both connections get a challenge from the same code, because the code is spent
                // only when a proof completes.
                val secondChallenge = second.request("PAIR_DEVICE_REQUEST", pairRequest(code, secondKeys)).expect("PAIRING_CHALLENGE")
                first.request("PAIRING_PROOF", pairingProof(firstKeys, firstChallenge)).expect("PAIRING_COMPLETE")
                // The first proof wins. The second fails with PAIRING_SECRET_ALREADY_USED, and any
                // later request with the code is refused as unknown.
                assertEquals("PAIRING_SECRET_ALREADY_USED", second.request("PAIRING_PROOF", pairingProof(secondKeys, secondChallenge)).errorCode())
                assertEquals("INVALID_OR_EXPIRED_PAIRING_SECRET", second.request("PAIR_DEVICE_REQUEST", pairRequest(code, DeviceKeys())).errorCode())
            }
        }
    }
}
