// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** Permission checks as Bukkit makes them: attachments, then plugin.yml defaults, then op status. */
final class HostPermissible {
    private final Permissible owner;
    private final PermissionDefaults defaults;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();

    HostPermissible(Permissible owner, PermissionDefaults defaults) {
        this.owner = owner;
        this.defaults = defaults;
    }

    private Map<String, Boolean> effective() {
        Map<String, Boolean> result = new HashMap<>();
        boolean op = owner.isOp();
        for (PermissionDefaults.Node node : defaults.all()) {
            if (node.defaultFor(op)) {
                set(result, node.name(), true);
            }
        }
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((name, value) -> set(result, name, value));
        }
        return result;
    }

    private void set(Map<String, Boolean> result, String name, boolean value) {
        result.put(name, value);
        PermissionDefaults.Node node = defaults.get(name);
        if (node != null) {
            node.children().forEach((child, childValue) -> {
                if (!child.equals(name)) {
                    set(result, child, childValue == value);
                }
            });
        }
    }

    boolean isPermissionSet(String name) {
        return effective().containsKey(name.toLowerCase(Locale.ROOT));
    }

    boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(node);
        if (value != null) {
            return value;
        }
        PermissionDefaults.Node declared = defaults.get(node);
        return declared == null ? owner.isOp() : declared.defaultFor(owner.isOp());
    }

    /**
     * No check is made on the plug-in. Bukkit throws IllegalArgumentException here for a null or
     * disabled plug-in.
     */
    PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, owner);
        attachments.add(attachment);
        return attachment;
    }

    void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("Attachment cannot be null");
        }
        // The attachment's removal callback is not run, unlike Bukkit, which calls it when an
        // attachment is removed.
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + owner);
        }
    }

    void removeAttachments(Plugin plugin) {
        attachments.removeIf(attachment -> attachment.getPlugin() == plugin);
    }

    List<PermissionAttachment> attachments() {
        return List.copyOf(attachments);
    }
}
