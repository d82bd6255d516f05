/*
 * Pushes a user's new role to that user's live transport sessions. publishRoleChanged encodes the
 * user id and the role's enum name as JSON in one USER_ROLE_CHANGED envelope. It then records the
 * role in the session registry and sends that envelope to each device the registry returns.
 */
package de.alralio.apptransport.protocol.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.UserRoleChangePublisherInterface
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.domain.player.UserId
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.security.UserRoleChangedPayload
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TransportUserRoleSessions(
    private val sessions: TransportSessionRegistry,
    private val json: Json = Json,
) : UserRoleChangePublisherInterface {
    override suspend fun publishRoleChanged(userId: String, role: AlraLioRole) {
        val envelope = ServerEnvelope(
            2,
            null,
            type = MessageType.USER_ROLE_CHANGED,
            payload = json.encodeToString(UserRoleChangedPayload(userId, role.name)),
        )
        // The registry is updated before anything is sent, and every returned device gets the same
        // envelope instance. If updateRole returns no devices, nothing is sent.
        sessions.updateRole(UserId(userId), role).forEach { sessions.sendToDevice(it, envelope) }
    }
}
