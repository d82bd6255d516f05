// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color BLACK = fromRGB(0x000000);

    private final int rgb;

    private Color(int rgb) {
        // High bits are masked off silently here, whereas Bukkit's fromRGB rejects a value with
        // bits above 0xFFFFFF by throwing IllegalArgumentException.
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && rgb == that.rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]";
    }
}
