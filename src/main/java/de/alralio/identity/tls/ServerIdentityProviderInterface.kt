/*
 * One call returns the server's TLS identity, either loaded or newly created.
 */
package de.alralio.identity.tls

/**
 * Loads or creates the server's self-signed TLS identity.
 */
interface ServerIdentityProviderInterface {
    fun loadOrCreate(): ServerIdentity
}
