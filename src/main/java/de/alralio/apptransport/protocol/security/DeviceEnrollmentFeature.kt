/*
 * Exposes device enrollment and device management over the app protocol. Each call to routes
 * builds one DeviceEnrollmentProtocolHandler from the shared access, session, response and JSON
 * services in the context. It then maps every listed message type to that handler's handle, so the
 * handler itself must tell the types apart.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.devices.DeviceEnrollmentService
import de.alralio.application.security.devices.DeviceManagementService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.ProtocolFeatureContext
import de.alralio.apptransport.protocol.routesFor
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope

class DeviceEnrollmentFeature(
    private val enrollment: DeviceEnrollmentService,
    private val management: DeviceManagementService? = null,
) : ProtocolFeature() {
    override fun routes(context: ProtocolFeatureContext): Map<MessageType, suspend (String, ClientEnvelope) -> ServerEnvelope> {
        val handler = DeviceEnrollmentProtocolHandler(
            service = enrollment,
            management = management,
            access = context.access,
            sessions = context.sessions,
            responses = context.responses,
            json = context.json,
        )
        // All listed types share one handler instance, and a type left out of this list is not
        // routed by this feature.
        return routesFor(
            MessageType.GET_MY_DEVICES,
            MessageType.UPDATE_DEVICE_ENROLLMENT,
            MessageType.AUTHORIZE_DEVICE_ENROLLMENT_KEY,
            MessageType.BEGIN_DEVICE_ENROLLMENT,
            MessageType.COMPLETE_DEVICE_ENROLLMENT,
            MessageType.REVOKE_MY_DEVICE,
            MessageType.REMOVE_MY_DEVICE,
            MessageType.RENAME_MY_DEVICE,
            MessageType.UNPAIR_THIS_DEVICE,
            handler = handler::handle,
        )
    }
}
