/*
 * Coroutine context element that carries a request ID, so billing code running inside that
 * coroutine can read it back.
 */
package de.alralio.application.subscriptions

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AppleBillingRequestContext(
    val requestId: String,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Lookup key: coroutineContext[AppleBillingRequestContext] returns this element, or null when
     * none was added.
     */
    companion object Key : CoroutineContext.Key<AppleBillingRequestContext>
}
