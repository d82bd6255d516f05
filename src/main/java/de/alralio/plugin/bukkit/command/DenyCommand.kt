/*
 * Denies every pending device of a target player. resolveApprovalTarget picks the target and
 * passes "approval.other_deny" for the case of acting on someone else; a null result ends the
 * command with no further output here. Each pending device then goes to the pair-approval deny
 * action. Tab completion reuses the shared approval-target completer.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender

internal class DenyCommand(
    private val runtime: AlraLioBukkitRuntime,
) : AlraLioSubcommand {
    override val name: String = "deny"

    override fun execute(
        sender: CommandSender,
        label: String,
        arguments: List<String>,
    ) {
        val target = resolveApprovalTarget(runtime, sender, arguments, "approval.other_deny") ?: return
        val pending = runtime.pendingDevices(target.uniqueId.toString())
        // With nothing pending, approval.none names the target and nothing is denied.
        if (pending.isEmpty()) {
            MinecraftMessages.send(sender, "approval.none", target.name)
            return
        }
        pending.forEach { device ->
            runtime.commandActions.pairApproval.deny(sender, device)
        }
        // One processing message follows all deny calls, however many devices.
        MinecraftMessages.send(sender, "approval.deny_processing")
    }

    override fun complete(
        sender: CommandSender,
        arguments: List<String>,
    ): List<String> = completeApprovalTarget(sender, runtime, arguments)
}
