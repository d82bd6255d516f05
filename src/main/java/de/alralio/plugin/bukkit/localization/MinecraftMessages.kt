/*
 * Localizes and styles plugin chat messages from a single resource catalog. The sender-based
 * overloads take a locale only from players and hand off to the locale-based ones. message looks
 * up the body text and sorts the key into a message kind. It then reads a qualifier string for
 * that kind from the same catalog and passes all three to MinecraftMessageStyle.system, together
 * with extra strings that depend on the key.
 */
package de.alralio.plugin.bukkit.localization

import de.alralio.application.localization.LocalizedMessageCatalog
import de.alralio.platform.bukkit.message.MinecraftMessageStyle
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object MinecraftMessages {
    /**
     * Bundles are found under the base name i18n/minecraft_messages through this object's own
     * class loader.
     */
    private val catalog = LocalizedMessageCatalog("i18n/minecraft_messages", MinecraftMessages::class.java.classLoader)

    /**
     * Senders that are not players, such as the console, pass a null locale and leave the fallback
     * to the catalog.
     */
    fun text(
        sender: CommandSender,
        key: String,
        vararg arguments: Any?,
    ): String = catalog.text((sender as? Player)?.locale, key, *arguments)

    fun text(
        locale: String?,
        key: String,
        vararg arguments: Any?,
    ): String = catalog.text(locale, key, *arguments)

    fun send(
        sender: CommandSender,
        key: String,
        vararg arguments: Any?,
    ) {
        // Sends the fully styled message rather than the bare catalog text that text returns.
        sender.sendMessage(message(sender, key, *arguments))
    }

    fun message(
        sender: CommandSender,
        key: String,
        vararg arguments: Any?,
    ): String = message((sender as? Player)?.locale, key, *arguments)

    fun message(
        locale: String?,
        key: String,
        vararg arguments: Any?,
    ): String {
        val kind = kind(key)
        // The qualifier key comes from the kind name, so an ERROR key reads format.error and a
        // SUCCESS key reads format.success.
        val qualifier = text(locale, "format.${kind.name.lowercase()}")
        val body = text(locale, key, *arguments)
        // For approval.instructions, the extras are always the fixed approve and deny commands,
        // whatever the arguments are.
        return when (key) {
            "approval.instructions" -> MinecraftMessageStyle.system(qualifier, kind, body, listOf("/alralio approve", "/alralio deny"))
            "approval.pending" -> {
                // Only the second argument is passed on as an extra. The list is empty when fewer
                // than two arguments are given or that argument is null.
                MinecraftMessageStyle.system(qualifier, kind, body, listOfNotNull(arguments.getOrNull(1)?.toString()))
            }
            "pair.manual_code", "host.current", "host.saved" -> {
                // Every argument is passed on as a string, and a null argument becomes an empty
                // string.
                MinecraftMessageStyle.system(qualifier, kind, body, arguments.map { it?.toString().orEmpty() })
            }
            else -> MinecraftMessageStyle.system(qualifier, kind, body, emptyList())
        }
    }

    /**
     * A key named in one of the lists takes that list's kind. Any other key is ERROR only when it
     * matches an error suffix and INFO otherwise.
     */
    private fun kind(key: String): MinecraftMessageStyle.Kind =
        when (key) {
            "status.not_configured", "setup.missing_user", "pair.map_expired",
            "unblock.not_blocked", "block.already", "ban.notice", "ban.already",
            "revoke.changed", "revoke.confirm_required", "revoke.confirm", "notify.cooldown",
            "host.confirm_required", "host.confirm", "approval.multiple",
            -> MinecraftMessageStyle.Kind.WARNING

            "setup.missing_admin" -> MinecraftMessageStyle.Kind.SETUP

            "pair.sent", "pair.manual_sent", "ban.done", "unban.done", "block.done",
            "unblock.done", "revoke.done", "notify.sent", "host.saved", "approval.approved", "approval.denied",
            "role.changed",
            -> MinecraftMessageStyle.Kind.SUCCESS

            "ban.unknown_player", "ban.self", "unban.not_banned", "unban.self",
            "block.self", "block.unknown", "block.player_only", "block.limit",
            "pair.online_player_required", "pair.self_banned", "pair.player_banned", "pair.admin_role_only",
            "pair.invalid_role", "pair.target_offline", "pair.other_player_only_admin",
            "pair.inventory_full", "pair.manual_online_player_required", "revoke.player_only", "status.not_ready", "message.player_only", "message.unknown_recipient",
            "message.too_large", "message.no_key", "message.unreachable", "message.blocked", "message.unknown",
            "role.player_offline", "host.invalid",
            "approval.other_approve", "approval.other_deny", "approval.target_required",
            "notify.unknown", "common.not_ready",
            -> MinecraftMessageStyle.Kind.ERROR

            else -> if (key.endsWith(".no_permission") || key.endsWith(".failed") || key.endsWith("_failed")) {
                // For example, ban.failed matches .failed and a key ending in send_failed matches
                // _failed.
                MinecraftMessageStyle.Kind.ERROR
            } else {
                // Any unlisted key without those suffixes is shown as INFO.
                MinecraftMessageStyle.Kind.INFO
            }
        }
}
