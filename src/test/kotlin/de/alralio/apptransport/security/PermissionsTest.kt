/*
 * Tests admin-only requests that read and change a player's permission nodes and app role, and the
 * presence watch that reports which users have the app open. Each test pairs its apps through the
 * shared test server. Changes are checked three ways: in the reply, by reading them back, and on
 * the live player or the target's connection. The permission helper picks one node's value out of
 * a PLAYER_PERMISSION_ACCESS reply.
 */
package de.alralio.apptransport.security

import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PermissionsTest {
    private val server = TestServer.shared()

    @Test
    fun `an admin app sets a player's permission and app role, which a user app may not`() {
        val admin = server.pairedApp("SeAdmin", "admin")
        val user = server.pairedApp("SeUma")
        // A user-role app is refused before any query is looked at.
        assertEquals("FORBIDDEN", user.client.request("GET_PLAYER_PERMISSION_PLAYERS").errorCode())

        // The query narrows the roster to the one matching player, which single relies on.
        val roster = admin.client.request("GET_PLAYER_PERMISSION_PLAYERS", obj("query" to "SeUma")).expect("PLAYER_PERMISSION_PLAYERS")
        val row = roster.getValue("players").jsonArray.single().jsonObject
        assertEquals(user.userId, row.string("playerId"))
        // A freshly paired player who has not been promoted has the USER role.
        assertEquals("USER", row.string("appRole"))

        val denied = admin.client.request("SET_PLAYER_PERMISSION", obj("playerId" to user.userId, "node" to "alralio.pair", "value" to "DENY"))
        assertEquals("DENY", denied.expect("PLAYER_PERMISSION_ACCESS").permission("alralio.pair"))
        assertEquals("DENY", admin.client.request("GET_PLAYER_PERMISSION_ACCESS", obj("playerId" to user.userId)).expect("PLAYER_PERMISSION_ACCESS").permission("alralio.pair"))
        // The DENY value applies to the online player's permission check, not only to the stored
        // setting.
        assertFalse(server.host.player("SeUma")!!.hasPermission("alralio.pair"))

        val promoted = admin.client.request("SET_PLAYER_APP_ROLE", obj("playerId" to user.userId, "role" to "ADMIN")).expect("PLAYER_PERMISSION_ACCESS")
        assertEquals("ADMIN", promoted.string("appRole"))
        // Promotion is pushed to the promoted user's open connection. That same connection then
        // passes the admin check without reconnecting.
        assertEquals("ADMIN", user.client.awaitPush("USER_ROLE_CHANGED").string("role"))
        user.client.request("GET_PLAYER_PERMISSION_PLAYERS").expect("PLAYER_PERMISSION_PLAYERS")
    }

    @Test
    fun `unknown players, nodes, values and roles are refused`() {
        val admin = server.pairedApp("SeAdmin", "admin")
        val target = server.pairedApp("SeOle")
        val unknown = "00000000-0000-0000-0000-000000000000"
        assertEquals("PLAYER_NOT_FOUND", admin.client.request("GET_PLAYER_PERMISSION_ACCESS", obj("playerId" to unknown)).errorCode())
        assertEquals("PLAYER_NOT_FOUND", admin.client.request("SET_PLAYER_APP_ROLE", obj("playerId" to unknown, "role" to "ADMIN")).errorCode())
        // An unknown node gets its own code, PERMISSION_NOT_FOUND.
        assertEquals("PERMISSION_NOT_FOUND", admin.client.request("SET_PLAYER_PERMISSION", obj("playerId" to target.userId, "node" to "alralio.fly", "value" to "ALLOW")).errorCode())
        // The value has to be upper case: "allow" is rejected as a payload error, not treated as
        // ALLOW.
        assertEquals("INVALID_PAYLOAD", admin.client.request("SET_PLAYER_PERMISSION", obj("playerId" to target.userId, "node" to "alralio.map", "value" to "allow")).errorCode())
        // Only the listed roles are accepted; OWNER is refused.
        assertEquals("INVALID_PAYLOAD", admin.client.request("SET_PLAYER_APP_ROLE", obj("playerId" to target.userId, "role" to "OWNER")).errorCode())
    }

    @Test
    fun `an app watches which users have the app open, not counting background queries`() {
        val watcher = server.pairedApp("SeVera")
        val watched = server.pairedApp("SeWim")
        // The reply maps each requested user id to whether that user has the app open.
        val presence = watcher.client.request("WATCH_APP_PRESENCE", obj("subscriptionId" to "se", "userIds" to listOf(watched.userId)))
            .expect("APP_PRESENCE").getValue("appOnlineByUserId").jsonObject
        assertEquals("true", presence[watched.userId].toString())
        watched.client.close()
        // Closing the watched user's connection makes the server push an update with that user
        // marked false.
        watcher.client.awaitPush("APP_PRESENCE") { it.getValue("appOnlineByUserId").jsonObject[watched.userId].toString() == "false" }
        // A connection opened as a BACKGROUND_QUERY does not count as having the app open, so a
        // fresh watch still reports false.
        server.reconnect(watched, "BACKGROUND_QUERY").use {
            val again = watcher.client.request("WATCH_APP_PRESENCE", obj("subscriptionId" to "se", "userIds" to listOf(watched.userId)))
            assertEquals("false", again.expect("APP_PRESENCE").getValue("appOnlineByUserId").jsonObject[watched.userId].toString())
            // A normal reconnection, made while the background one is still open, sends the true
            // push.
            server.reconnect(watched).use {
                watcher.client.awaitPush("APP_PRESENCE") { it.getValue("appOnlineByUserId").jsonObject[watched.userId].toString() == "true" }
            }
        }
    }

    /**
     * single fails the test if the node is missing or listed more than once.
     */
    private fun JsonObject.permission(node: String) =
        getValue("permissions").jsonArray.map { it.jsonObject }.single { it.string("node") == node }.string("value")
}
