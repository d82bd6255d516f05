// Stand-in for the Bukkit API, written for this project.
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Omits Bukkit's getAdapterContext.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
