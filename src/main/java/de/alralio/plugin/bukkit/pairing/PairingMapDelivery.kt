/*
 * Gives a player a temporary pairing map built by PairingMapItemFactory from a BitMatrix, keeps it
 * inside their inventory until it expires or is withdrawn, and then blanks it. A caller first gets
 * a ticket from prepare and then passes that same ticket to deliver; a later prepare for the same
 * player replaces the earlier ticket. authorize checks a grant while its map is live, and withdraw
 * cancels the expiry task, removes every copy of the map and repaints it white. The event handlers
 * stop the map from being dropped, moved, swapped, framed or stored, and delete stray copies found
 * in the world.
 */
package de.alralio.plugin.bukkit.pairing

import com.google.zxing.common.BitMatrix

import de.alralio.plugin.bukkit.localization.MinecraftMessages

import java.awt.Color
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.ItemSpawnEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerSwapHandItemsEvent
import org.bukkit.event.world.EntitiesLoadEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.MapMeta
import org.bukkit.map.MapCanvas
import org.bukkit.map.MapRenderer
import org.bukkit.map.MapView
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask

class PairingMapDelivery internal constructor(
    private val plugin: JavaPlugin,
    private val itemFactory: PairingMapItemFactory = PairingMapItemFactory(plugin)
) : Listener {
    /**
     * Player UUID to the newest ticket from prepare; deliver removes it, so a ticket works at most
     * once and only the latest one counts.
     */
    private val tickets = mutableMapOf<UUID, UUID>()
    /**
     * Player UUID to the grant id of that player's current map, used by cancel and close to find
     * what to withdraw.
     */
    private val deliveredGrants = mutableMapOf<UUID, String>()
    /**
     * Grant id to the live Delivery; authorize updates entries through computeIfPresent, so
     * checking and claiming happen atomically for each grant.
     */
    private val deliveries = ConcurrentHashMap<String, Delivery>()

    /**
     * cancel drops any earlier ticket, withdraws any earlier delivery and clears leftover pairing
     * maps before the new ticket is issued.
     */
    fun prepare(target: Player): UUID {
        cancel(target)
        val ticket = UUID.randomUUID()
        tickets[target.uniqueId] = ticket
        return ticket
    }

    fun deliver(target: Player, ticket: UUID, grantId: String, expiresAt: Instant, matrix: BitMatrix): Boolean {
        // A missing or replaced ticket fails here, and the ticket is consumed even if the checks
        // below fail.
        if (tickets[target.uniqueId] != ticket) return false
        tickets.remove(target.uniqueId)
        // Uses !isBefore, so an expiresAt equal to the current instant already counts as expired.
        if (!target.isOnline || target.isDead || !Instant.now().isBefore(expiresAt)) return false

        val inventory = target.inventory
        // firstEmpty returns -1 when every slot is taken.
        val emptySlot = inventory.firstEmpty()
        if (emptySlot < 0) {
            MinecraftMessages.send(target, "pair.inventory_full")
            return false
        }
        // The callback calls authorize with completing=false, so it only asks whether the grant is
        // still live and unclaimed and never claims it.
        val item = itemFactory.create(target.world, matrix, target.uniqueId, { authorize(grantId, false) }, target.locale)
        val map = checkNotNull((item.itemMeta as MapMeta).mapView)
        // Place the map in the hotbar; if the free slot is outside it, take the held slot instead
        val selectedSlot = if (emptySlot <= 8) emptySlot else inventory.heldItemSlot
        // Runs one tick after delivery and then every 5 ticks; once expired it calls withdraw,
        // which also cancels this task.
        val task = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            if (!Instant.now().isBefore(expiresAt)) {
                withdraw(grantId)
                MinecraftMessages.send(target, "pair.map_expired")
            }
        }, 1L, 5L)
        // The delivery is registered before the item is placed.
        deliveries[grantId] = Delivery(target, map, expiresAt, task)
        deliveredGrants[target.uniqueId] = grantId
        // Example: free slot 20 and held slot 3 move the item in slot 3 to slot 20 and put the map
        // in slot 3; free slot 5 leaves both as they are.
        if (emptySlot != selectedSlot) {
            inventory.setItem(emptySlot, inventory.getItem(selectedSlot))
        }
        inventory.setItem(selectedSlot, item)
        MinecraftMessages.send(target, "pair.map_scan")
        return true
    }

    /**
     * Returns true only for a known grant that has not expired and is unclaimed; with
     * completing=true it also marks the grant claimed, so a second completing call returns false.
     */
    fun authorize(grantId: String, completing: Boolean): Boolean {
        var valid = false
        deliveries.computeIfPresent(grantId) { _, delivery ->
            if (Instant.now().isBefore(delivery.expiresAt) && !delivery.claimed) {
                valid = true
                if (completing) delivery.claimed = true
            }
            delivery
        }
        return valid
    }

    fun withdraw(grantId: String) {
        // The entry is removed first, so a repeated withdraw for the same grant returns at once.
        val delivery = deliveries.remove(grantId) ?: return
        val action = Runnable {
            // The two-argument remove clears the player's entry only if it still points to this
            // grant, so a newer delivery for the same player is kept.
            deliveredGrants.remove(delivery.target.uniqueId, grantId)
            delivery.task.cancel()
            val map = delivery.map
            removeMaps(delivery.target, map.id)
            // The renderers are copied to a list before removal so the collection is not changed
            // while it is being iterated; the blank renderer then paints any surviving copy white.
            map.renderers.toList().forEach(map::removeRenderer)
            map.addRenderer(BlankPairingMapRenderer)
            if (delivery.target.isOnline) delivery.target.sendMap(map)
        }
        // When called off the primary thread, the cleanup is scheduled to run on it on a later
        // tick.
        if (plugin.server.isPrimaryThread) action.run() else plugin.server.scheduler.runTask(plugin, action)
    }

    fun close() {
        tickets.clear()
        // The values are copied first because withdraw can remove entries from deliveredGrants;
        // the sweep after it removes pairing maps with any id.
        deliveredGrants.values.toList().forEach(::withdraw)
        purgeOnlineInventories()
    }

    /**
     * Also clears dropped pairing-map items and maps in item frames in every loaded world.
     */
    fun purgeLoadedMaps() {
        purgeOnlineInventories()
        plugin.server.worlds.forEach { world ->
            world.getEntitiesByClasses(Item::class.java, ItemFrame::class.java).forEach(::removeMapEntity)
        }
    }

    private fun purgeOnlineInventories() {
        plugin.server.onlinePlayers.forEach { removeMaps(it) }
    }

    private fun cancel(player: Player) {
        tickets.remove(player.uniqueId)
        deliveredGrants[player.uniqueId]?.let(::withdraw)
        removeMaps(player)
    }

    /**
     * With a null mapId any pairing map matches, otherwise only the one with that map id; the
     * cursor item is checked as well.
     */
    private fun removeMaps(player: Player, mapId: Int? = null) {
        for (slot in 0 until player.inventory.size) {
            if (matchesMap(mapId, player.inventory.getItem(slot))) player.inventory.setItem(slot, null)
        }
        if (matchesMap(mapId, player.itemOnCursor)) player.setItemOnCursor(null)
    }

    private fun matchesMap(mapId: Int?, item: ItemStack?): Boolean =
        itemFactory.isPairingMap(item) && (mapId == null || (item != null && itemFactory.mapId(item) == mapId))

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDeath(event: PlayerDeathEvent) {
        // The maps are taken out of the death drops so they never land in the world.
        event.drops.removeIf(itemFactory::isPairingMap)
        cancel(event.entity)
    }

    /**
     * Quit, join and respawn all reset the player's pairing state, so a map never outlasts a
     * session or a death.
     */
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) = cancel(event.player)

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) = cancel(event.player)

    @EventHandler
    fun onRespawn(event: PlayerRespawnEvent) = cancel(event.player)

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDrop(event: PlayerDropItemEvent) {
        if (itemFactory.isPairingMap(event.itemDrop.itemStack)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickup(event: EntityPickupItemEvent) {
        if (!itemFactory.isPairingMap(event.item.itemStack)) return
        // A pairing map that is being picked up is deleted instead of being taken.
        event.isCancelled = true
        event.item.remove()
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onSpawn(event: ItemSpawnEvent) {
        // Pairing maps are never allowed to spawn as item entities.
        if (itemFactory.isPairingMap(event.entity.itemStack)) event.isCancelled = true
    }

    @EventHandler
    fun onEntitiesLoad(event: EntitiesLoadEvent) = event.entities.forEach(::removeMapEntity)

    private fun removeMapEntity(entity: Entity) {
        when (entity) {
            is Item -> if (itemFactory.isPairingMap(entity.itemStack)) entity.remove()
            is ItemFrame -> if (itemFactory.isPairingMap(entity.item)) entity.setItem(ItemStack(Material.AIR), false)
        }
    }

    @EventHandler(ignoreCancelled = true)
    fun onInventoryOpen(event: InventoryOpenEvent) {
        val inventory = event.inventory
        // Only the player's own inventory is skipped; any other container has its pairing maps
        // removed when it is opened.
        if (inventory === event.player.inventory) return
        for (slot in 0 until inventory.size) {
            if (itemFactory.isPairingMap(inventory.getItem(slot))) inventory.setItem(slot, null)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        // Cancels when the clicked item or cursor is a pairing map, when a number key targets a
        // hotbar slot holding one (hotbarButton is -1 without a number key), or when a
        // swap-offhand click would move one out of the off hand.
        if (itemFactory.isPairingMap(event.currentItem) || itemFactory.isPairingMap(event.cursor) ||
            event.hotbarButton >= 0 && itemFactory.isPairingMap(player.inventory.getItem(event.hotbarButton)) ||
            event.click == ClickType.SWAP_OFFHAND && itemFactory.isPairingMap(player.inventory.itemInOffHand)
        ) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onDrag(event: InventoryDragEvent) {
        // Blocks dragging whenever a pairing map is on the cursor.
        if (itemFactory.isPairingMap(event.oldCursor)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onSwap(event: PlayerSwapHandItemsEvent) {
        if (itemFactory.isPairingMap(event.mainHandItem) || itemFactory.isPairingMap(event.offHandItem)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onInteractEntity(event: PlayerInteractEntityEvent) {
        // Blocks using a held pairing map on an entity, such as putting it into an item frame.
        if (itemFactory.isPairingMap(event.player.inventory.getItem(event.hand))) event.isCancelled = true
    }

    /**
     * claimed is only set from inside authorize's computeIfPresent.
     */
    private data class Delivery(
        val target: Player,
        val map: MapView,
        val expiresAt: Instant,
        val task: BukkitTask,
        var claimed: Boolean = false
    )

    /**
     * Fills the whole 128 by 128 map canvas with white.
     */
    private object BlankPairingMapRenderer : MapRenderer() {
        override fun render(map: MapView, canvas: MapCanvas, player: Player) {
            for (x in 0 until 128) {
                for (y in 0 until 128) canvas.setPixelColor(x, y, Color.WHITE)
            }
        }
    }
}
