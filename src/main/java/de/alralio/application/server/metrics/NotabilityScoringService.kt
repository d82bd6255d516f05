/*
 * Picks a headline fact and up to two secondary facts from scored candidates, or EmptyState when
 * none qualifies. Every candidate is weighted once, by favorite boost, a penalty for repeating the
 * last shown category and a floor for guaranteed ones, and ranked. The headline is the first
 * qualifying ranked entry. Secondaries come from the rest of that ranked list. A
 * favorite-involving fact may then take a free or last slot.
 */
package de.alralio.application.server.metrics

import de.alralio.domain.metrics.FactCategory
import de.alralio.domain.metrics.SinceLastLoginFactId
import kotlin.math.max
import kotlin.random.Random

class NotabilityScoringService {
    fun select(
        candidates: List<ScoredCandidate>,
        lastShownCategory: FactCategory?,
        tieBreakSeed: Long,
    ): WidgetSelection {
        // Order is priority, then guaranteed, then weight, then a draw seeded by tieBreakSeed xor
        // the id hash, so ties shuffle the same way per seed; the id string breaks any remaining
        // tie.
        val ranked =
            candidates
                .map { candidate -> candidate to weighted(candidate, lastShownCategory) }
                .sortedWith(
                    compareByDescending<Pair<ScoredCandidate, Double>> { it.first.priority }
                        .thenByDescending { it.first.guaranteed }
                        .thenByDescending { it.second }
                        .thenBy { Random(tieBreakSeed xor it.first.factId.id.hashCode().toLong()).nextLong() }
                        .thenBy { it.first.factId.id },
                )
        // Priority outranks weight, so a qualified higher-priority fact beats a better-weighted
        // lower-priority one.
        val headline =
            ranked.firstOrNull { (candidate, weighted) ->
                candidate.qualified || candidate.guaranteed || weighted >= HEADLINE_THRESHOLD
            } ?: return WidgetSelection.EmptyState

        // Once a death fact is the headline, no other death fact may appear as a secondary.
        val selectedDeath = headline.first.factId.takeIf { it in DEATH_FACTS }

        // Skip secondaries whose players are already fully covered by the headline,
        // except block facts, player-less facts and advancements after a boss kill.
        val secondaryPool =
            ranked
                .filter { (candidate, _) ->
                    candidate.factId != headline.first.factId &&
                        (selectedDeath == null || candidate.factId !in DEATH_FACTS) &&
                        (
                            candidate.factId in BLOCK_FACTS ||
                                candidate.playerIds.isEmpty() ||
                                (
                                    headline.first.factId == SinceLastLoginFactId.BOSS_DEFEATED &&
                                        candidate.factId == SinceLastLoginFactId.NOTABLE_ADVANCEMENTS
                                ) ||
                                !headline.first.playerIds.containsAll(candidate.playerIds)
                        )
                }.distinctBy { (candidate, _) ->
                    if (candidate.factId in DEATH_FACTS) "deaths" else candidate.factId.id
                }

        // The pool keeps the ranked order, so take keeps the best; distinctBy lets one death fact
        // through, e.g. the higher-ranked of DEATH_COUNT and MOST_DEATHS_BY_PLAYER.
        var secondary: List<SinceLastLoginFactId> =
            secondaryPool
                .filter { (_, weighted) -> weighted >= SECONDARY_THRESHOLD }
                .take(MAX_SECONDARY)
                .map { (candidate, _) -> candidate.factId }

        // Make sure a favorite player shows up if neither headline nor secondaries involve one.
        if (!headline.first.involvesFavorite &&
            secondary.none { factId -> candidates.first { it.factId == factId }.involvesFavorite }
        ) {
            // Here FAVORITE_FLOOR applies instead of SECONDARY_THRESHOLD, so weight 0.5 is
            // eligible.
            val favoriteCandidate =
                secondaryPool
                    .filter { (candidate, weighted) ->
                        candidate.involvesFavorite && weighted >= FAVORITE_FLOOR
                    }.maxByOrNull { (_, weighted) -> weighted }
                    ?.first

            // A full list gives its last, lowest-ranked slot only to a favorite of at least this
            // priority.
            val replacementPriority =
                secondary.lastOrNull()?.let { factId -> candidates.first { it.factId == factId }.priority } ?: 0

            if (favoriteCandidate != null &&
                favoriteCandidate.factId !in secondary &&
                (secondary.size < MAX_SECONDARY || favoriteCandidate.priority >= replacementPriority)
            ) {
                secondary =
                    if (secondary.size < MAX_SECONDARY) {
                        secondary + favoriteCandidate.factId
                    } else {
                        // A full list [A, B] becomes [A, F].
                        secondary.dropLast(1) + favoriteCandidate.factId
                    }
            }
        }

        return WidgetSelection.Facts(
            headline = headline.first.factId,
            secondary = secondary,
        )
    }

    private fun weighted(
        candidate: ScoredCandidate,
        lastShownCategory: FactCategory?,
    ): Double {
        // Score 1.2 with a favorite weighs 1.8, or 1.26 if its category repeats lastShownCategory.
        val favoriteBoost = if (candidate.involvesFavorite) FAVORITE_BOOST else 1.0
        val antiMonotonyPenalty =
            if (candidate.factId.category == lastShownCategory) {
                ANTI_MONOTONY_PENALTY
            } else {
                1.0
            }
        // Guaranteed candidates skip the penalty and never weigh below HEADLINE_THRESHOLD; score
        // 0.4 weighs 1.5.
        return if (candidate.guaranteed) {
            max(candidate.score * favoriteBoost, HEADLINE_THRESHOLD)
        } else {
            candidate.score * favoriteBoost * antiMonotonyPenalty
        }
    }

    internal companion object {
        const val HEADLINE_THRESHOLD = 1.5
        const val SECONDARY_THRESHOLD = 0.75
        const val FAVORITE_FLOOR = 0.3
        const val FAVORITE_BOOST = 1.5
        const val ANTI_MONOTONY_PENALTY = 0.7
        const val MAX_SECONDARY = 2

        /**
         * Death facts are deduplicated as one group in the secondary pool.
         */
        private val DEATH_FACTS = setOf(SinceLastLoginFactId.DEATH_COUNT, SinceLastLoginFactId.MOST_DEATHS_BY_PLAYER)
        /**
         * Block facts stay eligible as secondaries even when the headline covers all their
         * players.
         */
        private val BLOCK_FACTS = setOf(SinceLastLoginFactId.BLOCKS_BROKEN, SinceLastLoginFactId.BLOCKS_PLACED)
    }
}
