/*
 * Sends subscription and billing requests for the current installation to the central server as
 * signed HTTP calls, and turns the replies into status, checkout or preview objects or into
 * exceptions. Most POST operations go through submit. It builds the installation path, merges an
 * Apple request id from the coroutine context into the JSON body when one is present, signs the
 * exact bytes it sends, and passes any non-OK reply to reject. Claim, restore and transfer calls
 * are wrapped so that transport IOExceptions surface as the verification being unavailable. Google
 * Play actions are converted to a wire request and encoded with a Json that drops null fields.
 */
package de.alralio.centralclient.subscriptions

import de.alralio.application.subscriptions.AppleBillingRequestContext
import de.alralio.application.subscriptions.PlayAction
import de.alralio.application.subscriptions.SubscriptionRejectedException
import de.alralio.centralapi.billing.BillingAttemptReport
import de.alralio.centralapi.billing.ClaimProSubscriptionRequest
import de.alralio.centralapi.billing.PlayBillingRequest
import de.alralio.centralapi.billing.ProSubscriptionCheckout
import de.alralio.centralapi.billing.ProSubscriptionCheckoutPending
import de.alralio.centralapi.billing.ProSubscriptionTransferPreview
import de.alralio.centralapi.billing.ProSubscriptionTransferPreviewRequest
import de.alralio.centralapi.billing.SubscriptionFailure
import de.alralio.centralapi.billing.SubscriptionStatus
import de.alralio.centralapi.billing.TransferProSubscriptionRequest
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.http.CentralHttpTransport
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class KtorCentralSubscriptionGateway internal constructor(
    private val transport: CentralHttpTransport
) : CentralSubscriptionGateway {
    /**
     * Copies every setting of transport.json but sets explicitNulls to false, so null properties
     * of PlayBillingRequest are left out of the body instead of being written as null.
     */
    private val playJson = Json(transport.json) { explicitNulls = false }

    /**
     * Copies the action's fields in constructor order and inserts a binding that the transport
     * derives from attemptId and actorId, so the request carries that binding next to the attempt
     * id.
     */
    private fun PlayAction.toWire(): PlayBillingRequest =
        PlayBillingRequest(
            attemptId,
            transport.billingAttemptBinding(attemptId, actorId),
            basePlanId,
            purchaseToken,
            dialogOutcome,
            expectedSourceInstallationId
        )

    override suspend fun reportAttempt(report: BillingAttemptReport) {
        // The decode lambda returns Unit and ignores the reply body, so a failure can only surface
        // through reject inside submit.
        submit("attempts", transport.json.encodeToString(BillingAttemptReport.serializer(), report)) {}
    }

    override suspend fun playCheckout(request: PlayAction): ProSubscriptionCheckout =
        submit(
            operation = "google-play/checkout",
            jsonBody = playJson.encodeToString(PlayBillingRequest.serializer(), request.toWire())
        ) { transport.json.decodeFromString<ProSubscriptionCheckout>(it) }

    override suspend fun playPreview(request: PlayAction): ProSubscriptionTransferPreview =
        submit(
            operation = "google-play/transfer-preview",
            jsonBody = playJson.encodeToString(PlayBillingRequest.serializer(), request.toWire())
        ) { transport.json.decodeFromString<ProSubscriptionTransferPreview>(it) }

    override suspend fun playStatus(operation: String, request: PlayAction): SubscriptionStatus {
        // Only these four suffixes are accepted. Any other value throws IllegalArgumentException
        // before a request is built, so callers cannot reach other subscription paths.
        require(operation in setOf("claim", "restore", "transfer", "dialog-result"))
        return submit(
            operation = "google-play/$operation",
            jsonBody = playJson.encodeToString(PlayBillingRequest.serializer(), request.toWire())
        ) { transport.json.decodeFromString<SubscriptionStatus>(it) }
    }

    override suspend fun subscriptionStatus(): SubscriptionStatus {
        val path = "/v1/installations/${transport.installationId}/subscription"
        // A GET has no body, so the signature covers only the method and path.
        val response = transport.get(path) {
            with(transport) { signedHeaders("GET", path) }
            header("X-AlraLio-Subscription-Reference", "1")
        }
        // The body is read before the status check. A non-OK reply throws directly without going
        // through reject, so failure codes here are not mapped to SubscriptionRejectedException.
        val body = response.bodyAsText()
        if (response.status != HttpStatusCode.OK) {
            throw CentralClientRequestException(response.status.value, "subscription status")
        }
        return transport.json.decodeFromString<SubscriptionStatus>(body)
    }

    override suspend fun startProSubscriptionCheckout(): ProSubscriptionCheckout {
        val path = "/v1/installations/${transport.installationId}/subscription/checkout"
        // With an Apple request context the checkout carries a signed JSON body holding the request id;
        // otherwise the request is sent without a body.
        val context = coroutineContext[AppleBillingRequestContext]
        // auditedBody applied to "{}" produces an object whose only key is requestId.
        val body = context?.let { auditedBody("{}", it).encodeToByteArray() }
        val response = transport.post(path) {
            // The signing call must match what is sent: without a context there is no body, and
            // with one the same byte array is both signed and set as the body.
            if (body == null) with(transport) { signedHeaders("POST", path) }
            else {
                with(transport) { signedHeaders("POST", path, body) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        val responseBody = response.bodyAsText()
        // A 409 whose body parses as a pending checkout throws with the server's retry time. A 409
        // with any other body falls through to reject.
        if (response.status == HttpStatusCode.Conflict) {
            transport.json.decodeFromStringOrNull(ProSubscriptionCheckoutPending.serializer(), responseBody)
                ?.let { throw CentralSubscriptionCheckoutPendingException(it.retryAtEpochMillis) }
        }
        if (response.status != HttpStatusCode.OK) reject(response.status.value, responseBody)
        return transport.json.decodeFromString<ProSubscriptionCheckout>(responseBody)
    }

    /**
     * Claim and restore share submitClaim and differ only in the path suffix.
     */
    override suspend fun claimProSubscription(request: ClaimProSubscriptionRequest): SubscriptionStatus =
        withVerificationAvailability { submitClaim("claim", request) }

    override suspend fun restoreProSubscription(request: ClaimProSubscriptionRequest): SubscriptionStatus =
        withVerificationAvailability { submitClaim("restore", request) }

    override suspend fun transferPreview(request: ProSubscriptionTransferPreviewRequest): ProSubscriptionTransferPreview =
        withVerificationAvailability {
            submit(
                "transfer-preview",
                transport.json.encodeToString(request)
            ) { transport.json.decodeFromString<ProSubscriptionTransferPreview>(it) }
        }

    override suspend fun transferProSubscription(request: TransferProSubscriptionRequest): SubscriptionStatus =
        withVerificationAvailability {
            submit(
                "transfer",
                transport.json.encodeToString(request)
            ) { transport.json.decodeFromString<SubscriptionStatus>(it) }
        }

    // Transport failures are reported as the verification being unavailable.
    private suspend fun <T> withVerificationAvailability(block: suspend () -> T): T =
        try {
            // Only IOException is translated. Other exceptions, including the
            // SubscriptionRejectedException thrown by reject, propagate unchanged.
            block()
        } catch (_: IOException) {
            throw SubscriptionRejectedException("SUBSCRIPTION_VERIFICATION_UNAVAILABLE")
        }

    private suspend fun submitClaim(
        operation: String,
        request: ClaimProSubscriptionRequest
    ): SubscriptionStatus =
        submit(
            operation,
            transport.json.encodeToString(request)
        ) { transport.json.decodeFromString<SubscriptionStatus>(it) }

    private suspend fun <T> submit(
        operation: String,
        jsonBody: String,
        decode: (String) -> T
    ): T {
        // For example, operation "google-play/claim" gives
        // /v1/installations/<installationId>/subscription/google-play/claim.
        val path = "/v1/installations/${transport.installationId}/subscription/$operation"
        val context = coroutineContext[AppleBillingRequestContext]
        // With an Apple request context, its request id is added to the signed body.
        val auditedJsonBody =
            if (context == null) jsonBody else auditedBody(jsonBody, context)
        // The body is encoded once and the same array is used for the signature and the payload,
        // so the signed bytes are exactly the bytes sent.
        val body = auditedJsonBody.encodeToByteArray()
        val response = transport.post(path) {
            with(transport) { signedHeaders("POST", path, body) }
            header("X-AlraLio-Subscription-Reference", "1")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val responseBody = response.bodyAsText()
        // The pending-checkout reply is recognised only for the Google Play checkout. For every
        // other operation a 409 goes to reject.
        if (response.status == HttpStatusCode.Conflict && operation == "google-play/checkout") {
            transport.json.decodeFromStringOrNull(ProSubscriptionCheckoutPending.serializer(), responseBody)
                ?.let { throw CentralSubscriptionCheckoutPendingException(it.retryAtEpochMillis) }
        }
        if (response.status != HttpStatusCode.OK) reject(response.status.value, responseBody)
        return decode(responseBody)
    }

    /**
     * Parses the body as a JSON object, which throws if it is not an object, then adds requestId.
     * The map plus operator replaces an existing requestId key. Example: {"a":1} becomes
     * {"a":1,"requestId":"<id>"}.
     */
    private fun auditedBody(body: String, actor: AppleBillingRequestContext): String =
        JsonObject(
            transport.json.parseToJsonElement(body).jsonObject +
                ("requestId".to(JsonPrimitive(actor.requestId)))
        ).toString()

    private fun reject(status: Int, body: String): Nothing {
        // code is null when the body does not decode as a SubscriptionFailure, and null is never
        // in the set below.
        val code = transport.json.decodeFromStringOrNull(SubscriptionFailure.serializer(), body)?.code
        if (code in setOf(
                "SUBSCRIPTION_PAYMENT_PENDING",
                "SUBSCRIPTION_EXPIRED",
                "SUBSCRIPTION_REVOKED",
                "SUBSCRIPTION_ALREADY_ASSIGNED",
                "SUBSCRIPTION_ALREADY_ACTIVE",
                "SUBSCRIPTION_CHECKOUT_EXPIRED",
                "SUBSCRIPTION_INVALID_ASSIGNMENT",
                "SUBSCRIPTION_INVALID_TRANSACTION",
                "SUBSCRIPTION_VERIFICATION_UNAVAILABLE",
                "SUBSCRIPTION_TRANSFER_UNAVAILABLE",
                "SUBSCRIPTION_TRANSFER_CHANGED"
            )
        ) {
            // code is in the set here, so requireNotNull only narrows its type and cannot fail.
            throw SubscriptionRejectedException(requireNotNull(code))
        }
        // Server errors without a known code count as the verification being unavailable.
        if (status >= 500) throw SubscriptionRejectedException("SUBSCRIPTION_VERIFICATION_UNAVAILABLE")
        // What remains here are non-OK statuses below 500 with no recognised code.
        throw CentralClientRequestException(status, "subscription")
    }

    /**
     * Any decoding failure, whether malformed JSON or a shape mismatch, becomes null, so callers
     * can probe a body without catching exceptions.
     */
    private fun <T> Json.decodeFromStringOrNull(serializer: KSerializer<T>, value: String): T? =
        runCatching { decodeFromString(serializer, value) }.getOrNull()
}
