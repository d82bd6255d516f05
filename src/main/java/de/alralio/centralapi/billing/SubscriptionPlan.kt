/*
 * Serializable two-value plan; by default kotlinx encodes each constant by its name.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionPlan {
    FREE,
    PRO,
}
