// Stand-in for the Bukkit API, written for this project.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface DamageType extends Keyed {
    /**
     * Built locally here; Bukkit fetches each constant from its damage-type registry.
     */
    DamageType GENERIC = new KeyedDamageType("generic");
    DamageType PLAYER_ATTACK = new KeyedDamageType("player_attack");

    final class KeyedDamageType implements DamageType {
        private final NamespacedKey key;

        private KeyedDamageType(String key) {
            this.key = NamespacedKey.minecraft(key);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "DamageType{key=" + key + "}";
        }
    }
}
