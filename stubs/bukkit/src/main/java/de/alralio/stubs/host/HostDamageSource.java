// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;

/** What a death or damage came from: a type and, for attacks, the attacker. */
record HostDamageSource(DamageType type, Entity causingEntity) implements DamageSource {
    @Override
    public DamageType getDamageType() {
        return type;
    }

    @Override
    public Entity getCausingEntity() {
        return causingEntity;
    }

    @Override
    public Entity getDirectEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource{damageType=" + type + ", causingEntity=" + causingEntity + "}";
    }
}
