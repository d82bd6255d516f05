/*
 * Pairs a client message with a deadline four seconds after creation, measured on the monotonic
 * nanosecond clock.
 */
package de.alralio.apptransport.ktor

import de.alralio.protocol.ClientEnvelope
import java.util.concurrent.TimeUnit

internal class PendingCentralRequest(
    val message: ClientEnvelope
) {
    val deadlineNanos: Long =
        System.nanoTime() + TimeUnit.MILLISECONDS
            .toNanos(4000L)
}
