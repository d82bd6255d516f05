/*
 * Fieldless serializable payload, so it encodes with no data of its own.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
class GetMessageKeyStatePayload
