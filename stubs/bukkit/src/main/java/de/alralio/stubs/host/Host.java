// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs one plug-in as a Bukkit/Paper server would: reads its plugin.yml, loads and enables it, ticks 20 times a
 * second, and turns host lines into what players and the console do.
 *
 * <p>Lines: a console command (for example {@code alralio status}, {@code op Alex}), or
 * {@code join <name>}, {@code quit <name>}, {@code chat <name> <text>}, {@code die <name> [killer]},
 * {@code as <name> <command line>}, {@code locale <name> <locale>}, {@code stop}.
 */
public final class Host {
    static {
        if (System.getProperty("log4j2.contextSelector") == null) {
            System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        }
    }

    private static volatile Host current;

    private final Path serverDir;
    private final Path pluginLocation;
    private final boolean onlineMode;
    private volatile HostServer server;
    private volatile JavaPlugin plugin;
    private volatile LogCapture log;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean exitOnStop;
    private Logger logger;

    /**
     * @param serverDir the server folder (plug-in data goes to {@code plugins/<name>/}, the log to {@code logs/})
     * @param pluginLocation the plug-in jar, or a directory of classes holding plugin.yml (for example target/classes)
     * @param onlineMode whether players log in with verified (online-mode) identities
     */
    public Host(Path serverDir, Path pluginLocation, boolean onlineMode) {
        this.serverDir = serverDir.toAbsolutePath().normalize();
        this.pluginLocation = pluginLocation.toAbsolutePath().normalize();
        this.onlineMode = onlineMode;
    }

    /** The running host, or null. */
    public static Host current() {
        return current;
    }

    /** Sets up the log, loads the plug-in, registers its commands, enables it and starts the tick loop. */
    public synchronized void start() throws Exception {
        if (started) {
            throw new IllegalStateException("Already started");
        }
        started = true;
        Files.createDirectories(serverDir);
        log = LogCapture.configure(serverDir);
        logger = LogManager.getLogger("Minecraft");
        long begin = System.nanoTime();
        logger.info("Starting minecraft server version " + HostServer.MINECRAFT_VERSION);
        HostServer created = new HostServer(serverDir, onlineMode);
        Bukkit.setServer(created);
        server = created;
        current = this;
        logger.info("This server is running " + created.getName() + " version " + created.getVersion());
        if (!onlineMode) {
            logger.warn("**** SERVER IS RUNNING IN OFFLINE/INSECURE MODE!");
            logger.warn("The server will make no attempt to authenticate usernames. Beware.");
        }
        created.startMainThread();
        try {
            created.runOnMainThread(() -> {
                try {
                    plugin = created.hostPluginManager().load(pluginLocation);
                } catch (Exception ex) {
                    logger.error("Could not load '" + pluginLocation + "'", ex);
                    throw new IllegalStateException("Could not load " + pluginLocation + ": " + ex.getMessage(), ex);
                }
                created.hostPluginManager().enablePlugin(plugin);
                created.serverLoaded();
            });
        } catch (RuntimeException ex) {
            stop();
            throw ex;
        }
        logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - begin) / 1e9));
    }

    /**
     * Handles one line as if typed at the server console (see the class comment). Waits until the main thread has
     * handled it. Returns false once the line was {@code stop}.
     */
    public boolean handleLine(String line) {
        HostServer server = requireServer();
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            return true;
        }
        String[] parts = trimmed.split(" +", 3);
        String word = parts[0].toLowerCase(Locale.ROOT);
        try {
            switch (word) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> {
                    String name = need(parts, 1, "join <name>");
                    requireOffMainThread(server);
                    String refusal = server.preLogin(name);
                    if (refusal != null) {
                        logger.info("Disconnecting " + name + ": " + refusal);
                    } else {
                        server.runOnMainThread(() -> server.join(name));
                    }
                }
                case "quit" -> {
                    String name = need(parts, 1, "quit <name>");
                    server.runOnMainThread(() -> server.quit(online(server, name)));
                }
                case "chat" -> {
                    HostPlayer player = online(server, need(parts, 1, "chat <name> <text>"));
                    String text = need(parts, 2, "chat <name> <text>");
                    requireOffMainThread(server);
                    server.chat(player, text);
                }
                case "die" -> {
                    String[] args = trimmed.split(" +");
                    String name = need(args, 1, "die <name> [killer]");
                    server.runOnMainThread(() -> server.die(online(server, name), args.length > 2 ? online(server, args[2]) : null));
                }
                case "as" -> {
                    HostPlayer player = online(server, need(parts, 1, "as <name> <command line>"));
                    String command = need(parts, 2, "as <name> <command line>");
                    server.runOnMainThread(() -> server.dispatchCommand(player, command));
                }
                case "locale" -> {
                    HostPlayer player = online(server, need(parts, 1, "locale <name> <locale>"));
                    String locale = need(parts, 2, "locale <name> <locale>");
                    server.runOnMainThread(() -> server.changeLocale(player, locale.toLowerCase(Locale.ROOT)));
                }
                default -> server.runOnMainThread(() -> server.dispatchCommand(server.getConsoleSender(), trimmed));
            }
        } catch (IllegalArgumentException ex) {
            logger.warn(ex.getMessage());
        }
        return true;
    }

    private static String need(String[] parts, int index, String usage) {
        if (parts.length <= index || parts[index].isBlank()) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
        return parts[index];
    }

    private static HostPlayer online(HostServer server, String name) {
        HostPlayer player = server.onlinePlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void requireOffMainThread(HostServer server) {
        if (server.isPrimaryThread()) {
            throw new IllegalStateException("Logins and chat arrive off the main thread; call handleLine from another thread");
        }
    }

    /** Disables the plug-in, lets the players go and stops the tick loop. */
    public synchronized void stop() {
        if (!started || stopped) {
            return;
        }
        stopped = true;
        HostServer server = this.server;
        if (server != null) {
            try {
                if (server.isPrimaryThread()) {
                    server.shutdown();
                } else {
                    server.runOnMainThread(server::shutdown);
                }
            } catch (RuntimeException ex) {
                logger.error("Error while stopping", ex);
            }
            server.stopMainThread();
            if (Bukkit.getServer() == server) {
                Bukkit.setServer(null);
            }
        }
        if (current == this) {
            current = null;
        }
    }

    /** Stops from another thread (as a restart does), and ends the process when run from the command line. */
    void requestStop() {
        Thread thread = new Thread(() -> {
            stop();
            if (exitOnStop) {
                LogManager.shutdown();
                System.exit(0);
            }
        }, "Host stop");
        thread.start();
    }

    public boolean isRunning() {
        return started && !stopped;
    }

    /** Whether the plug-in asked the server to restart (which, having no restart script, stops it). */
    public boolean restartRequested() {
        HostServer server = this.server;
        return server != null && server.restartRequested();
    }

    // ---- what tests read ----

    public HostServer server() {
        return server;
    }

    /** The plug-in's main class instance. */
    public JavaPlugin plugin() {
        return plugin;
    }

    public HostWorld world() {
        return requireServer().world();
    }

    /** The online player of that name (any case), or null. */
    public HostPlayer player(String name) {
        return requireServer().onlinePlayer(name);
    }

    /** Plain texts (colour codes stripped, components flattened) a player was sent over all their sessions. */
    public List<String> messages(String playerName) {
        PlayerRecord record = requireServer().record(playerName);
        return record == null ? List.of() : List.copyOf(record.messages);
    }

    /** Plain texts of what was sent to the console sender (command answers and the like). */
    public List<String> consoleMessages() {
        return requireServer().console().messages();
    }

    /** Every line of the server log so far, as "[LEVEL] message"; the plug-in's logger lines read "[INFO] [Name] ...". */
    public List<String> logLines() {
        LogCapture capture = log;
        return capture == null ? List.of() : capture.lines();
    }

    public long currentTick() {
        return requireServer().currentTick();
    }

    /** Waits until the main thread has run this many more ticks. */
    public void waitTicks(int ticks) throws InterruptedException {
        long target = currentTick() + ticks;
        while (isRunning() && currentTick() < target) {
            Thread.sleep(10);
        }
    }

    /** Runs the action on the main thread and returns its result. */
    public <T> T onMainThread(Callable<T> action) {
        return requireServer().callOnMainThread(action);
    }

    public void runOnMainThread(Runnable action) {
        requireServer().runOnMainThread(action);
    }

    /** Tab completions for a partly typed command line, for the named player or (null) the console. */
    public List<String> tabComplete(String playerName, String line) {
        HostServer server = requireServer();
        return server.callOnMainThread(() -> {
            CommandSender sender = playerName == null ? server.getConsoleSender() : online(server, playerName);
            return new ArrayList<>(server.tabComplete(sender, line));
        });
    }

    /** A map made with Server.createMap, or null. */
    public HostMapView map(int id) {
        return requireServer().map(id);
    }

    /** Renders a map as the named player sees it: 128x128 pixels, row by row, 0xRRGGBB or -1 where blank. */
    public int[] renderMap(int id, String playerName) {
        HostServer server = requireServer();
        return server.callOnMainThread(() -> {
            HostMapView map = server.map(id);
            if (map == null) {
                throw new IllegalArgumentException("No map " + id);
            }
            return map.renderFor(online(server, playerName));
        });
    }

    /** Prints what players are sent to standard output too, as "[-> name] text" (on by default from the command line). */
    public void setEcho(boolean echo) {
        requireServer().setEcho(echo ? System.out::println : null);
    }

    private HostServer requireServer() {
        HostServer server = this.server;
        if (server == null) {
            throw new IllegalStateException("The host is not started");
        }
        return server;
    }

    /** {@code java -jar bukkit-1.0-host.jar <server-dir> <plugin-jar-or-classes-dir> [--offline]}, then lines on stdin. */
    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        boolean online = true;
        for (String arg : args) {
            if (arg.equals("--offline")) {
                online = false;
            } else if (arg.equals("--online")) {
                online = true;
            } else {
                positional.add(arg);
            }
        }
        if (positional.size() != 2) {
            System.err.println("Usage: java -jar bukkit-1.0-host.jar <server-dir> <plugin-jar-or-classes-dir> [--offline]");
            System.exit(2);
        }
        Host host = new Host(Path.of(positional.get(0)), Path.of(positional.get(1)), online);
        host.exitOnStop = true;
        try {
            host.start();
        } catch (Exception ex) {
            LogManager.shutdown();
            System.exit(1);
        }
        host.setEcho(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!host.handleLine(line)) {
                    break;
                }
            } catch (RuntimeException ex) {
                host.logger.error("Could not handle \"" + line + "\"", ex);
            }
            if (!host.isRunning()) {
                break;
            }
        }
        host.stop();
        LogManager.shutdown();
        System.exit(0);
    }
}
