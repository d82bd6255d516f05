/*
 * Exercises the favourite and blocked player lists over the app protocol against one TestServer,
 * with each test pairing its own users and checking every answer by its reply type through expect.
 * Favourites are set from one session and read from a second session of the same device opened
 * with reconnect. Blocks are checked for the push to that second session, for the removal of an
 * existing favourite and for the refusal codes. The two extension functions at the end turn list
 * payloads into plain id lists for the assertions.
 */
package de.alralio.apptransport.messaging

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jobs 30 and 31: the app user's favourite and blocked players. */
class PlayersListsTest {
    private val server = TestServer.shared()

    @AfterTest
    fun leave() = server.quitAll("Ms")

    @Test
    fun `favourites are set, read back in another session and shown in the online-players widget`() {
        val fay = server.pairedApp("MsFay")
        val gil = server.pairedApp("MsGil").userId
        // Setting a favourite answers with the whole resulting list, not just the changed entry.
        val set = fay.client.request("SET_FAVORITE_PLAYER", obj("playerId" to gil, "isFavorite" to true)).expect("FAVORITE_PLAYERS")
        assertEquals(listOf(gil), set.ids())
        val other = server.reconnect(fay)
        assertEquals(listOf(gil), other.request("GET_FAVORITE_PLAYERS").expect("FAVORITE_PLAYERS").ids())
        val widget = other.request("GET_ONLINE_PLAYERS_WIDGET").expect("ONLINE_PLAYERS_WIDGET")
        // The widget counts favourites whether or not they are online; the favourite user is still
        // connected here, so the online list holds that player's name.
        assertEquals("1", widget.getValue("favoritesTotal").jsonPrimitive.content)
        assertEquals(listOf("MsGil"), widget.getValue("favoritesOnline").jsonArray.map { it.jsonObject.string("playerName") })

        val cleared = fay.client.request("SET_FAVORITE_PLAYER", obj("playerId" to gil, "isFavorite" to false)).expect("FAVORITE_PLAYERS")
        assertEquals(emptyList(), cleared.ids())
        other.close()
    }

    @Test
    fun `blocking lists the player for all the user's sessions, drops the favourite, and refuses self and unknown players`() {
        val hal = server.pairedApp("MsHal")
        val ivy = server.pairedApp("MsIvy").userId
        val other = server.reconnect(hal)
        // This favourite exists so that the block below can be seen to remove it.
        hal.client.request("SET_FAVORITE_PLAYER", obj("playerId" to ivy, "isFavorite" to true)).expect("FAVORITE_PLAYERS")

        val blocked = hal.client.request("SET_PLAYER_BLOCKED", obj("playerId" to ivy, "blocked" to true)).expect("BLOCKED_PLAYERS")
        assertEquals(listOf(ivy), blocked.blockedIds())
        // The second session learns of the block by push, without asking for it.
        assertTrue(other.awaitPush("BLOCKED_PLAYERS") { it.blockedIds() == listOf(ivy) }.isNotEmpty())
        assertEquals(listOf(ivy), other.request("GET_BLOCKED_PLAYERS").expect("BLOCKED_PLAYERS").blockedIds())
        // Blocking removed the favourite set above, so the favourite list comes back empty.
        assertEquals(emptyList(), hal.client.request("GET_FAVORITE_PLAYERS").expect("FAVORITE_PLAYERS").ids())

        fun error(playerId: String) =
            hal.client.request("SET_PLAYER_BLOCKED", obj("playerId" to playerId, "blocked" to true)).expect("ERROR").string("code")
        // Blocking one's own user id is a payload error, while an id that matches no player has
        // its own code.
        assertEquals("INVALID_PAYLOAD", error(hal.userId))
        assertEquals("PLAYER_BLOCK_UNKNOWN_PLAYER", error("00000000-0000-0000-0000-00000000abcd"))

        val unblocked = hal.client.request("SET_PLAYER_BLOCKED", obj("playerId" to ivy, "blocked" to false)).expect("BLOCKED_PLAYERS")
        assertEquals(emptyList(), unblocked.blockedIds())
        other.awaitPush("BLOCKED_PLAYERS") { it.blockedIds().isEmpty() }
        other.close()
    }

    // An empty list is the payload's default and is left out of the JSON.
    private fun JsonObject.ids() = this["playerIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
    /**
     * Blocked players come as objects rather than bare ids, so only their playerId field is taken.
     */
    private fun JsonObject.blockedIds() = this["players"]?.jsonArray.orEmpty().map { it.jsonObject.string("playerId") }
}
