/*
 * Picks the 4-bit tint index that a map pixel of a biome-tinted material carries in bits 12-15.
 * Each tint group (water, grass, foliage; see MapMaterialRaster.tintGroup) has its own palette of
 * up to 16 colours on the client, so an index only has a meaning within its group. Index 0 is the
 * group's default colour, which also covers biomes from other namespaces (data packs).
 */
package de.alralio.platform.bukkit.adapter

import org.bukkit.Material
import org.bukkit.NamespacedKey

object MapBiomeTint {
    // Water palette.
    private const val WATER_DEFAULT = 0
    private const val WATER_WARM = 1
    private const val WATER_LUKEWARM = 2
    private const val WATER_COLD = 3
    private const val WATER_FROZEN = 4
    private const val WATER_SWAMP = 5
    private const val WATER_MANGROVE_SWAMP = 6
    private const val WATER_MEADOW = 7
    private const val WATER_CHERRY_GROVE = 8
    private const val WATER_PALE_GARDEN = 9

    // Grass and foliage palettes share the biome indexes 0..11.
    private const val TEMPERATE = 0
    private const val JUNGLE = 1
    private const val SWAMP = 2
    private const val MANGROVE_SWAMP = 3
    private const val DARK_FOREST = 4
    private const val BIRCH_FOREST = 5
    private const val BADLANDS = 6
    private const val DRY = 7
    private const val COLD = 8
    private const val SNOWY = 9
    private const val MEADOW = 10
    private const val PALE_GARDEN = 11

    // Foliage only: leaves whose colour does not follow the biome.
    private const val FOLIAGE_SPRUCE = 12
    private const val FOLIAGE_BIRCH = 13
    private const val FOLIAGE_MANGROVE = 14
    private const val FOLIAGE_CHERRY = 15

    /** Tint index of water in [biome]. */
    fun water(biome: NamespacedKey): Int {
        if (biome.namespace != NamespacedKey.MINECRAFT) return WATER_DEFAULT
        val name = biome.key
        return when {
            name == "warm_ocean" -> WATER_WARM
            name == "lukewarm_ocean" || name == "deep_lukewarm_ocean" -> WATER_LUKEWARM
            name == "frozen_ocean" || name == "deep_frozen_ocean" || name == "frozen_river" -> WATER_FROZEN
            name == "cold_ocean" || name == "deep_cold_ocean" || name.startsWith("snowy_") ||
                name == "ice_spikes" || name == "grove" || name.endsWith("_peaks") -> WATER_COLD
            name == "swamp" -> WATER_SWAMP
            name == "mangrove_swamp" -> WATER_MANGROVE_SWAMP
            name == "meadow" -> WATER_MEADOW
            name == "cherry_grove" -> WATER_CHERRY_GROVE
            name == "pale_garden" -> WATER_PALE_GARDEN
            else -> WATER_DEFAULT
        }
    }

    /**
     * Tint index of grass ([foliage] false) or biome-coloured leaves ([foliage] true) in [biome].
     * Both palettes use the same biome indexes; the client keeps separate colours where grass and
     * foliage differ, such as in swamps and badlands.
     */
    fun vegetation(biome: NamespacedKey, foliage: Boolean): Int {
        if (biome.namespace != NamespacedKey.MINECRAFT) return TEMPERATE
        val name = biome.key
        return when {
            name.contains("jungle") -> JUNGLE
            name == "mangrove_swamp" -> MANGROVE_SWAMP
            name == "swamp" -> SWAMP
            // Only the grass of a dark forest is darkened; its leaves have the plain forest colour.
            name == "dark_forest" -> if (foliage) TEMPERATE else DARK_FOREST
            name.contains("birch_forest") -> BIRCH_FOREST
            name.contains("badlands") -> BADLANDS
            name.contains("savanna") || name == "desert" || name == "nether_wastes" ||
                name == "soul_sand_valley" || name == "crimson_forest" || name == "warped_forest" ||
                name == "basalt_deltas" -> DRY
            name.startsWith("snowy_") || name.startsWith("frozen_") || name == "deep_frozen_ocean" ||
                name == "ice_spikes" || name == "grove" || name.endsWith("_peaks") -> SNOWY
            name.contains("taiga") || name.startsWith("windswept_") || name == "stony_shore" ||
                name.startsWith("cold_") || name == "deep_cold_ocean" -> COLD
            name == "meadow" || name == "cherry_grove" -> MEADOW
            name == "pale_garden" -> PALE_GARDEN
            else -> TEMPERATE
        }
    }

    /** Tint index for leaves that keep one colour in every biome, or null for biome-coloured leaves. */
    fun fixedFoliage(material: Material): Int? =
        when (material.name) {
            "SPRUCE_LEAVES" -> FOLIAGE_SPRUCE
            "BIRCH_LEAVES" -> FOLIAGE_BIRCH
            "MANGROVE_LEAVES" -> FOLIAGE_MANGROVE
            "CHERRY_LEAVES" -> FOLIAGE_CHERRY
            "PALE_OAK_LEAVES" -> PALE_GARDEN
            else -> null
        }
}
