/*
 * Describes one since-last-login fact for serialization: a numeric value with its unit and
 * category, plus optional details about a subject player, a mob, achievements, a timestamp and
 * victims.
 */
package de.alralio.protocol.metrics

import de.alralio.protocol.server.MinecraftSkinModelPayload
import kotlinx.serialization.Serializable

/**
 * Decoded input may omit any field that has a default; victims defaults to null rather than to an
 * empty list like players and achievements, so a missing victims list stays distinct from an empty
 * one.
 */
@Serializable
data class SinceLastLoginFactPayload(
    val factId: String,
    val category: SinceLastLoginCategoryPayload,
    val value: Double,
    val unit: String,
    val subjectPlayerId: String? = null,
    val mobType: BossTypePayload? = null,
    val subjectPlayerName: String? = null,
    val subjectPlayerSkinIdentifier: String? = null,
    val subjectPlayerSkinModel: MinecraftSkinModelPayload? = null,
    val subjectPlayerOnline: Boolean? = null,
    val players: List<SinceLastLoginPlayerPayload> = emptyList(),
    val achievements: List<SinceLastLoginAchievementPayload> = emptyList(),
    val occurredAtEpochMillis: Long? = null,
    val victims: List<SinceLastLoginPvpVictimPayload>? = null,
)
