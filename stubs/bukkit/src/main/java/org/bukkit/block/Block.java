// Stand-in for the Bukkit API, written for this project.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    byte getLightFromSky();

    byte getLightFromBlocks();

    double getTemperature();

    double getHumidity();

    Biome getBiome();
}
