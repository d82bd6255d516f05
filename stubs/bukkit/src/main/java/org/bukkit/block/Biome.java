// Stand-in for the Bukkit API, written for this project.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only two biomes are defined here, unlike Bukkit, which has one Biome for each biome in the game.
 */
public interface Biome extends Keyed {
    Biome PLAINS = new KeyedBiome("plains");
    Biome OCEAN = new KeyedBiome("ocean");

    final class KeyedBiome implements Biome {
        private final NamespacedKey key;

        private KeyedBiome(String key) {
            this.key = NamespacedKey.minecraft(key);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.getKey().toUpperCase(java.util.Locale.ROOT);
        }
    }
}
