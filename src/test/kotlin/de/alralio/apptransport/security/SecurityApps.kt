package de.alralio.apptransport.security

import de.alralio.protocol.ServerEnvelope
import de.alralio.testing.AppClient
import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject

/** Asks for a manual pairing code for the player (`/alralio pair manually`) and returns the code and address from the chat. */
internal fun TestServer.manualCode(player: String): Pair<String, String> {
    join(player)
    val before = host.messages(player).size
    console("alralio pair manually $player")
    val text = TestServer.awaitValue { host.messages(player).drop(before).firstOrNull { "enter the code" in it } }
    val match = Regex("code (\\S+) and the server address (\\S+?)\\.?$").find(text) ?: error(text)
    return match.groupValues[1] to match.groupValues[2]
}

/** A new connection that said HELLO. */
internal fun TestServer.newApp(): AppClient = AppClient(port, fingerprint).also { it.hello() }

/** The error code of a reply, or fails when it is not an ERROR. */
internal fun ServerEnvelope.errorCode(): String = expect("ERROR").string("code")

/** A PAIR_DEVICE_REQUEST payload. */
internal fun pairRequest(secret: String, keys: DeviceKeys): JsonObject = obj(
    "pairingSecret" to secret, "deviceName" to "Se phone", "devicePublicKey" to keys.publicKey,
    "deviceEncryptionKeyId" to keys.encryptionKeyId, "deviceEncryptionPublicKey" to keys.encryptionPublicKey,
)

/** A PAIRING_PROOF payload signed with the keys over a PAIRING_CHALLENGE. */
internal fun pairingProof(keys: DeviceKeys, challenge: JsonObject): JsonObject = obj(
    "attemptId" to challenge.string("attemptId"),
    "signature" to keys.sign("alralio-pairing-v3", challenge.string("attemptId"), keys.publicKey,
        keys.encryptionKeyId.toString(), keys.encryptionPublicKey, challenge.string("challenge")),
)

/** Pairs a device with a manual code; the device stays pending until the player approves it. */
internal fun TestServer.pendingApp(player: String): TestServer.PairedApp {
    val keys = DeviceKeys()
    val client = newApp()
    val complete = client.pair(manualCode(player).first, keys)
    return TestServer.PairedApp(client, keys, complete.string("deviceId"), complete.string("userId"))
}

/** An AUTHENTICATION_PROOF payload signed with the keys over an AUTHENTICATION_CHALLENGE. */
internal fun authenticationProof(deviceId: String, keys: DeviceKeys, challenge: JsonObject): JsonObject = obj(
    "attemptId" to challenge.string("attemptId"),
    "signature" to keys.sign("alralio-authentication-v2", challenge.string("attemptId"), deviceId, challenge.string("challenge")),
)
