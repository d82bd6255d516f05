/*
 * Exposes the file-based identity provider's loadOrCreate as a suspending call that yields the
 * server identity.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.identity.tls.FileServerIdentityProvider
import de.alralio.identity.tls.ServerIdentity

internal class LoadedIdentityLoader(
    private val identityProvider: FileServerIdentityProvider,
) {
    suspend operator fun invoke(): ServerIdentity = identityProvider.loadOrCreate()
}
