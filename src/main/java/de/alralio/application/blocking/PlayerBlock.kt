/*
 * Records that one user blocked another, timestamped in epoch milliseconds.
 */
package de.alralio.application.blocking

import de.alralio.domain.player.UserId

data class PlayerBlock(
    val ownerId: UserId,
    val blockedId: UserId,
    val blockedAtEpochMillis: Long,
)
