/*
 * Records one boss kill by a player at an epoch-millisecond time.
 */
package de.alralio.domain.events

import de.alralio.domain.player.UserId

data class BossKill(
    val id: String,
    val playerId: UserId,
    val mobType: BossType,
    val occurredAtEpochMillis: Long,
)
