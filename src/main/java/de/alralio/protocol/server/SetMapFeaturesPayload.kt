/*
 * Serializable payload holding one flag saying whether world maps are enabled.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class SetMapFeaturesPayload(
    val worldMapsEnabled: Boolean,
)
