/*
 * Lists the facts kept as daily rollups, each carrying a string id, a category and a display unit.
 */
package de.alralio.domain.metrics

enum class RollupFactId(
    val id: String,
    val category: FactCategory,
    val unit: String,
) {
    /**
     * Each id string equals the one on the same-named SinceLastLoginFactId constant, e.g.
     * "monster_kills" for MONSTER_KILLS.
     */
    MONSTER_KILLS("monster_kills", FactCategory.DANGER, "kills"),
    DEATH_COUNT("death_count", FactCategory.DANGER, "deaths"),
    CHAT_MESSAGE_COUNT("chat_message_count", FactCategory.SOCIAL, "messages"),
    MOST_ONLINE_TIME_SECONDS("most_online_time", FactCategory.PRESENCE, "seconds"),
    PEAK_ONLINE_PLAYERS("peak_online_players", FactCategory.PRESENCE, "players"),
    MOST_DEATHS_BY_PLAYER("most_deaths_player", FactCategory.DANGER, "deaths"),
    MOST_PVP_KILLS_BY_PLAYER("most_pvp_kills_player", FactCategory.DANGER, "kills"),
}
