/*
 * Lists the roles a player can hold in a snapshot's role set.
 */
package de.alralio.domain.player

public enum class MinecraftRole {
    PLAYER,
    MODERATOR,
    ADMIN,
    ADMIN_READ_ONLY,
}
