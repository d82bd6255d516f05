// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    public InventoryOpenEvent(HumanEntity player, Inventory inventory) {
        super(player, inventory);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public final HumanEntity getPlayer() {
        return viewer;
    }
}
