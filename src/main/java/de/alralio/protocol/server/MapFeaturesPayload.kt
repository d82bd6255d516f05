/*
 * Serializable map feature flags, nested in the cache stats payload.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class MapFeaturesPayload(
    val worldMapsEnabled: Boolean,
)
