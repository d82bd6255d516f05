/*
 * Describes one push delivery: the recipient, the provider and token to send through, and the
 * encrypted payload. Construction fails on any invalid combination, so a built target is known to
 * be valid.
 */
package de.alralio.centralapi.push

import de.alralio.pushprotocol.EncryptedPushPayload
import kotlinx.serialization.Serializable

/** A registered push token for a recipient, with its encrypted payload. */
@Serializable
public data class PushNotificationTarget(
    public val recipientId: String,
    public val provider: PushProvider,
    public val token: String,
    public val apnsEnvironment: ApnsEnvironment? = null,
    public val encryptedPayload: EncryptedPushPayload
) {
    init {
        require(recipientId.isNotBlank()) { "The push recipient ID must not be blank." }
        require(token.isNotBlank()) { "The push provider token must not be blank." }
        require(token.length <= MAXIMUM_PUSH_TOKEN_LENGTH) { "The push provider token exceeds the maximum length." }
        // The two sides must match: an APNS target with no environment, or an FCM target with one,
        // fails with IllegalArgumentException.
        require((provider == PushProvider.APNS) == (apnsEnvironment != null)) {
            "An APNs environment is required for APNs targets and not allowed for other providers."
        }
    }
}
