/*
 * Three widget outcomes: facts to render, an empty state, or no widget at all.
 */
package de.alralio.application.server.metrics

/** Result of building the widget payload. */
sealed interface SinceLastLoginWidgetResult {
    /**
     * The headline is required, and the window may be absent.
     */
    data class Facts(
        val headline: ScoredFact,
        val secondary: List<ScoredFact>,
        val window: LoginDeltaWindow? = null,
    ) : SinceLastLoginWidgetResult

    object EmptyState : SinceLastLoginWidgetResult
    object NotVisible : SinceLastLoginWidgetResult
}
