// Stand-in for the Bukkit API, written for this project.
package org.bukkit.permissions;

/** Who holds a permission when nothing grants or denies it. */
public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
