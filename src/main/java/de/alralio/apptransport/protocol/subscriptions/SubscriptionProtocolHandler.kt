/*
 * Routes subscription billing and push-quota requests from one client connection to the injected
 * collaborators, and wraps every answer in a ServerEnvelope. handle first checks the caller's
 * permission through the access guard. It then treats a message as a Google Play request only when
 * its type appears in playOperations and its JSON payload has a store key. Play requests are
 * recorded, checked for a consistent field shape and sent to the provider's Play methods. Every
 * other message runs through handleAppleOrStatus inside an AppleBillingRequestContext. All replies
 * are encoded with the shared Json by response.
 *
 * Private helpers for the subscription protocol handler. One resolves a status through attribution
 * when it is available, one holds a table of labels for the store-facing operations, and one
 * converts the application's status into the wire payload.
 */
package de.alralio.apptransport.protocol.subscriptions

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.subscriptions.AppStoreEnvironment
import de.alralio.application.subscriptions.AppleBillingRequestContext
import de.alralio.application.subscriptions.LocalBillingAttempt
import de.alralio.application.subscriptions.PlayAction
import de.alralio.application.subscriptions.SubscriptionPlan
import de.alralio.application.subscriptions.SubscriptionStatus
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.domain.player.UserId
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.notifications.PushQuotaExhaustedPayload
import de.alralio.protocol.notifications.PushQuotaStatusPayload
import de.alralio.protocol.notifications.PushUsageByKindPayload
import de.alralio.protocol.notifications.PushUsageKindPayload
import de.alralio.protocol.subscriptions.ClaimProSubscriptionPayload
import de.alralio.protocol.subscriptions.GooglePlayCheckoutPayload
import de.alralio.protocol.subscriptions.GooglePlayPayload
import de.alralio.protocol.subscriptions.ProSubscriptionCheckoutPayload
import de.alralio.protocol.subscriptions.ProSubscriptionTransferPreviewPayload
import de.alralio.protocol.subscriptions.ProSubscriptionTransferPreviewRequestPayload
import de.alralio.protocol.subscriptions.SubscriptionPlanPayload
import de.alralio.protocol.subscriptions.SubscriptionStatusPayload
import de.alralio.protocol.subscriptions.TransferProSubscriptionPayload
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Keeps no state of its own beyond its constructor dependencies, so each call to handle is
 * independent of the others.
 */
internal class SubscriptionProtocolHandler(
    private val collaborators: SubscriptionCollaborators,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    /**
     * Always returns an envelope that carries the request's requestId. Failed require checks,
     * malformed JSON and unknown enum names throw instead of producing an ERROR envelope.
     */
    suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // Only the exhausted-quota query is allowed with notification-preference rights; every
        // other type, including ones this handler later rejects as unsupported, demands
        // PLUGIN_ADMIN.
        val requiredPermission = when (message.type) {
            MessageType.GET_PUSH_QUOTA_EXHAUSTED -> AlraLioPermission.NOTIFICATION_PREFERENCES_MANAGE
            else -> AlraLioPermission.PLUGIN_ADMIN
        }
        // A null device means the guard refused the call. That returns before any attempt is
        // recorded, so denied requests leave no billing trace.
        val device = access.requirePermission(connectionId, message, requiredPermission)
            ?: return response(message.requestId, MessageType.ERROR, ErrorPayload(ProtocolErrorCode.UNAUTHENTICATED))
        // Yields an operation name such as "checkout", "transfer-preview", "transfer" or "claim",
        // or null for types that never go through Play.
        val playOperation = playOperations[message.type]
        // Only Play operations whose payload carries a store are handled as Google Play requests.
        val isPlay = playOperation != null && "store" in json.parseToJsonElement(message.payload).jsonObject
        // A Play-capable type without a store key falls through to the Apple path. It is still
        // recorded first, and with a null payload recordAttempt stores it as store "APPLE".
        if (playOperation != null && !isPlay) {
            recordAttempt(message, device.userId, playOperation, payload = null)
        }
        return if (isPlay) {
            val payload = json.decodeFromString<GooglePlayPayload>(message.payload)
            val action = PlayAction(
                payload.attemptId,
                device.userId.value,
                payload.basePlanId,
                payload.purchaseToken,
                payload.dialogOutcome,
                payload.expectedSourceInstallationId,
            )
            val operation = playOperation
            // Recorded before the require checks below, so a request rejected for a bad field
            // shape still leaves an attempt record.
            recordAttempt(message, device.userId, operation, payload)
            // A dialog outcome is a report of how the store dialog ended, not a purchase. It is
            // accepted only for CLAIM_PRO_SUBSCRIPTION with every other Play field null, and the
            // provider is asked for status under the fixed name "dialog-result".
            if (payload.dialogOutcome != null) {
                require(
                    message.type == MessageType.CLAIM_PRO_SUBSCRIPTION &&
                        payload.purchaseToken == null &&
                        payload.basePlanId == null &&
                        payload.expectedSourceInstallationId == null,
                )
                val status = collaborators.subscriptionProvider.playStatus("dialog-result", action)
                return response(message.requestId, MessageType.SUBSCRIPTION_STATUS, status.toPayload())
            }
            // Kotlin groups these as (operation == x) == (field != null), so each field must be
            // present exactly when the operation calls for it. For example, "transfer" needs
            // purchaseToken and expectedSourceInstallationId with basePlanId null, and "checkout"
            // needs basePlanId with the other two null.
            require(operation == "checkout" == (payload.basePlanId != null))
            require((operation != "checkout") == (payload.purchaseToken != null))
            require(operation == "transfer" == (payload.expectedSourceInstallationId != null))
            val provider = collaborators.subscriptionProvider
            if (operation == "checkout") {
                // The reply echoes the client's attemptId and store next to the provider's
                // appAccountToken, so the client can match the checkout to its own attempt.
                val checkout = provider.playCheckout(action)
                return response(
                    message.requestId,
                    MessageType.PRO_SUBSCRIPTION_CHECKOUT,
                    GooglePlayCheckoutPayload(checkout.appAccountToken, payload.attemptId, payload.store),
                )
            }
            if (operation == "transfer-preview") {
                val preview = provider.playPreview(action)
                return response(
                    message.requestId,
                    MessageType.PRO_SUBSCRIPTION_TRANSFER_PREVIEW,
                    ProSubscriptionTransferPreviewPayload(
                        preview.sourceInstallationId,
                        preview.targetInstallationId,
                        preview.expiresAtEpochMillis,
                    ),
                )
            }
            // Every operation other than checkout and transfer-preview ends here. The transfer and
            // claim flags are derived from the operation name; for example, "claim" passes false
            // and true.
            val status = attributedStatus(
                collaborators,
                device.userId,
                operation == "transfer",
                operation == "claim",
            ) {
                provider.playStatus(operation, action)
            }
            response(message.requestId, MessageType.SUBSCRIPTION_STATUS, status.toPayload())
        } else withContext(AppleBillingRequestContext(message.requestId)) {
            handleAppleOrStatus(connectionId, message, device.userId)
        }
    }

    /**
     * Each record gets a fresh random UUID, separate from the client's attemptId, and a wall-clock
     * timestamp.
     */
    private suspend fun recordAttempt(
        message: ClientEnvelope,
        actor: UserId,
        operation: String,
        payload: GooglePlayPayload?,
    ) {
        // A dialog outcome X is stored as operation "dialog-X", and basePlanId is cut to its first
        // 256 characters before storage.
        collaborators.recordAttempt(
            LocalBillingAttempt(
                eventId = UUID.randomUUID().toString(),
                requestId = message.requestId,
                attemptId = payload?.attemptId,
                actorId = actor.value,
                store = payload?.store ?: "APPLE",
                operation = payload?.dialogOutcome?.let { "dialog-$it" } ?: operation,
                occurredAt = System.currentTimeMillis(),
                product = payload?.basePlanId?.take(256),
            ),
        )
    }

    /**
     * Handles quota queries, plain status reads and Apple App Store operations. Any other type is
     * passed to the guard's unsupportedOrUnauthenticated response.
     */
    private suspend fun handleAppleOrStatus(
        connectionId: String,
        message: ClientEnvelope,
        actor: UserId,
    ): ServerEnvelope {
        return when (message.type) {
            MessageType.GET_PUSH_QUOTA -> {
                val status = collaborators.pushQuotaStatusProvider.status()
                response(
                    message.requestId,
                    MessageType.PUSH_QUOTA_STATUS,
                    PushQuotaStatusPayload(
                        status.usedDeliveries,
                        status.deliveryLimit,
                        status.resetsAtEpochMillis,
                        status.isUnlimited,
                    ),
                )
            }

            MessageType.GET_PUSH_QUOTA_EXHAUSTED -> {
                // Exhausted is reported only when remainingDeliveries is exactly 0.
                val status = collaborators.pushQuotaStatusProvider.status()
                response(
                    message.requestId,
                    MessageType.PUSH_QUOTA_EXHAUSTED,
                    PushQuotaExhaustedPayload(status.remainingDeliveries == 0),
                )
            }

            MessageType.GET_PUSH_USAGE_BY_KIND -> {
                // The usage repository is optional. Without it this request is answered as
                // unsupported rather than with an empty list.
                val repository = collaborators.pushUsageRepository
                    ?: return access.unsupportedOrUnauthenticated(connectionId, message)
                val quota = collaborators.pushQuotaStatusProvider.status()
                // Usage is queried with the quota's reset time, and the reply returns that same
                // value so the client sees which window the counts belong to.
                val usage = repository.deliveries(quota.resetsAtEpochMillis)
                response(
                    message.requestId,
                    MessageType.PUSH_USAGE_BY_KIND,
                    PushUsageByKindPayload(
                        quota.resetsAtEpochMillis,
                        usage.map { (kind, deliveries) ->
                            PushUsageKindPayload(kind.name, deliveries)
                        }.sortedByDescending { it.deliveries },
                    ),
                )
            }

            MessageType.GET_SUBSCRIPTION_STATUS -> {
                // No actor or claim and transfer flags are passed here, unlike the mutating
                // operations below.
                val status = attributedStatus(collaborators) { collaborators.subscriptionProvider.status() }
                response(message.requestId, MessageType.SUBSCRIPTION_STATUS, status.toPayload())
            }
            MessageType.START_PRO_SUBSCRIPTION_CHECKOUT -> {
                val checkout = collaborators.subscriptionProvider.startProCheckout()
                response(
                    message.requestId,
                    MessageType.PRO_SUBSCRIPTION_CHECKOUT,
                    ProSubscriptionCheckoutPayload(checkout.appAccountToken),
                )
            }

            // Claim and restore share one payload shape and one reply type; only the provider
            // method and the claim flag differ.
            MessageType.CLAIM_PRO_SUBSCRIPTION, MessageType.RESTORE_PRO_SUBSCRIPTION -> {
                val payload = json.decodeFromString<ClaimProSubscriptionPayload>(message.payload)
                // The protocol environment is mapped by enum name, so valueOf throws
                // IllegalArgumentException if the two enums ever disagree on a name.
                val environment = AppStoreEnvironment.valueOf(payload.environment.name)
                val status = attributedStatus(
                    collaborators,
                    actor,
                    purchase = message.type == MessageType.CLAIM_PRO_SUBSCRIPTION,
                ) {
                    if (message.type == MessageType.CLAIM_PRO_SUBSCRIPTION) {
                        collaborators.subscriptionProvider.claimProSubscription(payload.transactionId, environment)
                    } else {
                        collaborators.subscriptionProvider.restoreProSubscription(payload.transactionId, environment)
                    }
                }
                response(message.requestId, MessageType.SUBSCRIPTION_STATUS, status.toPayload())
            }
            MessageType.PREVIEW_PRO_SUBSCRIPTION_TRANSFER -> {
                val payload = json.decodeFromString<ProSubscriptionTransferPreviewRequestPayload>(message.payload)
                // A transfer preview only reads data, so unlike the transfer itself it is not
                // passed through attributedStatus.
                val preview = collaborators.subscriptionProvider.transferPreview(
                    payload.transactionId,
                    AppStoreEnvironment.valueOf(payload.environment.name),
                    payload.appAccountToken,
                )
                response(
                    message.requestId,
                    MessageType.PRO_SUBSCRIPTION_TRANSFER_PREVIEW,
                    ProSubscriptionTransferPreviewPayload(
                        preview.sourceInstallationId,
                        preview.targetInstallationId,
                        preview.expiresAtEpochMillis,
                    ),
                )
            }

            MessageType.TRANSFER_PRO_SUBSCRIPTION -> {
                val payload = json.decodeFromString<TransferProSubscriptionPayload>(message.payload)
                // The expected source installation is handed to the provider along with the
                // transaction, environment and account token.
                val status = attributedStatus(collaborators, actor, transfer = true) {
                    collaborators.subscriptionProvider.transferProSubscription(
                        payload.transactionId,
                        AppStoreEnvironment.valueOf(payload.environment.name),
                        payload.appAccountToken,
                        payload.expectedSourceInstallationId,
                    )
                }
                response(message.requestId, MessageType.SUBSCRIPTION_STATUS, status.toPayload())
            }

            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    /**
     * The reified type lets encodeToString choose the serializer for each payload class at the
     * call site. Every envelope is built with the fixed first argument 2.
     */
    private inline fun <reified Payload : Any> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope = ServerEnvelope(2, requestId, type, json.encodeToString(payload))
}

// The attribution service gets the first chance to resolve the status; without one, or when it yields null, the operation runs directly.
private suspend fun attributedStatus(
    collaborators: SubscriptionCollaborators,
    actor: UserId? = null,
    transfer: Boolean = false,
    purchase: Boolean = false,
    operation: suspend () -> SubscriptionStatus,
): SubscriptionStatus = collaborators.attributionService?.status(actor, transfer, purchase, operation) ?: operation()

/**
 * Gives the checkout, claim, restore, transfer-preview and transfer types a short label. The push
 * quota, usage and status types have no entry, so looking them up returns null.
 */
private val playOperations = mapOf(MessageType.START_PRO_SUBSCRIPTION_CHECKOUT to "checkout", MessageType.CLAIM_PRO_SUBSCRIPTION to "claim", MessageType.RESTORE_PRO_SUBSCRIPTION to "restore", MessageType.PREVIEW_PRO_SUBSCRIPTION_TRANSFER to "transfer-preview", MessageType.TRANSFER_PRO_SUBSCRIPTION to "transfer")

/**
 * The when over plan is exhaustive, so adding a plan fails compilation until it gets a payload
 * value. Every other field is copied across by the same name.
 */
private fun SubscriptionStatus.toPayload() = SubscriptionStatusPayload(plan = when (plan) {
    SubscriptionPlan.FREE -> SubscriptionPlanPayload.FREE
    SubscriptionPlan.PRO -> SubscriptionPlanPayload.PRO
}, productId = productId, expiresAtEpochMillis = expiresAtEpochMillis, autoRenews = autoRenews, renewalDateEpochMillis = renewalDateEpochMillis, providedByUserId = providedByUserId, providedByUsername = providedByUsername, store = store, basePlanId = basePlanId)
