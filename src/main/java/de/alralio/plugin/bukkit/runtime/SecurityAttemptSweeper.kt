/*
 * Every 300000 ms (five minutes), clears expired pairing attempts and then expired device
 * authentication attempts, in a loop that runs until its Job is cancelled.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.security.authentication.DeviceAuthenticationService
import de.alralio.application.security.pairing.PairingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SecurityAttemptSweeper(
    private val pairing: PairingService,
    private val authentication: DeviceAuthenticationService,
) {
    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            // The delay comes first, so the first sweep runs one interval after start, not
            // immediately.
            delay(SWEEP_INTERVAL_MILLIS)
            pairing.sweepExpiredAttempts()
            authentication.sweepExpiredAttempts()
        }
    }

    private companion object {
        const val SWEEP_INTERVAL_MILLIS = 300000L
    }
}
