/*
 * Lists the facts reported since a player's last login: every rollup fact under the same name and
 * id, plus block, boss, advancement and player-count facts, each with a string id, category and
 * unit.
 */
package de.alralio.domain.metrics

enum class SinceLastLoginFactId(
    val id: String,
    val category: FactCategory,
    val unit: String,
) {
    BLOCKS_BROKEN("blocks_broken", FactCategory.ACTIVITY, "blocks"),
    BLOCKS_PLACED("blocks_placed", FactCategory.ACTIVITY, "blocks"),
    MONSTER_KILLS("monster_kills", FactCategory.DANGER, "kills"),
    BOSS_DEFEATED("boss_defeated", FactCategory.DANGER, "kills"),
    DEATH_COUNT("death_count", FactCategory.DANGER, "deaths"),
    CHAT_MESSAGE_COUNT("chat_message_count", FactCategory.SOCIAL, "messages"),
    MOST_ONLINE_TIME_SECONDS("most_online_time", FactCategory.PRESENCE, "seconds"),
    MOST_DEATHS_BY_PLAYER("most_deaths_player", FactCategory.DANGER, "deaths"),
    MOST_PVP_KILLS_BY_PLAYER("most_pvp_kills_player", FactCategory.DANGER, "kills"),
    PEAK_ONLINE_PLAYERS("peak_online_players", FactCategory.PRESENCE, "players"),
    NOTABLE_ADVANCEMENTS("notable_advancements", FactCategory.SOCIAL, "advancements"),
    NEW_PLAYERS("new_players", FactCategory.SOCIAL, "players"),
    RETURNING_PLAYERS("returning_players", FactCategory.SOCIAL, "players"),
    FAVORITES_ACTIVE("favorites_active", FactCategory.PRESENCE, "players");

    companion object {
        /**
         * Matches by constant name, not by id or ordinal, so the differing order of the two enums
         * does no harm; every RollupFactId name exists here, and renaming one on either side makes
         * valueOf throw IllegalArgumentException.
         */
        fun fromMetric(metric: RollupFactId): SinceLastLoginFactId = SinceLastLoginFactId.valueOf(metric.name)
    }
}
