/*
 * Carries one server event as a serializable data class with required identity, type, timestamp
 * and title plus optional player, world and text fields.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but fields without defaults must be
 * present.
 */
@Serializable
data class ServerEventPayload(
    val id: String,
    val type: String,
    val occurredAtEpochMillis: Long,
    val playerId: String? = null,
    val playerName: String? = null,
    val worldName: String? = null,
    val details: Map<String, String> = emptyMap(),
    val title: String,
    val detail: String? = null,
    val summary: String? = null,
)
