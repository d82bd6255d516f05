/*
 * Converts domain block records into the wire payload, one entry per block in list order, mapping
 * blockedId and blockedAtEpochMillis onto the wire fields playerId and blockedAtEpochMillis.
 */
package de.alralio.apptransport.protocol.blocking

import de.alralio.application.blocking.PlayerBlock
import de.alralio.protocol.blocking.BlockedPlayerPayload
import de.alralio.protocol.blocking.BlockedPlayersPayload

internal fun List<PlayerBlock>.toPayload(): BlockedPlayersPayload = BlockedPlayersPayload(
    players = map { block ->
        BlockedPlayerPayload(
            playerId = block.blockedId.value,
            blockedAtEpochMillis = block.blockedAtEpochMillis,
        )
    },
)
