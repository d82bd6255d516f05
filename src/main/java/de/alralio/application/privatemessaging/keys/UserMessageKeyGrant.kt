/*
 * Carries one key version wrapped for a device, with the granting device and the Base64Url
 * ephemeral key, nonce and ciphertext.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

public data class UserMessageKeyGrant(
    val deviceId: String,
    val userId: UserId,
    val version: Int,
    val createdByDeviceId: String,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
)
