// Stand-in for the Bukkit API, written for this project.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    boolean asBoolean();

    String asString();
}
