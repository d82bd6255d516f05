/*
 * Holds a serializable Google Play subscription payload and checks it on construction, throwing
 * IllegalArgumentException for another store, an unknown dialog outcome, an out-of-range length or
 * a non-canonical attempt id.
 */
package de.alralio.protocol.subscriptions

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class GooglePlayPayload(
    val store: String,
    val attemptId: String,
    val basePlanId: String? = null,
    val purchaseToken: String? = null,
    val dialogOutcome: String? = null,
    val expectedSourceInstallationId: String? = null,
) {
    init {
        require(store == "GOOGLE_PLAY")
        require(dialogOutcome == null || dialogOutcome in setOf("pending", "canceled", "failed"))
        require(basePlanId == null || basePlanId.length in 1..256)
        require(purchaseToken == null || purchaseToken.length in 1..4096)
        // Parsing and reprinting the UUID demands the canonical lowercase hyphenated form, so an
        // uppercase id parses but still fails the comparison.
        require(UUID.fromString(attemptId).toString() == attemptId)
    }
}
