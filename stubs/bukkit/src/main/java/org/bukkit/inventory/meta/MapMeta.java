// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();

    MapView getMapView();

    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
