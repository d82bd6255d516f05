// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.util.Locale;

/**
 * Only a few dozen materials are listed, and solidity is a fixed flag on each constant. Bukkit's
 * Material has a constant for every item and block in the game, so a material that is missing here
 * cannot be used in tests built on this stub.
 */
public enum Material implements Keyed {
    AIR(false), CAVE_AIR(false), VOID_AIR(false),
    STONE(true), GRANITE(true), DIORITE(true), ANDESITE(true), TUFF(true), DEEPSLATE(true), BEDROCK(true),
    DIRT(true), GRASS_BLOCK(true), COARSE_DIRT(true), PODZOL(true), ROOTED_DIRT(true), MUD(true), MYCELIUM(true),
    SAND(true), RED_SAND(true), GRAVEL(true), CLAY(true), SANDSTONE(true), RED_SANDSTONE(true),
    TERRACOTTA(true), WHITE_TERRACOTTA(true), ORANGE_TERRACOTTA(true), RED_TERRACOTTA(true), BROWN_TERRACOTTA(true),
    YELLOW_TERRACOTTA(true),
    COAL_ORE(true), DEEPSLATE_COAL_ORE(true), IRON_ORE(true), DEEPSLATE_IRON_ORE(true), COPPER_ORE(true),
    DEEPSLATE_COPPER_ORE(true), GOLD_ORE(true), DEEPSLATE_GOLD_ORE(true), REDSTONE_ORE(true), DEEPSLATE_REDSTONE_ORE(true),
    LAPIS_ORE(true), DEEPSLATE_LAPIS_ORE(true), DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), EMERALD_ORE(true),
    DEEPSLATE_EMERALD_ORE(true),
    OBSIDIAN(true), CALCITE(true), SMOOTH_BASALT(true), DRIPSTONE_BLOCK(true), POINTED_DRIPSTONE(false),
    AMETHYST_BLOCK(true), BUDDING_AMETHYST(true), MOSS_BLOCK(true), SCULK(true), MOSSY_COBBLESTONE(true),
    INFESTED_STONE(true), INFESTED_DEEPSLATE(true), RAW_IRON_BLOCK(true), RAW_COPPER_BLOCK(true),
    SNOW(false), SNOW_BLOCK(true), POWDER_SNOW(false), ICE(true), FROSTED_ICE(true), PACKED_ICE(true), BLUE_ICE(true),
    WATER(false), LAVA(false), SHORT_GRASS(false), TALL_GRASS(false), OAK_LEAVES(true),
    MAP(false), FILLED_MAP(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isBlock() {
        return this != MAP && this != FILLED_MAP;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
