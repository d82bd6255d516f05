/*
 * Fieldless serializable singleton payload, so its type alone is the message.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
data object UnwatchConsolePayload
