// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private final RespawnReason respawnReason;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn, RespawnReason respawnReason) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
        this.respawnReason = respawnReason;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /**
     * A null location, or one without a world, is accepted in this stub; Bukkit throws
     * IllegalArgumentException for either.
     */
    public void setRespawnLocation(Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }

    public RespawnReason getRespawnReason() {
        return respawnReason;
    }

    public enum RespawnReason {
        DEATH, END_PORTAL, PLUGIN
    }
}
