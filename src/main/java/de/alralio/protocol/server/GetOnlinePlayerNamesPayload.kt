/*
 * Serializable singleton with no fields, so its type alone makes up the request.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
object GetOnlinePlayerNamesPayload
