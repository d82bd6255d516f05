/*
 * Serializable player query whose omitted fields decode to a null query and limit 50.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class GetNotificationPlayersPayload(
    val query: String? = null,
    val limit: Int = 50,
)
