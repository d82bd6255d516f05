/*
 * Serializable reply giving a device id and whether its pairing was approved.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class PairingApprovedPayload(
    val deviceId: String,
    val approved: Boolean,
)
