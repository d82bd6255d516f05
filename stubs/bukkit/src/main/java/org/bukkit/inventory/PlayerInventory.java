// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getItem(EquipmentSlot slot);

    HumanEntity getHolder();
}
