/*
 * publish suspends, so callers must invoke it from a coroutine or another suspend function.
 */
package de.alralio.application.server.events

import de.alralio.domain.events.ServerEventRecord

/**
 * Publishes newly recorded server events to interested consumers.
 */
interface ServerEventPublisherInterface {
    suspend fun publish(event: ServerEventRecord)
}
