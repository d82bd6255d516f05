// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/**
 * This stub extends WorldEvent; in Bukkit, EntitiesLoadEvent extends ChunkEvent.
 */
public class EntitiesLoadEvent extends WorldEvent {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk.getWorld());
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
