/*
 * Serializable bundle of world payloads plus map features; both fields are required, having no
 * defaults.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapsPayload(
    val worlds: List<WorldMapPayload>,
    val features: MapFeaturesPayload
)
