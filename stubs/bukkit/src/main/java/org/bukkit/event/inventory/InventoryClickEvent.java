// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int slot;
    private final ClickType click;
    private ItemStack currentItem;
    private final ItemStack cursor;
    private final int hotbarButton;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, int slot, ClickType click, ItemStack currentItem, ItemStack cursor, int hotbarButton) {
        super(whoClicked, inventory);
        this.slot = slot;
        this.click = click;
        this.currentItem = currentItem;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    /**
     * Only this event's field changes here; Bukkit writes the item into the clicked slot of the
     * open view.
     */
    public void setCurrentItem(ItemStack currentItem) {
        this.currentItem = currentItem;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public int getHotbarButton() {
        return hotbarButton;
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
