/*
 * Turns presence facts into event types and detail maps for join and leave events. joinType picks
 * the event type from the first-join flag, left builds the details of a leave, and boundaryTypes
 * gathers every type that opens or closes a presence, kicks included. Nothing here holds state.
 */
package de.alralio.domain.events

/** Details shared by presence boundary events. */
object PresenceEventDetails {
    fun joinType(firstJoin: Boolean): ServerEventType =
        if (firstJoin) ServerEventType.PLAYER_FIRST_JOINED
        else ServerEventType.PLAYER_JOINED

    /**
     * A leave includes its session duration only when the matching session
     * start is known, is not negative and does not lie after the leave time.
     * Otherwise the leave carries no details.
     */
    fun left(startedAtEpochMillis: Long?, leftAtEpochMillis: Long): Map<String, String> =
        if (startedAtEpochMillis == null || startedAtEpochMillis < 0 ||
            leftAtEpochMillis < startedAtEpochMillis
        ) {
            // A null, negative or later start yields an empty map rather than a bogus duration.
            emptyMap()
        } else {
            // A start of 1000 and a leave at 4500 give the single entry "3500", and a leave at the
            // start time gives "0".
            mapOf(
                ServerEventDetailKey.SESSION_DURATION_MILLIS to
                    (leftAtEpochMillis - startedAtEpochMillis).toString(),
            )
        }

    /** Event types that mark the start or end of a player's presence. */
    val boundaryTypes: Set<ServerEventType> =
        setOf(
            ServerEventType.PLAYER_FIRST_JOINED,
            ServerEventType.PLAYER_JOINED,
            ServerEventType.PLAYER_LEFT,
            ServerEventType.PLAYER_KICKED,
        )
}
