// Stand-in for the Bukkit API, written for this project.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();
}
