/*
 * Stores and queries server events in SQLite for both the event log and per-player profile
 * statistics. append writes an event and its push deliveries in one transaction, after pruning
 * expired pending pushes. list builds a filtered, audience-aware and block-aware query, paged by a
 * keyset cursor. latestPresenceBefore picks each player's newest presence event before a moment,
 * and aggregate totals joins, deaths, kills and session playtime over a window. Reads go through
 * database.read, writes through database.transaction, and the injected Json decodes the
 * details_json column back into each record.
 */
package de.alralio.persistence.events

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.application.server.events.PlayerProfileActivity
import de.alralio.application.server.events.PlayerProfileStatsRepositoryInterface
import de.alralio.application.server.events.ServerEventFilter
import de.alralio.application.server.events.ServerEventRepositoryInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import de.alralio.persistence.notifications.SqlitePushOutboxWriter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class SqliteServerEventRepository(
    private val database: SqliteDatabase,
    private val json: Json = Json,
) : ServerEventRepositoryInterface, PlayerProfileStatsRepositoryInterface {
    /**
     * Counts cover the half-open window fromEpochMillis inclusive to toEpochMillis exclusive, and
     * kills come from the pvp_kills table matched on the lower-cased id. For playtime, "12345" has
     * 5 digits, so it is added. "9223372036854775808" has 19 digits but sorts above the signed
     * 64-bit maximum as a string, so it is skipped. "-5" fails the leading-digit GLOB and is
     * skipped. COALESCE turns the NULL sums of an empty window into 0.
     */
    override suspend fun aggregate(
        playerId: UserId,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): PlayerProfileActivity = database.read { connection ->
        // Session durations are summed only when stored as a plain decimal string that fits into a signed 64-bit value.
        connection.prepareStatement(
            """
                SELECT
                    COALESCE(SUM(CASE WHEN event_type IN ('PLAYER_JOINED', 'PLAYER_FIRST_JOINED') THEN 1 ELSE 0 END), 0) AS join_count,
                    COALESCE(SUM(CASE
                        WHEN event_type = 'PLAYER_LEFT'
                            AND json_type(details_json, '$.sessionDurationMillis') = 'text'
                            AND json_extract(details_json, '$.sessionDurationMillis') GLOB '[0-9]*'
                            AND json_extract(details_json, '$.sessionDurationMillis') NOT GLOB '*[^0-9]*'
                            AND (length(json_extract(details_json, '$.sessionDurationMillis')) < 19
                                OR (length(json_extract(details_json, '$.sessionDurationMillis')) = 19
                                    AND json_extract(details_json, '$.sessionDurationMillis') <= '9223372036854775807'))
                        THEN CAST(json_extract(details_json, '$.sessionDurationMillis') AS INTEGER)
                        ELSE 0 END), 0) AS recorded_playtime_millis,
                    COALESCE(SUM(CASE WHEN event_type = 'PLAYER_DIED' THEN 1 ELSE 0 END), 0) AS death_count,
                    (SELECT COUNT(*) FROM pvp_kills
                        WHERE killer_id = lower(?) AND occurred_at_epoch_millis >= ? AND occurred_at_epoch_millis < ?) AS player_kill_count
                FROM server_events
                WHERE player_id = ? AND occurred_at_epoch_millis >= ? AND occurred_at_epoch_millis < ?
                    AND event_type IN ('PLAYER_FIRST_JOINED', 'PLAYER_JOINED', 'PLAYER_LEFT', 'PLAYER_DIED')
                """.trimIndent(),
        ).use { statement ->
            // The same player and time range are bound for the kill subquery and for the event filter.
            repeat(2) { offset ->
                statement.setString(offset * 3 + 1, playerId.value)
                // Offset 0 fills placeholders 1 to 3, which belong to the pvp_kills subquery
                // because it comes first in the SQL text. Offset 1 fills placeholders 4 to 6 in
                // the outer WHERE.
                statement.setLong(offset * 3 + 2, fromEpochMillis)
                statement.setLong(offset * 3 + 3, toEpochMillis)
            }
            // The result of next() is not checked because an aggregate query without GROUP BY
            // yields exactly one row, even when no event matches.
            statement.executeQuery().use { results ->
                results.next()
                PlayerProfileActivity(
                    joinCount = results.getInt("join_count"),
                    recordedPlaytimeMillis = results.getLong("recorded_playtime_millis"),
                    deathCount = results.getInt("death_count"),
                    playerKillCount = results.getInt("player_kill_count"),
                )
            }
        }
    }

    /**
     * ROW_NUMBER ranks each player's presence events newest first, with id DESC breaking equal
     * timestamps, so rank 1 is the single latest join, leave or kick strictly before the cutoff.
     * Players with no such event are absent from the result, which is sorted by player_id.
     */
    override suspend fun latestPresenceBefore(beforeEpochMillis: Long): List<ServerEventRecord> = database.read { connection ->
        connection.prepareStatement(
            """
                SELECT * FROM (
                    SELECT *, ROW_NUMBER() OVER (
                        PARTITION BY player_id ORDER BY occurred_at_epoch_millis DESC, id DESC
                    ) AS presence_rank
                    FROM server_events
                    WHERE player_id IS NOT NULL AND occurred_at_epoch_millis < ?
                        AND event_type IN ('PLAYER_FIRST_JOINED', 'PLAYER_JOINED', 'PLAYER_LEFT', 'PLAYER_KICKED')
                ) WHERE presence_rank = 1
                ORDER BY player_id
                """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, beforeEpochMillis)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        // valueOf throws if a stored event_type has no matching enum constant.
                        // player_id is wrapped without a null check because the WHERE clause
                        // excludes NULL ids.
                        add(ServerEventRecord(
                            id = rows.getString("id"),
                            type = ServerEventType.valueOf(rows.getString("event_type")),
                            occurredAtEpochMillis = rows.getLong("occurred_at_epoch_millis"),
                            playerId = UserId(rows.getString("player_id")),
                            playerName = rows.getString("player_name"),
                            worldName = rows.getString("world_name"),
                            details = json.decodeFromString(rows.getString("details_json")),
                        ))
                    }
                }
            }
        }
    }

    override suspend fun append(event: ServerEventRecord, pushDeliveries: List<PushOutboxDelivery>) {
        // The first lambda signals the push outbox wakeup only when at least one delivery is
        // queued, so appending an event with no deliveries never triggers it.
        database.transaction({ if (pushDeliveries.isNotEmpty()) database.pushOutboxWakeup.signal() }) { connection ->
            connection.prepareStatement("DELETE FROM push_outbox WHERE state = 'PENDING' AND expires_at_epoch_millis < ?").use {
                // The event's own timestamp serves as the clock. A pending row expiring at 1000 is
                // removed by an event at 1001, but it is kept by an event at exactly 1000 because
                // the comparison is strict.
                it.setLong(1, event.occurredAtEpochMillis)
                it.executeUpdate()
            }
            // The event and its deliveries are inserted in the same transaction, so either both
            // are stored or neither is.
            SqliteServerEventWriter.insert(connection, event, json)
            pushDeliveries.forEach { SqlitePushOutboxWriter.insertForServerEvent(connection, it) }
        }
    }

    /**
     * Each condition is pushed together with its parameters in the order its placeholders appear.
     * The final SQL joins the conditions with AND, so the two lists must stay in lockstep for
     * binding to line up.
     */
    override suspend fun list(filter: ServerEventFilter): List<ServerEventRecord> {
        val conditions = mutableListOf<String>()
        val parameters = mutableListOf<Any>()
        // An event with no audience rows is public. An anonymous filter sees only public events,
        // while a viewer also sees events that list them in server_event_audience.
        val audienceOpen = "NOT EXISTS (SELECT 1 FROM server_event_audience WHERE event_id = server_events.id)"
        val viewer = filter.viewerUserId?.value
        if (viewer == null) {
            conditions += audienceOpen
        } else {
            conditions += "($audienceOpen OR EXISTS (SELECT 1 FROM server_event_audience WHERE event_id = server_events.id AND user_id = ?))"
            parameters += viewer
        }
        if (filter.types.isNotEmpty()) {
            // One placeholder is generated per type, and an empty set adds no type restriction.
            // playerId and playerIds below can both apply, and both must then hold.
            conditions += "event_type IN (${filter.types.joinToString(",") { "?" }})"
            parameters.addAll(filter.types.map(ServerEventType::name))
        }
        filter.playerId?.let {
            conditions += "player_id = ?"
            parameters += it.value
        }
        if (filter.playerIds.isNotEmpty()) {
            conditions += "player_id IN (${filter.playerIds.joinToString(",") { "?" }})"
            parameters.addAll(filter.playerIds.map(UserId::value))
        }
        if (viewer != null) {
            // This hides a CUSTOM_ALERT from a viewer only while the viewer's block on its player
            // is still active, and only if the alert occurred at or after the block started.
            conditions += "NOT (event_type = 'CUSTOM_ALERT' AND EXISTS (SELECT 1 FROM player_blocks b WHERE b.owner_user_id = ? AND b.blocked_user_id = server_events.player_id AND b.unblocked_at_epoch_millis IS NULL AND occurred_at_epoch_millis >= b.blocked_at_epoch_millis))"
            parameters += viewer
        }
        filter.query?.takeIf(String::isNotEmpty)?.let { query ->
            val hiddenChatBlock = if (viewer == null) "" else " AND NOT (event_type = 'PLAYER_CHAT' AND EXISTS (SELECT 1 FROM player_blocks b WHERE b.owner_user_id = ? AND b.blocked_user_id = server_events.player_id AND b.unblocked_at_epoch_millis IS NULL))"
            // This is a case-insensitive substring match on player name, world name or any
            // top-level details value. For a viewer, the details match alone excludes PLAYER_CHAT
            // from players the viewer actively blocks, regardless of when the block started. Name
            // and world matches still pass.
            conditions += "(instr(lower(coalesce(player_name, '')), lower(?)) > 0 OR instr(lower(coalesce(world_name, '')), lower(?)) > 0 OR (EXISTS (SELECT 1 FROM json_each(details_json) WHERE instr(lower(CAST(value AS TEXT)), lower(?)) > 0)$hiddenChatBlock))"
            // The three query copies fill the three lower(?) placeholders, and the viewer fills
            // the chat-block placeholder that follows them.
            repeat(3) { parameters += query }
            if (viewer != null) parameters += viewer
        }
        filter.worldName?.let {
            conditions += "world_name = ?"
            parameters += it
        }
        filter.fromEpochMillis?.let {
            conditions += "occurred_at_epoch_millis >= ?"
            parameters += it
        }
        filter.toEpochMillis?.let {
            // Unlike aggregate, this upper bound is inclusive.
            conditions += "occurred_at_epoch_millis <= ?"
            parameters += it
        }
        if (filter.afterOccurredAtEpochMillis != null && filter.afterId != null) {
            // Keyset cursor matching the DESC ordering. For a cursor of (500, "b"), rows (499, any
            // id) and (500, "a") are returned, while (500, "b") and (500, "c") are not. The cursor
            // applies only when both fields are set.
            conditions += "(occurred_at_epoch_millis < ? OR (occurred_at_epoch_millis = ? AND id < ?))"
            parameters += filter.afterOccurredAtEpochMillis
            parameters += filter.afterOccurredAtEpochMillis
            parameters += filter.afterId
        }
        val sql = buildString {
            append("SELECT id, event_type, occurred_at_epoch_millis, player_id, player_name, world_name, details_json ")
            append("FROM server_events")
            // With no conditions at all, the query is only ordered and limited.
            if (conditions.isNotEmpty()) append(" WHERE ").append(conditions.joinToString(" AND "))
            append(" ORDER BY occurred_at_epoch_millis DESC, id DESC LIMIT ?")
        }
        // The limit is appended last to match the trailing LIMIT placeholder.
        parameters += filter.limit
        // Only String, Long and Int values can be bound, and any other type fails with an error
        // before the query runs.
        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { index, value ->
                    when (value) {
                        is String -> statement.setString(index + 1, value)
                        is Long -> statement.setLong(index + 1, value)
                        is Int -> statement.setInt(index + 1, value)
                        else -> error("Unsupported SQLite query parameter: ${value::class.java}")
                    }
                }
                // Unlike latestPresenceBefore, player_id can be NULL here, so it is wrapped only
                // when present.
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                ServerEventRecord(
                                    id = resultSet.getString("id"),
                                    type = ServerEventType.valueOf(resultSet.getString("event_type")),
                                    occurredAtEpochMillis = resultSet.getLong("occurred_at_epoch_millis"),
                                    playerId = resultSet.getString("player_id")?.let(::UserId),
                                    playerName = resultSet.getString("player_name"),
                                    worldName = resultSet.getString("world_name"),
                                    details = json.decodeFromString(
                                        resultSet.getString("details_json"),
                                    ),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
