/*
 * Serializable choice of whether a wrapped key targets a user or a device.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes these constants by name by default, so renaming one changes its
 * encoded value.
 */
@Serializable
enum class MessageKeyWrapTargetPayload {
    USER,
    DEVICE,
}
