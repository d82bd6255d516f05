/*
 * Stores a successful start with the build's version and commit hash, then publishes the stored
 * record as a server event. When the repository returns null, nothing is published.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.persistence.updates.SqlitePluginVersionRepository
import de.alralio.plugin.bukkit.update.PluginBuildInfo

internal class PluginStartRecorder(
    private val pluginVersionRepository: SqlitePluginVersionRepository,
    private val pluginBuild: PluginBuildInfo,
    private val serverEventService: ServerEventIngestionService,
) {
    suspend fun record() {
        val record = pluginVersionRepository.recordSuccessfulStart(
            version = pluginBuild.version,
            commitHash = pluginBuild.commitHash,
            occurredAtEpochMillis = System.currentTimeMillis(),
        ) ?: return
        serverEventService.publishPersisted(record)
    }
}
