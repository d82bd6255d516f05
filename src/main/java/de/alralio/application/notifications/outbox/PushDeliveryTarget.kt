/*
 * Bundles what one push send needs: the recipient, the provider and device token to address, an
 * optional APNs environment, and the encrypted payload to deliver.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.push.PushEncryptedPayload
import de.alralio.application.security.devices.PushProvider
import de.alralio.application.security.devices.PushTargetEnvironment

data class PushDeliveryTarget(
    val recipientId: String,
    val provider: PushProvider,
    val token: String,
    val apnsEnvironment: PushTargetEnvironment?,
    val encryptedPayload: PushEncryptedPayload,
)
