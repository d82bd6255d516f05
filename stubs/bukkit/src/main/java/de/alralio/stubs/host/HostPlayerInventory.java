// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 the hotbar), boots, leggings, chestplate, helmet (36-39) and the off hand (40). */
public final class HostPlayerInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    private final ItemStack[] slots = new ItemStack[41];
    private volatile int heldItemSlot;
    private volatile HumanEntity holder;

    void holder(HumanEntity holder) {
        this.holder = holder;
    }

    @Override
    public synchronized int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        // The given stack is stored as it is, so a later change to that stack shows in the slot.
        // Bukkit copies the item into the server's own stack on setItem.
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < STORAGE; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(switch (slot) {
            case HAND -> heldItemSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        }));
    }

    @Override
    public HumanEntity getHolder() {
        return holder;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
