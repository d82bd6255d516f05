/*
 * Pushes a user's message-key state to each of that user's connected devices. The session registry
 * supplies the online device ids, and the device repository resolves each id to a PairedDevice.
 * stateProvider then builds the state for that device, which is serialized and sent. The provider
 * is assigned after construction, and until then publishChanged silently does nothing.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.application.privatemessaging.keys.MessageKeyState
import de.alralio.application.privatemessaging.keys.UserMessageKeyStatePublisherInterface
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TransportUserMessageKeyStatePublisher(
    private val sessions: TransportSessionRegistry,
    private val devices: DeviceRepositoryInterface,
    private val json: Json = Json.Default,
) : UserMessageKeyStatePublisherInterface {
    /**
     * Volatile so that a provider assigned on another thread is visible to later publishChanged
     * calls.
     */
    @Volatile
    var stateProvider: (suspend (PairedDevice) -> MessageKeyState)? = null

    override suspend fun publishChanged(userId: UserId) {
        val provider = stateProvider ?: return
        for (deviceId in sessions.connectedDeviceIds(setOf(userId))) {
            // Ids with no stored device, or whose device is revoked, are skipped, so only
            // unrevoked paired devices receive state.
            val device = devices.findById(deviceId) ?: continue
            if (device.revokedAt != null) continue
            sessions.sendToDevice(
                deviceId,
                ServerEnvelope(
                    2,
                    null,
                    type = MessageType.MESSAGE_KEY_STATE,
                    payload = json.encodeToString(provider(device).toPayload()),
                ),
            )
        }
    }
}
