/*
 * Adapts the application's push outbox interface to the Central push client. submit turns an
 * application delivery batch into the Central wire batch, sends it, and maps the accepted count
 * and the returned quota back to application types. Central request failures are rethrown as
 * PushDeliveryException, which keeps the status code and the original exception. quota only
 * fetches and converts the current quota.
 */
package de.alralio.centralclient.push

import de.alralio.application.notifications.PushQuotaStatus
import de.alralio.application.notifications.outbox.PushDeliveryBatch
import de.alralio.application.notifications.outbox.PushDeliveryException
import de.alralio.application.notifications.outbox.PushDeliveryGatewayInterface
import de.alralio.application.notifications.outbox.PushDeliveryResult
import de.alralio.application.security.devices.PushTargetEnvironment
import de.alralio.centralapi.push.ApnsEnvironment
import de.alralio.centralapi.push.PushNotificationBatchRequest
import de.alralio.centralapi.push.PushNotificationRequest
import de.alralio.centralapi.push.PushNotificationTarget
import de.alralio.centralapi.push.PushProvider
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.pushprotocol.EncryptedPushPayload

class CentralPushDeliveryGateway(
    private val client: CentralPushGateway,
) : PushDeliveryGatewayInterface {
    /**
     * Errors from the client here are not wrapped and reach the caller unchanged.
     */
    override suspend fun quota(): PushQuotaStatus = client.pushQuotaStatus().toApplicationQuota()

    /**
     * The wire batch is built inside the try, but only CentralClientRequestException is
     * translated. If a target's provider has no Central PushProvider with the same name, valueOf
     * throws IllegalArgumentException before any request is sent, and that exception propagates as
     * is.
     */
    override suspend fun submit(batch: PushDeliveryBatch): PushDeliveryResult {
        try {
            val result = client.submitNotifications(batch.toWireBatch())
            return PushDeliveryResult(
                accepted = result.accepted,
                quota = result.quota.toApplicationQuota(),
            )
        } catch (exception: CentralClientRequestException) {
            throw PushDeliveryException(
                statusCode = exception.statusCode,
                cause = exception,
            )
        }
    }

    // Each notification is split into requests of at most MAXIMUM_TARGETS_PER_NOTIFICATION targets.
    private fun PushDeliveryBatch.toWireBatch(): PushNotificationBatchRequest = PushNotificationBatchRequest(
        notifications = notifications.flatMap { notification ->
            notification.targets.chunked(MAXIMUM_TARGETS_PER_NOTIFICATION).map { targetChunk ->
                PushNotificationRequest(
                    notificationId = notification.notificationId,
                    expiresAtEpochMillis = notification.expiresAtEpochMillis,
                    targets = targetChunk.map { target ->
                        PushNotificationTarget(
                            recipientId = target.recipientId,
                            provider = PushProvider.valueOf(target.provider.name),
                            token = target.token,
                            apnsEnvironment = when (target.apnsEnvironment) {
                                // The two layers name the non-production APNs environment
                                // differently, so SANDBOX maps to DEVELOPMENT. A null environment
                                // passes through as null.
                                PushTargetEnvironment.SANDBOX -> ApnsEnvironment.DEVELOPMENT
                                PushTargetEnvironment.PRODUCTION -> ApnsEnvironment.PRODUCTION
                                null -> null
                            },
                            encryptedPayload = EncryptedPushPayload(
                                version = target.encryptedPayload.version,
                                keyId = target.encryptedPayload.keyId,
                                ephemeralPublicKeyBase64Url = target.encryptedPayload.ephemeralPublicKeyBase64Url,
                                nonceBase64Url = target.encryptedPayload.nonceBase64Url,
                                ciphertextBase64Url = target.encryptedPayload.ciphertextBase64Url,
                            ),
                        )
                    },
                )
            }
        },
    )

    /**
     * Copies the fields one by one from Central's quota type to the application type of the same
     * simple name. The receiver is fully qualified because the import refers to the application
     * type.
     */
    private fun de.alralio.centralapi.push.PushQuotaStatus.toApplicationQuota(): PushQuotaStatus =
        PushQuotaStatus(
            usedDeliveries = usedDeliveries,
            deliveryLimit = deliveryLimit,
            resetsAtEpochMillis = resetsAtEpochMillis,
            isUnlimited = isUnlimited,
        )

    private companion object {
        // A notification with 250 targets becomes three wire requests of 100, 100 and 50 targets,
        // all sharing its notificationId and expiresAt. A notification with no targets yields no
        // requests.
        const val MAXIMUM_TARGETS_PER_NOTIFICATION = 100
    }
}
