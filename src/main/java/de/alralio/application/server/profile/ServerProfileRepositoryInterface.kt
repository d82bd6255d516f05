/*
 * Loads and saves the profile overrides as one whole object, each call suspending.
 */
package de.alralio.application.server.profile

interface ServerProfileRepositoryInterface {
    suspend fun load(): ServerProfileOverrides

    suspend fun save(overrides: ServerProfileOverrides)
}
