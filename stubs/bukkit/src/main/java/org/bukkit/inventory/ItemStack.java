// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory;

import de.alralio.stubs.host.HostItemMeta;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    /**
     * This stub drops the meta on a type change; Bukkit converts the meta to the kind the new type
     * uses.
     */
    public void setType(Material type) {
        this.type = type;
        this.meta = null;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of this item's meta, or a fresh one; AIR has none. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return HostItemMeta.create(type);
    }

    /**
     * This stub always returns true; Bukkit returns false when the meta does not fit the item's
     * type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
