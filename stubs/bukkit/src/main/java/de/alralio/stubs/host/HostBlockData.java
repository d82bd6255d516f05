// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Block data: the material and what it shows on maps and emits as light. */
final class HostBlockData implements BlockData {
    private final Material material;

    HostBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public Color getMapColor() {
        return Color.fromRGB(Terrain.mapColor(material));
    }

    @Override
    public int getLightEmission() {
        return Terrain.emittedLight(material);
    }

    @Override
    public String getAsString() {
        return material.getKey().toString();
    }

    @Override
    public BlockData clone() {
        return new HostBlockData(material);
    }

    @Override
    public String toString() {
        return "HostBlockData{" + getAsString() + "}";
    }
}
