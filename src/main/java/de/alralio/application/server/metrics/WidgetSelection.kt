/*
 * A widget's selection is either a headline fact with secondary fact ids, or the single EmptyState
 * object.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.SinceLastLoginFactId

sealed interface WidgetSelection {
    data class Facts(
        val headline: SinceLastLoginFactId,
        val secondary: List<SinceLastLoginFactId>,
    ) : WidgetSelection

    object EmptyState : WidgetSelection
}
