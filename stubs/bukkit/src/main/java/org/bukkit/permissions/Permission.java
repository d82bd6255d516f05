// Stand-in for the Bukkit API, written for this project.
package org.bukkit.permissions;

/** A permission that a plug-in declares, with its default. */
public class Permission {
    private final PermissionDefault defaultValue;

    public Permission(PermissionDefault defaultValue) {
        this.defaultValue = defaultValue;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
