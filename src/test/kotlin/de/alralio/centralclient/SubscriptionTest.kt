/*
 * Drives a paired admin app through the subscription requests against a test server, and checks
 * both the replies and the lines that the recording central service logs. The first test uses the
 * shared server and central as they answer, so every store action is refused. Its request ids and
 * the later billing-attempt lines show what was delivered. The second test starts its own server
 * behind a CentralFront, whose handler either forwards a request path or answers it with its own
 * status and body. Through it the plugin sees a paid plan and a busy checkout. The third test
 * checks that a non-admin app is refused.
 */
package de.alralio.centralclient

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

class SubscriptionTest {
    private val central = TestServer.central

    @Test
    fun `an admin reads the unpaid status and goes through checkout, claim, restore and transfer, and the attempts reach central`() {
        val server = TestServer.shared()
        // Installation id that central writes into every line it logs for this server; each await
        // below matches on it.
        val id = server.installationId()
        val admin = server.pairedApp("CeSub", "admin").client
        // Central answers only installations it knows (registration comes 0-15 s after start).
        central.await { it.startsWith("register $id ") }
        // A fresh installation reports the FREE plan before any store action.
        assertEquals("FREE", admin.request("GET_SUBSCRIPTION_STATUS").expect("SUBSCRIPTION_STATUS").string("plan"))

        val checkout = admin.request("START_PRO_SUBSCRIPTION_CHECKOUT")
        val token = checkout.expect("PRO_SUBSCRIPTION_CHECKOUT").string("appAccountToken")
        // The token in the app's reply must equal the one central logged with the same request id,
        // so the reply and the checkout central saw are the same attempt.
        central.await { it == "checkout $id store=APP_STORE request=${checkout.requestId} token=$token" }

        // The stand-in has no paid subscription: its refusals reach the app as their codes.
        val purchase = obj("transactionId" to "2000000123", "environment" to "SANDBOX")
        // Copies the purchase entries and adds the checkout token, so the transfer calls carry the
        // same transaction as the claim and restore calls.
        val transfer = obj(*purchase.toList().toTypedArray(), "appAccountToken" to token)
        val refusals = listOf(
            Triple("CLAIM_PRO_SUBSCRIPTION", purchase, "SUBSCRIPTION_INVALID_TRANSACTION"),
            Triple("RESTORE_PRO_SUBSCRIPTION", purchase, "SUBSCRIPTION_INVALID_TRANSACTION"),
            Triple("PREVIEW_PRO_SUBSCRIPTION_TRANSFER", transfer, "SUBSCRIPTION_TRANSFER_UNAVAILABLE"),
            Triple("TRANSFER_PRO_SUBSCRIPTION", obj(*transfer.toList().toTypedArray(), "expectedSourceInstallationId" to id), "SUBSCRIPTION_TRANSFER_UNAVAILABLE"),
        ).map { (type, payload, code) ->
            val reply = admin.request(type, payload)
            // The request type is the failure message, so a wrong code names the call that
            // produced it.
            assertEquals(code, reply.expect("ERROR").string("code"), type)
            reply.requestId
        }

        val attemptId = UUID.randomUUID().toString()
        // The client picks the attemptId here, and the reply must echo it back unchanged.
        val play = admin.request("START_PRO_SUBSCRIPTION_CHECKOUT", obj("store" to "GOOGLE_PLAY", "attemptId" to attemptId, "basePlanId" to "monthly"))
            .expect("PRO_SUBSCRIPTION_CHECKOUT")
        assertEquals(attemptId, play.string("attemptId"))
        central.await { it.startsWith("checkout $id store=GOOGLE_PLAY attempt=$attemptId basePlan=monthly token=${play.string("obfuscatedAccountId")}") }

        // Every store action is kept as a billing attempt and delivered to central (every 30 s).
        val operations = listOf("checkout", "claim", "restore", "transfer-preview", "transfer")
        (listOf(checkout.requestId) + refusals).zip(operations).forEach { (requestId, operation) ->
            central.await(40) { it.startsWith("billing-attempt $id ") && " request=$requestId attempt=null store=APPLE operation=$operation " in it }
        }
        // The Google Play attempt is recorded under the client's attemptId, and its product is the
        // base plan sent.
        central.await(40) {
            it.startsWith("billing-attempt $id ") && " attempt=$attemptId store=GOOGLE_PLAY operation=checkout " in it && it.endsWith(" product=monthly")
        }
        admin.close()
    }

    @Test
    fun `a paid claim is attributed to its admin and announced in game, also to an admin who joins later, and a pending checkout tells when to retry`() {
        // The stand-in stays unpaid: this front answers a Pro status for the status and claim calls.
        val retryAt = System.currentTimeMillis() + 60_000
        // Long arithmetic: 30 × 86,400,000 ms = 2,592,000,000, which is above Int's 2,147,483,647.
        val month = 30L * 24 * 60 * 60 * 1000
        val pro = """{"plan":"PRO","productId":"de.alralio.pro.month","expiresAtEpochMillis":${System.currentTimeMillis() + month},""" +
            """"autoRenews":true,"subscriptionReference":"ce-reference-1","store":"APP_STORE"}"""
        val front = CentralFront(central.baseUrl()) { path, forward ->
            when {
                // forward() still runs so central logs the call, but its answer is replaced with
                // 200 and the PRO body.
                path.endsWith("/subscription") || path.endsWith("/subscription/claim") -> forward().let { 200 to pro }
                // This path is never forwarded; a 409 carrying retryAtEpochMillis is what the
                // plugin receives.
                path.endsWith("/subscription/google-play/checkout") -> 409 to """{"retryAtEpochMillis":$retryAt}"""
                else -> forward()
            }
        }
        // A separate server points at the front, so the shared server keeps talking to central
        // directly.
        val server = TestServer.start("paid", centralUrl = front.baseUrl)
        try {
            val id = server.installationId()
            val payer = server.pairedApp("CePayer", "admin").client
            val late = server.pairedApp("CeLate", "admin").client
            // The second admin leaves before the claim, so it can only see the announcement after
            // rejoining.
            server.line("quit CeLate")
            central.await(40) { it.startsWith("register $id ") }

            val claimed = payer.request("CLAIM_PRO_SUBSCRIPTION", obj("transactionId" to "2000000999", "environment" to "SANDBOX"))
                .expect("SUBSCRIPTION_STATUS")
            // The claim reply names the paying admin as the provider of the plan.
            assertEquals("PRO" to "CePayer", claimed.string("plan") to claimed.string("providedByUsername"))
            val announcement = "CePayer subscribed to AlraLio Pro for this server for a month."
            server.awaitMessage("CePayer") { announcement in it }
            server.line("join CeLate")
            // The announcement also reaches an admin who joined after the claim was made.
            server.awaitMessage("CeLate") { announcement in it }
            val status = late.request("GET_SUBSCRIPTION_STATUS").expect("SUBSCRIPTION_STATUS")
            assertEquals("PRO" to "CePayer", status.string("plan") to status.string("providedByUsername"))

            val pending = late.request("START_PRO_SUBSCRIPTION_CHECKOUT", obj("store" to "GOOGLE_PLAY", "attemptId" to UUID.randomUUID().toString(), "basePlanId" to "yearly"))
                .expect("ERROR")
            // string reads the primitive's content, so the number is compared as its decimal text.
            assertEquals("PRO_SUBSCRIPTION_CHECKOUT_PENDING" to retryAt.toString(), pending.string("code") to pending.string("retryAtEpochMillis"))
            payer.close()
            late.close()
        } finally {
            // Runs even when an assertion fails; the server stops before the front it was talking
            // to is closed.
            server.stop()
            front.close()
        }
    }

    @Test
    fun `subscription and quota calls need an admin`() {
        // Paired without a role, so the app acts as a plain user.
        val user = TestServer.shared().pairedApp("CeSubUser").client
        for (type in listOf("GET_SUBSCRIPTION_STATUS", "START_PRO_SUBSCRIPTION_CHECKOUT", "GET_PUSH_QUOTA")) {
            assertEquals("FORBIDDEN", user.request(type).expect("ERROR").string("code"), type)
        }
        user.close()
    }
}
