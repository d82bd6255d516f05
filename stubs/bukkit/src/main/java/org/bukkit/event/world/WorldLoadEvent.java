// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldLoadEvent extends WorldEvent {

    public WorldLoadEvent(World world) {
        super(world);
    }
}
