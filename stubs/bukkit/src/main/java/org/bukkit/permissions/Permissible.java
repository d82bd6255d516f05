// Stand-in for the Bukkit API, written for this project.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    void recalculatePermissions();
}
