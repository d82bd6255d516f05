/*
 * Routes device enrollment and device management messages for one connection and returns one
 * server envelope per request. Begin and complete enrollment are answered straight from the
 * enrollment service, before any permission check. Every other type first needs the notification
 * preferences permission; without it the guard's unauthenticated reply is returned. Changes then
 * go through the enrollment service, its repository or the optional management service. All of
 * them except unpair fall through to a shared tail that answers with the user's device list and
 * enrollment flag.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.devices.DeviceEnrollmentService
import de.alralio.application.security.devices.DeviceManagementService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.apptransport.protocol.ProtocolResponses
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.security.AuthorizeDeviceEnrollmentKeyPayload
import de.alralio.protocol.security.BeginDeviceEnrollmentPayload
import de.alralio.protocol.security.CompleteDeviceEnrollmentPayload
import de.alralio.protocol.security.DeviceEnrollmentChallengePayload
import de.alralio.protocol.security.MyDevicePayload
import de.alralio.protocol.security.MyDevicesPayload
import de.alralio.protocol.security.PairingCompletePayload
import de.alralio.protocol.security.RenameMyDevicePayload
import de.alralio.protocol.security.RevokeMyDevicePayload
import de.alralio.protocol.security.ThisDeviceUnpairedPayload
import de.alralio.protocol.security.UpdateDeviceEnrollmentPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Requests are decoded with json but replies are encoded with responses.json. Because management
 * may be null, rename, unpair, revoke and remove throw IllegalArgumentException from
 * requireNotNull when it is absent.
 */
class DeviceEnrollmentProtocolHandler(
    private val service: DeviceEnrollmentService,
    private val management: DeviceManagementService?,
    private val access: ProtocolAccessGuard,
    private val sessions: TransportSessionRegistry,
    private val responses: ProtocolResponses,
    private val json: Json,
) {
    /**
     * Payload decoding errors are not caught here and reach the caller. An authorized message of
     * an unlisted type throws IllegalStateException.
     */
    suspend fun handle(connection: String, message: ClientEnvelope): ServerEnvelope {
        // Enrollment itself runs before any permission check.
        when (message.type) {
            MessageType.BEGIN_DEVICE_ENROLLMENT -> {
                val payload = json.decodeFromString<BeginDeviceEnrollmentPayload>(message.payload)
                // The device encryption key is built from the payload's key id and public key. The
                // reply carries the attempt id and challenge that the client needs for the
                // complete step.
                val challenge = service.begin(
                    connection = connection,
                    key = payload.enrollmentPublicKey,
                    deviceKey = payload.devicePublicKey,
                    name = payload.deviceName,
                    encryptionKey = DeviceEncryptionKey(
                        keyId = payload.deviceEncryptionKeyId,
                        publicKeyBase64Url = payload.deviceEncryptionPublicKey,
                    ),
                )
                return ServerEnvelope(
                    protocolVersion = 2,
                    requestId = message.requestId,
                    type = MessageType.DEVICE_ENROLLMENT_CHALLENGE,
                    payload = responses.json.encodeToString(
                        DeviceEnrollmentChallengePayload(
                            challenge.attemptId,
                            challenge.challenge,
                        ),
                    ),
                )
            }
            MessageType.COMPLETE_DEVICE_ENROLLMENT -> {
                val payload = json.decodeFromString<CompleteDeviceEnrollmentPayload>(message.payload)
                // This takes the attempt id issued by begin plus two signatures. The reply reports
                // the new device's id, user id and role name, with the flag set to true.
                val device = service.complete(
                    connection = connection,
                    id = payload.attemptId,
                    enrollmentSignature = payload.enrollmentSignature,
                    deviceSignature = payload.deviceSignature,
                )
                return ServerEnvelope(
                    protocolVersion = 2,
                    requestId = message.requestId,
                    type = MessageType.DEVICE_ENROLLED,
                    payload = responses.json.encodeToString(
                        PairingCompletePayload(device.id, device.userId.value, device.role.name, true),
                    ),
                )
            }
            else -> Unit
        }
        // A null result returns the guard's unauthenticated reply, so none of the operations below
        // runs for that message.
        val device = access.requirePermission(
            connection,
            message,
            AlraLioPermission.NOTIFICATION_PREFERENCES_MANAGE,
        ) ?: return access.unauthenticated(connection, message)
        when (message.type) {
            // This changes the user-wide enrollment flag. The tail reads the flag again, so the
            // reply shows the new value.
            MessageType.UPDATE_DEVICE_ENROLLMENT ->
                service.repository.setEnabled(
                    device.userId,
                    json.decodeFromString<UpdateDeviceEnrollmentPayload>(message.payload).enabled,
                )
            MessageType.AUTHORIZE_DEVICE_ENROLLMENT_KEY ->
                service.authorizeKey(
                    device.userId,
                    json.decodeFromString<AuthorizeDeviceEnrollmentKeyPayload>(message.payload).publicKey,
                )
            // The management calls look up the authenticated device a second time through
            // access.authenticatedDevice. If that lookup gives null, requireNotNull throws.
            MessageType.RENAME_MY_DEVICE ->
                requireNotNull(management).renameCurrent(
                    requireNotNull(access.authenticatedDevice(connection)),
                    json.decodeFromString<RenameMyDevicePayload>(message.payload).name,
                )
            // After unpairing, the reply is THIS_DEVICE_UNPAIRED rather than the device list.
            MessageType.UNPAIR_THIS_DEVICE -> {
                requireNotNull(management).unpairCurrent(requireNotNull(access.authenticatedDevice(connection)))
                return ServerEnvelope(
                    protocolVersion = 2,
                    requestId = message.requestId,
                    type = MessageType.THIS_DEVICE_UNPAIRED,
                    payload = responses.json.encodeToString(ThisDeviceUnpairedPayload()),
                )
            }
            // Both types decode the same payload. Only REMOVE_MY_DEVICE sets removeFromHistory to
            // true.
            MessageType.REVOKE_MY_DEVICE, MessageType.REMOVE_MY_DEVICE -> {
                val id = json.decodeFromString<RevokeMyDevicePayload>(message.payload).deviceId
                requireNotNull(management).revoke(
                    requireNotNull(access.authenticatedDevice(connection)),
                    id,
                    removeFromHistory = message.type == MessageType.REMOVE_MY_DEVICE,
                )
                // Disconnecting comes after the revoke call, so an exception from revoke leaves
                // that device's sessions connected.
                sessions.disconnectDevice(id)
            }
            // A read-only request falls through to the shared device-list reply.
            MessageType.GET_MY_DEVICES -> Unit
            else -> error("Unsupported device operation")
        }
        // Instants become epoch milliseconds; for example, one second after the epoch becomes
        // 1000. A null revokedAt or lastConnectedAt stays null.
        val devices = service.repository.devices(device.userId).map {
            MyDevicePayload(
                it.id, it.name, it.pairedAt.toEpochMilli(), it.revokedAt?.toEpochMilli(),
                it.lastConnectedAt?.toEpochMilli(),
            )
        }
        // The enabled flag and the device list are read after any change made above, so the reply
        // reflects that change.
        return ServerEnvelope(
            protocolVersion = 2,
            requestId = message.requestId,
            type = MessageType.MY_DEVICES,
            payload = responses.json.encodeToString(
                MyDevicesPayload(
                    service.repository.enabled(device.userId),
                    devices,
                ),
            ),
        )
    }
}
