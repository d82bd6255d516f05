/*
 * Handles the notify subcommand, which sends text to linked players chosen by a target spec. The
 * checks run in order: permission, argument count, a per-sender cooldown, then target resolution.
 * Each rejection messages the sender, and every rejection except bad usage also records a
 * diagnostic event keyed by the sender's cooldown key. The target is "all", a comma-separated list
 * or a single name, and each is resolved through the linked-player directory. The remaining tokens
 * are joined into the message text.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.platform.bukkit.AlraLioBukkitPermission
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender

class NotifyCommand(private val runtime: AlraLioBukkitRuntime) : AlraLioSubcommand {
    override val name = "notify"
    private val linkedPlayers = LinkedPlayerDirectory(runtime)
    private val cooldown = NotifyCommandCooldown()

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        if (!runtime.hasPermission(sender, AlraLioBukkitPermission.NOTIFY)) {
            MinecraftMessages.send(sender, "notify.no_permission")
            logRejection("permission_denied", arguments.firstOrNull().orEmpty(), cooldown.keyFor(sender))
            return
        }
        // At least a target and one word of text are required.
        if (arguments.size < 2) {
            MinecraftMessages.send(sender, "notify.usage", label)
            return
        }
        val cooldownKey = cooldown.keyFor(sender)
        // The cooldown check comes before target resolution, so it applies even when the target
        // later turns out to be unknown or empty.
        if (!cooldown.tryAcquire(cooldownKey)) {
            MinecraftMessages.send(sender, "notify.cooldown")
            logRejection("cooldown", arguments[0], cooldownKey)
            return
        }
        val recipientUserIds = resolveTargets(arguments[0])
        // Null means some name did not resolve. An empty set means the spec resolved but matched
        // nobody.
        if (recipientUserIds == null) {
            MinecraftMessages.send(sender, "notify.unknown", arguments[0])
            logRejection("unknown_target", arguments[0], cooldownKey)
            return
        }
        if (recipientUserIds.isEmpty()) {
            MinecraftMessages.send(sender, "notify.empty")
            logRejection("no_targets", arguments[0], cooldownKey)
            return
        }
        // For "bob hello there" the text is "hello there". Broadcast is true only for the "all"
        // spec.
        runtime.commandActions.notify.execute(
            requester = sender,
            recipientUserIds = recipientUserIds,
            text = arguments.drop(1).joinToString(" "),
            visibleToEveryone = arguments[0].equals("all", ignoreCase = true),
        )
    }

    private fun logRejection(reason: String, targetSpec: String, cooldownKey: String) {
        // When diagnostics() returns null, nothing is recorded.
        runtime.diagnostics()?.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.PLATFORM,
                name = "plugin_custom_alert_command_rejected",
                fields = mapOf(
                    "reason" to reason,
                    "targetSpec" to targetSpec,
                    "senderKey" to cooldownKey,
                ),
            ),
        )
    }

    private fun resolveTargets(spec: String): Set<UserId>? {
        // For "all", names that do not resolve are dropped, so the set may be empty and lead to
        // the empty-target message.
        if (spec.equals("all", ignoreCase = true)) {
            return linkedPlayers.names()
                .mapNotNull { linkedPlayers.resolve(it) }
                .toSet()
        }
        if ("," in spec) {
            // "bob, ,alice" yields ["bob", "alice"]. ",," yields no names, so the result is an
            // empty set rather than null.
            val names = spec.split(",").map(String::trim).filter(String::isNotEmpty)
            // A single unknown name rejects the whole list.
            return names.map { linkedPlayers.resolve(it) ?: return null }.toSet()
        }
        return linkedPlayers.resolve(spec)?.let { setOf(it) }
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> {
        // Completion is offered only for the target token, and only when the runtime is ready and
        // the sender holds the notify permission.
        if (arguments.size != 1 || !runtime.isReady() || !runtime.hasPermission(sender, AlraLioBukkitPermission.NOTIFY)) {
            return emptyList()
        }
        val recipients = linkedPlayers.notificationRecipients()
        // "all" is suggested only when at least one recipient exists. Matching is by
        // case-insensitive prefix.
        return (if (recipients.isEmpty()) emptyList() else recipients + "all")
            .filter { it.startsWith(arguments[0], ignoreCase = true) }
    }
}
