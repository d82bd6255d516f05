/*
 * Keeps a bounded, newest-last history of diagnostic events in memory and exposes it as a
 * StateFlow. Each record call passes the event through the policy, then appends, trims and
 * publishes under one lock so that snapshots appear in recording order.
 */
package de.alralio.observability

import java.util.ArrayDeque

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InMemoryDiagnosticsLogger(
    configurationProvider: DiagnosticsConfigurationProviderInterface,
    private val maxEvents: Int = DEFAULT_MAX_EVENTS,
) : DiagnosticsLoggerInterface {

    init {
        require(maxEvents > 0) {
            "The maximum number of in-memory diagnostic events must be positive."
        }
    }

    private val lock = Any()
    private val policy = DiagnosticEventPolicy(configurationProvider)
    private val eventBuffer = ArrayDeque<DiagnosticEvent>()
    private val mutableEvents = MutableStateFlow<List<DiagnosticEvent>>(emptyList())

    val events: StateFlow<List<DiagnosticEvent>> = mutableEvents

    override fun record(event: DiagnosticEvent) {
        // An event the policy turns into null is dropped before the lock is taken.
        val preparedEvent = policy.prepare(event) ?: return
        synchronized(lock) {
            eventBuffer.addLast(preparedEvent)
            // Keep only the newest maxEvents entries.
            while (eventBuffer.size > maxEvents) {
                eventBuffer.removeFirst()
            }
            // Each record publishes a new copy, so collectors never see the deque change. For
            // example, with the default of 500 the 501st event evicts the first one.
            mutableEvents.value = eventBuffer.toList()
        }
    }

    private companion object {
        const val DEFAULT_MAX_EVENTS: Int = 500
    }
}
