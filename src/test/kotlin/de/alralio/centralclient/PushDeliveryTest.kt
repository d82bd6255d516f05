/*
 * Checks that pushes reach central. On the shared server, a custom alert and a private message
 * sent to an offline player must each appear as a push call for her device. On a server of its
 * own, a CentralFront fails the first notifications call with 503, so the retry can be checked,
 * and a CentralStandIn whose quota the assertions show to be three deliveries lets the test check
 * that a batch is cut to the remaining quota or deferred, and what the app then reports for quota
 * and usage. The finally block stops the server, the front and the CentralStandIn.
 */
package de.alralio.centralclient

import de.alralio.stubs.central.CentralStandIn
import de.alralio.testing.TestServer
import de.alralio.testing.TestServer.Companion.awaitValue
import de.alralio.testing.expect
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PushDeliveryTest {
    private val central = TestServer.central

    @Test
    fun `a custom alert and a private message to an offline player reach central as pushes`() {
        val server = TestServer.shared()
        val id = server.installationId()
        val dana = server.pairedApp("CeDana")
        dana.client.receivePushes("ce-dana-token", "privateMessageEnabled", "customAlertEnabled")
        // Private messages are pushed only to devices without a live connection.
        dana.client.close()
        server.line("quit CeDana")
        server.join("CeCarl")
        server.line("op CeCarl")
        // Waits for this installation's heartbeat before any push is expected.
        central.await { it.startsWith("heartbeat $id ") }
        val push: (String) -> Boolean = { it.startsWith("push $id ") && it.pushesTo(dana.deviceId) }

        // Only lines printed after this count are searched, so an earlier push cannot satisfy the
        // wait.
        var before = central.lines().size
        server.asPlayer("CeCarl", "alralio notify CeDana dinner is ready")
        central.awaitAfter(before, match = push)

        before = central.lines().size
        server.asPlayer("CeCarl", "msg CeDana see you tonight")
        central.awaitAfter(before, match = push)
    }

    @Test
    fun `a failed delivery is retried, pushes beyond the quota are cut to what is left or deferred, and the app sees quota and usage`() {
        val limited = CentralStandIn.start(0, 3)
        // getAndDecrement returns 1 on the first notifications call, giving 503, and 0 or less
        // afterwards, so only that one call fails.
        val failures = AtomicInteger(1)
        val front = CentralFront(limited.baseUrl()) { path, forward ->
            if (path.endsWith("/notifications") && failures.getAndDecrement() > 0) 503 to "" else forward()
        }
        val server = TestServer.start("quota", centralUrl = front.baseUrl)
        try {
            val id = server.installationId()
            val admin = server.pairedApp("CeAlex", "admin")
            val user = server.pairedApp("CeBob")
            admin.client.receivePushes("ce-alex-token", "playerJoinedEnabled")
            user.client.receivePushes("ce-bob-token", "playerJoinedEnabled")
            // First joins are not pushed (no opt-in), so each of these players comes back for the pushes.
            val joiners = listOf("CeJoin1", "CeJoin2", "CeJoin3")
            // Each joiner joins and leaves once, so the next join is not a first join and is
            // pushed.
            joiners.forEach { server.line("join $it"); server.line("quit $it") }
            limited.await { it.startsWith("heartbeat $id ") }

            // The first submission fails (503) and is tried again 5 s later.
            var before = limited.lines().size
            server.line("join CeJoin1")
            val both = limited.awaitAfter(before) { it.startsWith("push $id ") }
            // One push call carries both devices, so the retried submission kept the whole batch.
            assertTrue(admin.deviceId in both && user.deviceId in both, both)
            val log = server.dir.resolve("plugins/AlraLio/logs/alralio.log")
            assertTrue(log.readText().lines().any { "push_outbox_delivery_retry_scheduled" in it && "PushDeliveryException" in it })

            // One delivery is left: the batch is cut to one and the other deferred.
            before = limited.lines().size
            server.line("join CeJoin2")
            // With 2 of 3 deliveries used, a batch of two is refused, then one push goes out to
            // exactly one of the two devices.
            limited.awaitAfter(before) { it == "push-refused $id deliveries=2 used=2/3" }
            val one = limited.awaitAfter(before) { it.startsWith("push $id ") }
            assertTrue((admin.deviceId in one) != (user.deviceId in one), one)

            // None is left: the whole batch waits for the quota to reset.
            before = limited.lines().size
            server.line("join CeJoin3")
            // With 3 of 3 used, the batch is refused outright, and the log must show it waiting
            // for the quota to reset.
            limited.awaitAfter(before) { it == "push-refused $id deliveries=2 used=3/3" }
            awaitValue { log.readText().lines().firstOrNull { "push_outbox_quota_exhausted" in it } }

            val quota = admin.client.request("GET_PUSH_QUOTA").expect("PUSH_QUOTA_STATUS")
            assertEquals(3, quota.getValue("usedDeliveries").jsonPrimitive.int)
            assertEquals(3, quota.getValue("deliveryLimit").jsonPrimitive.int)
            val usage = admin.client.request("GET_PUSH_USAGE_BY_KIND").expect("PUSH_USAGE_BY_KIND")
            val kinds = usage.getValue("kinds").jsonArray.map { it.jsonObject }
            // Two deliveries from the first batch and one from the cut batch make three, all of
            // kind PLAYER_JOINED.
            assertEquals(listOf("PLAYER_JOINED" to 3), kinds.map { it.getValue("kind").jsonPrimitive.content to it.getValue("deliveries").jsonPrimitive.int })
            // A plain user may ask whether the quota is spent.
            assertTrue(user.client.request("GET_PUSH_QUOTA_EXHAUSTED").expect("PUSH_QUOTA_EXHAUSTED").getValue("exhausted").jsonPrimitive.boolean)
            admin.client.close()
            user.client.close()
        } finally {
            server.stop()
            front.close()
            limited.stop()
        }
    }
}
