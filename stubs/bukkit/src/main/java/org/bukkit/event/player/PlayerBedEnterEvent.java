// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    private final Block bed;
    /**
     * Bukkit works out cancellation from a bed-enter result and a use-bed setting, but this stub
     * keeps a plain flag that starts false.
     */
    private boolean cancelled;

    public PlayerBedEnterEvent(Player who, Block bed) {
        super(who);
        this.bed = bed;
    }

    public Block getBed() {
        return bed;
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
