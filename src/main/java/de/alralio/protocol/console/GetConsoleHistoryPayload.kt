package de.alralio.protocol.console

import kotlinx.serialization.Serializable

/** Cursor-based. */
@Serializable
data class GetConsoleHistoryPayload(
    val cursor: String? = null,
    val limit: Int = 200,
)
