// Stand-in for the Bukkit API, written for this project.
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

/**
 * Omits Bukkit's getScale, setScale, setCenterX, setCenterZ and setWorld.
 */
public interface MapView {
    @Deprecated
    int getId();

    boolean isVirtual();

    World getWorld();

    int getCenterX();

    int getCenterZ();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    boolean isTrackingPosition();

    void setTrackingPosition(boolean trackingPosition);

    boolean isUnlimitedTracking();

    void setUnlimitedTracking(boolean unlimited);

    boolean isLocked();

    void setLocked(boolean locked);
}
