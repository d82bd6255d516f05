// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/**
 * Declares no handler list, unlike Bukkit's event.
 */
public class WorldUnloadEvent extends WorldEvent implements Cancellable {
    private boolean cancelled;

    public WorldUnloadEvent(World world) {
        super(world);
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
