/*
 * Holds the protocol version as a compile-time Int, the same type as
 * ServerEnvelope.protocolVersion.
 */
package de.alralio.protocol

const val CURRENT_PROTOCOL_VERSION = 2
