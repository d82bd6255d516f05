/*
 * Computes one rollup metric value over a half-open time window [from, to) for a given fact id,
 * usually with a leading player attached. Peak-online and online-time facts come from a player
 * session window that callers may load once and pass in. Death and chat facts page through raw
 * server events. Monster and PvP kill facts ask optional repositories for pre-counted kills.
 */
package de.alralio.application.server.metrics

import de.alralio.application.server.events.PvpKillCount
import de.alralio.application.server.events.PvpKillRepositoryInterface
import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.metrics.RollupFactId
import de.alralio.domain.player.UserId

/**
 * When pvpKills or mobKills is null, the facts that need them report 0 with no leading player.
 */
class MetricWindowAggregator(
    private val serverEventRepository: ServerEventRepositoryInterface,
    private val sessionWindows: PlayerSessionWindowService = PlayerSessionWindowService(serverEventRepository),
    private val pvpKills: PvpKillRepositoryInterface? = null,
    private val mobKills: MobKillRepositoryInterface? = null,
) {
    suspend fun loadSessionWindow(
        fromEpochMillis: Long,
        toEpochMillisExclusive: Long,
    ): PlayerSessionWindowService.Window =
        sessionWindows.load(fromEpochMillis, toEpochMillisExclusive)

    /**
     * Passing a sessionWindow loaded for the same range lets several session-based facts share one
     * load; otherwise each such fact loads its own.
     */
    suspend fun aggregate(
        factId: RollupFactId,
        fromEpochMillis: Long,
        toEpochMillisExclusive: Long,
        sessionWindow: PlayerSessionWindowService.Window? = null,
        viewerId: UserId? = null,
    ): MetricWindowResult =
        when (factId) {
            RollupFactId.PEAK_ONLINE_PLAYERS -> {
                val resolved = sessionWindow ?: loadSessionWindow(fromEpochMillis, toEpochMillisExclusive)
                val (peak, peakTs) = resolved.peak()
                MetricWindowResult(value = peak.toDouble(), occurredAtEpochMillis = peakTs)
            }

            RollupFactId.DEATH_COUNT -> {
                val deaths = fetchAllEvents(setOf(ServerEventType.PLAYER_DIED), fromEpochMillis, toEpochMillisExclusive)
                MetricWindowResult(value = deaths.size.toDouble())
            }

            RollupFactId.CHAT_MESSAGE_COUNT -> {
                val chats = fetchAllEvents(setOf(ServerEventType.PLAYER_CHAT), fromEpochMillis, toEpochMillisExclusive)
                // Stays null when there is no viewer or the viewer sent no chat in the window, so
                // then every other player's message counts.
                val selectedLastChat = viewerId?.let { pid ->
                    chats.filter { it.playerId == pid }.maxOfOrNull { it.occurredAtEpochMillis }
                }
                // With a viewer, only other players' messages sent after the viewer's last own message count.
                val otherPlayersChats = chats.filter {
                    // Example: if the viewer last chatted at t=500, another player's messages at
                    // 400 and 600 give a count of 1, and the viewer's own messages never count.
                    viewerId == null ||
                            (it.playerId != viewerId && (selectedLastChat == null || it.occurredAtEpochMillis > selectedLastChat))
                }
                MetricWindowResult(value = otherPlayersChats.size.toDouble())
            }

            RollupFactId.MOST_DEATHS_BY_PLAYER -> {
                val deaths = fetchAllEvents(setOf(ServerEventType.PLAYER_DIED), fromEpochMillis, toEpochMillisExclusive)
                // Death events without a playerId are dropped. On a tied victim count, maxByOrNull
                // returns the first entry reached in the map.
                val byVictim = deaths.mapNotNull { it.playerId }.groupingBy { it }.eachCount()
                val top = byVictim.maxByOrNull { it.value }
                MetricWindowResult(value = (top?.value ?: 0).toDouble(), top?.key)
            }

            RollupFactId.MONSTER_KILLS -> {
                val best = mobKills?.leadingMonsterSlayer(
                    fromEpochMillis,
                    toEpochMillisExclusive,
                    viewerId,
                )
                // The pair holds the leading player and their kill count. A null repository or no
                // result yields value 0 and no player.
                MetricWindowResult(value = (best?.second ?: 0L).toDouble(), best?.first)
            }

            RollupFactId.MOST_PVP_KILLS_BY_PLAYER -> {
                val counts = pvpKills?.countsByKillerAndVictim(fromEpochMillis, toEpochMillisExclusive).orEmpty()
                // Killer rows are summed per killer, then sorted by total descending with ties
                // broken by ascending id string. Example: totals a=3, b=5, c=5 pick b.
                val byKiller = counts.groupBy { UserId(it.killerId.toString()) }
                    .map { (killer, rows) -> Triple(killer, rows.sumOf { it.kills }, rows) }
                    .sortedWith(compareByDescending<Triple<UserId, Int, List<PvpKillCount>>> { it.second }.thenBy { it.first.value })
                val top = byKiller.firstOrNull()
                if (top == null) {
                    MetricWindowResult(value = 0.0)
                } else {
                    MetricWindowResult(
                        value = top.second.toDouble(),
                        top.first,
                        breakdown = top.third.associate { UserId(it.victimId.toString()) to it.kills },
                    )
                }
            }

            RollupFactId.MOST_ONLINE_TIME_SECONDS -> {
                val resolved = sessionWindow ?: loadSessionWindow(fromEpochMillis, toEpochMillisExclusive)
                // Uses the same tie-break as PvP: most seconds first, then the lowest id string.
                val top = resolved.onlineSeconds()
                    .entries
                    .sortedWith(compareByDescending<Map.Entry<UserId, Long>> { it.value }.thenBy { it.key.value })
                    .firstOrNull()
                MetricWindowResult(value = (top?.value ?: 0L).toDouble(), top?.key)
            }
        }

    /**
     * Collects every matching event by requesting pages of 100 until a page comes back short. The
     * whole result is held in memory.
     */
    private suspend fun fetchAllEvents(
        types: Set<ServerEventType>,
        fromEpochMillis: Long,
        toEpochMillisExclusive: Long,
    ): List<ServerEventRecord> {
        val out = mutableListOf<ServerEventRecord>()
        var cursor: Pair<Long, String>? = null
        while (true) {
            val filter = ServerEventFilter(
                types = types,
                fromEpochMillis = fromEpochMillis,
                toEpochMillis = toEpochMillisExclusive - 1,
                afterOccurredAtEpochMillis = cursor?.first,
                afterId = cursor?.second,
                limit = 100,
            )
            val page = serverEventRepository.list(filter)
            out += page
            // A short page means no more data. If the total is an exact multiple of 100, one extra
            // empty query runs before the loop stops.
            if (page.size < 100) break
            val last = page.last()
            // The last record's time and id are handed to the next query as its cursor.
            cursor = last.occurredAtEpochMillis to last.id
        }
        return out
    }
}
