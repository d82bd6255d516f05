/*
 * Validates a push-target request when it is built, so any instance has a consistent shape. Either
 * the target is disabled and every other field is null, or it is enabled with a provider, a token,
 * and an APNs environment that is present exactly when the provider is APNs. Bad combinations
 * throw IllegalArgumentException. The token's length and characters are then checked per provider
 * against the companion's limits.
 */
package de.alralio.protocol.security

import de.alralio.protocol.notifications.ApnsEnvironment
import de.alralio.protocol.notifications.PushProvider
import kotlinx.serialization.Serializable

/**
 * Enables a push target with its provider and device token, or disables it.
 */
@Serializable
public data class SetPushTargetPayload(
    /** Whether the push target is enabled. */
    val enabled: Boolean,
    /** The provider, when push is enabled. */
    val provider: PushProvider? = null,
    /** The provider-issued device token, when push is enabled. */
    val token: String? = null,
    /** The APNs environment, when the provider is APNs. Required exactly then. */
    val apnsEnvironment: ApnsEnvironment? = null,
) {
    init {
        if (enabled) {
            val activeProvider = provider ?: throw IllegalArgumentException(
                "An enabled push target requires a provider and a token.",
            )
            val activeToken = token ?: throw IllegalArgumentException(
                "An enabled push target requires a provider and a token.",
            )
            // Comparing two booleans makes this an if-and-only-if: APNS with a null environment
            // fails, and so does FCM with an environment.
            require((activeProvider == PushProvider.APNS) == (apnsEnvironment != null)) {
                "An APNs environment is required for APNs targets and not allowed for other providers."
            }
            when (activeProvider) {
                PushProvider.FCM -> require(
                    activeToken.length in 1..MAXIMUM_FCM_TOKEN_LENGTH &&
                        activeToken.all { it in FCM_TOKEN_CHARACTERS },
                ) {
                    "The FCM token must contain only URL-safe Base64 characters and colons, at most $MAXIMUM_FCM_TOKEN_LENGTH characters."
                }
                // The lower bound of 1 rejects an empty token. Either letter case passes: 'B'
                // lowercases to 'b', while 'g' fails.
                PushProvider.APNS -> require(
                    activeToken.length in 1..MAXIMUM_APNS_TOKEN_LENGTH &&
                        activeToken.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' },
                ) {
                    "The APNs token must be a hexadecimal value of at most $MAXIMUM_APNS_TOKEN_LENGTH characters."
                }
            }
        } else {
            // A disabled payload that still carries a token or provider is rejected, not silently
            // ignored.
            require(provider == null && token == null && apnsEnvironment == null) {
                "A disabled push target carries no other fields."
            }
        }
    }

    public companion object {
        public const val MAXIMUM_FCM_TOKEN_LENGTH: Int = 4_096
        public const val MAXIMUM_APNS_TOKEN_LENGTH: Int = 512

        /**
         * 26 + 26 + 10 + 3 gives 65 allowed characters, which is the URL-safe Base64 alphabet plus
         * the colon.
         */
        private val FCM_TOKEN_CHARACTERS: Set<Char> =
            (('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_', ':')).toSet()
    }
}
