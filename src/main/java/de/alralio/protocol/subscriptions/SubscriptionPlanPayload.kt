/*
 * Serializable plan values, encoded by constant name: FREE or PRO.
 */
package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionPlanPayload {
    FREE,
    PRO,
}
