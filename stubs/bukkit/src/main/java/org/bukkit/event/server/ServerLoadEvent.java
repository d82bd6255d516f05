// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.server;

public class ServerLoadEvent extends ServerEvent {
    private final LoadType type;

    public ServerLoadEvent(LoadType type) {
        super();
        this.type = type;
    }

    public LoadType getType() {
        return type;
    }

    public enum LoadType {
        STARTUP, RELOAD
    }
}
