/*
 * Declares suspending storage for pairing requests: create one, find one still active at a given
 * instant by secret hash, find one by id, and mark one consumed.
 */
package de.alralio.application.security.pairing

import java.time.Instant

interface PairingRepositoryInterface {
    suspend fun create(request: PairingRequest)
    suspend fun findActiveBySecretHash(secretHash: String, now: Instant): PairingRequest?
    suspend fun findById(pairingRequestId: String): PairingRequest?
    suspend fun consume(pairingRequestId: String, consumedAt: Instant): Boolean
}
