/*
 * Builds filled-map items that show a pairing QR code, and later recognizes them by a marker
 * stored in the item's persistent data. create sets up a locked map view whose only renderer is a
 * PairingQrMapRenderer, then tags the item with the pairing_map key. isPairingMap and mapId check
 * for that same key, so they recognize only items that create produced. The two-argument
 * isPairingMap compares map view ids and is false for untagged items or items without a view.
 */
package de.alralio.plugin.bukkit.pairing

import com.google.zxing.common.BitMatrix
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import java.util.UUID
import org.bukkit.ChatColor
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.MapMeta
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin

internal class PairingMapItemFactory(private val plugin: JavaPlugin) {
    private val pairingMapKey = NamespacedKey(plugin, "pairing_map")

    fun create(world: World, matrix: BitMatrix, owner: UUID, isActive: () -> Boolean, locale: String? = null): ItemStack {
        val mapView = plugin.server.createMap(world)
        mapView.isTrackingPosition = false
        mapView.isUnlimitedTracking = false
        mapView.isLocked = true
        // Copy the renderer list first so removing renderers does not alter the list being
        // iterated; afterwards the QR renderer is the only one drawing.
        mapView.renderers.toList().forEach(mapView::removeRenderer)
        mapView.addRenderer(PairingQrMapRenderer(matrix, owner, isActive))

        val item = ItemStack(Material.FILLED_MAP)
        val meta = item.itemMeta as? MapMeta
            ?: throw IllegalArgumentException("Filled maps must expose MapMeta.")
        meta.mapView = mapView
        meta.setDisplayName("${ChatColor.AQUA}${MinecraftMessages.text(locale, "pair.map_name")}")
        meta.lore = listOf(
            "${ChatColor.GRAY}${MinecraftMessages.text(locale, "pair.map_lore_scan")}",
            "${ChatColor.YELLOW}${MinecraftMessages.text(locale, "pair.map_lore_expiry")}",
        )
        // The byte 1 is only a marker: the lookups test presence with has and never read the
        // value.
        meta.persistentDataContainer.set(pairingMapKey, PersistentDataType.BYTE, 1)
        item.itemMeta = meta
        return item
    }

    fun isPairingMap(item: ItemStack?): Boolean =
        item?.itemMeta?.persistentDataContainer?.has(pairingMapKey, PersistentDataType.BYTE) == true

    fun mapId(item: ItemStack): Int? {
        val meta = item.itemMeta as? MapMeta ?: return null
        if (!meta.persistentDataContainer.has(pairingMapKey, PersistentDataType.BYTE)) return null
        return if (meta.hasMapView()) {
            @Suppress("DEPRECATION")
            meta.mapView?.id
        } else {
            null
        }
    }

    /**
     * mapId returns null for untagged or viewless items, and null never equals an Int, so those
     * give false.
     */
    fun isPairingMap(item: ItemStack, mapId: Int): Boolean = mapId(item) == mapId
}
