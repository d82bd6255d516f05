// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event {
    protected World world;

    public WeatherEvent(World where) {
        this.world = where;
    }

    public final World getWorld() {
        return world;
    }
}
