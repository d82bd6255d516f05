// Stand-in for the Bukkit API, written for this project.
package org.bukkit.entity;

public enum EntityType {
    ITEM, ITEM_FRAME, ARMOR_STAND, ZOMBIE, WITHER, ENDER_DRAGON, PLAYER
}
