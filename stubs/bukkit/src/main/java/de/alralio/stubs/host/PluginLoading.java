// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** What JavaPlugin's constructor reads while the host instantiates a plug-in, and the plug-ins' commands. */
public final class PluginLoading {
    public record Context(Server server, PluginDescriptionFile description, File dataFolder, File file,
                          ClassLoader classLoader) {
    }

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
    private static final Map<JavaPlugin, Map<String, PluginCommand>> COMMANDS = new ConcurrentHashMap<>();

    private PluginLoading() {
    }

    public static Context current() {
        return CURRENT.get();
    }

    static void begin(Context context) {
        CURRENT.set(context);
    }

    static void end() {
        CURRENT.remove();
    }

    static void commands(JavaPlugin plugin, Map<String, PluginCommand> commands) {
        COMMANDS.put(plugin, commands);
    }

    static void forget(JavaPlugin plugin) {
        COMMANDS.remove(plugin);
    }

    /** The plug-in's command of that name or alias, as JavaPlugin.getCommand answers it. */
    public static PluginCommand command(JavaPlugin plugin, String name) {
        Map<String, PluginCommand> commands = COMMANDS.get(plugin);
        if (commands == null) {
            return null;
        }
        String alias = name.toLowerCase(java.util.Locale.ROOT);
        PluginCommand command = commands.get(alias);
        if (command == null) {
            command = commands.get(plugin.getDescription().getName().toLowerCase(java.util.Locale.ROOT) + ":" + alias);
        }
        return command;
    }
}
