// Stand-in for the Bukkit API, written for this project.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Permissible permissible;
    private final Plugin plugin;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        // A disabled plug-in gets IllegalArgumentException in this stub; Bukkit throws
        // IllegalPluginAccessException instead.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin " + (plugin == null ? null : plugin.getName()) + " is disabled");
        }
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public Map<String, Boolean> getPermissions() {
        synchronized (permissions) {
            return new LinkedHashMap<>(permissions);
        }
    }

    public void setPermission(String name, boolean value) {
        synchronized (permissions) {
            permissions.put(name.toLowerCase(Locale.ROOT), value);
        }
        permissible.recalculatePermissions();
    }

    public void unsetPermission(String name) {
        synchronized (permissions) {
            permissions.remove(name.toLowerCase(Locale.ROOT));
        }
        permissible.recalculatePermissions();
    }

    public boolean remove() {
        try {
            permissible.removeAttachment(this);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
