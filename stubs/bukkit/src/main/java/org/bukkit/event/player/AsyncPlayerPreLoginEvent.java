// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result loginResult;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
        this.loginResult = Result.ALLOWED;
        this.kickMessage = "";
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(Result loginResult) {
        this.loginResult = loginResult;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String kickMessage) {
        this.kickMessage = kickMessage;
    }

    public void allow() {
        loginResult = Result.ALLOWED;
        kickMessage = "";
    }

    public void disallow(Result result, String message) {
        loginResult = result;
        kickMessage = message;
    }

    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
