/*
 * Declares how the widget is built for a viewer, their favorites and the previously shown
 * category, which may be null. The two variant methods default to a chain: buildWithPvpKills calls
 * buildWithBlockHighlights, which calls build, unless an implementation overrides either one.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.FactCategory
import de.alralio.domain.player.UserId

/** Builds the since-last-login widget payload. */
interface SinceLastLoginWidgetServiceInterface {
    suspend fun build(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?,
    ): SinceLastLoginWidgetResult

    suspend fun buildWithBlockHighlights(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?,
    ): SinceLastLoginWidgetResult = build(viewerId, favoriteIds, lastShownCategory)

    /**
     * Overriding only buildWithBlockHighlights also changes what this method returns.
     */
    suspend fun buildWithPvpKills(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?,
    ): SinceLastLoginWidgetResult = buildWithBlockHighlights(viewerId, favoriteIds, lastShownCategory)
}
