// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Declares no handler list and no two-argument constructor defaulting to HAND, unlike Bukkit's
 * event.
 */
public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity rightClicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEntityEvent(Player who, Entity rightClicked, EquipmentSlot hand) {
        super(who);
        this.rightClicked = rightClicked;
        this.hand = hand;
    }

    public Entity getRightClicked() {
        return rightClicked;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
