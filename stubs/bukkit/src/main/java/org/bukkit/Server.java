// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    /** Paper. */
    String getMinecraftVersion();

    String getMotd();

    String getIp();

    int getPort();

    int getMaxPlayers();

    boolean getOnlineMode();

    boolean isPrimaryThread();

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    MapView createMap(World world);

    /** Paper: ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Paper: average tick time in milliseconds. */
    double getAverageTickTime();

    Spigot spigot();

    class Spigot {
        public void restart() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
