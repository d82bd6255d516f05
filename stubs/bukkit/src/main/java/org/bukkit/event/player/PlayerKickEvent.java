// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Declares no handler list, unlike Bukkit's event.
 */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private String reason;
    private String leaveMessage;
    private boolean cancelled;

    public PlayerKickEvent(Player playerKicked, String reason, String leaveMessage) {
        super(playerKicked);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = leaveMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
