/*
 * The approve subcommand works out whose approval is meant and looks up that player's pending
 * device. It then hands the device to the pair approval action and tells the sender that
 * processing has begun.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.command.CommandSender

class ApproveCommand(
    private val runtime: AlraLioBukkitRuntime,
) : AlraLioSubcommand {
    override val name: String = "approve"

    override fun execute(sender: CommandSender, label: String, arguments: List<String>) {
        // A null target ends the command here without any further message from this method.
        val target = resolveApprovalTarget(runtime, sender, arguments, "approval.other_approve") ?: return
        resolvePendingDevice(sender, runtime, target)?.let { pending ->
            runtime.commandActions.pairApproval.approve(sender, pending)
            MinecraftMessages.send(sender, "approval.approve_processing")
        }
    }

    override fun complete(sender: CommandSender, arguments: List<String>): List<String> =
        completeApprovalTarget(sender, runtime, arguments)
}
