// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/**
 * Declares no handler list, unlike Bukkit's event.
 */
public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
    private final boolean to;
    private boolean cancelled;

    public WeatherChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toWeatherState() {
        return to;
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
