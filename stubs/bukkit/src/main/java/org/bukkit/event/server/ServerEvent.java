// Stand-in for the Bukkit API, written for this project.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
    public ServerEvent() {
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
