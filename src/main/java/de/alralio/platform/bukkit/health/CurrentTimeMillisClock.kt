/*
 * Wall-clock millisecond source, shaped as a function so callers can swap it.
 */
package de.alralio.platform.bukkit.health

internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
