// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each tag is a fixed set given at construction, whereas Bukkit's tags come from the server's
 * loaded data.
 */
final class MaterialTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Set<Material> values;

    MaterialTag(String key, Material first, Material... rest) {
        this.key = NamespacedKey.minecraft(key);
        this.values = Collections.unmodifiableSet(EnumSet.of(first, rest));
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }

    @Override
    public Set<Material> getValues() {
        return values;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
