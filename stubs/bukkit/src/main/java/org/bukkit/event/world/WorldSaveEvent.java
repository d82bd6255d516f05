// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldSaveEvent extends WorldEvent {

    public WorldSaveEvent(World world) {
        super(world);
    }
}
