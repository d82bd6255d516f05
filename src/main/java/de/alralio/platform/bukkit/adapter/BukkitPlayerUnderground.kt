/*
 * Gathers the block facts used to decide whether a player is underground in the Overworld. These
 * are the sky light at the eye, the depth below the motion-blocking surface, and counts of solid
 * and natural-terrain blocks in the column above the eye. `of` walks upward from just above the
 * eye, counting as it goes. It hands those numbers, plus the previous underground state, to
 * `PlayerUnderground.resolve`, which makes the decision. `naturalTerrain` is built once, when the
 * object initialises, from Bukkit tags and an extra material list.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.domain.player.PlayerUnderground
import org.bukkit.HeightMap
import org.bukkit.Material
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.entity.Player

/**
 * Reads the Overworld geometry facts needed to recognize an enclosed subterranean player.
 */
object BukkitPlayerUnderground {
    /// Upper bound on the blocks scanned above the player's eye.
    private const val MAXIMUM_SCANNED_BLOCKS = 96

    /// Natural materials that count as cave ceiling terrain.
    private val naturalTerrain: Set<Material> =
        buildSet {
            // Every material in these tags is added. The set removes any material that appears in
            // more than one tag.
            listOf(
                Tag.BASE_STONE_OVERWORLD,
                Tag.DIRT,
                Tag.SAND,
                Tag.TERRACOTTA,
                Tag.COAL_ORES,
                Tag.IRON_ORES,
                Tag.COPPER_ORES,
                Tag.GOLD_ORES,
                Tag.REDSTONE_ORES,
                Tag.LAPIS_ORES,
                Tag.DIAMOND_ORES,
                Tag.EMERALD_ORES,
            ).forEach { tag -> addAll(tag.values) }
            // These are natural blocks outside the tags above that still count as cave ceiling.
            addAll(
                listOf(
                    Material.GRAVEL,
                    Material.CLAY,
                    Material.BEDROCK,
                    Material.OBSIDIAN,
                    Material.CALCITE,
                    Material.SMOOTH_BASALT,
                    Material.DRIPSTONE_BLOCK,
                    Material.POINTED_DRIPSTONE,
                    Material.AMETHYST_BLOCK,
                    Material.BUDDING_AMETHYST,
                    Material.MOSS_BLOCK,
                    Material.SCULK,
                    Material.SANDSTONE,
                    Material.RED_SANDSTONE,
                    Material.SNOW_BLOCK,
                    Material.POWDER_SNOW,
                    Material.ICE,
                    Material.PACKED_ICE,
                    Material.BLUE_ICE,
                    Material.RAW_IRON_BLOCK,
                    Material.RAW_COPPER_BLOCK,
                    Material.MOSSY_COBBLESTONE,
                    Material.INFESTED_STONE,
                    Material.INFESTED_DEEPSLATE,
                ),
            )
        }

    /**
     * Returns whether the player's eye is in lightless enclosed Overworld geometry.
     *
     * Non-Overworld dimensions always return false.
     */
    fun of(player: Player, wasUnderground: Boolean): Boolean {
        val world = player.world
        // The Nether and the End return false before any block is read.
        if (world.environment != World.Environment.NORMAL) return false
        val eye = player.eyeLocation.block
        // With this heightmap, leaves are ignored, so a tree canopy does not raise the surface.
        val surface = world.getHighestBlockYAt(eye.x, eye.z, HeightMap.MOTION_BLOCKING_NO_LEAVES)
        var solid = 0
        var natural = 0
        // The eye block itself is not counted; the scan starts one block above it.
        var y = eye.y + 1
        // The scan stops at the surface, after 96 blocks, or at the 12th solid block. For example,
        // eye y=40 and surface 70 scans at most y 41..70, and stops sooner once 12 solids are
        // found. If the surface is at or below the eye, nothing is scanned and both counts stay 0.
        while (y <= surface && y - eye.y <= MAXIMUM_SCANNED_BLOCKS && solid < 12) {
            val type = world.getBlockAt(eye.x, y, eye.z).type
            if (type.isSolid) {
                solid++
                if (type in naturalTerrain) natural++
            }
            y++
        }
        // Depth is `surface - eye.y`, which is negative when the eye is above the surface. For the
        // example above it is 30.
        return PlayerUnderground.resolve(true, eye.lightFromSky.toInt(), surface - eye.y, natural, solid, wasUnderground)
    }
}
