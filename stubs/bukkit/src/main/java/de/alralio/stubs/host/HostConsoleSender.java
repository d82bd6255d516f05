// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.chat.BaseComponent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The console: what it is sent goes to the log (and so to standard output) and is kept for tests. */
public final class HostConsoleSender implements ConsoleCommandSender {
    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private final HostServer server;
    private final HostPermissible permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    HostConsoleSender(HostServer server) {
        this.server = server;
        this.permissions = new HostPermissible(this, server.permissionDefaults());
    }

    /** Plain texts of every message the console was sent, oldest first. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    public void clearMessages() {
        messages.clear();
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        // Colour codes are stripped from both the kept text and the log line, so the console shows
        // no colours, unlike a Bukkit console, which renders them.
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        LOG.info(plain);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public CommandSender.Spigot spigot() {
        return new CommandSender.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                HostConsoleSender.this.sendMessage(component.toLegacyText());
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                HostConsoleSender.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return permissions.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        permissions.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public String toString() {
        return "HostConsoleSender";
    }
}
