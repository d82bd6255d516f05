// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.block.Biome;

/** The overworld's terrain: gentle hills of grass over dirt, stone and deepslate, with water below sea level. */
final class Terrain {
    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    static final int SEA_LEVEL = 63;
    static final int WATER_TOP = SEA_LEVEL - 1;

    private Terrain() {
    }

    /** The y of the top solid block of the ground. */
    static int surface(int x, int z) {
        return 64 + (int) Math.round(3 * Math.sin(x / 24.0) + 3 * Math.cos(z / 32.0));
    }

    static boolean hasPlant(int x, int z) {
        return surface(x, z) > WATER_TOP && Math.floorMod(hash(x, 0, z), 7) == 0;
    }

    static Material blockAt(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return Material.VOID_AIR;
        }
        int surface = surface(x, z);
        boolean underwater = surface < WATER_TOP;
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y > surface) {
            if (y <= WATER_TOP) {
                return Material.WATER;
            }
            return y == surface + 1 && hasPlant(x, z) ? Material.SHORT_GRASS : Material.AIR;
        }
        if (y == surface) {
            return underwater ? Material.SAND : Material.GRASS_BLOCK;
        }
        if (y > surface - 4) {
            return underwater ? Material.SAND : Material.DIRT;
        }
        boolean deep = y < 0;
        int roll = Math.floorMod(hash(x, y, z), 400);
        if (roll < 4) {
            return deep ? Material.DEEPSLATE_COAL_ORE : Material.COAL_ORE;
        }
        if (roll < 6) {
            return deep ? Material.DEEPSLATE_IRON_ORE : Material.IRON_ORE;
        }
        if (roll < 7 && y < 16) {
            return deep ? Material.DEEPSLATE_DIAMOND_ORE : Material.DIAMOND_ORE;
        }
        return deep ? Material.DEEPSLATE : Material.STONE;
    }

    static int highestY(int x, int z, HeightMap heightMap) {
        int top = Math.max(surface(x, z), WATER_TOP);
        if (heightMap == HeightMap.WORLD_SURFACE && hasPlant(x, z)) {
            return top + 1;
        }
        return top;
    }

    static Biome biome(int x, int z) {
        return surface(x, z) < WATER_TOP - 2 ? Biome.OCEAN : Biome.PLAINS;
    }

    static double temperature(int x, int z) {
        return biome(x, z) == Biome.OCEAN ? 0.5 : 0.8;
    }

    static double humidity(int x, int z) {
        return biome(x, z) == Biome.OCEAN ? 0.5 : 0.4;
    }

    static int skyLight(int x, int y, int z) {
        return y > surface(x, z) ? 15 : 0;
    }

    static int emittedLight(Material material) {
        return material == Material.LAVA ? 15 : 0;
    }

    /** The base colour the vanilla map palette gives a material. */
    static int mapColor(Material material) {
        switch (material) {
            case AIR, CAVE_AIR, VOID_AIR:
                return 0x000000;
            case GRASS_BLOCK:
                return 0x7FB238;
            case SHORT_GRASS, TALL_GRASS, OAK_LEAVES, MOSS_BLOCK:
                return 0x007C00;
            case SAND, SANDSTONE:
                return 0xF7E9A3;
            case DIRT, COARSE_DIRT, ROOTED_DIRT:
                return 0x976D4D;
            case WATER:
                return 0x4040FF;
            case LAVA:
                return 0xFF0000;
            case SNOW, SNOW_BLOCK, POWDER_SNOW:
                return 0xFFFFFF;
            case ICE, FROSTED_ICE, PACKED_ICE, BLUE_ICE:
                return 0xA0A0FF;
            case CLAY:
                return 0xA4A8B8;
            case DEEPSLATE, DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_DIAMOND_ORE:
                return 0x646464;
            default:
                return 0x707070;
        }
    }

    private static int hash(int x, int y, int z) {
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        return h ^ (h >>> 15);
    }
}
