/*
 * Samples heap use and process CPU load from the JVM management beans into a JvmResourceUsage.
 */
package de.alralio.platform.bukkit.health

import de.alralio.domain.health.JvmResourceUsage

import java.lang.management.ManagementFactory

object JvmResourceMonitor {
    private val memory = ManagementFactory.getMemoryMXBean()
    /**
     * This is null when the bean is not the com.sun extension, so CPU load is then reported as
     * null.
     */
    private val operatingSystem = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean

    fun measure(): JvmResourceUsage {
        val heap = memory.heapMemoryUsage
        // An undefined heap max of -1 becomes null, and so does a CPU load outside 0..1.
        return JvmResourceUsage(
            heap.used,
            heap.max.takeIf { it > 0 },
            operatingSystem?.processCpuLoad?.takeIf { it in 0.0..1.0 },
        )
    }
}
