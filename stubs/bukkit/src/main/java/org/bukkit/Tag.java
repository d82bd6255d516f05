// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    /**
     * Each tag here is a fixed set built in this stub, whereas Bukkit gets every tag from the
     * server through Bukkit.getTag, so its members follow the game's data.
     */
    Tag<Material> BASE_STONE_OVERWORLD = new MaterialTag("base_stone_overworld",
        Material.STONE, Material.GRANITE, Material.DIORITE, Material.ANDESITE, Material.TUFF, Material.DEEPSLATE);
    Tag<Material> DIRT = new MaterialTag("dirt", Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL,
        Material.COARSE_DIRT, Material.MYCELIUM, Material.ROOTED_DIRT, Material.MOSS_BLOCK, Material.MUD);
    Tag<Material> SAND = new MaterialTag("sand", Material.SAND, Material.RED_SAND);
    /**
     * Bukkit's terracotta tag covers plain terracotta and all sixteen dyed kinds; this one holds
     * only six.
     */
    Tag<Material> TERRACOTTA = new MaterialTag("terracotta", Material.TERRACOTTA, Material.WHITE_TERRACOTTA,
        Material.ORANGE_TERRACOTTA, Material.RED_TERRACOTTA, Material.BROWN_TERRACOTTA, Material.YELLOW_TERRACOTTA);
    Tag<Material> COAL_ORES = new MaterialTag("coal_ores", Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE);
    Tag<Material> IRON_ORES = new MaterialTag("iron_ores", Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE);
    Tag<Material> COPPER_ORES = new MaterialTag("copper_ores", Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE);
    Tag<Material> GOLD_ORES = new MaterialTag("gold_ores", Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE);
    Tag<Material> REDSTONE_ORES = new MaterialTag("redstone_ores", Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE);
    Tag<Material> LAPIS_ORES = new MaterialTag("lapis_ores", Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE);
    Tag<Material> DIAMOND_ORES = new MaterialTag("diamond_ores", Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE);
    Tag<Material> EMERALD_ORES = new MaterialTag("emerald_ores", Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE);

    boolean isTagged(T item);

    Set<T> getValues();
}
