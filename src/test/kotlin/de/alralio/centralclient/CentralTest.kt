package de.alralio.centralclient

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.alralio.stubs.central.CentralStandIn
import de.alralio.testing.AppClient
import de.alralio.testing.TestServer
import de.alralio.testing.TestServer.Companion.awaitValue
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals

class CentralTest {
    private val central = TestServer.central

    @Test
    fun `the plug-in registers, sends a heartbeat and has a push delivered when a player joins`() {
        val server = TestServer.shared()
        val id = server.installationId()
        central.await { it.startsWith("register $id ") }
        central.await { it.startsWith("heartbeat $id ") }
        val app = server.pairedApp("CeAlex")
        app.client.receivePushes("ce-alex-token", "playerJoinedEnabled")
        val before = central.lines().size
        // A first join is pushed only to those who opted in to first joins; a later join is pushed.
        server.line("join CeBob")
        server.line("quit CeBob")
        server.line("join CeBob")
        // Other classes' devices get pushes for the joins too.
        val push: (String) -> Boolean = { it.startsWith("push $id ") && it.pushesTo(app.deviceId) }
        central.awaitAfter(before, match = push)
        assertEquals(1, central.lines().drop(before).count(push))
        app.client.close()
    }

    @Test
    fun `push targets that central reports invalid are cleared after a heartbeat, and a 404 heartbeat registers again`() {
        val invalid = AtomicReference<String>()
        val heartbeats = AtomicInteger()
        val front = CentralFront(central.baseUrl()) { path, forward ->
            when {
                // Registration waits until the devices are paired.
                path.endsWith("/register") && invalid.get() == null -> 503 to ""
                path.endsWith("/heartbeat") && heartbeats.getAndIncrement() == 0 -> 404 to ""
                path.endsWith("/heartbeat") -> forward().let { 200 to """{"invalidPushTargets":${invalid.get()}}""" }
                else -> forward()
            }
        }
        val server = TestServer.start("invalid-targets", centralUrl = front.baseUrl)
        try {
            val id = server.installationId()
            val alex = server.pairedApp("CeAlex", "admin")
            val bob = server.pairedApp("CeBob", "admin")
            alex.client.receivePushes("ce-alex-token")
            bob.client.receivePushes("ce-bob-token")
            // Bob's entry names a token he no longer has, so his target stays.
            invalid.set(
                """[{"recipientId":"${alex.deviceId}","tokenSha256Base64Url":"${fingerprint("ce-alex-token")}"},""" +
                    """{"recipientId":"${bob.deviceId}","tokenSha256Base64Url":"${fingerprint("ce-bob-old-token")}"}]""",
            )
            central.await(40) { it.startsWith("register-again $id ") }
            central.await { it.startsWith("heartbeat $id ") }
            // Offline alerts go to admins with a push target: now Bob alone.
            central.await { it.startsWith("offline-alerts-recipients $id ") && it.endsWith(" recipients=${bob.deviceId}/FCM") }
            val log = server.dir.resolve("plugins/AlraLio/logs/alralio.log").readText()
            assertEquals(1, log.lines().count { "push_target_rejected_by_provider" in it }, log)
            alex.client.close()
            bob.client.close()
        } finally {
            server.stop()
            front.close()
        }
    }

    @Test
    fun `offline alerts are synced to central and a clean shutdown stops them after the stop push`() {
        val server = TestServer.start("shutdown")
        val id = server.installationId()
        val admin = server.pairedApp("CeAlex", "admin")
        admin.client.receivePushes("ce-alex-token", "serverStoppedEnabled")
        central.await(40) { it.startsWith("offline-alerts-start $id ") }
        central.await { it.startsWith("offline-alerts-recipients $id ") && it.endsWith(" recipients=${admin.deviceId}/FCM") }
        admin.client.close()
        val before = central.lines().size
        server.stop()
        central.awaitAfter(before, seconds = 5) { it.startsWith("push $id ") && "recipients=${admin.deviceId}/FCM" in it }
        central.awaitAfter(before, seconds = 5) { it.startsWith("offline-alerts-stop $id ") }
    }

    @Test
    fun `the plug-in checks for a newer release on its own and shows the result to admins`() {
        val server = TestServer.shared()
        val id = server.installationId()
        val app = server.pairedApp("CeUpdater", "admin")
        // Nobody asks for a check: the plug-in's own one (at start, then every 6 h) fills in the status.
        val status = awaitValue(30_000) {
            app.client.request("GET_PLUGIN_UPDATE_STATUS").expect("PLUGIN_UPDATE_STATUS").takeIf { "lastCheckedAtEpochMillis" in it }
                ?: null.also { Thread.sleep(500) }
        }
        assertEquals("IDLE", status.string("downloadState"))
        central.await { it == "release-current $id none" }
        app.client.close()
    }
}

/** The fingerprint central gives for a push token: base64url SHA-256 of its UTF-8 bytes. */
private fun fingerprint(token: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))

/**
 * A front for a central stand-in, for this area's tests only: it forwards each call as it is (the
 * signature covers the path alone) unless [answer] gives a reply of its own for the path.
 */
internal class CentralFront(
    private val target: String,
    private val answer: (path: String, forward: () -> Pair<Int, String>) -> Pair<Int, String>,
) : AutoCloseable {
    private val client = HttpClient.newHttpClient()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { reply(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun reply(exchange: HttpExchange) {
        val body = exchange.requestBody.readAllBytes()
        val path = exchange.requestURI.rawPath
        val (status, text) = answer(path) {
            val request = HttpRequest.newBuilder(URI.create(target + path)).method(
                exchange.requestMethod,
                if (body.isEmpty()) BodyPublishers.noBody() else BodyPublishers.ofByteArray(body),
            )
            exchange.requestHeaders.filterKeys { it.startsWith("X-AlraLio", true) || it.equals("Content-Type", true) }
                .forEach { (key, values) -> values.forEach { request.header(key, it) } }
            client.send(request.build(), BodyHandlers.ofString()).let { it.statusCode() to it.body() }
        }
        val bytes = text.toByteArray()
        if (bytes.isEmpty()) return exchange.sendResponseHeaders(status, -1)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}

internal fun TestServer.installationId(): String = dir.resolve("plugins/AlraLio/alralio-installation-id").readText().trim()

/** The first line the stand-in printed (earlier ones included) that matches. */
internal fun CentralStandIn.await(seconds: Long = 30, match: (String) -> Boolean): String =
    awaitLine(match, Duration.ofSeconds(seconds))
        ?: error("no such central call; the last ones:\n" + lines().takeLast(15).joinToString("\n"))

/** The first line printed after the first [from] lines that matches. */
internal fun CentralStandIn.awaitAfter(from: Int, seconds: Long = 20, match: (String) -> Boolean): String =
    runCatching { awaitValue(seconds * 1000) { lines().drop(from).firstOrNull(match) } }
        .getOrElse { error("no such central call; the last ones:\n" + lines().takeLast(15).joinToString("\n")) }

/** Whether a printed push line carries a push to the device's FCM target; one call may carry several devices' pushes. */
internal fun String.pushesTo(deviceId: String): Boolean = "$deviceId/FCM" in substringAfter(" recipients=").split(",")

private val pushFlags = listOf(
    "serverStartedEnabled", "serverStoppedEnabled", "playerJoinedEnabled", "playerLeftEnabled", "playerDiedEnabled",
    "playerKickedEnabled", "privateMessageEnabled", "customAlertEnabled",
)

/** Gives the device an FCM push target and turns on the named kinds of push (the others off). */
internal fun AppClient.receivePushes(token: String, vararg enabled: String) {
    request("SET_PUSH_TARGET", obj("enabled" to true, "provider" to "FCM", "token" to token)).expect("PUSH_TARGET_SET")
    request("UPDATE_NOTIFICATION_PREFERENCES", obj(*pushFlags.map { it to (it in enabled) }.toTypedArray()))
        .expect("NOTIFICATION_PREFERENCES")
}
