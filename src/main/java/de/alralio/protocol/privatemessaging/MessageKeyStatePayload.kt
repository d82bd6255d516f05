/*
 * Holds serializable message key state: stale and rotation flags, version lists, devices awaiting
 * grants, and optional current key details.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding; all other properties are required.
 */
@Serializable
data class MessageKeyStatePayload(
    val stale: Boolean,
    val rotationRequired: Boolean,
    val acknowledgedVersions: List<Int>,
    val pendingGrantVersions: List<Int>,
    val devicesAwaitingGrant: List<DeviceAwaitingGrantPayload>,
    val currentVersion: Int? = null,
    val currentPublicKey: String? = null,
    val versions: List<MessageKeyVersionPayload> = emptyList(),
)
