// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private final Block bed;
    private final boolean setSpawn;
    private boolean cancelled;

    public PlayerBedLeaveEvent(Player who, Block bed, boolean setSpawn) {
        super(who);
        this.bed = bed;
        this.setSpawn = setSpawn;
    }

    public Block getBed() {
        return bed;
    }

    public boolean shouldSetSpawnLocation() {
        return setSpawn;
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
