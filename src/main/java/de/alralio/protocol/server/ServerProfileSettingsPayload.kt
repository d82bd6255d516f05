/*
 * Serializable settings that pair defaults with overrides and an effective revision; every field
 * is required.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerProfileSettingsPayload(
    val defaults: ServerProfileContentPayload,
    val overrides: ServerProfileOverridesPayload,
    val effectiveRevision: String,
)
