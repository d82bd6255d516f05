/*
 * Contract for planning one custom alert push; null means nothing to send.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.PushOutboxDelivery

interface CustomAlertPushPlannerInterface {
    fun plan(request: CustomAlertPushRequest): PushOutboxDelivery?
}
