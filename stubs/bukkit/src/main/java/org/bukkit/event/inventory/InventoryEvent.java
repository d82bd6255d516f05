// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    protected final HumanEntity viewer;
    protected final Inventory inventory;

    public InventoryEvent(HumanEntity viewer, Inventory inventory) {
        this.viewer = viewer;
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
