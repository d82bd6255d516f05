// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import java.util.List;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.profile.PlayerProfile;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    String getDisplayName();

    String getLocale();

    @Override
    Location getLocation();

    PlayerProfile getPlayerProfile();

    int getLevel();

    /** The weather this player sees in place of the world's, or null when it follows the world. */
    default WeatherType getPlayerWeather() {
        return null;
    }

    void sendMap(MapView map);

    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);

    void kickPlayer(String message);

    @Override
    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
        @Override
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
