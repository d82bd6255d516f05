/*
 * Serializable error body; the extra constructor stores a WireErrorCode as its wire string.
 */
package de.alralio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: String,
    val retryAtEpochMillis: Long? = null
) {
    constructor(code: WireErrorCode, retryAtEpochMillis: Long? = null) : this(code.wireCode, retryAtEpochMillis)
}
