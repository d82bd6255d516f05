/*
 * Turns one server event record into the push deliveries planned for it, through a suspending
 * call.
 */
package de.alralio.application.server.events

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.events.ServerEventRecord

/**
 * Builds push-delivery plans for server events.
 */
interface PushOutboxPlannerInterface {
    suspend fun plan(event: ServerEventRecord): List<PushOutboxDelivery>
}
