/*
 * Carries one boolean flag as a kotlinx.serialization payload, with no other fields.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class SetMapBackgroundRenderPayload(val enabled: Boolean)
