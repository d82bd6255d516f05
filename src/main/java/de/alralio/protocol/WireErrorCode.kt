/*
 * Gives every error-code enum one shared wireCode property, which holds the string that is sent.
 */
package de.alralio.protocol

/**
 * Shared wire contract for typed protocol error codes.
 *
 * Implementations expose a stable string value for the wire.
 */
interface WireErrorCode {
    val wireCode: String
}
