/*
 * Validates a request for a page of server events, asks the repository for one row more than the
 * limit, and trims the result to a page. The returned cursor holds the last row's timestamp and
 * id, joined by a pipe and encoded as unpadded URL-safe Base64. decodeCursor reverses that
 * encoding, so a caller can turn a cursor into the after fields of the next filter.
 */
package de.alralio.application.server.events

import de.alralio.domain.events.ServerEventRecord
import java.nio.charset.StandardCharsets
import java.util.Base64

class ServerEventQueryService(
    private val repository: ServerEventRepositoryInterface,
) {

    suspend fun page(filter: ServerEventFilter): ServerEventPage {
        require(filter.playerIds.size <= 100) { "too many players" }
        require((filter.query?.length ?: 0) <= 200) { "query is too long" }
        require(filter.limit in 1..MAX_LIMIT) { "limit must be between 1 and $MAX_LIMIT" }
        // A missing bound counts as open, so this only rejects a filter that has both ends set
        // with from after to.
        if ((filter.fromEpochMillis ?: Long.MIN_VALUE) > (filter.toEpochMillis ?: Long.MAX_VALUE)) throw IllegalArgumentException("from must not be after to")
        // The cursor fields must be set together or both left null.
        require((filter.afterOccurredAtEpochMillis == null) == (filter.afterId == null)) { "cursor must contain both timestamp and id" }
        // One extra row tells whether another page follows.
        val events = repository.list(filter.copy(limit = filter.limit + 1))
        // With limit 50, a result of 51 rows sets hasMore; 50 or fewer rows leave it false.
        val hasMore = events.size > filter.limit
        val page = events.take(filter.limit)
        // The cursor comes from the last kept row and is null when hasMore is false.
        return ServerEventPage(page, page.lastOrNull()?.takeIf { hasMore }?.encodeCursor(), hasMore)
    }

    fun decodeCursor(cursor: String): Cursor {
        val decoded = runCatching { String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8) }
            .getOrElse { throw IllegalArgumentException("cursor is not valid Base64") }
        val separator = decoded.indexOf('|')
        // The check requires exactly one pipe, and separator > 0 also rejects an empty timestamp.
        require(separator > 0 && separator == decoded.lastIndexOf('|')) { "cursor is malformed" }
        val timestamp = decoded.substring(0, separator).toLongOrNull()
            ?: throw IllegalArgumentException("cursor timestamp is malformed")
        val id = decoded.substring(separator + 1).ifEmpty { throw IllegalArgumentException("cursor id is empty") }
        return Cursor(timestamp, id)
    }

    private fun ServerEventRecord.encodeCursor(): String {
        val payload = "$occurredAtEpochMillis|$id"
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray(StandardCharsets.UTF_8))
    }

    data class Cursor(val occurredAtEpochMillis: Long, val id: String)

    companion object {
        const val DEFAULT_LIMIT: Int = 50
        const val MAX_LIMIT: Int = 100
    }
}
