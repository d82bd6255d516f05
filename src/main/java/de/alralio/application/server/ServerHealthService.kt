/*
 * Holds the latest server health snapshot and builds a performance history from it. recordSample
 * stores a reduced sample and then replaces the snapshot, while updateSnapshot replaces it without
 * recording anything. On each read, health adds fresh storage usage when a supplier is given.
 */
package de.alralio.application.server

import de.alralio.domain.health.ServerHealthSnapshot
import de.alralio.domain.health.ServerPerformanceSample
import de.alralio.domain.health.ServerStorageUsage

class ServerHealthService(
    initialSnapshot: ServerHealthSnapshot,
    private val history: ServerHealthHistory = ServerHealthHistory(),
    private val storageUsage: (() -> ServerStorageUsage?)? = null,
) {
    /**
     * Volatile so that threads reading the snapshot see each replacement without locking.
     */
    @Volatile
    private var latest: ServerHealthSnapshot = initialSnapshot

    init {
        recordSample(initialSnapshot)
    }

    fun health(): ServerHealthSnapshot {
        val snapshot = latest
        // The stored snapshot is never changed, and a null result from the supplier still sets
        // storage to null in the returned copy.
        return storageUsage?.let { snapshot.copy(storage = it()) } ?: snapshot
    }

    fun recordSample(snapshot: ServerHealthSnapshot) {
        history.record(
            ServerPerformanceSample(
                observedAtEpochMillis = snapshot.observedAtEpochMillis,
                resources = snapshot.resources,
                tps = snapshot.performance?.tps?.firstOrNull(),
                averageTickTimeMillis = snapshot.performance?.averageTickTimeMillis,
            ),
        )
        updateSnapshot(snapshot)
    }

    fun updateSnapshot(snapshot: ServerHealthSnapshot) {
        latest = snapshot
    }

    fun history(): List<ServerPerformanceSample> = history.samples()

    companion object {
        const val SAMPLE_INTERVAL_MILLIS = 60_000L
    }
}
