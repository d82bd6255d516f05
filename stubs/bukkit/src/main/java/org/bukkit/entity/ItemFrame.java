// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    ItemStack getItem();

    void setItem(ItemStack item);

    void setItem(ItemStack item, boolean playSound);
}
