/*
 * Wraps the JVM resource monitor as a no-argument function type, so health code can take a
 * snapshot of resource usage on demand.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.health.JvmResourceUsage
import de.alralio.platform.bukkit.health.JvmResourceMonitor

internal class ServerHealthResourceSnapshot(
    private val monitor: JvmResourceMonitor
) : () -> JvmResourceUsage {
    override fun invoke(): JvmResourceUsage = monitor.measure()
}
