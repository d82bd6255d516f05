/*
 * Reports whatever the restart configuration's isAvailable returns, as a plain non-suspending
 * call.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.plugin.bukkit.update.SpigotRestartConfiguration

internal class PluginUpdateAvailability(
    private val configuration: SpigotRestartConfiguration,
) {
    operator fun invoke(): Boolean = configuration.isAvailable()
}
