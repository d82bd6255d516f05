// Stand-in for the Bukkit API, written for this project.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {
    MapView getMapView();

    void setPixelColor(int x, int y, Color color);

    Color getPixelColor(int x, int y);

    Color getBasePixelColor(int x, int y);
}
