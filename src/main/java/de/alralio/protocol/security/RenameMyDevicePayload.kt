/*
 * Serializable payload holding only the new name for a device.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
public data class RenameMyDevicePayload(val name: String)
