// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private final PotionEffectType modifiedType;
    private final Action action;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffectType modifiedType, Action action) {
        super(livingEntity);
        this.modifiedType = modifiedType;
        this.action = action;
    }

    public PotionEffectType getModifiedType() {
        return modifiedType;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }
}
