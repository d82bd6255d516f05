/*
 * Gates protocol requests on the device behind a connection. It looks up the authenticated device
 * in the session registry, passes it to the authorization service for approval or permission
 * checks, and turns failures into error envelopes from ProtocolResponses. Every rejection also
 * records a WARN diagnostic event with the connection, error code, message type, request id and
 * payload size, which keeps the checks and their logging in one place.
 */
package de.alralio.apptransport.protocol

import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.application.security.authorization.DeviceAuthorizationService
import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.security.devices.PairedDevice
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.WireErrorCode

class ProtocolAccessGuard(
    private val sessions: TransportSessionRegistry,
    private val authorization: DeviceAuthorizationService,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val responses: ProtocolResponses,
) {
    fun authenticatedDevice(connectionId: String): AuthenticatedDevice? = sessions.authenticatedDevice(connectionId)

    /**
     * Without a device it logs an UNAUTHENTICATED rejection and returns null. The error envelope
     * it built is dropped, so the caller must produce its own response. With a device, the
     * authorization service's result is returned unchanged.
     */
    suspend fun requireApprovedDevice(connectionId: String, message: ClientEnvelope): PairedDevice? {
        val device = authenticatedDevice(connectionId) ?: run {
            unauthenticated(connectionId, message)
            return null
        }
        return authorization.requireApprovedDevice(device)
    }

    /**
     * Same flow as requireApprovedDevice but checks one permission. A null result can mean there
     * is no session device, or that the authorization service itself returned null.
     */
    suspend fun requirePermission(
        connectionId: String,
        message: ClientEnvelope,
        permission: AlraLioPermission,
    ): PairedDevice? {
        val device = sessions.authenticatedDevice(connectionId) ?: run {
            unauthenticated(connectionId, message)
            return null
        }
        return authorization.requirePermission(device, permission)
    }

    /**
     * Reports why a frame was not handled. Without an authenticated device it answers
     * UNAUTHENTICATED; otherwise it answers UNSUPPORTED_MESSAGE_TYPE and logs under the
     * transport-protocol category.
     */
    fun unsupportedOrUnauthenticated(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        return if (sessions.authenticatedDevice(connectionId) == null) {
            unauthenticated(connectionId, message)
        } else {
            val errorCode = ProtocolErrorCode.UNSUPPORTED_MESSAGE_TYPE
            recordRejected(connectionId, message, errorCode, DiagnosticCategory.TRANSPORT_PROTOCOL)
            responses.error(message.requestId, errorCode)
        }
    }

    fun unauthenticated(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        val errorCode = ProtocolErrorCode.UNAUTHENTICATED
        recordRejected(connectionId, message, errorCode, DiagnosticCategory.SECURITY_AUTHENTICATION)
        return responses.error(message.requestId, errorCode)
    }

    fun recordRejected(
        connectionId: String,
        message: ClientEnvelope,
        errorCode: String,
        category: DiagnosticCategory,
    ) {
        // payloadBytes counts UTF-8 bytes, not characters, so a payload of "ä" is logged as 2. The
        // payload content itself is not among the logged fields.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.WARN,
                category = category,
                name = "request_rejected",
                fields = mapOf(
                    "connectionId" to connectionId,
                    "errorCode" to errorCode,
                    "messageType" to message.type.name,
                    "requestId" to message.requestId,
                    "payloadBytes" to message.payload.encodeToByteArray().size.toString(),
                ),
            ),
        )
    }

    /**
     * Lets callers pass a typed error code, which is logged by its wire string.
     */
    fun recordRejected(
        connectionId: String,
        message: ClientEnvelope,
        errorCode: WireErrorCode,
        category: DiagnosticCategory,
    ) = recordRejected(connectionId, message, errorCode.wireCode, category)
}
