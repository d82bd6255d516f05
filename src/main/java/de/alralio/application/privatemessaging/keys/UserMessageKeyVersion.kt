/*
 * A user's numbered public key with its creation time.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

data class UserMessageKeyVersion(
    val userId: UserId,
    val version: Int,
    val publicKeyBase64Url: String,
    val createdAtEpochMillis: Long,
)
