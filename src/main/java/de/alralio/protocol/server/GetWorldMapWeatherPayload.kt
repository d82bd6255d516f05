/*
 * Serializable payload asking for map weather at one x, z position in a world.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable data class GetWorldMapWeatherPayload(val world: String, val x: Int, val z: Int)
