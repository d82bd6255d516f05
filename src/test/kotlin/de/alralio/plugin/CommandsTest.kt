/*
 * Runs the plugin's chat commands as players and as the console on the shared test server, and
 * checks each reply text, including refusals for missing rights, bad arguments and unknown or
 * offline players. Most checks send a command line and wait through reply, which only looks at
 * messages that arrived after that command. Pairing, revoke, ban and message tests also connect
 * AppClient sessions and watch pushes and closed connections. Two tests read the plugin's database
 * directly, one to wait for a row and one to hold a write lock. The first-admin test starts its
 * own server so that its role table starts without an admin.
 */
package de.alralio.plugin

import de.alralio.testing.AppClient
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.string
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.bukkit.inventory.meta.MapMeta
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 2–13: every `/alralio` subcommand and `/msg`, each with a refusal its code checks. */
class CommandsTest {
    private val server get() = TestServer.shared()

    /** Runs a command as a player (or the console for null) and waits for a reply holding [expected]. */
    private fun reply(player: String?, command: String, expected: String): String {
        // Null selects the console log; the same reader is used before and after the command so
        // that the counts line up.
        val read = { if (player == null) server.host.consoleMessages() else server.host.messages(player) }
        // Counting first and later dropping that many lines means an older identical message
        // cannot satisfy the wait.
        val before = read().size
        // Player commands are sent through the host's "as <player>" line; console commands go as
        // written.
        server.line(if (player == null) command else "as $player $command")
        // awaitValue keeps polling while firstOrNull gives null; on failure the error lists every
        // line received since the command.
        return runCatching { TestServer.awaitValue { read().drop(before).firstOrNull { expected in it } } }
            .getOrElse { throw AssertionError("no \"$expected\" after \"$command\"; got ${read().drop(before)}") }
    }

    @Test
    fun `alralio alone shows status and usage, status shows the endpoint, an unknown subcommand shows usage`() {
        server.join("PlRoot")
        val root = server.asPlayer("PlRoot", "alralio")
        // The bare command reports the endpoint with the server's port and its certificate
        // fingerprint.
        assertTrue(root.any { "running at wss://127.0.0.1:${server.port}/alralio" in it && server.fingerprint in it }, "$root")
        val usage = root.single { "Usage: /alralio <" in it }
        assertTrue("status" in usage && "version" in usage && "block" in usage, usage)
        // A player's usage line must omit the admin subcommands, which the console's usage line
        // below does list.
        assertFalse("ban" in usage || "host" in usage, "admin subcommands offered to a player: $usage")
        assertTrue(server.console("alralio").single { "Usage:" in it }.let { "host" in it && "ban" in it })
        reply("PlRoot", "alralio status", "running at wss://127.0.0.1:${server.port}/alralio")
        reply("PlRoot", "alralio frobnicate", "Usage: /alralio <")
        // The mc alias reaches the same version subcommand.
        reply("PlRoot", "mc version", "AlraLio version")
        // "s" must complete to status alone and "bl" to block alone; sorting makes the comparison
        // independent of order.
        assertEquals(listOf("block", "status"), server.host.tabComplete("PlRoot", "alralio s").plus(server.host.tabComplete("PlRoot", "alralio bl")).sorted())
        // Admin-only ban is not completed for a player without the admin role.
        assertEquals(emptyList(), server.host.tabComplete("PlRoot", "alralio ba"), "no ban for a player")
    }

    @Test
    fun `version names the installed version and the website`() {
        server.join("PlVersion")
        // Read from the loaded plugin, so the check follows whichever version is built.
        val version = server.host.plugin().description.version
        val lines = server.asPlayer("PlVersion", "alralio version")
        assertTrue(lines.any { "AlraLio version $version" in it }, "$lines")
        assertTrue(lines.any { "https://project.example/" in it }, "$lines")
    }

    @Test
    fun `pair gives a QR map or a manual code, a player cannot pair another or as admin`() {
        val app = server.pairedApp("PlPair")
        // Pairing through pairedApp hands the player the QR map, which the console log records.
        assertTrue(server.host.consoleMessages().any { "Pairing map given to PlPair" in it })
        app.client.close()
        reply("PlPair", "alralio pair", "Hold the map in your hand and scan the QR code")
        // The QR pairing leaves a map item in the player's inventory.
        assertTrue(server.host.player("PlPair")!!.inventory.contents.any { it?.itemMeta is MapMeta })
        // The manual code message includes the host and port the app must enter.
        reply("PlPair", "alralio pair manually", "and the server address 127.0.0.1:${server.port}")
        server.join("PlPairOther")
        reply("PlPair", "alralio pair PlPairOther", "Only admins can pair the app for another player.")
        reply("PlPair", "alralio pair PlPair admin", "Only admins can pair a device with the admin role.")
        reply("PlPair", "alralio pair PlPair owner", "Unknown role.")
        // The console names an offline player and gets the online-player hint.
        reply(null, "alralio pair PlNobodyPair", "Name a player who is online")
    }

    /** Starts a manual pairing for the player and pairs an app with the code; returns the app and its device id. */
    private fun manuallyPairedApp(player: String, deviceName: String): Pair<AppClient, String> {
        // Joins first, because reply reads this player's messages.
        server.join(player)
        // Takes the token after "code " up to the next space, provided " and" follows it; !! fails
        // the test when the message has no such code.
        val code = Regex("code (\\S+) and").find(reply(player, "alralio pair manually", "enter the code"))!!.groupValues[1]
        val app = AppClient(server.port, server.fingerprint)
        app.hello()
        val complete = app.pair(code, name = deviceName)
        // A manually paired device completes pairing unapproved and must wait for the player's
        // decision.
        assertFalse(complete.getValue("approved").jsonPrimitive.boolean, "a manual device waits for approval")
        server.awaitMessage(player) { "The device $deviceName asks to pair" in it }
        // The device id comes from the pairing completion reply.
        return app to complete.string("deviceId")
    }

    @Test
    fun `approve and deny settle a manually paired device, others' devices only for admins`() {
        val (phone, _) = manuallyPairedApp("PlApprove", "Approve phone")
        server.join("PlApproveOther")
        // A plain player cannot approve another player's device and has nothing of their own to
        // deny.
        reply("PlApproveOther", "alralio approve PlApprove", "Only admins can approve devices of other players.")
        reply("PlApproveOther", "alralio deny", "PlApproveOther has no device waiting for approval.")
        reply("PlApprove", "alralio approve", "Device Approve phone approved.")
        // Approval is pushed to the waiting app with approved set to true.
        assertTrue(phone.awaitPush("PAIRING_APPROVED").getValue("approved").jsonPrimitive.boolean)
        // Only an approved device is served an ordinary request.
        assertTrue(phone.request("GET_ONLINE_PLAYERS").type.name == "ONLINE_PLAYERS", "an approved device is served")
        phone.close()

        val (tablet, _) = manuallyPairedApp("PlApprove", "Deny tablet")
        reply("PlApprove", "alralio deny", "Device Deny tablet denied.")
        // Denial uses the same push type, with approved set to false.
        assertFalse(tablet.awaitPush("PAIRING_APPROVED").getValue("approved").jsonPrimitive.boolean)
        tablet.close()
    }

    @Test
    fun `role gives an online player an app role, only admins may`() {
        server.join("PlRole")
        server.join("PlRoleOther")
        reply("PlRoleOther", "alralio role PlRole admin", "Only admins can change app roles.")
        // The console is allowed, so the role name and then the player's presence are what get
        // checked.
        reply(null, "alralio role PlRole boss", "Unknown role.")
        reply(null, "alralio role PlNobodyRole admin", "PlNobodyRole is not online.")
        reply(null, "alralio role PlRole admin", "PlRole now has the app role admin.")
        // After the grant, the player's usage line lists the admin subcommands.
        assertTrue(server.asPlayer("PlRole", "alralio").single { "Usage:" in it }.let { "ban" in it && "host" in it })
        // Granting the same role again reports no change.
        reply(null, "alralio role PlRole admin", "PlRole already has the app role admin.")
        reply(null, "alralio role PlRole user", "PlRole now has the app role user.")
        // After demotion the player is refused like any other non-admin.
        reply("PlRole", "alralio role PlRoleOther admin", "Only admins can change app roles.")
    }

    @Test
    fun `an op who joins a server with no admin becomes its first admin, also while another connection writes`() {
        // Its own server, so no earlier test has already made anyone an admin.
        val own = TestServer.start("first-admin")
        try {
            own.database { db ->
                // Holds the write lock while the claim runs, as the join's other writes do for a moment.
                db.autoCommit = false
                // WHERE 0 matches no row, so the later commit leaves the table unchanged.
                db.createStatement().use { it.executeUpdate("UPDATE user_roles SET role = role WHERE 0") }
                own.line("op PlFirstAdmin")
                own.line("join PlFirstAdmin")
                // The op joins while the lock is held for two seconds, so the first-admin grant
                // must wait for the lock or retry.
                Thread.sleep(2_000)
                db.commit()
            }
            TestServer.awaitValue {
                // takeIf turns "no ADMIN row yet" into null, which keeps awaitValue polling.
                own.database { db -> db.createStatement().use { it.executeQuery("SELECT 1 FROM user_roles WHERE role = 'ADMIN'").next().takeIf { admin -> admin } } }
            }
            // "already has" shows the joining op was made admin without any command.
            own.line("as PlFirstAdmin alralio role PlFirstAdmin admin")
            own.awaitMessage("PlFirstAdmin") { "PlFirstAdmin already has the app role admin." in it }
        } finally {
            own.stop()
        }
    }

    @Test
    fun `revoke unpairs all of one's devices after confirmation, only players can`() {
        // The console has no devices of its own, so revoke is refused there.
        reply(null, "alralio revoke", "Only players can unpair their devices.")
        val app = server.pairedApp("PlRevoke")
        // The first "revoke confirm" only warns and shows the device count; the same command sent
        // a second time carries it out.
        reply("PlRevoke", "alralio revoke confirm", "This unpairs all of your devices from AlraLio (devices: 1).")
        reply("PlRevoke", "alralio revoke confirm", "Devices unpaired: 1.")
        app.client.awaitClose()
        // The old device keys no longer authenticate after the revoke; use closes the probe
        // client.
        assertEquals("ERROR", AppClient(server.port, server.fingerprint).use { it.hello(); it.authenticate(app.deviceId, app.keys).type.name })
        reply("PlRevoke", "alralio revoke", "You have no paired devices.")
    }

    @Test
    fun `ban unpairs and refuses a player until unban, unknown players and non-admins are refused`() {
        val app = server.pairedApp("PlBan")
        reply(null, "alralio ban PlNobodyBan", "Unknown player: PlNobodyBan")
        reply("PlBan", "alralio ban PlBan", "Only admins can ban players.")
        // The ban also unpairs the player's devices; the one paired app is counted.
        reply(null, "alralio ban PlBan", "PlBan is now banned from AlraLio. Devices unpaired: 1.")
        server.awaitMessage("PlBan") { "You have been banned from AlraLio" in it }
        // The banned player's app connection is closed by the server.
        app.client.awaitClose()
        // A banned player cannot start a new pairing.
        reply("PlBan", "alralio pair", "You are banned from AlraLio and cannot pair the app.")
        reply(null, "alralio ban PlBan", "PlBan is already banned.")
        reply(null, "alralio unban PlBan", "PlBan is no longer banned.")
        server.awaitMessage("PlBan") { "Your AlraLio ban has been lifted" in it }
        // Unbanning a player who is not banned is refused.
        reply(null, "alralio unban PlBan", "PlBan is not banned.")
    }

    @Test
    fun `msg and alralio msg reach the player in game and their app, unknown players and bad arguments are refused`() {
        server.join("PlMsgFrom")
        val app = server.pairedApp("PlMsgTo")
        server.line("as PlMsgFrom msg PlMsgTo hello over there")
        server.awaitMessage("PlMsgTo") { "hello over there" in it && "PlMsgFrom" in it }
        val push = app.client.awaitPush("PRIVATE_MESSAGE")
        // The push is addressed to the recipient app's user id.
        assertEquals(app.userId, push.string("recipientUserId"))
        // The plain text must not appear anywhere in the push payload.
        assertFalse("hello over there" in push.toString(), "the app gets the message encrypted")
        server.line("as PlMsgFrom alralio msg PlMsgTo second one")
        server.awaitMessage("PlMsgTo") { "second one" in it }
        reply("PlMsgFrom", "msg PlNobodyMsg hi", "Unknown player: PlNobodyMsg")
        reply("PlMsgFrom", "msg PlMsgTo", "Usage: /msg <player> <message>")
        reply("PlMsgFrom", "alralio msg PlMsgTo", "Usage: /alralio msg <player> <message>")
        // Each usage line names the command form that was typed: msg, alralio msg or mc msg.
        reply("PlMsgFrom", "mc msg PlMsgTo", "Usage: /mc msg <player> <message>")
        reply(null, "msg PlMsgTo hi", "Only players can send private messages.")
    }

    @Test
    fun `notify sends an alert to a linked player, then waits out its cooldown, it needs the permission`() {
        val app = server.pairedApp("PlNotifyTo")
        server.join("PlNotifyFrom")
        // Before op the player lacks the alert permission.
        reply("PlNotifyFrom", "alralio notify PlNotifyTo hi", "You are not allowed to send alerts.")
        server.console("op PlNotifyFrom")
        // A recipient without a message text gets the usage line.
        reply("PlNotifyFrom", "alralio notify PlNotifyTo", "Usage: /alralio notify")
        reply("PlNotifyFrom", "alralio notify PlNotifyTo dinner is ready", "Alert sent to 1 recipients.")
        server.awaitMessage("PlNotifyTo") { "PlNotifyFrom" in it && "dinner is ready" in it }
        // A second alert right after the first is held back by the cooldown.
        reply("PlNotifyFrom", "alralio notify PlNotifyTo again", "Please wait a moment")
        app.client.close()
    }

    @Test
    fun `block lists, blocks and unblocks, blocked players get no private message, no self-block`() {
        server.join("PlBlocker")
        server.join("PlBlocked")
        // A join reaches the known-player directory a little later; only known players can be blocked.
        TestServer.awaitValue {
            server.database { db ->
                db.prepareStatement("SELECT 1 FROM known_players WHERE username = 'PlBlocked'").use { it.executeQuery().next().takeIf { known -> known } }
            }
        }
        // The block list starts empty; self, unknown and duplicate blocks are each refused.
        reply("PlBlocker", "alralio block", "You have not blocked anyone.")
        reply("PlBlocker", "alralio block PlBlocker", "You cannot block yourself.")
        reply("PlBlocker", "alralio block PlNobodyBlock", "Unknown player: PlNobodyBlock")
        reply("PlBlocker", "alralio block PlBlocked", "PlBlocked is now blocked.")
        reply("PlBlocker", "alralio block", "Blocked players: PlBlocked")
        reply("PlBlocker", "alralio block PlBlocked", "PlBlocked is already blocked.")
        // A blocked recipient cannot be sent a private message.
        reply("PlBlocker", "msg PlBlocked hi", "You cannot send messages to PlBlocked.")
        reply("PlBlocker", "alralio unblock PlBlocked", "PlBlocked is no longer blocked.")
        reply("PlBlocker", "alralio unblock PlBlocked", "PlBlocked is not blocked.")
        // The console cannot block because it is not a player.
        reply(null, "alralio block PlBlocked", "Only players can block other players.")
    }

    @Test
    fun `linked lists the players with a paired device`() {
        server.join("PlLinked")
        // Not listed before pairing, so the later listing comes from the paired device.
        assertFalse(server.console("alralio linked").any { "- PlLinked" in it })
        server.pairedApp("PlLinked").client.close()
        val lines = server.console("alralio linked")
        assertTrue(lines.any { "Players with a linked app" in it } && lines.any { it.endsWith("- PlLinked") }, "$lines")
    }

    @Test
    fun `host shows and replaces the address after confirmation, only admins, only valid addresses`() {
        server.join("PlHost")
        reply("PlHost", "alralio host 10.0.0.1", "Only admins can set the server address.")
        reply(null, "alralio host", "The app connects to 127.0.0.1:${server.port}")
        reply(null, "alralio host not_a_host!", "not_a_host! is not a valid address.")
        // Without confirm it only shows the replacement; the port is kept from the current
        // address.
        reply(null, "alralio host 127.0.0.1", "This replaces the current address 127.0.0.1:${server.port} with 127.0.0.1.")
        // With confirm the new host is stored together with the existing port.
        reply(null, "alralio host 127.0.0.1 confirm", "Server address saved. The app now connects to 127.0.0.1:${server.port}")
        // The saved host is written to the plugin's config file.
        assertTrue("127.0.0.1" in server.dir.resolve("plugins/AlraLio/config.yml").toFile().readText())
    }
}
