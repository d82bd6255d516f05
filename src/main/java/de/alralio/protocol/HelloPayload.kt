/*
 * Serializable hello message; a missing locale decodes to null.
 */
package de.alralio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HelloPayload(val locale: String? = null)
