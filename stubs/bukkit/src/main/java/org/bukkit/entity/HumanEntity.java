// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    String getName();

    PlayerInventory getInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isSleeping();
}
