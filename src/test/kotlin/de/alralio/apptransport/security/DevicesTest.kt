/*
 * Tests the device requests of the app protocol against the shared test server: enrolling a second
 * device through an enrollment key that a paired app authorizes, refusing enrollment, and listing,
 * renaming, revoking, removing and unpairing devices. Each test pairs its own apps under its own
 * player name, so tests sharing the server do not see each other's devices. Requests go through
 * AppClient; replies are checked by type with expect, or by error code with errorCode. The helpers
 * at the end build the enrollment payloads, and enroll runs BEGIN_ and COMPLETE_DEVICE_ENROLLMENT
 * on one client so the completion can name the attemptId and challenge that the first step
 * returned.
 */
package de.alralio.apptransport.security

import de.alralio.protocol.ServerEnvelope
import de.alralio.testing.AppClient
import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.security.KeyPair
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class DevicesTest {
    private val server = TestServer.shared()
    /**
     * Read from the server directory and trimmed, so a trailing newline in the file does not
     * become part of the signed enrollment transcript.
     */
    private val installationId = server.dir.resolve("plugins/AlraLio/alralio-installation-id").readText().trim()

    @Test
    fun `an approved device lets a new device enroll, which then authenticates as the same user`() {
        val app = server.pairedApp("SeJon")
        val enrollmentKey = DeviceKeys.p256()
        // The reply's automaticEnrollment is a JSON primitive, so toString gives the bare text
        // "true".
        assertEquals("true", app.client.request("UPDATE_DEVICE_ENROLLMENT", obj("enabled" to true)).expect("MY_DEVICES")["automaticEnrollment"].toString())
        // The enrollment key is sent as Base64 of its X.509 encoding (see publicKey below).
        app.client.request("AUTHORIZE_DEVICE_ENROLLMENT_KEY", obj("publicKey" to enrollmentKey.publicKey())).expect("MY_DEVICES")
        val device = DeviceKeys()
        server.newApp().use { fresh ->
            val enrolled = fresh.enroll(enrollmentKey, device, "Jon tablet").expect("DEVICE_ENROLLED")
            assertEquals(app.userId, enrolled.string("userId"))
            // Enrolling does not log the connection in: requests fail as UNAUTHENTICATED until the
            // device authenticates with the new deviceId and its own keys.
            assertEquals("UNAUTHENTICATED", fresh.request("GET_MY_DEVICES").errorCode())
            fresh.authenticate(enrolled.string("deviceId"), device).expect("AUTHENTICATED")
        }
        // The first paired app sees both devices, in pairing order.
        assertEquals(listOf("Test phone", "Jon tablet"), app.client.myDevices().map { it.string("name") })
    }

    @Test
    fun `enrollment is refused with a wrong signature, and once disabled`() {
        val app = server.pairedApp("SeKai")
        val enrollmentKey = DeviceKeys.p256()
        app.client.request("AUTHORIZE_DEVICE_ENROLLMENT_KEY", obj("publicKey" to enrollmentKey.publicKey())).expect("MY_DEVICES")
        server.newApp().use { fresh ->
            assertEquals("INVALID_PAYLOAD", fresh.enroll(enrollmentKey, DeviceKeys(), "Kai tablet", signer = DeviceKeys()).errorCode())
            app.client.request("UPDATE_DEVICE_ENROLLMENT", obj("enabled" to false)).expect("MY_DEVICES")
            // Once enrollment is disabled, even the BEGIN step is refused, and so is authorizing
            // another key.
            assertEquals("INVALID_PAYLOAD", fresh.beginEnrollment(enrollmentKey, DeviceKeys(), "Kai tablet").errorCode())
            assertEquals("INVALID_PAYLOAD", app.client.request("AUTHORIZE_DEVICE_ENROLLMENT_KEY", obj("publicKey" to DeviceKeys.p256().publicKey())).errorCode())
        }
        // No refused attempt added a device.
        assertEquals(1, app.client.myDevices().size)
    }

    @Test
    fun `my devices are listed, renamed, revoked, removed and this one unpaired`() {
        val phone = server.pairedApp("SeLea")
        // Both apps pair under the same player, so they are two devices of one user.
        val tablet = server.pairedApp("SeLea")
        assertEquals(setOf(phone.deviceId, tablet.deviceId), phone.client.myDevices().map { it.string("deviceId") }.toSet())
        val renamed = phone.client.request("RENAME_MY_DEVICE", obj("name" to " Lea phone ")).expect("MY_DEVICES").devices()
        // The name was sent with surrounding spaces and comes back trimmed.
        assertEquals("Lea phone", renamed.single { it.string("deviceId") == phone.deviceId }.string("name"))

        val revoked = phone.client.request("REVOKE_MY_DEVICE", obj("deviceId" to tablet.deviceId)).expect("MY_DEVICES").devices()
        // A revoked device stays in the list, now carrying a revocation time.
        assertNotNull(revoked.single { it.string("deviceId") == tablet.deviceId }["revokedAtEpochMillis"])
        // Revoking also ends the tablet's open connection; the test waits for that close before
        // going on.
        tablet.client.awaitClose()
        server.newApp().use { assertEquals("DEVICE_REVOKED", it.authenticate(tablet.deviceId, tablet.keys).errorCode()) }

        // Removing drops the entry entirely, leaving only the phone, which has no revocation time.
        val removed = phone.client.request("REMOVE_MY_DEVICE", obj("deviceId" to tablet.deviceId)).expect("MY_DEVICES").devices()
        assertEquals(listOf(phone.deviceId), removed.map { it.string("deviceId") })
        assertNull(removed.single()["revokedAtEpochMillis"])

        phone.client.request("UNPAIR_THIS_DEVICE").expect("THIS_DEVICE_UNPAIRED")
        // Unpairing from the device itself has the same effect on a later login as revoking it
        // from another device.
        server.newApp().use { assertEquals("DEVICE_REVOKED", it.authenticate(phone.deviceId, phone.keys).errorCode()) }
    }

    @Test
    fun `neither another user's device nor this one can be revoked from the list`() {
        val own = server.pairedApp("SeMia")
        val other = server.pairedApp("SeNils")
        // Both refusals use INVALID_PAYLOAD: the first device belongs to another user, and the
        // second is the connection's own device.
        assertEquals("INVALID_PAYLOAD", own.client.request("REVOKE_MY_DEVICE", obj("deviceId" to other.deviceId)).errorCode())
        assertEquals("INVALID_PAYLOAD", own.client.request("REVOKE_MY_DEVICE", obj("deviceId" to own.deviceId)).errorCode())
        // Both connections still get MY_DEVICES, so neither refused request revoked anything.
        other.client.request("GET_MY_DEVICES").expect("MY_DEVICES")
        own.client.request("GET_MY_DEVICES").expect("MY_DEVICES")
    }

    /**
     * Base64 of the key's X.509 SubjectPublicKeyInfo encoding, the form sent for enrollment keys.
     */
    private fun KeyPair.publicKey() = DeviceKeys.b64(public.encoded)

    /**
     * getValue throws if the reply has no devices field, which fails the test.
     */
    private fun JsonObject.devices() = getValue("devices").jsonArray.map { it.jsonObject }

    private fun AppClient.myDevices() = request("GET_MY_DEVICES").expect("MY_DEVICES").devices()

    private fun AppClient.beginEnrollment(enrollmentKey: KeyPair, device: DeviceKeys, name: String) =
        request("BEGIN_DEVICE_ENROLLMENT", obj(
            "enrollmentPublicKey" to enrollmentKey.publicKey(), "devicePublicKey" to device.publicKey, "deviceName" to name,
            "deviceEncryptionKeyId" to device.encryptionKeyId, "deviceEncryptionPublicKey" to device.encryptionPublicKey,
        ))

    /** BEGIN_ and COMPLETE_DEVICE_ENROLLMENT; the device's signature is made by [signer]. */
    private fun AppClient.enroll(enrollmentKey: KeyPair, device: DeviceKeys, name: String, signer: DeviceKeys = device): ServerEnvelope {
        val challenge = beginEnrollment(enrollmentKey, device, name).expect("DEVICE_ENROLLMENT_CHALLENGE")
        // The enrollment key and the signer sign the same strings in this order. Changing any
        // part, such as the name or the key id text, changes what is signed, so both signatures
        // are made from this one array.
        val transcript = arrayOf("alralio-enrollment-v1", installationId, challenge.string("attemptId"), challenge.string("challenge"),
            enrollmentKey.publicKey(), device.publicKey, name, device.encryptionKeyId.toString(), device.encryptionPublicKey)
        return request("COMPLETE_DEVICE_ENROLLMENT", obj(
            "attemptId" to challenge.string("attemptId"),
            "enrollmentSignature" to DeviceKeys.sign(enrollmentKey, *transcript),
            "deviceSignature" to signer.sign(*transcript),
        ))
    }
}
