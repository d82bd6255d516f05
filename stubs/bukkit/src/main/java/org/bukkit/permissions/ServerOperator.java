// Stand-in for the Bukkit API, written for this project.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
