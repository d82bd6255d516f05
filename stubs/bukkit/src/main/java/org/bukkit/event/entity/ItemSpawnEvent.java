// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public ItemSpawnEvent(Item spawnee) {
        super(spawnee);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }
}
