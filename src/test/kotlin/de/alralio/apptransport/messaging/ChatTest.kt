/*
 * Drives the shared test server through paired app clients and console lines to check global chat.
 * An app message comes back to its sender as a CHAT_MESSAGE, is pushed to other apps and shows up
 * in game. Game chat is pushed to the apps, and GET_CHAT_HISTORY pages back newest first. A second
 * test shows that a blocked sender's text is masked only for the blocker, both live and in
 * history, and appears again once unblocked. Every player the tests create has a name starting
 * with "Ms", which is the prefix the after-test hook passes to quitAll.
 */
package de.alralio.apptransport.messaging

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Job 25: the global chat between the app and the game, and its history. */
class ChatTest {
    private val server = TestServer.shared()

    /**
     * Runs after each test with the same "Ms" prefix that every player name in this class uses.
     */
    @AfterTest
    fun leave() = server.quitAll("Ms")

    @Test
    fun `app chat reaches other apps and the game, game chat reaches the apps, history pages back`() {
        val alex = server.pairedApp("MsAlex")
        val bob = server.pairedApp("MsBob")
        // The sender's reply carries the messageId that the other client's push and the history
        // pages are matched against.
        val sent = alex.client.request("SEND_CHAT_MESSAGE", obj("text" to "hello from the app")).expect("CHAT_MESSAGE")
        assertEquals(alex.userId, sent.string("senderUserId"))
        assertEquals("MsAlex", sent.string("senderUsername"))
        assertEquals("APP", sent.string("origin"))
        // The push is filtered by messageId, so a push for some other chat message does not end
        // the wait.
        val pushed = bob.client.awaitPush("CHAT_MESSAGE") { it.string("messageId") == sent.string("messageId") }
        assertEquals("hello from the app", pushed.string("text"))
        // The in-game check only needs the sender name and the text somewhere in one message, so
        // it does not depend on the chat format.
        server.awaitMessage("MsBob") { "MsAlex" in it && "hello from the app" in it }

        // The console line makes the second player speak in game. The push must then say MINECRAFT
        // and carry that player's app user id.
        server.line("chat MsBob hello from the game")
        val fromGame = alex.client.awaitPush("CHAT_MESSAGE") { it.string("text") == "hello from the game" }
        assertEquals("MINECRAFT", fromGame.string("origin"))
        assertEquals(bob.userId, fromGame.string("senderUserId"))

        // Newest first, one per page, the cursor leading to the older message.
        val first = alex.client.request("GET_CHAT_HISTORY", obj("limit" to 1)).expect("CHAT_HISTORY_PAGE")
        // With limit 1 the first page holds only the game message, because it was sent after the
        // app message.
        assertEquals(listOf(fromGame.string("messageId")), first.messageIds())
        assertTrue(first.getValue("hasMore").jsonPrimitive.boolean)
        // Passing nextCursor back returns the next older page, which is the app message.
        val second = alex.client.request("GET_CHAT_HISTORY", obj("limit" to 1, "cursor" to first.string("nextCursor")))
            .expect("CHAT_HISTORY_PAGE")
        assertEquals(listOf(sent.string("messageId")), second.messageIds())

        // A limit of 100 and a text of only whitespace both fail with INVALID_PAYLOAD.
        assertEquals("INVALID_PAYLOAD", alex.client.request("GET_CHAT_HISTORY", obj("limit" to 100)).expect("ERROR").string("code"))
        assertEquals("INVALID_PAYLOAD", alex.client.request("SEND_CHAT_MESSAGE", obj("text" to "  ")).expect("ERROR").string("code"))
    }

    @Test
    fun `a blocked sender's chat is masked for the blocker, live and in the history, and for no one else`() {
        val carl = server.pairedApp("MsCarl")
        val dora = server.pairedApp("MsDora")
        val emil = server.pairedApp("MsEmil")
        // Only the second user blocks the first. The third stays unblocked to show that masking
        // depends on who is viewing.
        dora.client.request("SET_PLAYER_BLOCKED", obj("playerId" to carl.userId, "blocked" to true)).expect("BLOCKED_PLAYERS")

        val sent = carl.client.request("SEND_CHAT_MESSAGE", obj("text" to "rude words")).expect("CHAT_MESSAGE")
        val masked = dora.client.awaitPush("CHAT_MESSAGE") { it.string("messageId") == sent.string("messageId") }
        // For the blocker the text is replaced by a fixed placeholder and senderBlocked is true.
        assertEquals("Message from a blocked player", masked.string("text"))
        assertTrue(masked.getValue("senderBlocked").jsonPrimitive.boolean)
        val plain = emil.client.awaitPush("CHAT_MESSAGE") { it.string("messageId") == sent.string("messageId") }
        assertEquals("rude words", plain.string("text"))
        // For anyone else the senderBlocked key is missing rather than false.
        assertNull(plain["senderBlocked"])

        // The message is searched for in a page of five rather than assumed to be first.
        val history = dora.client.request("GET_CHAT_HISTORY", obj("limit" to 5)).expect("CHAT_HISTORY_PAGE")
            .getValue("messages").jsonArray.map { it.jsonObject }.first { it.string("messageId") == sent.string("messageId") }
        assertEquals("Message from a blocked player", history.string("text"))

        // After unblocking, the same history entry shows the original text again without the
        // senderBlocked key, so the stored text was never overwritten.
        dora.client.request("SET_PLAYER_BLOCKED", obj("playerId" to carl.userId, "blocked" to false)).expect("BLOCKED_PLAYERS")
        val unmasked = dora.client.request("GET_CHAT_HISTORY", obj("limit" to 5)).expect("CHAT_HISTORY_PAGE")
            .getValue("messages").jsonArray.map { it.jsonObject }.first { it.string("messageId") == sent.string("messageId") }
        assertEquals("rude words", unmasked.string("text"))
        assertFalse("senderBlocked" in unmasked)
    }

    private fun JsonObject.messageIds() = getValue("messages").jsonArray.map { it.jsonObject.string("messageId") }
}
