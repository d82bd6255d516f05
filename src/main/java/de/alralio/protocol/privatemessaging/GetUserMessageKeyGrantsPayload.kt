/*
 * Serializable payload with no fields, so only its type carries any meaning.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
class GetUserMessageKeyGrantsPayload
