/*
 * Supplies default profile content; name() loads the full defaults but returns only their name.
 */
package de.alralio.application.server.profile

interface ServerProfileDefaultsProviderInterface {
    suspend fun defaults(): ServerProfileContent

    suspend fun name(): String = defaults().name
}
