// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    int getX();

    int getZ();

    String getWorldName();

    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    int getBlockSkyLight(int x, int y, int z);

    int getBlockEmittedLight(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    Biome getBiome(int x, int y, int z);

    double getRawBiomeTemperature(int x, int y, int z);
}
