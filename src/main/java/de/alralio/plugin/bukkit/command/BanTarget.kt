/*
 * Pairs a player's user id with the name shown in messages.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId

data class BanTarget(val userId: UserId, val name: String)
