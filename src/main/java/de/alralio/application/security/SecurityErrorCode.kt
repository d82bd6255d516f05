/*
 * Lists the security rejection reasons, each with the string sent over the wire. Every wireCode
 * here is spelled exactly like its constant's name.
 */
package de.alralio.application.security

/**
 * Callers match on wireCode, not on the enum name, so renaming a constant only changes the sent
 * string if its argument also changes.
 */
enum class SecurityErrorCode(val wireCode: String) {
    INVALID_OR_EXPIRED_PAIRING_SECRET("INVALID_OR_EXPIRED_PAIRING_SECRET"),
    INVALID_DEVICE_SIGNATURE("INVALID_DEVICE_SIGNATURE"),
    PAIRING_REQUEST_NOT_FOUND("PAIRING_REQUEST_NOT_FOUND"),
    PAIRING_SECRET_ALREADY_USED("PAIRING_SECRET_ALREADY_USED"),
    PAIRING_ATTEMPT_NOT_FOUND("PAIRING_ATTEMPT_NOT_FOUND"),
    PAIRING_ATTEMPT_EXPIRED("PAIRING_ATTEMPT_EXPIRED"),
    AUTHENTICATION_ATTEMPT_NOT_FOUND("AUTHENTICATION_ATTEMPT_NOT_FOUND"),
    AUTHENTICATION_ATTEMPT_EXPIRED("AUTHENTICATION_ATTEMPT_EXPIRED"),
    UNKNOWN_DEVICE("UNKNOWN_DEVICE"),
    DEVICE_REVOKED("DEVICE_REVOKED"),
    DEVICE_PENDING_APPROVAL("DEVICE_PENDING_APPROVAL"),
    FORBIDDEN("FORBIDDEN"),
    UNKNOWN_USER("UNKNOWN_USER"),
    PLAYER_BANNED("PLAYER_BANNED")
}
