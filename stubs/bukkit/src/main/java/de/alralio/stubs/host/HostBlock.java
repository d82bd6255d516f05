// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A block of the overworld, answered from the terrain. */
final class HostBlock implements Block {
    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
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
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return Terrain.blockAt(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return new HostBlockData(getType());
    }

    @Override
    public byte getLightFromSky() {
        return (byte) Terrain.skyLight(x, y, z);
    }

    /**
     * Gives the light that the block's own material emits, unlike Bukkit, where this is the light
     * reaching the block from nearby light sources.
     */
    @Override
    public byte getLightFromBlocks() {
        return (byte) Terrain.emittedLight(getType());
    }

    @Override
    public double getTemperature() {
        return Terrain.temperature(x, z);
    }

    @Override
    public double getHumidity() {
        return Terrain.humidity(x, z);
    }

    @Override
    public Biome getBiome() {
        return Terrain.biome(x, z);
    }

    @Override
    public String toString() {
        return "HostBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
