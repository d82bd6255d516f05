/*
 * Serialized by constant name, so renaming a constant changes its encoded form.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/** Kind of session a handshake is made for. */
@Serializable
enum class SessionKindPayload {
    APP,

    BACKGROUND_QUERY,
}
