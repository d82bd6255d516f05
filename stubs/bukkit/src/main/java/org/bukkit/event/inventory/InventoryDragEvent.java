// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor;
    private ItemStack cursor;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity whoClicked, Inventory inventory, ItemStack oldCursor, ItemStack cursor) {
        super(whoClicked, inventory);
        this.oldCursor = oldCursor;
        this.cursor = cursor;
    }

    public ItemStack getOldCursor() {
        // Returns the stored stack itself, where Bukkit hands back a clone, so edits here reach
        // the event's copy.
        return oldCursor;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public final HumanEntity getWhoClicked() {
        return viewer;
    }
}
