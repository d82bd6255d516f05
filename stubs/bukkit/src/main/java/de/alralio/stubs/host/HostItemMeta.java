// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta: display name, lore and persistent data. */
public class HostItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private HostPersistentDataContainer data = new HostPersistentDataContainer();

    /** The meta a fresh item of this type gets; none for air. */
    public static ItemMeta create(Material type) {
        if (type == null || type.isAir()) {
            return null;
        }
        // Only filled maps get a special meta here, and every other non-air type gets the plain
        // one, whereas Bukkit hands out specific meta types such as book, skull or potion meta for
        // those materials.
        return type == Material.FILLED_MAP ? new HostMapMeta() : new HostItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", data=" + data + "}";
    }
}
