// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final DamageSource damageSource;
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, DamageSource damageSource, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.damageSource = damageSource;
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int droppedExp) {
        this.droppedExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
