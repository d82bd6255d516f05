/*
 * Carries one Long byte count as a kotlinx.serialization payload, with no other fields.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class SetMapCacheLimitPayload(val maxDiskBytes: Long)
