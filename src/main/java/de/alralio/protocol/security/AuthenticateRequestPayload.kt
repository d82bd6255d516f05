/*
 * Serializable authentication request carrying a device id; sessionKind defaults to APP when
 * omitted.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateRequestPayload(
    val deviceId: String,
    val sessionKind: SessionKindPayload = SessionKindPayload.APP,
)
