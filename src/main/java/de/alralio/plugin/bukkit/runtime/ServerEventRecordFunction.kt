/*
 * Wraps the ingestion service's record call as a suspending function value, so server events can
 * be recorded wherever a function type is expected.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.domain.events.ServerEventRecord

internal class ServerEventRecordFunction(
    private val service: ServerEventIngestionService,
) : suspend (ServerEventRecord) -> Unit {
    override suspend fun invoke(event: ServerEventRecord) {
        service.record(event)
    }
}
