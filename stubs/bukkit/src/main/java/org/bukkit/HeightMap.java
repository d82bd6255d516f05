// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE
}
