/*
 * Serializable failure carrying only a string code; nothing here limits which codes occur.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionFailure(
    val code: String,
)
