/*
 * Serializable request; lastShownCategory may be omitted and then decodes as null.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
data class GetSinceLastLoginWidgetPayload(
    val lastShownCategory: String? = null,
)
