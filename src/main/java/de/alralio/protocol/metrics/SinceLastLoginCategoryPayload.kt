/*
 * Serializable category set; constants are encoded by name, so renaming one changes the encoded
 * form.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
enum class SinceLastLoginCategoryPayload {
    PRESENCE,
    DANGER,
    SOCIAL,
    ACTIVITY,
}
