/*
 * Ban and unban share one subcommand, chosen by the unban flag. Every dependency is a function:
 * the secondary constructor binds them to the runtime, while the primary one accepts any
 * replacements. execute runs its checks in a fixed order and calls action only if all of them
 * pass. complete suggests the names of players who can be targeted.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import java.util.Locale

class BanCommand(
    private val unban: Boolean,
    private val ready: () -> Boolean,
    private val isAdmin: (CommandSender) -> Boolean,
    private val resolve: (String) -> BanTarget?,
    private val isBanned: (UserId) -> Boolean,
    private val suggestions: () -> List<BanTarget>,
    private val action: (CommandSender, BanTarget) -> Unit,
) : AlraLioSubcommand {
    override val name: String = if (unban) "unban" else "ban"

    constructor(runtime: AlraLioBukkitRuntime, unban: Boolean) : this(
        unban = unban,
        ready = runtime::isReady,
        isAdmin = runtime::isAdmin,
        resolve = { resolveBanTarget(it) },
        isBanned = runtime::isBanned,
        suggestions = {
            if (unban) {
                // Unban suggests banned users, and ids for which bannedPlayerName returns null are
                // left out.
                runtime.bannedUserIds().mapNotNull { userId ->
                    bannedPlayerName(userId)?.let { BanTarget(userId, it) }
                }
            } else {
                Bukkit.getOnlinePlayers().map { BanTarget(UserId(it.uniqueId.toString()), it.name) }
            }
        },
        action = if (unban) runtime.commandActions.ban::unban else runtime.commandActions.ban::ban,
    )

    @Suppress("ReturnCount")
    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        // Checks run in order: permission, then readiness, then argument count. A non-admin
        // therefore always gets the permission message, whatever the runtime state.
        if (!isAdmin(sender)) {
            MinecraftMessages.send(sender, if (unban) "unban.no_permission" else "ban.no_permission")
        } else if (!ready()) {
            MinecraftMessages.send(sender, "common.not_ready")
        } else if (arguments.size != 1) {
            MinecraftMessages.send(sender, if (unban) "unban.usage" else "ban.usage", label)
        } else {
            val target = resolve(arguments[0])
            if (target == null) {
                MinecraftMessages.send(sender, "ban.unknown_player", arguments[0])
            } else if (sender is Player && UserId(sender.uniqueId.toString()) == target.userId) {
                MinecraftMessages.send(sender, if (unban) "unban.self" else "ban.self")
            } else if (unban && !isBanned(target.userId)) {
                MinecraftMessages.send(sender, "unban.not_banned", target.name)
            } else {
                action(sender, target)
            }
        }
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> = if (
        arguments.size != 1 ||
        !ready() ||
        !isAdmin(sender)
    ) {
        emptyList()
    } else {
        val self = (sender as? Player)?.uniqueId?.let { UserId(it.toString()) }
        suggestions()
            .asSequence()
            .filter { it.userId != self && isBanned(it.userId) == unban }
            .map(BanTarget::name)
            .filter { it.startsWith(arguments[0], ignoreCase = true) }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .toList()
    }
}
