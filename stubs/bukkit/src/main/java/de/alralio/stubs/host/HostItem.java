// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public final class HostItem implements Item {
    private final UUID uniqueId = UUID.randomUUID();
    private final HostWorld world;
    private final Location location;
    private volatile ItemStack itemStack;
    private volatile boolean removed;

    HostItem(HostWorld world, Location location, ItemStack itemStack) {
        this.world = world;
        this.location = location.clone();
        this.itemStack = itemStack;
    }

    @Override
    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.itemStack = stack;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return EntityType.ITEM;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /**
     * The position never changes after spawning, so the item does not fall or drift, unlike a real
     * dropped item entity.
     */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Server getServer() {
        return org.bukkit.Bukkit.getServer();
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public String toString() {
        return "HostItem{" + itemStack + "}";
    }
}
