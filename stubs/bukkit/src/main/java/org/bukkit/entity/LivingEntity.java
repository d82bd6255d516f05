// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    Location getEyeLocation();

    Player getKiller();

    boolean hasPotionEffect(PotionEffectType type);
}
