/*
 * Exposes the current server health snapshot to callers that may suspend.
 */
package de.alralio.application.server

import de.alralio.domain.health.ServerHealthSnapshot

interface ServerHealthInterface {
    suspend fun health(): ServerHealthSnapshot
}
