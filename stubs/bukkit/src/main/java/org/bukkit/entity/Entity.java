// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    Server getServer();

    boolean isValid();

    boolean isDead();

    void remove();
}
