// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    ChunkSnapshot getChunkSnapshot();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain);

    boolean isLoaded();
}
