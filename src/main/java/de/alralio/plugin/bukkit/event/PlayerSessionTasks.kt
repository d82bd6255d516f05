/*
 * Declares a file-private delay of 40 ticks, which is two seconds at 20 ticks per second.
 */
package de.alralio.plugin.bukkit.event

private const val ADMIN_HOST_REMINDER_DELAY_TICKS = 40L
