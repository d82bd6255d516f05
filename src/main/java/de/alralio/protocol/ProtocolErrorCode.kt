/*
 * Defines envelope-level error codes, and wireCode returns the constant's name, so each wire
 * string matches its identifier exactly.
 */
package de.alralio.protocol

/**
 * Stable protocol-level error codes.
 *
 * These values are serialized and must therefore keep their names stable.
 */
enum class ProtocolErrorCode : WireErrorCode {
    UNAUTHENTICATED,
    FORBIDDEN,
    UNSUPPORTED_PROTOCOL_VERSION,
    UNSUPPORTED_MESSAGE_TYPE,
    INVALID_ENVELOPE,
    INVALID_PAYLOAD,
    RATE_LIMITED,
    INTERNAL_ERROR;

    override val wireCode: String get() = name
}
