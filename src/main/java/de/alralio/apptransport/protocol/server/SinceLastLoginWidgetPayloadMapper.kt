/*
 * Turns the widget service's result into the wire payload. The result's kind selects the state,
 * and only the facts state fills in a headline, secondary facts and window bounds. Each scored
 * fact maps its subject, players, achievements and PvP victims. All of these use the shared player
 * conversion. Enum values cross layers by constant name.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.metrics.ScoredFact
import de.alralio.application.server.metrics.SinceLastLoginWidgetResult
import de.alralio.domain.player.KnownPlayer
import de.alralio.protocol.metrics.SinceLastLoginAchievementPayload
import de.alralio.protocol.metrics.SinceLastLoginCategoryPayload
import de.alralio.protocol.metrics.SinceLastLoginFactPayload
import de.alralio.protocol.metrics.SinceLastLoginPlayerPayload
import de.alralio.protocol.metrics.SinceLastLoginPvpVictimPayload
import de.alralio.protocol.metrics.SinceLastLoginWidgetPayload
import de.alralio.protocol.metrics.SinceLastLoginWidgetState
import de.alralio.protocol.metrics.BossTypePayload
import de.alralio.protocol.server.MinecraftSkinModelPayload

/**
 * The when has no else branch, so a new result subtype will not compile until it is mapped here.
 * For facts, a null window leaves both window bounds null.
 */
fun SinceLastLoginWidgetResult.toPayload(): SinceLastLoginWidgetPayload = when (this) {
    // Only the state is set, so every other payload field keeps its constructor default.
    SinceLastLoginWidgetResult.NotVisible -> SinceLastLoginWidgetPayload(
        state = SinceLastLoginWidgetState.NOT_VISIBLE,
    )
    SinceLastLoginWidgetResult.EmptyState -> SinceLastLoginWidgetPayload(
        state = SinceLastLoginWidgetState.EMPTY_STATE,
    )
    is SinceLastLoginWidgetResult.Facts -> SinceLastLoginWidgetPayload(
        state = SinceLastLoginWidgetState.FACTS,
        headline = headline.toPayload(),
        secondary = secondary.map { it.toPayload() },
        fromEpochMillis = window?.fromEpochMillis,
        toEpochMillis = window?.toEpochMillis,
    )
}

/**
 * valueOf looks up the constant by name and throws IllegalArgumentException if none matches, so
 * boss type and category constants must share names across both enums. A null mobType stays null in
 * the payload. A null subjectPlayer leaves all four subject fields null.
 */
private fun ScoredFact.toPayload(): SinceLastLoginFactPayload = SinceLastLoginFactPayload(
    factId = factId.id,
    mobType = mobType?.let { BossTypePayload.valueOf(it.name) },
    category = SinceLastLoginCategoryPayload.valueOf(factId.category.name),
    value = result.value,
    unit = factId.unit,
    subjectPlayerId = result.leadingPlayerId?.value,
    subjectPlayerName = subjectPlayer?.username,
    subjectPlayerSkinIdentifier = subjectPlayer?.skinIdentifier,
    subjectPlayerSkinModel = subjectPlayer?.skinModel?.let { MinecraftSkinModelPayload.valueOf(it.name) },
    subjectPlayerOnline = subjectPlayer?.online,
    occurredAtEpochMillis = result.occurredAtEpochMillis,
    achievements = achievements.map {
        // Achievement players are converted without an absence value.
        SinceLastLoginAchievementPayload(
            eventId = it.eventId,
            key = it.key,
            occurredAtEpochMillis = it.occurredAtEpochMillis,
            player = it.player.toPayload(),
        )
    },
    players = players.map {
        // Absence is looked up by player id. For example, if the map holds only player A at 3600,
        // then A gets 3600 and any other player gets null.
        it.toPayload(
            absenceSeconds = absenceSecondsByPlayer[it.id],
        )
    },
    victims = victims.takeIf { it.isNotEmpty() }?.map {
        // An empty victims list becomes null, not an empty list. With one victim, the result is a
        // one-element list carrying that victim's count.
        SinceLastLoginPvpVictimPayload(
            player = it.player.toPayload(),
            kills = it.count,
        )
    },
)

/**
 * absenceSeconds defaults to null, so only the players list of a fact supplies it. The skin model
 * is matched by constant name, and a null model stays null.
 */
private fun KnownPlayer.toPayload(
    absenceSeconds: Long? = null,
): SinceLastLoginPlayerPayload = SinceLastLoginPlayerPayload(
    id = id.value,
    name = username,
    skinIdentifier = skinIdentifier,
    skinModel = skinModel?.let { MinecraftSkinModelPayload.valueOf(it.name) },
    online = online,
    absenceSeconds = absenceSeconds,
)
