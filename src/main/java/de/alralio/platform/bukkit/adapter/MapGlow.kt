/*
 * Picks the 4-bit glow code that a map pixel carries in bits 20-23: the colour of the light given
 * off by the strongest emitter near the surface. 0 means no glow; the client draws each other code
 * in its own colour, scaled by the pixel's light level.
 */
package de.alralio.platform.bukkit.adapter

import org.bukkit.Material

object MapGlow {
    const val NONE = 0
    const val WARM = 1
    const val LAVA = 2
    const val SOUL = 3
    const val REDSTONE = 4
    const val COOL = 5
    const val PURPLE = 6
    const val GREEN = 7
    const val PINK = 8

    /** Glow code of [material] emitting light level [emission]; a block that emits nothing has none. */
    fun of(material: Material, emission: Int): Int {
        if (emission <= 0) return NONE
        val name = material.name
        return when {
            name == "LAVA" || name == "LAVA_CAULDRON" || name == "MAGMA_BLOCK" -> LAVA
            name.startsWith("SOUL_") -> SOUL
            name.startsWith("REDSTONE_") && name != "REDSTONE_LAMP" -> REDSTONE
            name == "SEA_LANTERN" || name == "BEACON" || name == "END_ROD" || name == "CONDUIT" ||
                name == "END_GATEWAY" || name == "END_PORTAL" -> COOL
            name == "NETHER_PORTAL" || name == "CRYING_OBSIDIAN" || name == "RESPAWN_ANCHOR" ||
                name == "ENDER_CHEST" || name.contains("AMETHYST") -> PURPLE
            name == "GLOW_LICHEN" || name.startsWith("CAVE_VINES") || name == "VERDANT_FROGLIGHT" ||
                name.startsWith("SCULK") -> GREEN
            name == "PEARLESCENT_FROGLIGHT" -> PINK
            else -> WARM
        }
    }
}
