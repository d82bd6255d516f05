/*
 * Validates a push target in its initializer, so every instance holds a token shaped for its
 * provider. Targets are compared by provider, token and environment, leaving registeredAt out.
 */
package de.alralio.application.security.devices

import java.time.Instant

/**
 * Immutable descriptor for the currently registered APNs or FCM target.
 */
data class PushTargetRegistration(
    val provider: PushProvider,
    val token: String,
    val apnsEnvironment: PushTargetEnvironment?,
    val registeredAt: Instant,
) {
    init {
        // Both sides must agree: APNS comes with an environment, and FCM comes with null. FCM with
        // SANDBOX, or APNS with null, throws IllegalArgumentException.
        require((provider == PushProvider.APNS) == (apnsEnvironment != null)) {
            "An APNs environment is required for APNs targets and not allowed for other providers."
        }
        when (provider) {
            // Hex digits in either case pass, so "AB12" is accepted; an empty token or one of 513
            // characters fails.
            PushProvider.APNS -> require(token.length in 1..MAXIMUM_APNS_TOKEN_LENGTH && token.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
                "The APNs token must be a hexadecimal value of at most $MAXIMUM_APNS_TOKEN_LENGTH characters."
            }

            // Accepts only letters, digits, hyphen, underscore and colon, from 1 to 4096
            // characters; a token containing "+" or "=" fails.
            PushProvider.FCM -> require(token.length in 1..MAXIMUM_FCM_TOKEN_LENGTH && token.all { it in FCM_TOKEN_CHARACTERS }) {
                "The FCM token must contain only URL-safe Base64 characters and colons, at most $MAXIMUM_FCM_TOKEN_LENGTH characters."
            }
        }
    }

    /**
     * Returns `true` when both values identify the same delivery target.
     *
     * The APNs sandbox/production flag is treated as part of the target identity.
     */
    fun sameTarget(other: PushTargetRegistration): Boolean =
        provider == other.provider && token == other.token && apnsEnvironment == other.apnsEnvironment

    private companion object {
        /**
         * Maximum retained APNs hexadecimal token length.
         */
        const val MAXIMUM_APNS_TOKEN_LENGTH: Int = 512

        /**
         * Maximum retained FCM registration-token length.
         */
        const val MAXIMUM_FCM_TOKEN_LENGTH: Int = 4096

        val FCM_TOKEN_CHARACTERS: Set<Char> =
            (('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_', ':')).toSet()
    }
}
