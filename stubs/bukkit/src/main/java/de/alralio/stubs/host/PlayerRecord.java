// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;

/** What the server keeps about a player between sessions. */
final class PlayerRecord {
    final UUID uniqueId;
    volatile String name;
    volatile long firstPlayed;
    volatile long lastPlayed;
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile int level;
    final HostPlayerInventory inventory = new HostPlayerInventory();
    final java.util.List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

    PlayerRecord(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }
}
