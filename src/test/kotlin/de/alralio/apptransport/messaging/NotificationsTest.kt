/*
 * Checks push targets, notification preferences and replies to join and death notifications
 * against the shared test server. Pushes are confirmed by waiting for log lines from the central
 * test service that name a device id or notification id. server.reconnect opens a fresh client for
 * an already paired device, which shows that settings survive a new connection. Each test creates
 * players with the "Ms" prefix, the same prefix the after-test hook passes to quitAll.
 */
package de.alralio.apptransport.messaging

import de.alralio.centralclient.pushesTo
import de.alralio.testing.AppClient
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 27, 28 and 29: the push target, notification preferences, and replies to join and death notifications. */
class NotificationsTest {
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Ms")

    @Test
    fun `a push target set by the device receives the private messages that arrive while its player is away`() {
        val kim = server.pairedApp("MsKim")
        // An APNS target with a SANDBOX environment is accepted and echoed back as enabled.
        val set = kim.client.request("SET_PUSH_TARGET",
            obj("enabled" to true, "provider" to "APNS", "token" to "a1b2c3d4e5f6", "apnsEnvironment" to "SANDBOX")).expect("PUSH_TARGET_SET")
        assertTrue(set.getValue("enabled").jsonPrimitive.boolean)
        assertEquals("APNS", set.string("provider"))
        // This request differs from the accepted one by a shorter token and by having no
        // apnsEnvironment, and it fails with INVALID_PAYLOAD.
        assertEquals("INVALID_PAYLOAD", kim.client.request("SET_PUSH_TARGET",
            obj("enabled" to true, "provider" to "APNS", "token" to "a1b2c3")).expect("ERROR").string("code"))
        // Pushes go to devices that are not connected, for players who are not in game.
        kim.client.close()
        server.line("quit MsKim")

        val lou = server.pairedApp("MsLou")
        // A private message sent while the recipient has no connected device and is not in game is
        // expected to turn into a push.
        lou.client.request("SEND_PRIVATE_MESSAGE", obj("recipientUserId" to kim.userId, "text" to "are you there?"))
            .expect("PRIVATE_MESSAGE_SENT")
        // The wait lasts up to 20 seconds because delivery to central is only checked through its
        // log, which must contain the device id followed by the provider.
        TestServer.central.awaitLine({ "recipients=${kim.deviceId}/APNS" in it }, Duration.ofSeconds(20))

        val other = server.reconnect(kim)
        // Disabling needs only enabled false, and the reply confirms it.
        val cleared = other.request("SET_PUSH_TARGET", obj("enabled" to false)).expect("PUSH_TARGET_SET")
        assertFalse(cleared.getValue("enabled").jsonPrimitive.boolean)
        other.close()
    }

    @Test
    fun `preferences are kept per user and per player, hide and refuse the admin-only flags for users, and steer the pushes`() {
        val mia = server.pairedApp("MsMia")
        server.join("MsOz")
        server.join("MsPia")
        val oz = server.host.player("MsOz")!!.uniqueId.toString()
        val defaults = mia.client.request("GET_NOTIFICATION_PREFERENCES").expect("NOTIFICATION_PREFERENCES")
        // For a plain user, neither admin-only flag appears in the preferences at all.
        assertFalse("serverUnreachableEnabled" in defaults || "pluginUpdateEnabled" in defaults, defaults.toString())

        // flags copies the whole current reply and overrides one key, so the update carries the
        // full set of flags.
        val updated = mia.client.request("UPDATE_NOTIFICATION_PREFERENCES", flags(defaults, "playerDiedEnabled" to true))
            .expect("NOTIFICATION_PREFERENCES")
        assertTrue(updated.flag("playerDiedEnabled"))
        // Sending an admin-only flag as a plain user fails with FORBIDDEN.
        assertEquals("FORBIDDEN", mia.client.request("UPDATE_NOTIFICATION_PREFERENCES",
            flags(defaults, "pluginUpdateEnabled" to false)).expect("ERROR").string("code"))
        val other = server.reconnect(mia)
        // The changed flag is still set when read from a new connection.
        assertTrue(other.request("GET_NOTIFICATION_PREFERENCES").expect("NOTIFICATION_PREFERENCES").flag("playerDiedEnabled"))

        // Before any override, the per-player entry shows the user-level playerDiedEnabled value.
        assertTrue(ozEntry(other).flag("playerDiedEnabled"))
        // This override turns off every event kind for that one player but keeps private messages
        // on.
        other.request("UPDATE_PLAYER_NOTIFICATION_PREFERENCES", obj("playerId" to oz, "playerJoinedEnabled" to false,
            "playerLeftEnabled" to false, "playerDiedEnabled" to false, "playerKickedEnabled" to false,
            "privateMessageEnabled" to true)).expect("NOTIFICATION_PREFERENCES")
        assertFalse(ozEntry(other).flag("playerDiedEnabled"))

        // Deaths reach Mia's push target, except those of the player she muted.
        other.request("SET_PUSH_TARGET", obj("enabled" to true, "provider" to "FCM", "token" to "fcm:MsMia-token")).expect("PUSH_TARGET_SET")
        server.line("die MsOz")
        // Each death's event id is taken from the app's SERVER_EVENT push, so it can be matched in
        // the central log lines.
        val ozDeath = deathEvent(other, "MsOz")
        server.line("die MsPia")
        val piaDeath = deathEvent(other, "MsPia")
        // One call to central carries the death's pushes for every device that wants it, Mia's among them.
        TestServer.central.awaitLine({ "notification=$piaDeath " in it && it.pushesTo(mia.deviceId) }, Duration.ofSeconds(20))
        // This runs only after the later death's line has appeared. A line for the muted player's
        // death that names this device would mean the override was ignored.
        assertFalse(TestServer.central.lines().any { "notification=$ozDeath " in it && mia.deviceId in it })

        // resetPlayerOverrideKinds with PLAYER_DIED clears the per-player override for that kind.
        // The entry then follows the user flag, which is true, again.
        mia.client.request("UPDATE_NOTIFICATION_PREFERENCES",
            JsonObject(flags(updated) + ("resetPlayerOverrideKinds" to JsonArray(listOf(JsonPrimitive("PLAYER_DIED"))))))
            .expect("NOTIFICATION_PREFERENCES")
        assertTrue(ozEntry(other).flag("playerDiedEnabled"))
        other.close()
    }

    @Test
    fun `an admin sees and sets the admin-only flags`() {
        // The "admin" role makes both admin-only flags visible, and both start as true.
        val ned = server.pairedApp("MsNed", "admin")
        val defaults = ned.client.request("GET_NOTIFICATION_PREFERENCES").expect("NOTIFICATION_PREFERENCES")
        assertTrue(defaults.flag("serverUnreachableEnabled") && defaults.flag("pluginUpdateEnabled"))
        val updated = ned.client.request("UPDATE_NOTIFICATION_PREFERENCES", flags(defaults, "pluginUpdateEnabled" to false))
            .expect("NOTIFICATION_PREFERENCES")
        assertFalse(updated.flag("pluginUpdateEnabled"))
        assertTrue(updated.flag("serverUnreachableEnabled"))
    }

    @Test
    fun `replies to a join and a death are shown to the player in game, once, unless the player muted the sender`() {
        // Replies answer the push notifications Kai's device was sent.
        val kai = server.pairedApp("MsKai")
        // The push target and the join and death flags must be set for this device to receive the
        // SERVER_EVENT pushes that replies answer.
        kai.client.request("SET_PUSH_TARGET", obj("enabled" to true, "provider" to "FCM", "token" to "fcm:MsKai-token")).expect("PUSH_TARGET_SET")
        val current = kai.client.request("GET_NOTIFICATION_PREFERENCES").expect("NOTIFICATION_PREFERENCES")
        kai.client.request("UPDATE_NOTIFICATION_PREFERENCES", flags(current, "playerFirstJoinedEnabled" to true,
            "playerJoinedEnabled" to true, "playerDiedEnabled" to true)).expect("NOTIFICATION_PREFERENCES")
        server.join("MsLea")
        // Matching "JOINED" anywhere in the type accepts any event type that contains it.
        val joined = kai.client.awaitPush("SERVER_EVENT") { it.text("playerName") == "MsLea" && "JOINED" in it.string("type") }
        val reply = kai.client.request("RESPOND_TO_JOIN_NOTIFICATION", obj("eventId" to joined.string("id"), "answer" to "JOINING_SOON"))
            .expect("JOIN_NOTIFICATION_RESPONDED")
        assertEquals("JOINING_SOON", reply.string("answer"))
        server.awaitMessage("MsLea") { "MsKai is joining you soon." in it }
        kai.client.request("RESPOND_TO_JOIN_NOTIFICATION", obj("eventId" to joined.string("id"), "answer" to "JOINING_SOON"))
            .expect("JOIN_NOTIFICATION_RESPONDED")
        // Repeating the same answer still gets a normal reply, but the player sees the in-game
        // text only once.
        assertEquals(1, server.host.messages("MsLea").count { "MsKai is joining you soon." in it })
        fun joinError(eventId: String, answer: String) = kai.client.request("RESPOND_TO_JOIN_NOTIFICATION",
            obj("eventId" to eventId, "answer" to answer)).expect("ERROR").string("code")
        // A different answer to an event that is already answered, and an unknown event id, each
        // get their own error code.
        assertEquals("JOIN_NOTIFICATION_ALREADY_ANSWERED", joinError(joined.string("id"), "NOT_JOINING_SOON"))
        assertEquals("JOIN_NOTIFICATION_UNAVAILABLE", joinError("no-such-event", "JOINING_SOON"))

        server.line("die MsLea")
        val died = kai.client.awaitPush("SERVER_EVENT") { it.text("playerName") == "MsLea" && it.string("type") == "PLAYER_DIED" }
        // phraseIndex picks a phrase within the answer kind. TEASE with index 1 produces the text
        // awaited below.
        val deathReply = kai.client.request("RESPOND_TO_DEATH_NOTIFICATION",
            obj("eventId" to died.string("id"), "answer" to "TEASE", "phraseIndex" to 1)).expect("DEATH_NOTIFICATION_RESPONDED")
        assertEquals("TEASE", deathReply.string("answer"))
        server.awaitMessage("MsLea") { "MsKai says: Maybe try not dying next time?" in it }

        // Lea mutes Kai's private messages; his next reply is refused as muted.
        val lea = server.pairedApp("MsLea")
        // Setting privateMessageEnabled to false in the player's per-player preferences for the
        // replying user is what makes later death replies from that user count as muted.
        lea.client.request("UPDATE_PLAYER_NOTIFICATION_PREFERENCES", obj("playerId" to kai.userId, "playerJoinedEnabled" to false,
            "playerLeftEnabled" to false, "playerDiedEnabled" to false, "playerKickedEnabled" to false,
            "privateMessageEnabled" to false)).expect("NOTIFICATION_PREFERENCES")
        server.line("die MsLea")
        // The id check skips the earlier death push, so the reply goes to the new event.
        val again = kai.client.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_DIED" && it.text("playerName") == "MsLea" && it.string("id") != died.string("id") }
        assertEquals("DEATH_NOTIFICATION_MUTED", kai.client.request("RESPOND_TO_DEATH_NOTIFICATION",
            obj("eventId" to again.string("id"), "answer" to "ENCOURAGE", "phraseIndex" to 0)).expect("ERROR").string("code"))
    }

    /**
     * Throws if the key is missing, so a flag missing from a reply fails the test.
     */
    private fun JsonObject.flag(key: String) = getValue(key).jsonPrimitive.boolean
    /**
     * Gives null for a missing key, so a filter using it simply does not match.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    /** An UPDATE_NOTIFICATION_PREFERENCES payload: the flags of a NOTIFICATION_PREFERENCES reply, with changes. */
    private fun flags(current: JsonObject, vararg changes: Pair<String, Any?>) = JsonObject(current + obj(*changes))

    /**
     * Looks up the muted player's per-player entry by name. single fails if the name matches zero
     * or more than one entry.
     */
    private fun ozEntry(app: AppClient) = app.request("GET_NOTIFICATION_PLAYERS", obj("query" to "MsOz")).expect("NOTIFICATION_PLAYERS")
        .getValue("players").jsonArray.map { it.jsonObject }.single { it.text("playerName") == "MsOz" }

    /**
     * Blocks until this app receives that player's death push and returns the event id.
     */
    private fun deathEvent(app: AppClient, player: String) =
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_DIED" && it.text("playerName") == player }.string("id")
}
