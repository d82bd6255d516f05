/*
 * Serializable paired-device record; times are epoch milliseconds, with revocation and last
 * connection defaulting to null.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class MyDevicePayload(
    val deviceId: String,
    val name: String,
    val pairedAtEpochMillis: Long,
    val revokedAtEpochMillis: Long? = null,
    val lastConnectedAtEpochMillis: Long? = null
)
