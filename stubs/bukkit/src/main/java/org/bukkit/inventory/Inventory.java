// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    int firstEmpty();

    void clear();
}
