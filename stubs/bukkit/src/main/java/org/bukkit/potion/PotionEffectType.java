// Stand-in for the Bukkit API, written for this project.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    /**
     * Only INVISIBILITY exists here; Bukkit declares many more effect constants.
     */
    public static final PotionEffectType INVISIBILITY = new PotionEffectType(NamespacedKey.minecraft("invisibility")) {
    };

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
