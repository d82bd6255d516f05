/*
 * Serializable record pairing a recipient id with one token string.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class InvalidPushTarget(
    val recipientId: String,
    val tokenSha256Base64Url: String,
)
