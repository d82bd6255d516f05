/*
 * Draws the QR matrix onto a map canvas one pixel per cell, but only for the owning player while
 * isActive returns true; everyone else, and the owner once inactive, sees a blank white square.
 */
package de.alralio.plugin.bukkit.pairing

import com.google.zxing.common.BitMatrix
import java.awt.Color
import java.util.UUID
import org.bukkit.entity.Player
import org.bukkit.map.MapCanvas
import org.bukkit.map.MapRenderer
import org.bukkit.map.MapView

internal class PairingQrMapRenderer(
    private val matrix: BitMatrix,
    private val owner: UUID,
    private val isActive: () -> Boolean,
) : MapRenderer(true) {
    /**
     * The true passed to MapRenderer makes it contextual, so render runs per viewing player and
     * the owner check can differ between viewers.
     */
    override fun render(map: MapView, canvas: MapCanvas, player: Player) {
        val visible = player.uniqueId == owner && isActive()
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                canvas.setPixelColor(
                    x,
                    y,
                    if (visible && matrix[x, y]) Color.BLACK else Color.WHITE,
                )
            }
        }
    }
}
