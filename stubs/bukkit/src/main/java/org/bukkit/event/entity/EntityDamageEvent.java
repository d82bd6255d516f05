// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final DamageSource damageSource;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee);
        this.cause = cause;
        this.damageSource = damageSource;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public double getDamage() {
        return damage;
    }

    /**
     * Only the stored value changes here; Bukkit also rescales the armour and other modifiers
     * behind getFinalDamage.
     */
    public void setDamage(double damage) {
        this.damage = damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Damage after armour and other reductions; the stand-in applies none. */
    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        ENTITY_ATTACK, FALL, KILL, CUSTOM
    }
}
