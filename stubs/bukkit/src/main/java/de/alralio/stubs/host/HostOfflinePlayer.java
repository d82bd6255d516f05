// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player as the server knows them when they may be offline; name is null for one never seen. */
final class HostOfflinePlayer implements OfflinePlayer {
    private final HostServer server;
    private final UUID uniqueId;
    private final PlayerRecord record;

    HostOfflinePlayer(HostServer server, UUID uniqueId, PlayerRecord record) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.record = record;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return record == null ? null : record.name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uniqueId);
    }

    @Override
    public long getFirstPlayed() {
        return record == null ? 0 : record.firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return record == null ? 0 : record.lastPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return record != null && record.firstPlayed > 0;
    }

    @Override
    public Location getLocation() {
        Location location = record == null ? null : record.location;
        return location == null ? null : location.clone();
    }

    @Override
    public boolean isOp() {
        return server.isOp(uniqueId);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(uniqueId, getName(), value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer that && uniqueId.equals(that.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "HostOfflinePlayer{name=" + getName() + ", uuid=" + uniqueId + "}";
    }
}
