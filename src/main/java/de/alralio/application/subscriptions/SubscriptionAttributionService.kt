/*
 * Adds the providing user to Pro subscription statuses. Under one mutex it runs the verified check
 * and keeps the stored attribution only if its reference matches. It stores the actor when nothing
 * matches or a transfer is requested, then fills in that user's id and username. The purchase
 * callback runs after the lock is released.
 */
package de.alralio.application.subscriptions

import de.alralio.domain.player.UserId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SubscriptionAttributionService(
    private val repository: SubscriptionAttributionRepositoryInterface,
    private val onPurchase: suspend (String, String) -> Unit = { _, _ -> },
    private val username: suspend (UserId) -> String?,
) {
    // Serializes each load, compare and save sequence so that concurrent calls can't overwrite
    // each other's attribution.
    private val mutex = Mutex()

    suspend fun status(
        actor: UserId? = null,
        transfer: Boolean = false,
        purchase: Boolean = false,
        verifiedOperation: suspend () -> SubscriptionStatus,
    ): SubscriptionStatus {
        var firstPurchase = false
        val status = mutex.withLock {
            val current = verifiedOperation()
            val reference = current.subscriptionReference
            if (current.plan != SubscriptionPlan.PRO || reference.isNullOrBlank()) return@withLock current
            // A stored attribution for a different reference counts as none.
            var existing = repository.load()?.takeIf { it.subscriptionReference == reference }
            if (actor != null && (existing == null || transfer)) {
                // Set inside the lock but read after it, so replacing an existing attribution
                // never counts as a first purchase.
                firstPurchase = purchase && existing == null
                existing = SubscriptionProviderAttribution(reference, actor)
                repository.save(existing)
            }
            val user = existing?.userId ?: return@withLock current
            current.copy(providedByUserId = user.value, providedByUsername = username(user))
        }
        val player = status.providedByUsername
        if (firstPurchase && player != null) {
            try {
                onPurchase(player, status.productId.orEmpty())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing purchase callback doesn't affect the returned status
            }
        }
        return status
    }
}
