/*
 * Announces an available plugin release by recording a PLUGIN_UPDATE_AVAILABLE server event with
 * the release's version and commit hash.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.centralapi.releases.PluginRelease
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType

internal class PluginUpdateEventRecorder(
    private val serverEventService: ServerEventIngestionService
) {
    suspend operator fun invoke(release: PluginRelease) {
        // The event id depends only on the version (2.1.0 gives plugin-update-2.1.0), so recording
        // one release twice reuses the same id; the timestamp is the call time.
        serverEventService.record(
            ServerEventRecord(
                id = "plugin-update-${release.version}",
                type = ServerEventType.PLUGIN_UPDATE_AVAILABLE,
                occurredAtEpochMillis = System.currentTimeMillis(),
                details = mapOf(
                    "version" to release.version,
                    "commitHash" to release.commitHash
                )
            )
        )
    }
}
