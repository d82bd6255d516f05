/*
 * Checks how game activity leaves the plugin: live SERVER_EVENT, chat and player-state pushes to a
 * paired app, the stored event and chat history, a planned push notification in central's log,
 * per-player kill and block counters in the database, and the rules that keep the pairing map with
 * its owner. Events come either from test-server commands or from Bukkit events built in the test
 * and fired on the main thread through fire. Where an event needs a world or entity the test host
 * does not give, a java.lang.reflect.Proxy answers the methods named in its when and returns null
 * for every other method. The counter test runs its own server, because only its stop flushes the
 * counts.
 */
package de.alralio.plugin

import de.alralio.testing.AppClient
import de.alralio.testing.DeviceKeys
import de.alralio.testing.TestServer
import de.alralio.testing.expect
import de.alralio.testing.obj
import de.alralio.testing.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Enemy
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.PlayerAdvancementDoneEvent
import org.bukkit.event.player.PlayerBedEnterEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerLevelChangeEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.MapMeta
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 14–18: what happens in game, as the app and the player see it. */
class GameEventsTest {
    private val server get() = TestServer.shared()

    /**
     * !! fails the test when the player is not online.
     */
    private fun uuid(name: String) = server.host.player(name)!!.uniqueId.toString()

    /** Fires an event on the main thread, as the server would, and returns it. */
    private fun <T : Event> fire(event: T): T = server.host.onMainThread { Bukkit.getPluginManager().callEvent(event); event }

    /**
     * getValue throws when the payload has no details object.
     */
    private fun JsonObject.details(): JsonObject = getValue("details").jsonObject

    @Test
    fun `game events are recorded and sent live to a connected app`() {
        val app = server.pairedApp("PlWatcher").client
        server.join("PlEvent")
        val id = uuid("PlEvent")
        // The first join of a new player is reported as PLAYER_FIRST_JOINED with that player's id.
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_FIRST_JOINED" && it["playerId"]?.jsonPrimitive?.content == id }
        server.console("gamemode creative PlEvent")
        val gameMode = app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_GAME_MODE_CHANGED" && it.string("playerName") == "PlEvent" }
        assertEquals("CREATIVE", gameMode.details().string("gameMode"))
        // The second name is the killer, which details reports as killerId together with the death
        // message.
        server.line("die PlEvent PlWatcher")
        val death = app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_DIED" && it.string("playerName") == "PlEvent" }
        assertEquals(uuid("PlWatcher"), death.details().string("killerId"))
        assertTrue("PlEvent was slain by PlWatcher" in death.details().string("deathMessage"), "$death")
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_RESPAWNED" && it.string("playerName") == "PlEvent" }
        val player = server.host.player("PlEvent")!!
        // Proxy world: getName gives world_nether and hashCode gives 0 so it can be hashed; every
        // other method returns null.
        val nether = Proxy.newProxyInstance(World::class.java.classLoader, arrayOf(World::class.java)) { _, method, _ ->
            when (method.name) { "getName" -> "world_nether"; "hashCode" -> 0; else -> null }
        } as World
        // The second argument is the world the player left, so fromWorld must be world_nether.
        fire(PlayerChangedWorldEvent(player, nether))
        assertEquals("world_nether", app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_CHANGED_WORLD" }.details().string("fromWorld"))
        // The lambda supplies the advancement's key, which is reported as the string
        // minecraft:story/mine_stone.
        fire(PlayerAdvancementDoneEvent(player) { NamespacedKey.minecraft("story/mine_stone") })
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_ADVANCEMENT" && it.details().string("advancement") == "minecraft:story/mine_stone" }
        fire(PlayerLevelChangeEvent(player, 4, 5))
        // A change from level 4 to 5 is reported with newLevel 5, read as text.
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_LEVEL_CHANGED" && it.details().string("newLevel") == "5" }
        server.line("chat PlEvent anyone here?")
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_CHAT" && it.string("playerName") == "PlEvent" }
        server.console("save-all")
        app.awaitPush("SERVER_EVENT") { it.string("type") == "WORLD_SAVED" && it.string("worldName") == "world" }
        server.console("weather rain")
        // Rain first, so the switch to clear is a real change and reports toWeatherState false.
        server.console("weather clear")
        app.awaitPush("SERVER_EVENT") { it.string("type") == "WEATHER_CHANGED" && it.details().string("toWeatherState") == "false" }
        server.console("kick PlEvent Too loud")
        val kick = app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_KICKED" && it.string("playerName") == "PlEvent" }
        assertEquals("Too loud", kick.details().string("reason"))
        // After the kick, a separate PLAYER_LEFT event follows.
        app.awaitPush("SERVER_EVENT") { it.string("type") == "PLAYER_LEFT" && it.string("playerName") == "PlEvent" }

        val page = app.request("GET_SERVER_EVENTS", obj("playerId" to id)).expect("SERVER_EVENTS_PAGE")
        val types = page.getValue("events").jsonArray.map { it.jsonObject.string("type") }
        // containsAll ignores order and any other recorded events; the login attempt is stored but
        // was never awaited live.
        assertTrue(types.containsAll(listOf("PLAYER_LOGIN_ATTEMPTED", "PLAYER_FIRST_JOINED", "PLAYER_GAME_MODE_CHANGED", "PLAYER_DIED",
            "PLAYER_CHANGED_WORLD", "PLAYER_CHAT", "PLAYER_KICKED", "PLAYER_LEFT")), "$types")
        // Filtering by type alone must still find the start of the shared server.
        val started = app.request("GET_SERVER_EVENTS", obj("eventTypes" to listOf("SERVER_STARTED"))).expect("SERVER_EVENTS_PAGE")
        assertTrue(started.getValue("events").jsonArray.isNotEmpty(), "the start is recorded: $started")
        app.close()
    }

    @Test
    fun `a death is planned as a push notification for the devices that want it`() {
        val paired = server.pairedApp("PlPushee")
        val app = paired.client
        // The device must register a push target before anything can be planned for it.
        app.request("SET_PUSH_TARGET", obj("enabled" to true, "provider" to "FCM", "token" to "token-PlPushee")).expect("PUSH_TARGET_SET")
        // Every preference is false except player deaths, so only the death below should plan a
        // push.
        app.request("UPDATE_NOTIFICATION_PREFERENCES", obj(
            "serverStartedEnabled" to false, "serverStoppedEnabled" to false, "playerJoinedEnabled" to false,
            "playerLeftEnabled" to false, "playerDiedEnabled" to true, "playerKickedEnabled" to false,
            "privateMessageEnabled" to false, "customAlertEnabled" to false,
        )).expect("NOTIFICATION_PREFERENCES")
        server.join("PlPushDies")
        server.line("die PlPushDies")
        // Central logs planned pushes with the device id and provider; awaitLine gives null when
        // 30 s pass without a match.
        val push = TestServer.central.awaitLine({ it.startsWith("push ") && "${paired.deviceId}/FCM" in it }, java.time.Duration.ofSeconds(30))
        // On failure the message shows central's last ten lines.
        assertTrue(push != null, TestServer.central.lines().takeLast(10).joinToString("\n"))
        app.close()
    }

    @Test
    fun `game chat reaches the app and app chat reaches the game`() {
        val app = server.pairedApp("PlChatApp")
        server.join("PlChatter")
        server.line("chat PlChatter hello app")
        val chat = app.client.awaitPush("CHAT_MESSAGE") { it.string("text") == "hello app" }
        assertEquals("PlChatter", chat.string("senderUsername"))
        // App chat appears in game under the app user's name.
        app.client.request("SEND_CHAT_MESSAGE", obj("text" to "hello game"))
        server.awaitMessage("PlChatter") { "hello game" in it && "PlChatApp" in it }
        // The history holds both directions of chat.
        val history = app.client.request("GET_CHAT_HISTORY").expect("CHAT_HISTORY_PAGE")
        val texts = history.getValue("messages").jsonArray.map { it.jsonObject.string("text") }
        assertTrue(texts.containsAll(listOf("hello app", "hello game")), "$texts")
        app.client.close()
    }

    @Test
    fun `mob kills and block activity are counted and flushed at stop, past days are rolled up`() {
        // Own server: its stop flushes the counters, and that must not end the shared server.
        val own = TestServer.start("kills")
        try {
            val yesterday = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1).toString()
            // Waits until the start has rolled up yesterday's (UTC) metrics; takeIf gives null
            // while the count is 0, so polling continues.
            TestServer.awaitValue { own.database { db ->
                db.createStatement().executeQuery("SELECT COUNT(*) FROM daily_metric_rollups WHERE server_day = '$yesterday'").getInt(1).takeIf { it > 0 }
            } }
            own.join("PlHunter")
            val hunter = own.host.player("PlHunter")!!
            // Builds a LivingEntity proxy that also implements the given marker interfaces, so
            // type checks on Enemy or ArmorStand succeed; killer may be null.
            fun kill(type: EntityType, killer: Player?, vararg kinds: Class<*>) = own.host.onMainThread {
                val mob = Proxy.newProxyInstance(LivingEntity::class.java.classLoader, arrayOf(LivingEntity::class.java, *kinds)) { _, method, _ ->
                    when (method.name) { "getType" -> type; "getKiller" -> killer; "getWorld" -> hunter.world; "getLocation" -> hunter.location; "hashCode" -> 0; else -> null }
                } as LivingEntity
                // A death with no damage source, no drops and 0 experience.
                Bukkit.getPluginManager().callEvent(EntityDeathEvent(mob, null, mutableListOf(), 0))
            }
            kill(EntityType.ZOMBIE, hunter, Enemy::class.java)
            kill(EntityType.ZOMBIE, hunter, Enemy::class.java)
            kill(EntityType.ZOMBIE, null, Enemy::class.java)
            kill(EntityType.ARMOR_STAND, hunter, ArmorStand::class.java)
            // Expected: the two zombies killed by the hunter count as hostile, giving ZOMBIE:1:2.
            // The killer-less zombie and the armor stand add nothing, and the wither appears only
            // in boss_kills.
            kill(EntityType.WITHER, hunter, Enemy::class.java)
            val block = hunter.location.block
            own.host.onMainThread {
                Bukkit.getPluginManager().callEvent(BlockBreakEvent(block, hunter))
                Bukkit.getPluginManager().callEvent(BlockBreakEvent(block, hunter))
                Bukkit.getPluginManager().callEvent(BlockPlaceEvent(block, ItemStack(Material.DIRT), hunter))
                // Two breaks and one place are counted; the cancelled break is not, giving 2:1.
                Bukkit.getPluginManager().callEvent(BlockBreakEvent(block, hunter).apply { isCancelled = true })
            }
            val id = hunter.uniqueId.toString()
            // Stops before reading, because the stop is what writes the counters to the database.
            own.stop()
            own.database { db ->
                fun rows(sql: String) = db.prepareStatement(sql).use { it.setString(1, id); it.executeQuery().use { r -> buildList { while (r.next()) add(r.getString(1)) } } }
                assertEquals(listOf("ZOMBIE:1:2"), rows("SELECT mob_type || ':' || hostile || ':' || SUM(count) FROM mob_kill_buckets WHERE player_id = ? GROUP BY mob_type, hostile"))
                assertEquals(listOf("WITHER"), rows("SELECT mob_type FROM boss_kills WHERE player_id = ?"))
                assertEquals(listOf("2:1"), rows("SELECT SUM(broken) || ':' || SUM(placed) FROM block_activity_intervals WHERE player_id = ?"))
            }
        } finally {
            // Also stops the server when a failure happened before the stop above.
            own.stop()
        }
    }

    @Test
    fun `live player state reaches the app - sleep, damage, weather, underground`() {
        val app = server.pairedApp("PlLive").client
        server.join("PlSleeper")
        val id = uuid("PlSleeper")
        val player = server.host.player("PlSleeper")!!
        // The player is marked sleeping before the event, so the push reports isSleeping true.
        player.setSleeping(true)
        fire(PlayerBedEnterEvent(player, player.location.block))
        assertTrue(app.awaitPush("PLAYER_SLEEP_STATE") { it.string("playerId") == id }.getValue("isSleeping").jsonPrimitive.boolean)
        player.setSleeping(false)

        fire(EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, null, 0.0))
        // Zero damage first: only the 3.0 hit may produce a PLAYER_DAMAGE push.
        fire(EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, null, 3.0))
        app.awaitPush("PLAYER_DAMAGE") { it.string("playerId") == id }
        // Counts every received push for this player to show the zero-damage event sent none.
        assertEquals(1, app.received.count { it.type.name == "PLAYER_DAMAGE" && id in it.payload }, "no damage push for zero damage")

        server.console("weather thunder")
        try {
            val weather = app.awaitPush("PLAYER_WEATHER_STATE") { it.string("playerId") == id && it.getValue("isThundering").jsonPrimitive.boolean }
            assertTrue(weather.string("precipitation") != "NONE", "$weather")
        } finally {
            // Clears the weather even on failure, so the shared server does not keep the storm.
            server.console("weather clear")
        }

        val surface = server.host.world().getHighestBlockYAt(player.location.blockX, player.location.blockZ)
        // Teleports 20 blocks below the highest block at the player's column, so the player ends
        // up underground.
        server.console("tp PlSleeper ${player.location.blockX} ${surface - 20} ${player.location.blockZ}")
        app.awaitPush("PLAYER_UNDERGROUND_STATE") { it.string("playerId") == id && it.getValue("isUnderground").jsonPrimitive.boolean }
        app.close()
    }

    @Test
    fun `the pairing map cannot leave its owner and dies with them`() {
        // Afterwards the player holds the pairing map, which the next lines rely on.
        val secret = server.qrSecret("PlMapper")
        val player = server.host.player("PlMapper")!!
        val map = player.inventory.contents.first { it?.itemMeta is MapMeta }!!
        // Dropping needs an Item entity, so the stack is wrapped in a proxy; only the map's drop
        // is cancelled.
        assertTrue(fire(PlayerDropItemEvent(player, proxyItem(map))).isCancelled, "the map cannot be dropped")
        assertFalse(fire(PlayerDropItemEvent(player, proxyItem(ItemStack(Material.DIRT)))).isCancelled, "other items can")
        assertTrue(fire(InventoryClickEvent(player, player.inventory, 0, ClickType.LEFT, map, null, -1)).isCancelled, "the map cannot be moved")

        server.line("die PlMapper")
        // Dying removes the map from the inventory, and it is not left as a dropped item.
        assertTrue(player.inventory.contents.none { it?.itemMeta is MapMeta }, "the map is gone after death")
        assertTrue(server.host.world().entities.none { (it as? Item)?.itemStack?.itemMeta is MapMeta }, "the map was not dropped")
        val app = AppClient(server.port, server.fingerprint)
        app.hello()
        // A fresh app with new keys offers the dead player's secret.
        val refused = app.request("PAIR_DEVICE_REQUEST", obj(
            "pairingSecret" to secret, "deviceName" to "Late phone", "devicePublicKey" to DeviceKeys().publicKey,
            "deviceEncryptionKeyId" to 1, "deviceEncryptionPublicKey" to DeviceKeys().encryptionPublicKey,
        ))
        assertEquals("ERROR", refused.type.name, "the dead player's pairing map no longer pairs: ${refused.payload}")
        app.close()
    }

    /**
     * Proxy Item: getItemStack returns the given stack and hashCode gives 0; every other method
     * returns null.
     */
    private fun proxyItem(stack: ItemStack): Item =
        Proxy.newProxyInstance(Item::class.java.classLoader, arrayOf(Item::class.java)) { _, method, _ ->
            when (method.name) { "getItemStack" -> stack; "hashCode" -> 0; else -> null }
        } as Item
}
