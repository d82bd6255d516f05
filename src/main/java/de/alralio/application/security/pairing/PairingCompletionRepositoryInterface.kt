/*
 * Declares a suspending step that consumes a pairing request and saves the paired device,
 * reporting success as a Boolean.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.devices.PairedDevice
import java.time.Instant

interface PairingCompletionRepositoryInterface {
    suspend fun consumeAndSaveDevice(
        pairingRequestId: String,
        consumedAt: Instant,
        device: PairedDevice,
    ): Boolean
}
