/*
 * Turns one stored event record into a title, an optional detail line and an optional group label
 * for the requested locale. localize chooses message keys by event type and fills them with the
 * player name, world name or values from the record's details map. Native lookups return null when
 * no translation exists, and each branch then falls back to catalog text or to raw text stored in
 * the details. The catalog is built once per instance and reused for every call.
 */
package de.alralio.application.server.events

import de.alralio.application.localization.LocalizedMessageCatalog
import de.alralio.application.localization.MinecraftTranslations
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType

/**
 * Renders a localised view of event-log records.
 * Server-native strings (gamemode names, advancement titles, join/leave,
 * kick and death messages) come from the Minecraft language files via
 * `MinecraftTranslations`; everything else comes from the event message catalog.
 */
class ServerEventLocalizer(
    private val minecraftTranslations: MinecraftTranslations = MinecraftTranslations.None
) {
    /**
     * Every non-native string goes through localizeText to this catalog, which is loaded from the
     * "event-i18n/messages" bundle.
     */
    private val catalog = LocalizedMessageCatalog("event-i18n/messages")

    /**
     * Missing player or world names are replaced by localized placeholders. detail and summary
     * stay null unless a branch sets them.
     */
    fun localize(event: ServerEventRecord, locale: String?): LocalizedServerEvent {
        val player = event.playerName ?: localizeText(locale, "player.unknown")
        val world = event.worldName ?: localizeText(locale, "world.unknown")
        val details = event.details
        var detail: String? = null
        var summary: String? = null
        val message = when (event.type) {
            ServerEventType.SERVER_STARTED -> localizeText(locale, "server.started")
            ServerEventType.SERVER_STOPPED -> localizeText(locale, "server.stopped")
            ServerEventType.SERVER_RELOADED -> localizeText(locale, "server.reloaded")
            // Missing version entries become empty strings, so the formatted text never contains
            // "null".
            ServerEventType.PLUGIN_UPDATED -> localizeText(
                locale,
                "plugin.updated",
                details["previousVersion"].orEmpty(),
                details["version"].orEmpty()
            )
            ServerEventType.PLUGIN_UPDATE_AVAILABLE -> localizeText(locale, "plugin.update", details["version"].orEmpty())
            ServerEventType.WORLD_LOADED -> localizeText(locale, "world.loaded", world)
            ServerEventType.WORLD_UNLOADED -> localizeText(locale, "world.unloaded", world)
            ServerEventType.WORLD_SAVED -> localizeText(locale, "world.saved", world)
            ServerEventType.PLAYER_LOGIN_ATTEMPTED -> {
                detail = details["result"]
                localizeText(locale, "player.login_attempt", player)
            }
            ServerEventType.PLAYER_LOGIN_RESULT -> {
                detail = details["result"]
                localizeText(locale, "player.login_result", player)
            }
            ServerEventType.PLAYER_FIRST_JOINED,
            ServerEventType.PLAYER_JOINED -> {
                // First join and regular join share this branch. The key selects either
                // "summary.first_join" and "player.first_join" or "summary.join" and
                // "player.join".
                val key = if (event.type == ServerEventType.PLAYER_FIRST_JOINED) {
                    "first_join"
                } else {
                    "join"
                }
                // This uses the raw worldName rather than the placeholder, so detail stays null
                // when the record has no world.
                detail = event.worldName
                summary = localizeText(locale, "summary.$key")
                // Only a regular join tries the native "multiplayer.player.joined" string. A first
                // join has no native key and goes straight to catalog text, as does a join whose
                // native lookup returns null.
                val vanillaKey = if (key == "join") "multiplayer.player.joined" else null
                vanillaKey?.let { localizeNative(locale, it, player) } ?: localizeText(locale, "player.$key", player)
            }
            ServerEventType.PLAYER_LEFT -> {
                detail = event.worldName
                summary = localizeText(locale, "summary.leave")
                localizeNative(locale, "multiplayer.player.left", player) ?: localizeText(
                    locale,
                    "player.leave",
                    player
                )
            }
            ServerEventType.PLAYER_KICKED -> {
                // Prefers the native translation of reasonKey with arguments reasonArg0,
                // reasonArg1 and so on. When the key is absent or has no translation, the stored
                // "reason" text is used.
                detail = details["reasonKey"]?.let {
                    minecraftTranslations.translate(locale, it, localizeNativeArguments(details, "reasonArg")) ?: details["reason"]
                } ?: details["reason"]
                summary = localizeText(locale, "summary.kick")
                localizeText(locale, "player.kick", player)
            }
            ServerEventType.PLAYER_DIED -> {
                // Follows the same fallback as kicks: deathKey with deathArg0, deathArg1 and so on
                // is tried first, then the stored deathMessage.
                detail = details["deathKey"]?.let { key ->
                    minecraftTranslations.translate(locale, key, localizeNativeArguments(details, "deathArg")) ?: details["deathMessage"]
                } ?: details["deathMessage"]
                summary = localizeText(locale, "summary.death")
                localizeText(locale, "player.death", player)
            }
            ServerEventType.PLAYER_RESPAWNED -> {
                detail = event.worldName
                localizeText(locale, "player.respawn", player)
            }
            ServerEventType.PLAYER_CHANGED_WORLD -> {
                // detail exists only when fromWorld is recorded. The destination falls back from
                // toWorld to the event world, then to the placeholder.
                detail = details["fromWorld"]?.let { localizeText(locale, "world.from", it) }
                localizeText(locale, "player.world_change", player, details["toWorld"] ?: world)
            }
            ServerEventType.PLAYER_GAME_MODE_CHANGED -> {
                // "SURVIVAL" looks up "gameMode.survival"; when there is no translation, the raw
                // value is shown unchanged.
                detail = details["gameMode"]?.let { rawGameMode ->
                    localizeNative(locale, "gameMode.${rawGameMode.lowercase()}") ?: rawGameMode
                }
                localizeText(locale, "player.gamemode", player)
            }
            ServerEventType.PLAYER_ADVANCEMENT -> {
                // Resolves in three steps. An id like "minecraft:story/mine_stone" first tries
                // "advancements.story.mine_stone.title". Next comes the stored advancementTitle.
                // Last, the id's final segment is title-cased, so that id yields "Mine Stone".
                detail = details["advancement"]?.takeIf { it.startsWith("minecraft:") }
                    ?.let { id -> localizeNative(locale, "advancements.${id.removePrefix("minecraft:").replace('/', '.')}.title") }
                    ?: details["advancementTitle"]
                    ?: details["advancement"]?.substringAfterLast('/')?.substringAfterLast(':')
                        ?.split('_')?.joinToString(" ") {
                            it.replaceFirstChar { c -> c.uppercaseChar() }
                        }
                summary = localizeText(locale, "summary.advancement")
                localizeText(locale, "player.advancement", player)
            }
            ServerEventType.PLAYER_LEVEL_CHANGED -> {
                // A missing or non-integer level gives null, and changeType becomes
                // "level_changed".
                val old = details["oldLevel"]?.toIntOrNull()
                val new = details["newLevel"]?.toIntOrNull()
                val changeType = if (old != null && new != null) {
                    when {
                        new > old -> "level_up"
                        new < old -> "level_down"
                        else -> "level_same"
                    }
                } else {
                    "level_changed"
                }
                // An unchanged level shares the "summary.level_changed" key but keeps
                // "player.level_same" for the title. For old 5 and new 7, both keys use "level_up"
                // with the argument "7".
                summary = localizeText(locale, "summary." + if (changeType == "level_same") "level_changed" else changeType, new?.toString())
                localizeText(locale, "player.$changeType", player, new?.toString())
            }
            ServerEventType.PLAYER_CHAT -> {
                val chatMessage = details["message"]
                // Chat text is shown verbatim as "name: text" with no catalog lookup. Only a
                // missing message uses the hidden-chat text.
                if (chatMessage != null) "$player: $chatMessage" else localizeText(locale, "player.chat_hidden", player)
            }
            ServerEventType.WEATHER_CHANGED -> {
                // Only the exact string "true" means rain starts; any other value or a missing
                // entry counts as rain stopping.
                val weatherKey = if (details["toWeatherState"] == "true") "weather.rain_start" else "weather.rain_stop"
                localizeText(locale, weatherKey, world)
            }
            ServerEventType.CUSTOM_ALERT -> {
                detail = details["text"]
                // Any senderKind other than the two known values, including a missing one, falls
                // back to the player name.
                val sender = when (details["senderKind"]) {
                    "COMMAND_BLOCK" -> localizeText(locale, "alert.sender.command_block")
                    "SERVER" -> localizeText(locale, "alert.sender.server")
                    else -> player
                }
                localizeText(locale, "alert.custom", sender)
            }
            ServerEventType.THUNDER_CHANGED -> {
                val thunderKey = if (details["toThunderState"] == "true") "weather.thunder_start" else "weather.thunder_stop"
                localizeText(locale, thunderKey, world)
            }
        }

        // A blank detail is dropped to null, so a kick whose reason is "" shows no detail line.
        return LocalizedServerEvent(
            title = message,
            detail = detail?.takeIf { it.isNotBlank() },
            summary = summary
        )
    }

    /**
     * Arguments, nulls included, are passed to the catalog unchanged.
     */
    private fun localizeText(locale: String?, key: String, vararg args: Any?): String =
        catalog.text(locale, key, *args)

    /** Resolve a server-native translated string (gamemode, advancement, etc.). */
    private fun localizeNative(locale: String?, key: String, vararg args: String): String? =
        minecraftTranslations.translate(locale, key, args.toList())

    /** Reads numbered args (`prefix0`, `prefix1`, …) off the details map in order. */
    private fun localizeNativeArguments(details: Map<String, String>, prefix: String): List<String> =
        generateSequence(0) { it + 1 }
            .map { details["$prefix$it"] }
            .takeWhile { it != null }
            .filterNotNull()
            .toList()
}
