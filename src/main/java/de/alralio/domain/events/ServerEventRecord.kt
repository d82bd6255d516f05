/*
 * Immutable record of one server event, holding its kind and time; the player, world, PvP and
 * audience fields default to null, and details to an empty map.
 */
package de.alralio.domain.events

data class ServerEventRecord(
    val id: String,
    val type: ServerEventType,
    val occurredAtEpochMillis: Long,
    val playerId: de.alralio.domain.player.UserId? = null,
    val playerName: String? = null,
    val worldName: String? = null,
    val details: Map<String, String> = emptyMap(),
    val pvpDeath: PvpDeathDetails? = null,
    val audienceUserIds: Set<de.alralio.domain.player.UserId>? = null,
)
