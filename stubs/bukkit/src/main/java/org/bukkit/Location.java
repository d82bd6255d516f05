// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.lang.ref.WeakReference;
import org.bukkit.block.Block;

/**
 * This stub does not override equals or hashCode, so two Locations with the same world and
 * coordinates are unequal unless they are the same object, unlike Bukkit, which compares world,
 * coordinates, yaw and pitch.
 */
public class Location implements Cloneable {
    private WeakReference<World> world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world == null ? null : new WeakReference<>(world);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        // Once the weak reference has been cleared, this stub returns null, whereas Bukkit's
        // getWorld throws IllegalArgumentException for an unloaded world.
        return world == null ? null : world.get();
    }

    public void setWorld(World world) {
        this.world = world == null ? null : new WeakReference<>(world);
    }

    public boolean isWorldLoaded() {
        World current = getWorld();
        return current != null && Bukkit.getWorld(current.getUID()) != null;
    }

    public Block getBlock() {
        return getWorld().getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Chunk getChunk() {
        return getWorld().getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        World current = getWorld();
        return "Location{world=" + (current == null ? null : current.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
            + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
