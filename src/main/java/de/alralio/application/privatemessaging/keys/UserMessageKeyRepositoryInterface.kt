/*
 * Storage contract for per-user message key versions, the versions each device acknowledged, and
 * the encrypted grants passed between a user's devices.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

interface UserMessageKeyRepositoryInterface {
    suspend fun snapshot(userId: UserId): UserMessageKeySnapshot

    suspend fun snapshots(userIds: Set<UserId>): Map<UserId, UserMessageKeySnapshot>

    suspend fun registerFirst(key: UserMessageKeyVersion, deviceId: String): Boolean

    suspend fun rotate(
        key: UserMessageKeyVersion,
        deviceId: String,
        grants: List<UserMessageKeyGrant>,
    ): Boolean

    suspend fun replaceAcknowledgements(userId: UserId, deviceId: String, versions: Set<Int>)

    suspend fun saveGrants(grants: List<UserMessageKeyGrant>)

    suspend fun grantsFor(deviceId: String): List<UserMessageKeyGrant>

    suspend fun rejectGrant(deviceId: String, version: Int, ciphertext: String): Boolean
}
