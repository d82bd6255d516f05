/*
 * Builds the server's security services from one shared storage, transport session registry and
 * diagnostics logger, and exposes each as a public property. The declaration order matters because
 * later services take earlier ones. messageKeys must exist before revocation, which registers its
 * revocation-committed callback as a listener, and revocation must exist before bans, which
 * receives it directly. Sharing the session registry lets role changes, key state, bans and
 * disconnects reach live connections.
 */
package de.alralio.bootstrap

import de.alralio.application.privatemessaging.keys.UserMessageKeyService
import de.alralio.application.security.authentication.DeviceAuthenticationService
import de.alralio.application.security.authorization.DeviceAuthorizationService
import de.alralio.application.security.bans.PlayerBanService
import de.alralio.application.security.devices.DeviceRevocationListener
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.DeviceRevocationService
import de.alralio.application.security.devices.DeviceRoleService
import de.alralio.application.security.devices.PushTargetRegistrationService
import de.alralio.application.security.pairing.PairingService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.privatemessaging.TransportUserMessageKeyStatePublisher
import de.alralio.apptransport.protocol.security.TransportUserRoleSessions
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticsLoggerInterface

/**
 * The optional pairing callbacks default to null. isQrGrantActive defaults to a predicate that
 * returns true for every pair of inputs, so every QR pairing grant counts as active unless the
 * caller supplies its own rule.
 */
class AlraLioSecurity(
    storage: AlraLioStorage,
    sessions: TransportSessionRegistry,
    diagnostics: DiagnosticsLoggerInterface,
    onManualPairingPending: (suspend (UserId, String) -> Unit)? = null,
    isQrGrantActive: (String, Boolean) -> Boolean = { _, _ -> true },
    onPairingCompleted: (suspend (String, UserId) -> Unit)? = null
) {
    // storage.pairing is passed twice, once as the first positional repository and again as
    // pairingCompletionRepository.
    val pairing = PairingService(
        storage.pairing,
        deviceRepository = storage.devices,
        pairingCompletionRepository = storage.pairing,
        diagnostics = diagnostics,
        userRoleRepository = storage.userRoles,
        onManualPairingPending = onManualPairingPending,
        isQrGrantActive = isQrGrantActive,
        onPairingCompleted = onPairingCompleted,
        bans = storage.playerBans
    )
    // The publisher is created before the service because the service needs it as its publisher.
    // Its state provider can only be set after the service exists.
    private val messageKeyPublisher = TransportUserMessageKeyStatePublisher(sessions = sessions, devices = storage.devices)
    val messageKeys = UserMessageKeyService(
        repository = storage.userMessageKeys,
        devices = storage.devices,
        publisher = messageKeyPublisher
    ).also {
        // The publisher reads the current key state from the service it notifies for.
        messageKeyPublisher.stateProvider = it::state
    }
    // Each committed revocation is forwarded to messageKeys.revocationCommitted through the single
    // listener.
    val revocation = DeviceRevocationService(
        storage.devices,
        diagnostics = diagnostics,
        listeners = listOf(object : DeviceRevocationListener {
            override suspend fun revoked(device: PairedDevice) = messageKeys.revocationCommitted(device)
        })
    )
    // Role changes reach connected sessions through a TransportUserRoleSessions wrapper around the
    // shared registry.
    val roles = DeviceRoleService(
        deviceRepository = storage.devices,
        userRoleRepository = storage.userRoles,
        diagnostics = diagnostics,
        roleChangePublisher = TransportUserRoleSessions(sessions)
    )
    val authentication = DeviceAuthenticationService(
        storage.devices,
        storage.userRoles,
        diagnostics = diagnostics,
        bans = storage.playerBans
    )
    // Takes the same device, role and ban repositories as authentication, passed positionally.
    val authorization = DeviceAuthorizationService(storage.devices, storage.userRoles, diagnostics, storage.playerBans)
    // Must follow revocation. It uses the shared registry to disconnect a device's connection and
    // to notify connected devices of a ban.
    val bans = PlayerBanService(
        bans = storage.playerBans,
        devices = storage.devices,
        revocation = revocation,
        disconnectDevice = sessions::disconnectDevice,
        diagnostics = diagnostics,
        notifyBanned = sessions::notifyPlayerBanned
    )
    val pushTargetRegistration = PushTargetRegistrationService(storage.devices, diagnostics = diagnostics)
}
