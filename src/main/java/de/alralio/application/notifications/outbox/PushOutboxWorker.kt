/*
 * Sends queued push deliveries from a persistent outbox to a central delivery gateway in bounded
 * batches, and runs them in a loop until its coroutine is cancelled. Each drain marks expired rows
 * and reads the due deliveries. It drops deliveries whose recipient is an online player when their
 * policy asks for that, then submits the rest, shrinking the batch to fit the quota the gateway
 * reports. Each delivery ends up marked delivered, marked suppressed, or rescheduled, and each
 * outcome is recorded as a diagnostic event. Every drain reports whether a full batch was read,
 * which tells the loop whether to drain again at once or to wait.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.OnlinePlayerDelivery
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

class PushOutboxWorker(
    private val outboxRepository: PushOutboxRepositoryInterface,
    private val deliveryGateway: PushDeliveryGatewayInterface,
    private val playerPresence: PlayerPresenceInterface,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val retryPolicy: PushOutboxRetryPolicy = PushOutboxRetryPolicy(),
) {
    /**
     * Drains the outbox until cancellation. While the local runtime is not ready, or once a drain
     * reports no further pending work, it waits for the next wakeup or the poll interval.
     */
    suspend fun run(wakeup: PushOutboxWakeup, isReady: () -> Boolean) {
        // The loop checks cancellation once per pass, so a cancelled coroutine finishes its
        // current drain or wait before it stops.
        while (currentCoroutineContext().isActive) {
            // Only a drain that read a full batch skips the wait. A partial batch, an empty read,
            // a failure or a runtime that is not ready all fall through to the wakeup wait.
            if (isReady() && drainOnce()) continue
            wakeup.awaitNext(POLL_INTERVAL_MILLIS)
        }
    }

    /**
     * Submits at most one bounded batch of due deliveries.
     *
     * Deliveries whose online-player policy requires a presence lookup are skipped unless
     * [allowPlayerPresenceLookup] is set. Returns whether a full batch was read, so more may be pending.
     */
    suspend fun drainOnce(allowPlayerPresenceLookup: Boolean = true): Boolean {
        return try {
            // One timestamp drives expiry marking, the due query and suppression, so all three see
            // the same cut-off.
            val nowEpochMillis = clock.millis()
            outboxRepository.markExpired(nowEpochMillis)
            val dueDeliveries = outboxRepository.pending(nowEpochMillis, MAXIMUM_DELIVERIES_PER_BATCH)
            // When presence lookup is not allowed, only ALLOW deliveries stay in this batch. The
            // others are left untouched in the repository but still count toward
            // dueDeliveries.size.
            val deliveryCandidates = dueDeliveries.filter {
                allowPlayerPresenceLookup ||
                    it.onlinePlayerDelivery == OnlinePlayerDelivery.ALLOW
            }
            // With no candidates left, this returns false even if a full batch was read.
            if (deliveryCandidates.isEmpty()) return false
            // The presence service is queried only when some candidate has the SUPPRESS policy.
            // Only players whose online flag is true count as online.
            val onlinePlayerIds = if (deliveryCandidates.any { it.onlinePlayerDelivery == OnlinePlayerDelivery.SUPPRESS }) {
                playerPresence.onlinePlayers().asSequence().filter { it.online }.map { it.id }.toSet()
            } else {
                emptySet()
            }
            val onlinePlayerDeliveriesToSuppress = deliveryCandidates.filter {
                it.onlinePlayerDelivery == OnlinePlayerDelivery.SUPPRESS &&
                    it.recipientUserId in onlinePlayerIds
            }
            if (onlinePlayerDeliveriesToSuppress.isNotEmpty()) {
                outboxRepository.markSuppressed(
                    onlinePlayerDeliveriesToSuppress.map { it.id },
                    nowEpochMillis,
                )
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.CLOUD,
                        name = "push_outbox_deliveries_suppressed_online",
                        fields = mapOf(
                            "recipientCount" to onlinePlayerDeliveriesToSuppress.size.toString(),
                        ),
                    ),
                )
            }
            // Subtracting a set removes by equality, so the result holds the candidates that were
            // not suppressed, in their original order.
            val deliveries = deliveryCandidates - onlinePlayerDeliveriesToSuppress.toSet()
            // When every candidate was suppressed, nothing is submitted, and the result still
            // shows whether more may be pending.
            if (deliveries.isEmpty()) return dueDeliveries.size == MAXIMUM_DELIVERIES_PER_BATCH
            // This list always holds the deliveries this attempt still owns. The deferred tail is
            // removed from it, so the catch below reschedules only what was not already deferred.
            var remainingOutgoingDeliveries = deliveries
            try {
                val startedAtEpochMillis = clock.millis()
                var submission = deliveryGateway.submit(batch(remainingOutgoingDeliveries))
                /*
                 * When the quota admits only part of the batch, the rest is deferred until the quota
                 * resets and the admitted prefix is resubmitted; otherwise the whole batch is deferred.
                 */
                while (true) {
                    // Example: 10 deliveries with 4 remaining in the quota defers the last 6 and
                    // resubmits the first 4. Each partial pass strictly shrinks the list, so the
                    // loop ends.
                    if (submission.accepted) break
                    val remaining = submission.quota.remainingDeliveries
                    // A quota of zero, or one large enough for the whole list, means the rejection
                    // cannot be fixed by shrinking the batch, so everything left is deferred.
                    if (remaining == 0 || remaining >= remainingOutgoingDeliveries.size) {
                        deferUntilQuotaReset(
                            deliveries = remainingOutgoingDeliveries,
                            resetsAtEpochMillis = submission.quota.resetsAtEpochMillis,
                            nowEpochMillis = clock.millis(),
                        )
                        recordQuotaExhausted(submission.quota.usedDeliveries, submission.quota.deliveryLimit)
                        return dueDeliveries.size == MAXIMUM_DELIVERIES_PER_BATCH
                    }
                    deferUntilQuotaReset(
                        deliveries = remainingOutgoingDeliveries.drop(remaining),
                        resetsAtEpochMillis = submission.quota.resetsAtEpochMillis,
                        nowEpochMillis = clock.millis(),
                    )
                    remainingOutgoingDeliveries = remainingOutgoingDeliveries.take(remaining)
                    submission = deliveryGateway.submit(batch(remainingOutgoingDeliveries))
                }
                // Only the finally accepted subset is marked delivered, together with the quota
                // reset time from the accepted submission.
                val acceptedAtEpochMillis = clock.millis()
                outboxRepository.markDelivered(
                    deliveryIds = remainingOutgoingDeliveries.map { it.id },
                    deliveredAtEpochMillis = acceptedAtEpochMillis,
                    quotaResetsAtEpochMillis = submission.quota.resetsAtEpochMillis,
                )
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.CLOUD,
                        name = "push_outbox_deliveries_accepted",
                        fields = mapOf(
                            "notificationCount" to
                                remainingOutgoingDeliveries.map { it.notificationId }.distinct().size.toString(),
                            "recipientCount" to remainingOutgoingDeliveries.size.toString(),
                            "centralRequestDurationMillis" to
                                (acceptedAtEpochMillis - startedAtEpochMillis).coerceAtLeast(0).toString(),
                            "maximumQueueWaitMillis" to
                                remainingOutgoingDeliveries.maxOf { delivery ->
                                    (startedAtEpochMillis - delivery.enqueuedAtEpochMillis).coerceAtLeast(0)
                                }.toString(),
                        ),
                    ),
                )
                dueDeliveries.size == MAXIMUM_DELIVERIES_PER_BATCH
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // After a partial deferral, only the admitted prefix gets this retry time, because
                // the deferred tail already has its quota-reset time.
                val retryAtEpochMillis = clock.millis() + retryPolicy.retryDelayMillis(remainingOutgoingDeliveries)
                outboxRepository.scheduleRetry(remainingOutgoingDeliveries.map { it.id }, retryAtEpochMillis)
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.CLOUD,
                        name = "push_outbox_delivery_retry_scheduled",
                        fields = buildMap {
                            put("recipientCount", remainingOutgoingDeliveries.size.toString())
                            put("errorType", exception::class.simpleName.orEmpty())
                            // A status code is attached only when the failure is a
                            // PushDeliveryException.
                            if (exception is PushDeliveryException) put("statusCode", exception.statusCode.toString())
                        },
                        throwable = exception,
                    ),
                )
                dueDeliveries.size == MAXIMUM_DELIVERIES_PER_BATCH
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // This catch covers failures outside the submission block: expiry marking, the due
            // query, presence lookup, suppression marking and the retry handling itself. Nothing
            // is rescheduled here, and returning false makes run wait before it tries again.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.CLOUD,
                    name = "push_outbox_worker_failed",
                    fields = mapOf("errorType" to exception::class.simpleName.orEmpty()),
                    throwable = exception,
                ),
            )
            false
        }
    }

    /**
     * Deliveries are grouped into one notification per notificationId, using the earliest expiry
     * among them. For example, expiries of 5000 and 3000 give 3000.
     */
    private fun batch(deliveries: List<PushOutboxDelivery>): PushDeliveryBatch = PushDeliveryBatch(
        notifications = deliveries.groupBy { it.notificationId }.map { (notificationId, notificationDeliveries) ->
            PushDeliveryNotification(
                notificationId = notificationId,
                expiresAtEpochMillis = notificationDeliveries.minOf { it.expiresAtEpochMillis },
                targets = notificationDeliveries.map { it.target() },
            )
        },
    )

    private fun PushOutboxDelivery.target(): PushDeliveryTarget = PushDeliveryTarget(
        recipientId = recipientDeviceId,
        provider = provider,
        token = pushToken,
        apnsEnvironment = apnsEnvironment,
        encryptedPayload = encryptedPayload,
    )

    /**
     * Reschedules the deliveries for the quota reset, but no sooner than
     * [MINIMUM_QUOTA_RETRY_DELAY_MILLIS] from now.
     */
    private suspend fun deferUntilQuotaReset(
        deliveries: List<PushOutboxDelivery>,
        resetsAtEpochMillis: Long,
        nowEpochMillis: Long,
    ) {
        // Example: a reset at 10_000 with now at 9_800 gives 10_800. A reset time already in the
        // past still waits at least the minimum delay.
        val retryAt = maxOf(resetsAtEpochMillis, nowEpochMillis + MINIMUM_QUOTA_RETRY_DELAY_MILLIS)
        outboxRepository.scheduleRetry(deliveries.map { it.id }, retryAt)
    }

    /**
     * Called only when the whole remaining list is deferred, not when a partial batch is admitted.
     */
    private fun recordQuotaExhausted(usedDeliveries: Int, deliveryLimit: Int) {
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.WARN,
                category = DiagnosticCategory.CLOUD,
                name = "push_outbox_quota_exhausted",
                fields = mapOf(
                    "usedDeliveries" to usedDeliveries.toString(),
                    "deliveryLimit" to deliveryLimit.toString(),
                ),
            ),
        )
    }

    private companion object {
        /**
         * Upper bound on how long run waits between drains when no wakeup arrives.
         */
        const val POLL_INTERVAL_MILLIS = 5_000L
        /**
         * The batch size also serves as the signal for more pending work: reading exactly this
         * many rows means another drain follows at once.
         */
        const val MAXIMUM_DELIVERIES_PER_BATCH = 100
        const val MINIMUM_QUOTA_RETRY_DELAY_MILLIS = 1_000L
    }
}
