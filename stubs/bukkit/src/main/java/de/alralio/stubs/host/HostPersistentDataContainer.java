// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data as a map from key to primitive value. */
public class HostPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Nothing is checked before storing. Bukkit rejects a null key, type or value with
        // IllegalArgumentException, while this stub stores whatever toPrimitive returns.
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    HostPersistentDataContainer copy() {
        HostPersistentDataContainer copy = new HostPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
