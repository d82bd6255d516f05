/*
 * Builds the "since last login" widget for one viewer by resolving their absence window,
 * aggregating every rollup metric over the sessions in it and scoring each against a daily
 * baseline. It then merges in community events, an optional boss kill and optional block
 * highlights. All candidates go to the scoring service. Its chosen headline and secondary ids are
 * turned back into full facts, looked up first in block facts, then community facts, then the
 * stored metric results. The three public entry points differ only in whether block highlights and
 * the PvP-kills metric take part.
 */
package de.alralio.application.server.metrics

import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.domain.events.BossType
import de.alralio.domain.metrics.FactCategory
import de.alralio.domain.metrics.RollupFactId
import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.UserId
import java.time.Clock
import java.time.LocalDate

/**
 * When mobKills or blockHighlights is null, boss and block facts are simply never produced.
 */
class SinceLastLoginWidgetService(
    private val windowResolver: SinceLastLoginWindowResolver,
    private val aggregator: MetricWindowAggregator,
    private val baselineCalculator: MetricBaselineCalculator,
    private val scoringService: NotabilityScoringService,
    private val playerDirectory: KnownPlayerDirectoryInterface,
    private val eventCollector: SinceLastLoginEventCollector,
    private val clock: Clock = Clock.systemUTC(),
    private val mobKills: MobKillRepositoryInterface? = null,
    private val blockHighlights: BlockActivityHighlightService? = null
) : SinceLastLoginWidgetServiceInterface {
    override suspend fun buildWithPvpKills(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?
    ): SinceLastLoginWidgetResult = buildInternal(viewerId, favoriteIds, lastShownCategory, includeBlocks = true, includePvpKills = true)

    override suspend fun buildWithBlockHighlights(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?
    ): SinceLastLoginWidgetResult = buildInternal(viewerId, favoriteIds, lastShownCategory, includeBlocks = true, includePvpKills = false)

    override suspend fun build(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?
    ): SinceLastLoginWidgetResult = buildInternal(viewerId, favoriteIds, lastShownCategory, includeBlocks = false, includePvpKills = false)

    private suspend fun buildInternal(
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        lastShownCategory: FactCategory?,
        includeBlocks: Boolean,
        includePvpKills: Boolean
    ): SinceLastLoginWidgetResult {
        // Both the millisecond timestamp and the baseline day come from the injected clock, so a
        // fixed clock gives a repeatable window and baseline.
        val now = clock.millis()
        // With no window the widget is hidden before any aggregation work is done.
        val window = windowResolver.resolve(viewerId, now) ?: return SinceLastLoginWidgetResult.NotVisible
        val today = LocalDate.now(clock)
        // Sessions are loaded once and shared by every aggregate call and by the event collector.
        val sessions = aggregator.loadSessionWindow(window.fromEpochMillis, window.toEpochMillis)
        val resultsByFact = mutableMapOf<RollupFactId, MetricWindowResult>()
        val metricCandidates = buildList {
            for (factId in RollupFactId.values()) {
                if (!includePvpKills && factId == RollupFactId.MOST_PVP_KILLS_BY_PLAYER) continue
                val result = aggregator.aggregate(factId, window.fromEpochMillis, window.toEpochMillis, sessions, viewerId)
                // MONSTER_KILLS is dropped entirely, neither stored nor offered, when it has no
                // leading player or that player is unknown to the directory.
                if (factId == RollupFactId.MONSTER_KILLS) {
                    val leading = result.leadingPlayerId ?: continue
                    playerDirectory.findById(leading) ?: continue
                }
                // Only facts stored here can later be resolved, since scoredFact uses getValue,
                // which throws on a missing key.
                resultsByFact[factId] = result
                val baseline = baselineCalculator.baseline(factId, today)
                // Peak online players uses a fixed rule instead of the scorer: at least 3, and at
                // least 1.5 times a Normal baseline mean, or at least 5 otherwise. With a mean of
                // 4, a value of 6 scores 2.0 and 5 scores 0.0.
                val score = if (factId == RollupFactId.PEAK_ONLINE_PLAYERS) {
                    val notable = result.value >= 3.0 && when (baseline) {
                        is MetricBaseline.Normal -> result.value >= baseline.mean * 1.5
                        else -> result.value >= 5.0
                    }
                    if (notable) 2.0 else 0.0
                } else {
                    NotabilityScorer.score(result.value, baseline)
                }
                val player = result.leadingPlayerId
                add(
                    ScoredCandidate(
                        factId = SinceLastLoginFactId.fromMetric(factId),
                        score = score,
                        involvesFavorite = player != null && player in favoriteIds,
                        playerIds = setOfNotNull(player)
                    )
                )
            }
        }

        // Keyed by fact id, so a later fact with the same id replaces an earlier one; the map
        // stays mutable for the boss logic below.
        val communityFacts = eventCollector.collect(window, viewerId, favoriteIds, sessions)
            .associateBy(ScoredFact::factId)
            .toMutableMap()

        // A boss kill counts only when its killer is in the directory, and it then overwrites any
        // collected BOSS_DEFEATED fact.
        mobKills?.latestBossKill(window.fromEpochMillis, window.toEpochMillis, viewerId)?.let { kill ->
            val bossPlayer = playerDirectory.findById(kill.playerId)
            if (bossPlayer != null) {
                communityFacts[SinceLastLoginFactId.BOSS_DEFEATED] = ScoredFact(
                    factId = SinceLastLoginFactId.BOSS_DEFEATED,
                    result = MetricWindowResult(1.0, kill.playerId, kill.occurredAtEpochMillis),
                    subjectPlayer = bossPlayer,
                    players = listOf(bossPlayer),
                    mobType = kill.mobType
                )
                // Only the killer's own dragon advancement is removed. For example, three
                // achievements including the killer's dragon leave a value of 2.0 with players
                // rebuilt and deduplicated by id. If none remain, the whole fact is removed.
                if (kill.mobType == BossType.ENDER_DRAGON) {
                    // The boss fact already covers this player's dragon-kill advancement.
                    communityFacts[SinceLastLoginFactId.NOTABLE_ADVANCEMENTS]?.let { baseline ->
                        val remaining = baseline.achievements.filterNot {
                            it.key == "minecraft:end/kill_dragon" && it.player.id == kill.playerId
                        }
                        if (remaining.isEmpty()) {
                            communityFacts.remove(baseline.factId)
                        } else {
                            communityFacts[baseline.factId] = baseline.copy(
                                result = MetricWindowResult(remaining.size.toDouble()),
                                players = remaining.map { it.player }.distinctBy { it.id },
                                achievements = remaining
                            )
                        }
                    }
                }
            }
        }

        // Empty when blocks are not requested or no highlight service is present.
        val blocks = if (includeBlocks) blockHighlights?.collect(window, viewerId).orEmpty() else emptyList()
        // Highlights for unknown players are skipped, and toMap keeps the last highlight per fact
        // id.
        val blockFacts = blocks.mapNotNull { fact ->
            val player = playerDirectory.findById(fact.playerId) ?: return@mapNotNull null
            fact.factId to ScoredFact(
                factId = fact.factId,
                result = MetricWindowResult(fact.count.toDouble(), fact.playerId),
                subjectPlayer = player
            )
        }.toMap()
        // Candidates are made only for ids that received a fact, so every selectable block id
        // resolves.
        val blockCandidates = blocks.filter { it.factId in blockFacts }.map { highlight ->
            ScoredCandidate(
                factId = highlight.factId,
                score = highlight.score,
                involvesFavorite = highlight.playerId in favoriteIds,
                playerIds = setOf(highlight.playerId),
                qualified = true
            )
        }

        // Every community fact gets the same score of 2.0, and priority orders them: boss 4,
        // advancements 3, favorites-active -1, all others 2.
        val communityCandidates = communityFacts.values.map { fact ->
            ScoredCandidate(
                factId = fact.factId,
                score = 2.0,
                involvesFavorite = fact.players.any { it.id in favoriteIds },
                guaranteed = true,
                priority = when (fact.factId) {
                    SinceLastLoginFactId.BOSS_DEFEATED -> 4
                    SinceLastLoginFactId.NOTABLE_ADVANCEMENTS -> 3
                    SinceLastLoginFactId.FAVORITES_ACTIVE -> -1
                    else -> 2
                },
                playerIds = fact.players.map { it.id }.toSet()
            )
        }

        // Seed keeps tie-breaking stable for the same viewer and login window.
        val selection =
            scoringService.select(
                metricCandidates + blockCandidates + communityCandidates,
                lastShownCategory,
                window.fromEpochMillis xor viewerId.hashCode().toLong()
            )
        // Any selection other than Facts means the window exists but nothing was chosen.
        val resolved = selection as? WidgetSelection.Facts ?: return SinceLastLoginWidgetResult.EmptyState
        // The final fallback turns the id into a RollupFactId by name, so it needs an id that is
        // neither block nor community to share a name with a stored metric.
        suspend fun resolve(factId: SinceLastLoginFactId): ScoredFact =
            blockFacts[factId] ?: communityFacts[factId] ?: scoredFact(RollupFactId.valueOf(factId.name), resultsByFact)
        return SinceLastLoginWidgetResult.Facts(
            headline = resolve(resolved.headline),
            secondary = resolved.secondary.map { resolve(it) },
            window = window
        )
    }

    /**
     * Rebuilds a displayable fact from a stored metric result, resolving the leader and the
     * per-player breakdown through the directory.
     */
    private suspend fun scoredFact(
        factId: RollupFactId,
        resultsByFact: Map<RollupFactId, MetricWindowResult>
    ): ScoredFact {
        val result = resultsByFact.getValue(factId)
        val subject = result.leadingPlayerId?.let { playerDirectory.findById(it) }
        // Unknown players are dropped. Entries are sorted by count
        // descending, then by player id, and capped. Counts 4, 4, 2 put the two 4s first in id
        // order.
        val counts = result.breakdown.mapNotNull { (playerId, count) ->
            val player = playerDirectory.findById(playerId) ?: return@mapNotNull null
            PlayerCount(player, count)
        }.sortedWith(compareByDescending<PlayerCount> { it.count }.thenBy { it.player.id.value }).take(MAX_PVP_VICTIMS)
        return ScoredFact(
            factId = SinceLastLoginFactId.fromMetric(factId),
            result = result,
            subjectPlayer = subject,
            players = if (factId == RollupFactId.MONSTER_KILLS) listOfNotNull(subject) else emptyList(),
            victims = counts
        )
    }

    private companion object {
        /**
         * Upper bound on victims attached to any metric fact.
         */
        const val MAX_PVP_VICTIMS = 5
    }
}
