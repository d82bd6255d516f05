// Stand-in for the Bukkit API, written for this project.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Omits Bukkit's registerEvent, loadPlugin and addPermission.
 */
public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    Permission getPermission(String name);

    void callEvent(Event event);

    void registerEvents(Listener listener, Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
