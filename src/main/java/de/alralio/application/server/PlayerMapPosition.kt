package de.alralio.application.server

/** An observed position of one player. */
data class PlayerMapPosition(
    val worldName: String,
    val x: Double,
    val z: Double,
    val observedAtEpochMillis: Long,
    val blockY: Int? = null
)
