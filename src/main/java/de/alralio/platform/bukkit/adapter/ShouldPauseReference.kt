/*
 * Exposes shouldPauseBackground as a callable object with no arguments.
 */
package de.alralio.platform.bukkit.adapter

private class ShouldPauseReference(private val receiver: BukkitPlayerLocationMap) {
    operator fun invoke(): Boolean = receiver.shouldPauseBackground()
}
