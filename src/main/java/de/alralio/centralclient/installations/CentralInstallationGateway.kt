/*
 * Lists the calls an installation makes to Central: registering, installation and per-runtime
 * heartbeats, starting, syncing and stopping offline alerts for a runtime identified by runtimeId,
 * and reporting storage size in bytes.
 */
package de.alralio.centralclient.installations

import de.alralio.centralapi.installations.InstallationHeartbeatResponse
import de.alralio.centralapi.installations.InstallationRuntimeRequest
import de.alralio.centralapi.installations.OfflineAlertSnapshot

interface CentralInstallationGateway : AutoCloseable {
    suspend fun register()
    suspend fun heartbeat(): InstallationHeartbeatResponse
    suspend fun startOfflineAlerts(request: InstallationRuntimeRequest)
    suspend fun syncOfflineAlerts(snapshot: OfflineAlertSnapshot)
    suspend fun stopOfflineAlerts(runtimeId: String)
    suspend fun runtimeHeartbeat(runtimeId: String): InstallationHeartbeatResponse
    suspend fun reportStorage(storageSizeBytes: Long)
    /**
     * Inherited from AutoCloseable, so implementations can be used with use.
     */
    override fun close()
}
