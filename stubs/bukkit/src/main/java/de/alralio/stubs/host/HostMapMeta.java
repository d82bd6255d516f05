// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/** Meta of a filled map: which map view it shows. */
public class HostMapMeta extends HostItemMeta implements MapMeta {
    private MapView mapView;

    @Override
    public boolean hasMapView() {
        return mapView != null;
    }

    @Override
    public MapView getMapView() {
        return mapView;
    }

    @Override
    public void setMapView(MapView map) {
        this.mapView = map;
    }

    @Override
    public HostMapMeta clone() {
        return (HostMapMeta) super.clone();
    }

    @Override
    public String toString() {
        return super.toString() + "{map=" + (mapView == null ? null : mapView.getId()) + "}";
    }
}
