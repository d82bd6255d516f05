/*
 * Drives the end-to-end encrypted private message flow between paired test users and opens every
 * encrypted payload locally with decrypt, so each test checks that the ciphertext really carries
 * the sent text. A message is encrypted either for one device's key (target "device:<deviceId>")
 * or for a user message key that one device registers and passes to the user's other devices as
 * grants the server relays unread (target "user:<userId>:<version>"). decrypt needs the server
 * installation id, fetched once per test instance through an unauthenticated HELLO, because it is
 * part of every key derivation input and of the associated data. Small JSON helpers at the end
 * pull arrays and the key wrap out of payloads.
 */
package de.alralio.apptransport.messaging

import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.AppClient
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Job 26: end-to-end encrypted private messages, their lists, and the user message keys shared through grants. */
class PrivateMessagesTest {
    private val server = TestServer.shared()

    /**
     * Lazy, so the extra connection is only opened when a test decrypts; use closes the client
     * right after the HELLO_ACK is read.
     */
    private val installationId by lazy {
        AppClient(server.port, server.fingerprint).use { it.hello().expect("HELLO_ACK").string("serverInstallationId") }
    }

    @AfterTest
    fun leave() = server.quitAll("Ms")

    @Test
    fun `a private message is encrypted for each party's device, shown in game and listed in conversations and history`() {
        val ann = server.pairedApp("MsAnn")
        val ben = server.pairedApp("MsBen")
        val sent = ann.client.request("SEND_PRIVATE_MESSAGE",
            obj("recipientUserId" to ben.userId, "text" to "meet at the portal", "clientMessageId" to "pm-1"))
            .expect("PRIVATE_MESSAGE_SENT")
        // The sender's answer is also encrypted, for the sender's own device key, so the sender
        // can read back what it sent.
        assertEquals("meet at the portal", decrypt(sent, ann.keys.encryption.private, "device:${ann.deviceId}"))
        val received = ben.client.awaitPush("PRIVATE_MESSAGE") { it.string("messageId") == sent.string("messageId") }
        // The wrap target is DEVICE here, so the recipient opens it with its own device private
        // key and a device: target string.
        assertEquals("DEVICE", received.wrap().string("target"))
        assertEquals("meet at the portal", decrypt(received, ben.keys.encryption.private, "device:${ben.deviceId}"))
        assertEquals("MsAnn", received.string("senderUsername"))
        // Besides the app push, the recipient's in-game chat gets a line with the sender's name
        // and the text.
        server.awaitMessage("MsBen") { "MsAnn" in it && "meet at the portal" in it }

        // The same client message id is a replay, not a second message.
        val again = ann.client.request("SEND_PRIVATE_MESSAGE",
            obj("recipientUserId" to ben.userId, "text" to "meet at the portal", "clientMessageId" to "pm-1"))
            .expect("PRIVATE_MESSAGE_SENT")
        assertEquals(sent.string("messageId"), again.string("messageId"))
        // A reply with no clientMessageId; being newer, it becomes the conversation's latest
        // message and the first history entry.
        val later = ben.client.request("SEND_PRIVATE_MESSAGE", obj("recipientUserId" to ann.userId, "text" to "on my way"))
            .expect("PRIVATE_MESSAGE_SENT")

        val conversations = ann.client.request("GET_PRIVATE_CONVERSATIONS", obj("limit" to 10)).expect("PRIVATE_CONVERSATIONS_PAGE")
            .getValue("conversations").jsonArray.map { it.jsonObject }
        // single fails the test if the peer appears in more than one conversation or in none.
        val withBob = conversations.single { it.string("peerUserId") == ben.userId }
        assertEquals("MsBen", withBob.string("peerUsername"))
        assertEquals(later.string("messageId"), withBob.getValue("latestMessage").jsonObject.string("messageId"))

        // With limit 1 the first page holds only the newest message, the reply, and hasMore says
        // the first message is still left; nextCursor from this page fetches that one.
        val page = ann.client.request("GET_PRIVATE_MESSAGE_HISTORY", obj("peerUserId" to ben.userId, "limit" to 1))
            .expect("PRIVATE_MESSAGE_HISTORY_PAGE")
        assertEquals(later.string("messageId"), page.messages().single().string("messageId"))
        // History entries decrypt the same way as pushes, with the reader's own device key and
        // target.
        assertEquals("on my way", decrypt(page.messages().single(), ann.keys.encryption.private, "device:${ann.deviceId}"))
        assertTrue(page.getValue("hasMore").jsonPrimitive.boolean)
        val older = ann.client.request("GET_PRIVATE_MESSAGE_HISTORY",
            obj("peerUserId" to ben.userId, "limit" to 1, "cursor" to page.string("nextCursor"))).expect("PRIVATE_MESSAGE_HISTORY_PAGE")
        assertEquals(sent.string("messageId"), older.messages().single().string("messageId"))
        assertFalse(older.getValue("hasMore").jsonPrimitive.boolean)

        // The peer is found by name and reported as both having an active device and being online.
        val linked = ann.client.request("GET_LINKED_PLAYERS", obj("query" to "MsBen", "limit" to 10)).expect("LINKED_PLAYERS_PAGE")
            .getValue("players").jsonArray.map { it.jsonObject }.single()
        assertEquals(ben.userId, linked.string("playerId"))
        assertTrue(linked.getValue("hasActiveDevice").jsonPrimitive.boolean)
        assertTrue(linked.getValue("online").jsonPrimitive.boolean)
    }

    @Test
    fun `sending is refused for a blocked, unknown, unreachable or oversized message, and withheld from a recipient who blocks the sender`() {
        val cid = server.pairedApp("MsCid")
        val dan = server.pairedApp("MsDan")
        // send returns the raw answer so a case can expect either a refusal or
        // PRIVATE_MESSAGE_SENT; refusal pulls out the error code.
        fun send(to: String, text: String = "hi") =
            cid.client.request("SEND_PRIVATE_MESSAGE", obj("recipientUserId" to to, "text" to text))
        fun refusal(to: String, text: String = "hi") = send(to, text).expect("ERROR").string("code")
        assertEquals("PRIVATE_MESSAGE_UNKNOWN_RECIPIENT", refusal("00000000-0000-0000-0000-00000000abcd"))
        // "x".repeat(1025) is 1025 characters and is refused as too large, while a text of only
        // spaces is an invalid payload.
        assertEquals("PRIVATE_MESSAGE_TOO_LARGE", refusal(dan.userId, "x".repeat(1025)))
        assertEquals("INVALID_PAYLOAD", refusal(dan.userId, "   "))
        // Hands TestServer.awaitValue a lambda that yields null until the linked players lookup
        // lists the name with the wanted online flag.
        fun gusListed(online: Boolean) = TestServer.awaitValue {
            cid.client.request("GET_LINKED_PLAYERS", obj("query" to "MsGus")).expect("LINKED_PLAYERS_PAGE").getValue("players")
                .jsonArray.singleOrNull { it.jsonObject.getValue("online").jsonPrimitive.boolean == online }
        }
        server.join("MsGus")
        // This player never paired a device; its game UUID in string form serves as the recipient
        // id.
        val gus = server.host.player("MsGus")!!.uniqueId.toString()
        // The player directory is written after the join and after the quit, each in a coroutine of its own,
        // so a quit in the same instant as the join may be written first: the quit waits for the join's write.
        gusListed(online = true)
        server.line("quit MsGus")
        gusListed(online = false)
        // Once offline, that player without a device cannot be reached, so sending to it is
        // refused.
        assertEquals("PRIVATE_MESSAGE_RECIPIENT_UNREACHABLE", refusal(gus))
        // While the sender has blocked the recipient the send is refused; the block is then lifted
        // so the next case starts with no block on the sender's side.
        cid.client.request("SET_PLAYER_BLOCKED", obj("playerId" to dan.userId, "blocked" to true)).expect("BLOCKED_PLAYERS")
        assertEquals("PRIVATE_MESSAGE_BLOCKED", refusal(dan.userId))
        cid.client.request("SET_PLAYER_BLOCKED", obj("playerId" to dan.userId, "blocked" to false)).expect("BLOCKED_PLAYERS")

        dan.client.request("SET_PLAYER_BLOCKED", obj("playerId" to cid.userId, "blocked" to true)).expect("BLOCKED_PLAYERS")
        // When the recipient has blocked the sender, the sender still gets PRIVATE_MESSAGE_SENT,
        // but nothing is delivered.
        val withheld = send(dan.userId, "can you hear me").expect("PRIVATE_MESSAGE_SENT")
        // A push would have been queued on Dan's connection before this answer.
        dan.client.request("GET_BLOCKED_PLAYERS").expect("BLOCKED_PLAYERS")
        // Scans everything the recipient's client received for a PRIVATE_MESSAGE whose payload
        // mentions the withheld message id; none may exist, and the in-game chat must not show the
        // text either.
        assertNull(dan.client.received.firstOrNull { it.type.name == "PRIVATE_MESSAGE" && withheld.string("messageId") in it.payload })
        assertFalse(server.host.messages("MsDan").any { "can you hear me" in it })
    }

    @Test
    fun `a user message key registered on one device is granted to the next, and messages are then wrapped for it`() {
        val first = server.pairedApp("MsEve")
        // The user message key pair is generated here; only the public half is registered, and the
        // private half decrypts the messages at the end.
        val userKey = DeviceKeys.p256()
        val registered = first.client.request("REGISTER_USER_MESSAGE_KEY", obj("publicKey" to DeviceKeys.b64(userKey.public.encoded)))
            .expect("MESSAGE_KEY_STATE")
        // The first registration becomes version 1 and counts as acknowledged by the registering
        // device; a second registration is refused because a key already exists.
        assertEquals(1, registered.getValue("currentVersion").jsonPrimitive.int)
        assertEquals(listOf(1), registered.ints("acknowledgedVersions"))
        assertEquals("USER_MESSAGE_KEY_EXISTS", first.client.request("REGISTER_USER_MESSAGE_KEY",
            obj("publicKey" to DeviceKeys.b64(DeviceKeys.p256().public.encoded))).expect("ERROR").string("code"))

        // Pairing the same player again gives the user a second device, which lacks version 1 and
        // is listed as awaiting a grant, along with its encryption public key for the granting
        // device to wrap to.
        val second = server.pairedApp("MsEve")
        val awaiting = first.client.request("GET_MESSAGE_KEY_STATE").expect("MESSAGE_KEY_STATE")
            .getValue("devicesAwaitingGrant").jsonArray.map { it.jsonObject }.single()
        assertEquals(second.deviceId, awaiting.string("deviceId"))
        assertEquals(second.keys.encryptionPublicKey, awaiting.string("deviceEncryptionPublicKey"))
        assertEquals(listOf(1), awaiting.ints("missingVersions"))

        // The grant is opaque to the server: it is stored and relayed as given.
        val grant = obj("deviceId" to second.deviceId, "version" to 1,
            "ephemeralPublicKeyBase64Url" to b64(ByteArray(65) { 4 }), "nonceBase64Url" to b64(ByteArray(12) { 7 }),
            "ciphertextBase64Url" to b64(ByteArray(48) { 9 }))
        // Copies the grant with deviceId replaced, since a Map plus a Pair overrides an existing
        // key; the server refuses a grant aimed at a device it does not know.
        val unknownTarget = JsonObject(grant + ("deviceId" to JsonPrimitive("no-such-device")))
        assertEquals("USER_MESSAGE_KEY_GRANT_TARGET_INVALID", first.client.request("UPLOAD_USER_MESSAGE_KEY_GRANTS",
            obj("grants" to listOf(unknownTarget))).expect("ERROR").string("code"))
        first.client.request("UPLOAD_USER_MESSAGE_KEY_GRANTS", obj("grants" to listOf(grant))).expect("MESSAGE_KEY_STATE")
        // The upload reaches the second device as a pushed pending grant for version 1; the
        // fetched grant then carries the granting device id, the unchanged ciphertext and the
        // registered public key.
        second.client.awaitPush("MESSAGE_KEY_STATE") { it.ints("pendingGrantVersions") == listOf(1) }
        val relayed = second.client.request("GET_USER_MESSAGE_KEY_GRANTS").expect("USER_MESSAGE_KEY_GRANTS")
            .getValue("grants").jsonArray.map { it.jsonObject }.single()
        assertEquals(first.deviceId, relayed.string("createdByDeviceId"))
        assertEquals(grant.string("ciphertextBase64Url"), relayed.string("ciphertextBase64Url"))
        assertEquals(DeviceKeys.b64(userKey.public.encoded), relayed.string("publicKey"))
        // Acknowledging version 1 moves it into the second device's acknowledged list.
        val acknowledged = second.client.request("ACKNOWLEDGE_USER_MESSAGE_KEYS", obj("versions" to JsonArray(listOf(JsonPrimitive(1))))).expect("MESSAGE_KEY_STATE")
        assertEquals(listOf(1), acknowledged.ints("acknowledgedVersions"))
        // Rotating from current version 1 straight to version 3 is refused as a version conflict.
        assertEquals("USER_MESSAGE_KEY_VERSION_CONFLICT", second.client.request("ROTATE_USER_MESSAGE_KEY",
            obj("version" to 3, "publicKey" to DeviceKeys.b64(DeviceKeys.p256().public.encoded), "grants" to listOf<Any>()))
            .expect("ERROR").string("code"))

        // A third user sends to the key owner; each of the owner's two devices gets the message
        // wrapped for user key version 1 and opens it with the user private key and target
        // user:<userId>:1.
        val sender = server.pairedApp("MsFin")
        val sent = sender.client.request("SEND_PRIVATE_MESSAGE", obj("recipientUserId" to first.userId, "text" to "for both phones"))
            .expect("PRIVATE_MESSAGE_SENT")
        for (device in listOf(first, second)) {
            val received = device.client.awaitPush("PRIVATE_MESSAGE") { it.string("messageId") == sent.string("messageId") }
            assertEquals("USER", received.wrap().string("target"))
            assertEquals(1, received.wrap().getValue("userKeyVersion").jsonPrimitive.int)
            assertEquals("for both phones", decrypt(received, userKey.private, "user:${first.userId}:1"))
        }
    }

    private fun JsonObject.messages() = getValue("messages").jsonArray.map { it.jsonObject }
    private fun JsonObject.ints(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.int }
    /**
     * The key wrap holds the target, the ephemeral point, nonce and ciphertext, and for USER
     * targets the key version.
     */
    private fun JsonObject.wrap() = getValue("encryption").jsonObject.getValue("keyWrap").jsonObject

    /**
     * What the app does with a PrivateMessagePayload (the inverse of devicecrypto/JcaPrivateMessageEncryptor and
     * pushprotocol/crypto/P256EcdhAesGcm): ECDH of the key's private half with the wrap's ephemeral point, HKDF-SHA256
     * to an AES key, AES-GCM open of the content key, then AES-GCM open of the body.
     */
    private fun decrypt(message: JsonObject, privateKey: PrivateKey, target: String): String {
        val encryption = message.getValue("encryption").jsonObject
        val wrap = encryption.getValue("keyWrap").jsonObject
        val id = message.string("messageId")
        // The ephemeral key is an uncompressed point: one format byte, then 32-byte X and 32-byte
        // Y, which copyOfRange(1, 33) and copyOfRange(33, 65) read as unsigned integers.
        val point = unb64(wrap.string("ephemeralPublicKeyBase64Url"))
        // The secp256r1 curve parameters are needed to turn the raw coordinates into a PublicKey.
        val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val ephemeral = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))), p256))
        // ECDH gives the same shared secret here as the sender got from its ephemeral private key
        // and the matching public key.
        val secret = KeyAgreement.getInstance("ECDH").run { init(privateKey); doPhase(ephemeral, true); generateSecret() }
        // HKDF extract step: HMAC over the shared secret, keyed with a fixed 32-byte salt.
        val pseudorandomKey = hmac(ByteArray(32), secret)
        // HKDF expand for a single block: HMAC of the info lines plus a counter byte 1 yields 32
        // bytes, used whole as an AES-256 key; since the info holds the installation and the
        // target, a wrap for another device or key version yields a different key.
        val wrapKey = hmac(pseudorandomKey, lines("alralio-message-key-wrap-v2", installationId, target) + 1)
        // The associated data binds the content key to this message id and target; if either
        // differs from what the sender used, the GCM tag check fails and doFinal throws.
        val contentKey = open(wrapKey, wrap.string("nonceBase64Url"), wrap.string("ciphertextBase64Url"),
            lines("alralio-message-e2e-v2", installationId, id, target))
        // The body's associated data adds sender, recipient and send time, so a body moved to
        // another message or party fails to open.
        val body = open(contentKey, encryption.string("bodyNonceBase64Url"), encryption.string("bodyCiphertextBase64Url"),
            lines("alralio-message-e2e-v2", installationId, id, message.string("senderUserId"),
                message.string("recipientUserId"), message.string("sentAtEpochMillis")))
        return String(body, Charsets.UTF_8)
    }

    /**
     * HMAC-SHA256 always returns 32 bytes, whatever the key length.
     */
    private fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
    /**
     * Decrypts and verifies AES-GCM with a 128-bit tag at the end of the ciphertext; doFinal
     * throws AEADBadTagException if key, nonce, associated data or ciphertext do not match.
     */
    private fun open(key: ByteArray, nonce: String, ciphertext: String, associatedData: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unb64(nonce)))
            updateAAD(associatedData)
            doFinal(unb64(ciphertext))
        }
    /**
     * Joins with newlines into UTF-8, so lines("a", "b") gives the three bytes a, newline, b; this
     * must match the sender's bytes exactly.
     */
    private fun lines(vararg values: String) = values.joinToString("\n").toByteArray(Charsets.UTF_8)
    private fun b64(bytes: ByteArray) = DeviceKeys.b64(bytes)
    /**
     * URL-safe Base64 decoding, accepting input with or without padding.
     */
    private fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
}
