// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World extends Keyed {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    WorldType getWorldType();

    File getWorldFolder();

    List<Player> getPlayers();

    List<Entity> getEntities();

    Collection<Entity> getEntitiesByClasses(Class<?>... classes);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    double getTemperature(int x, int y, int z);

    double getHumidity(int x, int y, int z);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    boolean isThundering();

    void setThundering(boolean thundering);

    long getTime();

    void setTime(long time);

    Location getSpawnLocation();

    /** Paper: loads (and with gen, generates) the chunk and completes on the main thread. */
    java.util.concurrent.CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
