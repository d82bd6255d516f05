// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** A map: its renderers draw onto a 128x128 canvas whenever a player is shown it. */
public final class HostMapView implements MapView {
    public static final int SIZE = 128;

    private final int id;
    private final World world;
    private final int centerX;
    private final int centerZ;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private volatile boolean trackingPosition = true;
    private volatile boolean unlimitedTracking;
    private volatile boolean locked;

    HostMapView(int id, World world, int centerX, int centerZ) {
        this.id = id;
        this.world = world;
        this.centerX = centerX;
        this.centerZ = centerZ;
        addRenderer(new TerrainRenderer());
    }

    /** Renders the map as the player would see it; pixels are 0xRRGGBB, or -1 where nothing was drawn. */
    public int[] renderFor(Player player) {
        Canvas canvas = new Canvas();
        for (MapRenderer renderer : renderers) {
            renderer.render(this, canvas, player);
        }
        return canvas.pixels.clone();
    }

    @Override
    @Deprecated
    public int getId() {
        return id;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getCenterX() {
        return centerX;
    }

    @Override
    public int getCenterZ() {
        return centerZ;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    @Override
    public boolean isTrackingPosition() {
        return trackingPosition;
    }

    @Override
    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    @Override
    public boolean isUnlimitedTracking() {
        return unlimitedTracking;
    }

    @Override
    public void setUnlimitedTracking(boolean unlimited) {
        this.unlimitedTracking = unlimited;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    private final class Canvas implements MapCanvas {
        private final int[] pixels = new int[SIZE * SIZE];

        Canvas() {
            java.util.Arrays.fill(pixels, -1);
        }

        @Override
        public MapView getMapView() {
            return HostMapView.this;
        }

        @Override
        public void setPixelColor(int x, int y, java.awt.Color color) {
            if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) {
                pixels[y * SIZE + x] = color == null ? -1 : color.getRGB() & 0xFFFFFF;
            }
        }

        @Override
        public java.awt.Color getPixelColor(int x, int y) {
            if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
                return null;
            }
            int pixel = pixels[y * SIZE + x];
            return pixel < 0 ? null : new java.awt.Color(pixel);
        }

        /**
         * Always null here, so renderers that build on the image beneath them see nothing, unlike
         * Bukkit's canvas, which returns the colour held in the map's data.
         */
        @Override
        public java.awt.Color getBasePixelColor(int x, int y) {
            return null;
        }
    }

    /** The server's own renderer: the terrain around the map's centre, one block per pixel. */
    private static final class TerrainRenderer extends MapRenderer {
        /**
         * Draws every pixel straight from the terrain, one block per pixel, whether or not the
         * area was explored and even when the map is locked, unlike Bukkit's renderer, which
         * copies only what the map's data has recorded.
         */
        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    int worldX = map.getCenterX() - SIZE / 2 + x;
                    int worldZ = map.getCenterZ() - SIZE / 2 + z;
                    int y = map.getWorld().getHighestBlockYAt(worldX, worldZ);
                    int rgb = Terrain.mapColor(Terrain.blockAt(worldX, y, worldZ));
                    canvas.setPixelColor(x, z, new java.awt.Color(rgb));
                }
            }
        }
    }
}
