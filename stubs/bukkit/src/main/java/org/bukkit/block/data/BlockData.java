// Stand-in for the Bukkit API, written for this project.
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    Color getMapColor();

    int getLightEmission();

    String getAsString();

    BlockData clone();
}
