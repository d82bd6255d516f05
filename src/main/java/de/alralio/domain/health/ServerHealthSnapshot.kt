/*
 * Point-in-time server health with player counts and JVM usage; performance and storage data are
 * optional and default to null.
 */
package de.alralio.domain.health

data class ServerHealthSnapshot(
    val platformName: String,
    val minecraftVersion: String,
    val onlinePlayerCount: Int,
    val maxPlayerCount: Int,
    val observedAtEpochMillis: Long,
    val resources: JvmResourceUsage,
    val performance: ServerPerformanceSnapshot? = null,
    val storage: ServerStorageUsage? = null,
)
