/*
 * Turns a push request into an outbox delivery, or null when no push is planned.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.push.PushOutboxDelivery

interface PrivateMessagePushPlannerInterface {
    fun plan(request: PrivateMessagePushRequest): PushOutboxDelivery?
}
