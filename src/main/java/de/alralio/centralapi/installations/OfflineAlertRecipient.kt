/*
 * Describes one push recipient of offline alerts as a serializable record, pairing its provider
 * and delivery token with a numbered public key.
 */
package de.alralio.centralapi.installations

import de.alralio.centralapi.push.PushProvider
import kotlinx.serialization.Serializable

@Serializable
data class OfflineAlertRecipient(
    val recipientId: String,
    val provider: PushProvider,
    val token: String,
    val apnsEnvironment: String? = null,
    val keyId: Long,
    val publicKeyBase64Url: String,
)
