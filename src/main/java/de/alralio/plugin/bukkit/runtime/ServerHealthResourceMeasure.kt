/*
 * Adapts the JVM resource monitor to a () -> JvmResourceUsage supplier, so callers read usage
 * without depending on the monitor type.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.health.JvmResourceUsage
import de.alralio.platform.bukkit.health.JvmResourceMonitor

internal class ServerHealthResourceMeasure(
    private val monitor: JvmResourceMonitor
) : () -> JvmResourceUsage {
    override fun invoke(): JvmResourceUsage = monitor.measure()
}
