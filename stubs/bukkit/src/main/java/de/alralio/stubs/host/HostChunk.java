// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/** A 16x16 column of the overworld; its snapshots read the same terrain. */
final class HostChunk implements Chunk {
    private final HostWorld world;
    private final int x;
    private final int z;

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public ChunkSnapshot getChunkSnapshot() {
        return getChunkSnapshot(true, false, false);
    }

    /**
     * Ignores includeMaxblocky, so getHighestBlockYAt answers on every snapshot, unlike
     * CraftBukkit, which throws IllegalStateException there when the snapshot was made without its
     * height map.
     */
    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain) {
        return new Snapshot(world.getName(), x, z, includeBiome || includeBiomeTempRain);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostChunk that && that.world == world && that.x == x && that.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.hashCode() + x) + z;
    }

    @Override
    public String toString() {
        return "HostChunk{" + world.getName() + "," + x + "," + z + "}";
    }

    private record Snapshot(String worldName, int chunkX, int chunkZ, boolean biomes) implements ChunkSnapshot {
        @Override
        public int getX() {
            return chunkX;
        }

        @Override
        public int getZ() {
            return chunkZ;
        }

        @Override
        public String getWorldName() {
            return worldName;
        }

        private int worldX(int localX) {
            check(localX);
            return (chunkX << 4) + localX;
        }

        private int worldZ(int localZ) {
            check(localZ);
            return (chunkZ << 4) + localZ;
        }

        private static void check(int local) {
            if (local < 0 || local > 15) {
                throw new IllegalArgumentException("x/z out of range (expected 0-15, got " + local + ")");
            }
        }

        @Override
        public Material getBlockType(int x, int y, int z) {
            return Terrain.blockAt(worldX(x), y, worldZ(z));
        }

        @Override
        public BlockData getBlockData(int x, int y, int z) {
            return new HostBlockData(getBlockType(x, y, z));
        }

        @Override
        public int getBlockSkyLight(int x, int y, int z) {
            return Terrain.skyLight(worldX(x), y, worldZ(z));
        }

        @Override
        public int getBlockEmittedLight(int x, int y, int z) {
            return Terrain.emittedLight(getBlockType(x, y, z));
        }

        @Override
        public int getHighestBlockYAt(int x, int z) {
            return Terrain.highestY(worldX(x), worldZ(z), HeightMap.WORLD_SURFACE);
        }

        @Override
        public Biome getBiome(int x, int y, int z) {
            if (!biomes) {
                throw new IllegalStateException("ChunkSnapshot created without biome. Please call getSnapshot with includeBiome=true");
            }
            return Terrain.biome(worldX(x), worldZ(z));
        }

        @Override
        public double getRawBiomeTemperature(int x, int y, int z) {
            if (!biomes) {
                throw new IllegalStateException("ChunkSnapshot created without biome. Please call getSnapshot with includeBiome=true");
            }
            return Terrain.temperature(worldX(x), worldZ(z));
        }
    }
}
