/*
 * Holds one recipient's push route (provider, token, optional APNs environment) plus a key id and
 * a base64url public key.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.security.devices.PushProvider

data class OfflineAlertRecipient(
    val recipientId: String,
    val provider: PushProvider,
    val token: String,
    val apnsEnvironment: String?,
    val keyId: Long,
    val publicKeyBase64Url: String,
)
