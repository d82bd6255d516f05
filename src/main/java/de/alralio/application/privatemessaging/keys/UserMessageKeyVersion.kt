/*
 * A user's numbered public key with its creation time; the constructor is private to the class.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

data class UserMessageKeyVersion private constructor(
    val userId: UserId,
    val version: Int,
    val publicKeyBase64Url: String,
    val createdAtEpochMillis: Long,
)
