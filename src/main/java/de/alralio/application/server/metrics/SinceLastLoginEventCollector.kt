/*
 * Builds one viewer's since-last-login facts: new players, returning players, notable advancements
 * and favorites who were active in the window. collect drives the work. It first pages first-join
 * events through newPlayers, then replays the session window's events to find returns, then pages
 * advancement events through achievements. Players already named by an earlier fact are left out
 * of the favorites fact. Each fact is added only when it has entries, always in the order
 * advancements, new, returning, active favorites.
 */
package de.alralio.application.server.metrics

import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.metrics.SinceLastLoginFactId
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.UserId

/**
 * Collects chronology-sensitive event facts for a viewer-local since-last-login
 * window.
 *
 * <p>A player counts as returning only when an earlier leave or kick is known and
 * the gap to the next join is at least [RETURN_ABSENCE_MILLIS].
 */
public class SinceLastLoginEventCollector(
    private val events: ServerEventRepositoryInterface,
    private val players: KnownPlayerDirectoryInterface,
    private val sessionWindows: PlayerSessionWindowService = PlayerSessionWindowService(events),
) {
    public suspend fun collect(
        window: LoginDeltaWindow,
        viewerId: UserId,
        favoriteIds: Set<UserId>,
        sessionWindow: PlayerSessionWindowService.Window? = null,
    ): List<ScoredFact> {
        // New players are gathered first because a player whose first join falls in the window
        // must not also count as returning.
        val newPlayers = newPlayers(window, viewerId)
        // A caller may pass a preloaded session window; otherwise one is loaded for the same
        // bounds.
        val sessions = sessionWindow ?: sessionWindows.load(window.fromEpochMillis, window.toEpochMillis)
        // Seeded with presence known before the window, this map always holds each player's latest
        // event seen so far during the replay.
        val previous = sessions.previousPresence.toMutableMap()
        val returning = mutableMapOf<UserId, Pair<ServerEventRecord, Long>>()
        val newPlayerIds = newPlayers.map(KnownPlayer::id).toSet()
        sessions.events.forEach { event ->
            val playerId = event.playerId ?: return@forEach
            val existing = previous[playerId]
            // A join counts at most once per player, and only when that player's last known event
            // was a leave or kick; a join with no earlier record, or after another join, is not a
            // return.
            if (event.type == ServerEventType.PLAYER_JOINED &&
                playerId != viewerId &&
                playerId !in newPlayerIds &&
                playerId !in returning &&
                existing is ServerEventRecord &&
                existing.type in setOf(ServerEventType.PLAYER_LEFT, ServerEventType.PLAYER_KICKED)
            ) {
                // Example: a leave at 0 and a join at 1,209,600,000 ms (exactly fourteen days)
                // gives a gap equal to RETURN_ABSENCE_MILLIS, so the player counts and 1,209,600
                // seconds is stored; integer division drops leftover milliseconds.
                val gap = event.occurredAtEpochMillis - existing.occurredAtEpochMillis
                if (gap >= RETURN_ABSENCE_MILLIS) {
                    returning[playerId] = event to gap / 1_000
                }
            }
            // Updated for every event that has a player, including skipped joins, so each join is
            // compared with the event right before it.
            previous[playerId] = event
        }
        val returningPlayers = returning.map { (id, entry) ->
            resolvePlayer(id, entry.first.playerName, entry.first.occurredAtEpochMillis)
        }
        val advancements = achievements(window, viewerId)
        // Everyone already covered by another fact, used to keep the favorites fact from repeating
        // them.
        val mentioned = newPlayerIds +
            returning.keys +
            advancements.map { it.player.id }
        // Sorting by the raw id value gives a stable order regardless of session order.
        val active = sessions.sessions.map(PlayerSessionWindowService.Session::playerId)
            .distinct()
            .filter { it != viewerId && it in favoriteIds && it !in mentioned }
            .sortedBy { it.value }
        val activeFavorites = active.map { playerId ->
            val presence = previous[playerId]
            // The name and time come from the player's last replayed event; with none, the window
            // start is used.
            resolvePlayer(playerId, presence?.playerName, presence?.occurredAtEpochMillis ?: window.fromEpochMillis)
        }
        return buildList {
            if (advancements.isNotEmpty()) add(ScoredFact(
                factId = SinceLastLoginFactId.NOTABLE_ADVANCEMENTS,
                result = MetricWindowResult(advancements.size.toDouble()),
                players = advancements.map(AchievementHighlight::player).distinctBy { it.id },
                achievements = advancements,
            ))
            if (newPlayers.isNotEmpty()) add(ScoredFact(
                factId = SinceLastLoginFactId.NEW_PLAYERS,
                result = MetricWindowResult(newPlayers.size.toDouble()),
                players = newPlayers,
            ))
            if (returningPlayers.isNotEmpty()) add(ScoredFact(
                factId = SinceLastLoginFactId.RETURNING_PLAYERS,
                result = MetricWindowResult(returningPlayers.size.toDouble()),
                players = returningPlayers,
                absenceSecondsByPlayer = returning.mapValues { it.value.second },
            ))
            if (activeFavorites.isNotEmpty()) add(ScoredFact(
                factId = SinceLastLoginFactId.FAVORITES_ACTIVE,
                result = MetricWindowResult(activeFavorites.size.toDouble()),
                players = activeFavorites,
            ))
        }
    }

    private suspend fun achievements(
        window: LoginDeltaWindow,
        viewerId: UserId,
    ): List<AchievementHighlight> {
        // Keyed by player and advancement key, so each player's advancement appears once, keeping
        // the first event paged.
        val results = linkedMapOf<Pair<UserId, String>, AchievementHighlight>()
        var cursor: Pair<Long, String>? = null
        do {
            val page = events.list(ServerEventFilter(
                types = setOf(ServerEventType.PLAYER_ADVANCEMENT),
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis - 1L,
                afterOccurredAtEpochMillis = cursor?.first,
                afterId = cursor?.second,
                limit = 100,
            ))
            page.forEach { event ->
                val playerId = event.playerId ?: return@forEach
                val key = event.details["advancement"] ?: return@forEach
                if (
                    playerId != viewerId &&
                    NotableAdvancementCatalog.priority(key) != null &&
                    (playerId to key) !in results
                ) {
                    results.putIfAbsent(playerId to key, AchievementHighlight(
                        eventId = event.id,
                        key = key,
                        occurredAtEpochMillis = event.occurredAtEpochMillis,
                        player = resolvePlayer(playerId, event.playerName, event.occurredAtEpochMillis),
                    ))
                }
            }
            // Keyset paging resumes after the last event's time and id; a full page of 100
            // triggers another query, so an exact multiple of 100 costs one extra empty fetch.
            cursor = page.lastOrNull()?.let { it.occurredAtEpochMillis to it.id }
        } while (page.size >= 100)
        // Highest catalog priority first, then newest, with event id breaking ties so equal
        // entries keep a fixed order.
        return results.values.sortedWith(
            compareByDescending<AchievementHighlight> { NotableAdvancementCatalog.priority(it.key) }
                .thenByDescending(AchievementHighlight::occurredAtEpochMillis)
                .thenBy(AchievementHighlight::eventId)
        )
    }

    /**
     * A directory record wins; otherwise a non-bot placeholder is built whose name falls back to
     * the id value and whose first-seen time is the given instant.
     */
    private suspend fun resolvePlayer(id: UserId, name: String?, at: Long): KnownPlayer =
        players.findById(id) ?: KnownPlayer(id, name ?: id.value, at, false)

    /** Pages through the entire window. */
    public suspend fun newPlayers(
        window: LoginDeltaWindow,
        viewerId: UserId,
    ): List<KnownPlayer> {
        val results = linkedMapOf<UserId, KnownPlayer>()
        var cursor: Pair<Long, String>? = null
        do {
            val page = events.list(ServerEventFilter(
                types = setOf(ServerEventType.PLAYER_FIRST_JOINED),
                fromEpochMillis = window.fromEpochMillis,
                toEpochMillis = window.toEpochMillis - 1L,
                afterOccurredAtEpochMillis = cursor?.first,
                afterId = cursor?.second,
                limit = 100,
            ))
            page.forEach { event ->
                val playerId = event.playerId ?: return@forEach
                // Only the first first-join event per player is used, and the viewer is never
                // listed.
                if (playerId != viewerId && playerId !in results) {
                    results[playerId] = players.findById(playerId) ?: KnownPlayer(
                        id = playerId,
                        username = event.playerName ?: playerId.value,
                        lastSeenAtEpochMillis = event.occurredAtEpochMillis,
                        online = false,
                    )
                }
            }
            // Same cursor paging as achievements, stopping after the first page shorter than 100.
            cursor = page.lastOrNull()?.let { it.occurredAtEpochMillis to it.id }
        } while (page.size >= 100)
        // Players keep the order in which their first event was paged.
        return results.values.toList()
    }

    public companion object {
        /** Minimum gap between a leave or kick and the next join for a player to count as returning. */
        public const val RETURN_ABSENCE_MILLIS: Long = 14L * 24L * 60L * 60L * 1_000L
    }
}
