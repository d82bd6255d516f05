// Stand-in for the Bukkit API, written for this project.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    DamageType getDamageType();

    Entity getCausingEntity();

    Entity getDirectEntity();
}
