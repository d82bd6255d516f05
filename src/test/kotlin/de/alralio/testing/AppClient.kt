/*
 * Test helper that plays the phone app: a TLS WebSocket client that pins the server's certificate
 * fingerprint, speaks the envelope protocol and signs pairing and authentication transcripts with
 * P-256 keys.
 */
package de.alralio.testing

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.X509TrustManager

/** An app connection; every call blocks the test thread until its answer or a timeout. */
class AppClient(port: Int, private val pinnedFingerprint: String? = null) : AutoCloseable {
    /** Every envelope received, in order. */
    val received = CopyOnWriteArrayList<ServerEnvelope>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nextRequest = AtomicInteger()
    private val client = HttpClient(CIO) {
        install(WebSockets)
        engine { https { trustManager = PinningTrustManager() } }
    }
    private val session: DefaultClientWebSocketSession = runBlocking {
        client.webSocketSession("wss://127.0.0.1:$port/alralio")
    }

    init {
        scope.launch {
            for (frame in session.incoming) {
                if (frame is Frame.Text) received += json.decodeFromString<ServerEnvelope>(frame.readText())
            }
        }
    }

    /** Sends a raw text frame. */
    fun sendRaw(text: String) = runBlocking { session.send(Frame.Text(text)) }

    /** Sends one request and returns the envelope answering it (ERROR included). */
    fun request(type: String, payload: JsonObject = JsonObject(emptyMap())): ServerEnvelope {
        val requestId = "r${nextRequest.incrementAndGet()}"
        sendRaw(json.encodeToString(ClientEnvelope(2, requestId, MessageType.valueOf(type), payload.toString())))
        return await { it.requestId == requestId }
    }

    /** Waits for the first received envelope (past or future) that matches. */
    fun await(timeoutMillis: Long = 10_000, match: (ServerEnvelope) -> Boolean): ServerEnvelope = runBlocking {
        withTimeout(timeoutMillis) {
            while (true) {
                received.firstOrNull(match)?.let { return@withTimeout it }
                delay(20)
            }
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    /** Waits for an unsolicited envelope of the type. */
    fun awaitPush(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject =
        await { it.requestId == null && it.type.name == type && match(it.body()) }.body()

    /** Waits until the server closes the connection and returns the close reason. */
    fun awaitClose(timeoutMillis: Long = 10_000): io.ktor.websocket.CloseReason? =
        runBlocking { withTimeout(timeoutMillis) { session.closeReason.await() } }

    fun hello(locale: String? = null): ServerEnvelope =
        request("HELLO", buildJsonObject { locale?.let { put("locale", JsonPrimitive(it)) } })

    /** Pairs a new device with a QR secret or manual code; returns PAIRING_COMPLETE's payload. */
    fun pair(secret: String, device: DeviceKeys = DeviceKeys(), name: String = "Test phone"): JsonObject {
        val challenge = request("PAIR_DEVICE_REQUEST", obj(
            "pairingSecret" to secret, "deviceName" to name, "devicePublicKey" to device.publicKey,
            "deviceEncryptionKeyId" to device.encryptionKeyId, "deviceEncryptionPublicKey" to device.encryptionPublicKey,
        )).expect("PAIRING_CHALLENGE")
        val attemptId = challenge.string("attemptId")
        val signature = device.sign("alralio-pairing-v3", attemptId, device.publicKey,
            device.encryptionKeyId.toString(), device.encryptionPublicKey, challenge.string("challenge"))
        return request("PAIRING_PROOF", obj("attemptId" to attemptId, "signature" to signature)).expect("PAIRING_COMPLETE")
    }

    /** Authenticates a paired device; returns the reply (AUTHENTICATED or ERROR). */
    fun authenticate(deviceId: String, device: DeviceKeys, sessionKind: String = "APP"): ServerEnvelope {
        val reply = request("AUTHENTICATE_REQUEST", obj("deviceId" to deviceId, "sessionKind" to sessionKind))
        if (reply.type.name != "AUTHENTICATION_CHALLENGE") return reply
        val challenge = reply.body()
        val attemptId = challenge.string("attemptId")
        val signature = device.sign("alralio-authentication-v2", attemptId, deviceId, challenge.string("challenge"))
        return request("AUTHENTICATION_PROOF", obj("attemptId" to attemptId, "signature" to signature))
    }

    override fun close() {
        runCatching { runBlocking { session.close() } }
        scope.cancel()
        client.close()
    }

    /** Trusts only the certificate whose SHA-256 fingerprint is pinned (or any, when none is). */
    private inner class PinningTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                .joinToString("") { "%02X".format(it) }
            check(pinnedFingerprint == null || fingerprint == pinnedFingerprint) { "certificate not pinned" }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        val json = Json { explicitNulls = false }
    }
}

/** A device's P-256 signing and encryption keys, as the app makes them. */
class DeviceKeys(val encryptionKeyId: Long = 1) {
    val signing: KeyPair = p256()
    val encryption: KeyPair = p256()
    val publicKey: String = b64(signing.public.encoded)
    val encryptionPublicKey: String = b64(encryption.public.encoded)

    fun sign(vararg lines: String): String = sign(signing, *lines)

    companion object {
        fun p256(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun sign(keys: KeyPair, vararg lines: String): String = b64(Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(lines.joinToString("\n").toByteArray())
            sign()
        })
    }
}

fun ServerEnvelope.body(): JsonObject = Json.parseToJsonElement(payload).jsonObject

/** The payload, after checking the reply's type (the ERROR code is shown otherwise). */
fun ServerEnvelope.expect(type: String): JsonObject {
    check(this.type.name == type) { "expected $type, got ${this.type}: $payload" }
    return body()
}

fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    pairs.forEach { (key, value) ->
        when (value) {
            null -> Unit
            is kotlinx.serialization.json.JsonElement -> put(key, value)
            is Number -> put(key, JsonPrimitive(value))
            is Boolean -> put(key, JsonPrimitive(value))
            is List<*> -> put(key, kotlinx.serialization.json.JsonArray(value.map { if (it is kotlinx.serialization.json.JsonElement) it else JsonPrimitive(it.toString()) }))
            else -> put(key, JsonPrimitive(value.toString()))
        }
    }
}
