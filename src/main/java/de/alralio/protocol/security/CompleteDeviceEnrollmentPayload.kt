/*
 * Serializable message pairing an attempt id with enrollment and device signature strings.
 */
package de.alralio.protocol.security

import kotlinx.serialization.Serializable

@Serializable
data class CompleteDeviceEnrollmentPayload(
    val attemptId: String,
    val enrollmentSignature: String,
    val deviceSignature: String,
)
