/*
 * Serializable push toggle; the provider may be omitted when decoding and then stays null.
 */
package de.alralio.protocol.security

import de.alralio.protocol.notifications.PushProvider
import kotlinx.serialization.Serializable

@Serializable
public data class PushTargetSetPayload(
    val enabled: Boolean,
    val provider: PushProvider? = null,
)
