/*
 * Signals a failed push submission and puts the status code into the message.
 */
package de.alralio.application.notifications.outbox

class PushDeliveryException(
    val statusCode: Int,
    cause: Throwable? = null,
) : RuntimeException("Push delivery failed with status $statusCode.", cause)
