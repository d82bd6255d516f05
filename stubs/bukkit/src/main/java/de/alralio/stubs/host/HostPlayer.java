// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** An online player; a new one for every session, over the record the server keeps. */
public final class HostPlayer implements Player {
    private final HostServer server;
    private final PlayerRecord record;
    private final boolean playedBefore;
    private final HostPermissible permissions;
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    private final Map<Integer, int[]> seenMaps = new ConcurrentHashMap<>();
    private volatile ItemStack itemOnCursor;
    private volatile boolean online = true;
    private volatile boolean dead;
    private volatile boolean sleeping;
    private volatile Player killer;
    private volatile String locale = "en_us";

    HostPlayer(HostServer server, PlayerRecord record, boolean playedBefore) {
        this.server = server;
        this.record = record;
        this.playedBefore = playedBefore;
        this.permissions = new HostPermissible(this, server.permissionDefaults());
        record.inventory.holder(this);
    }

    // ---- host side ----

    /** Plain texts of every message this player was sent (this and earlier sessions), oldest first. */
    public List<String> messages() {
        return List.copyOf(record.messages);
    }

    public void clearMessages() {
        record.messages.clear();
    }

    /** The last pixels (0xRRGGBB, -1 where blank) of a map this player was shown, or null. */
    public int[] seenMap(int mapId) {
        return seenMaps.get(mapId);
    }

    /** Sets a metadata value, as another plug-in would (for example "vanished"). */
    public void setMetadataValue(String key, Object value) {
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
    }

    public void addPotionEffect(PotionEffectType type) {
        effects.add(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public void setLocation(Location location) {
        record.location = location.clone();
        if (location.getWorld() instanceof HostWorld world) {
            world.loadAround(location.getBlockX(), location.getBlockZ(), HostServer.VIEW_DISTANCE);
        }
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    void setDead(boolean dead, Player killer) {
        this.dead = dead;
        this.killer = killer;
    }

    void setLevel(int level) {
        record.level = level;
    }

    void goOffline() {
        online = false;
        record.lastPlayed = System.currentTimeMillis();
    }

    PlayerRecord record() {
        return record;
    }

    HostPermissible permissions() {
        return permissions;
    }

    private void receive(String text) {
        record.messages.add(text);
        server.echo(getName(), text);
    }

    // ---- Bukkit ----

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            // Colour codes are stripped and the plain text is kept in the player's record and
            // echoed by the host. A Bukkit server sends it to the client instead.
            receive(ChatColor.stripColor(message));
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                receive(ChatColor.stripColor(component.toPlainText()));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                receive(ChatColor.stripColor(BaseComponent.toPlainText(components)));
            }
        };
    }

    @Override
    public void sendMap(MapView map) {
        if (map instanceof HostMapView view) {
            // Only a HostMapView is rendered, and its pixels are kept for seenMap. Any other
            // MapView is ignored, while a Bukkit server sends the map data to the client.
            seenMaps.put(view.getId(), view.renderFor(this));
        }
    }

    /** Renders the maps in this player's hands, as the server does each tick for held maps. */
    void renderHeldMaps() {
        for (ItemStack item : List.of(getInventory().getItemInMainHand(), getInventory().getItemInOffHand())) {
            if (item.getType() == Material.FILLED_MAP && item.getItemMeta() instanceof HostMapMeta meta && meta.hasMapView()) {
                sendMap(meta.getMapView());
            }
        }
    }

    @Override
    public String getName() {
        return record.name;
    }

    @Override
    public String getDisplayName() {
        return record.name;
    }

    @Override
    public UUID getUniqueId() {
        return record.uniqueId;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public long getFirstPlayed() {
        return record.firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return record.lastPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Location getLocation() {
        return record.location.clone();
    }

    @Override
    public Location getEyeLocation() {
        // The eye is always a fixed 1.62 blocks above the feet. On a Bukkit server, eye height
        // changes with pose, such as sneaking or swimming.
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public World getWorld() {
        return record.location.getWorld();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player");
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    @Override
    public PlayerInventory getInventory() {
        return record.inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack item = itemOnCursor;
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.itemOnCursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public GameMode getGameMode() {
        return record.gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        record.gameMode = mode;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    @Override
    public int getLevel() {
        return record.level;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        UUID id = getUniqueId();
        String name = getName();
        // The profile always reports empty textures and no skin, unlike a Bukkit server, where an
        // online player's profile carries their skin.
        return new PlayerProfile() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public PlayerTextures getTextures() {
                return new PlayerTextures() {
                    @Override
                    public URL getSkin() {
                        return null;
                    }

                    @Override
                    public SkinModel getSkinModel() {
                        return SkinModel.CLASSIC;
                    }

                    @Override
                    public boolean isEmpty() {
                        return true;
                    }
                };
            }
        };
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        // Each key holds a single value with no owning plug-in, so the list has at most one entry.
        // Bukkit's metadata store keeps one value per plug-in that set the key.
        Object value = metadata.get(metadataKey);
        List<MetadataValue> values = new ArrayList<>();
        if (value != null) {
            values.add(new MetadataValue() {
                @Override
                public Object value() {
                    return value;
                }

                @Override
                public boolean asBoolean() {
                    return value instanceof Boolean bool ? bool : Boolean.parseBoolean(value.toString());
                }

                @Override
                public String asString() {
                    return value.toString();
                }
            });
        }
        return values;
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.containsKey(metadataKey);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message == null ? "" : message);
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), getName(), value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return permissions.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        permissions.removeAttachment(attachment);
    }

    /**
     * Empty here, unlike Bukkit, where this rebuilds the cached permission map. HostPermissible
     * works out the permissions again on every check, so nothing is cached.
     */
    @Override
    public void recalculatePermissions() {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostPlayer that && getUniqueId().equals(that.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + getName() + "}";
    }
}
