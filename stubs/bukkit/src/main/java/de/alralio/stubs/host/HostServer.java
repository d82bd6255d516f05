// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The server: one world, the players the host lets join, a command map and the main thread's tick loop. */
public final class HostServer implements Server {
    static final int VIEW_DISTANCE = 2;
    static final String MINECRAFT_VERSION = "1.21.4";
    private static final org.apache.logging.log4j.Logger LOG = LogManager.getLogger("Minecraft");
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final Path serverDir;
    private final boolean onlineMode;
    private final Properties properties = new Properties();
    private final PermissionDefaults permissionDefaults = new PermissionDefaults();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    private final HostConsoleSender console;
    private final HostWorld world;
    private final Map<String, Command> commandMap = new ConcurrentHashMap<>();
    private final Map<UUID, HostPlayer> online = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, PlayerRecord> known = new ConcurrentHashMap<>();
    private final Map<UUID, String> ops = new ConcurrentHashMap<>();
    private final Map<Integer, HostMapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final List<Runnable> nextTick = new CopyOnWriteArrayList<>();
    private final java.util.logging.Logger logger;
    private final long[] tickTimes = new long[100];
    private final long[] tickStarts = new long[100];
    private volatile Consumer<String> echo;
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;
    private volatile boolean restartRequested;

    HostServer(Path serverDir, boolean onlineMode) throws IOException {
        this.serverDir = serverDir.toAbsolutePath().normalize();
        this.onlineMode = onlineMode;
        Path props = this.serverDir.resolve("server.properties");
        if (Files.isRegularFile(props)) {
            try (Reader reader = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        this.console = new HostConsoleSender(this);
        this.world = new HostWorld(this, "world", this.serverDir.resolve("world").toFile());
        this.logger = java.util.logging.Logger.getLogger("Minecraft");
        logger.setUseParentHandlers(false);
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                int level = record.getLevel().intValue();
                LOG.log(level >= 1000 ? org.apache.logging.log4j.Level.ERROR : level >= 900 ? org.apache.logging.log4j.Level.WARN
                    : level >= 800 ? org.apache.logging.log4j.Level.INFO : org.apache.logging.log4j.Level.DEBUG,
                    record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        readOps();
        readUserCache();
        BuiltinCommands.register(this);
        Location spawn = world.getSpawnLocation();
        world.loadAround(spawn.getBlockX(), spawn.getBlockZ(), VIEW_DISTANCE);
    }

    // ---- main thread ----

    void startMainThread() {
        running = true;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        thread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now < next) {
                try {
                    Runnable action = mainQueue.poll(next - now, TimeUnit.NANOSECONDS);
                    if (action != null) {
                        action.run();
                    }
                } catch (InterruptedException ex) {
                    break;
                }
                continue;
            }
            next += 50_000_000L;
            if (System.nanoTime() - next > 2_000_000_000L) {
                next = System.nanoTime();
            }
            tick();
        }
        for (Runnable action; (action = mainQueue.poll()) != null; ) {
            action.run();
        }
    }

    private void tick() {
        long start = System.nanoTime();
        long tick = ++currentTick;
        tickStarts[(int) (tick % tickStarts.length)] = start;
        List<Runnable> actions = new ArrayList<>(nextTick);
        nextTick.removeAll(actions);
        for (Runnable action : actions) {
            safely(action);
        }
        scheduler.heartbeat(tick);
        world.tick();
        for (HostPlayer player : onlinePlayers()) {
            safely(player::renderHeldMaps);
        }
        if (tick % 6000 == 0) {
            save();
        }
        tickTimes[(int) (tick % tickTimes.length)] = System.nanoTime() - start;
    }

    private static void safely(Runnable action) {
        try {
            action.run();
        } catch (Throwable ex) {
            LOG.error("Exception on the server thread", ex);
        }
    }

    long currentTick() {
        return currentTick;
    }

    void runOnMainThreadLater(Runnable action) {
        nextTick.add(action);
    }

    /** Runs the action on the main thread between ticks and waits for it (directly when already there). */
    <T> T callOnMainThread(Callable<T> action) {
        if (isPrimaryThread()) {
            try {
                return action.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<T> task = new FutureTask<>(action);
        mainQueue.add(task);
        try {
            return task.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (TimeoutException ex) {
            throw new IllegalStateException("The main thread did not answer within 120 s", ex);
        }
    }

    void runOnMainThread(Runnable action) {
        callOnMainThread(() -> {
            action.run();
            return null;
        });
    }

    void stopMainThread() {
        running = false;
        Thread thread = mainThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(10_000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
    }

    boolean restartRequested() {
        return restartRequested;
    }

    // ---- host actions (main thread unless noted) ----

    void echo(String playerName, String text) {
        Consumer<String> sink = echo;
        if (sink != null) {
            sink.accept("[-> " + playerName + "] " + text);
        }
    }

    void setEcho(Consumer<String> sink) {
        this.echo = sink;
    }

    /** The UUID a name logs in with: stable per name; in offline mode the one Bukkit derives from the name. */
    UUID uuidFor(String name) {
        if (!onlineMode) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        // In online mode the UUID comes from a SHA-256 hash of the lower-cased name, with the
        // version 4 and variant bits set, not from the account authentication a real online-mode
        // server uses. The same name in any letter case therefore always gets the same UUID,
        // unlike the offline branch, which hashes the name as given.
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("online:" + name.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8));
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x40);
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
            long most = 0;
            long least = 0;
            for (int i = 0; i < 8; i++) {
                most = (most << 8) | (hash[i] & 0xff);
                least = (least << 8) | (hash[8 + i] & 0xff);
            }
            return new UUID(most, least);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The async part of a login; call off the main thread. Returns the kick message, or null when allowed. */
    String preLogin(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            return "Invalid name: " + name;
        }
        // The event always carries the loopback address, not a client's address as on a real
        // server.
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuidFor(name));
        pluginManager.callEvent(event);
        return event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED ? null : event.getKickMessage();
    }

    HostPlayer join(String name) {
        UUID id = uuidFor(name);
        if (online.containsKey(id)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // A full server throws IllegalArgumentException here instead of refusing the login with a
        // kick message as a real server does.
        if (online.size() >= getMaxPlayers()) {
            throw new IllegalArgumentException("The server is full");
        }
        PlayerRecord record = known.get(id);
        boolean playedBefore = record != null && record.firstPlayed > 0;
        long now = System.currentTimeMillis();
        if (record == null) {
            record = new PlayerRecord(id, name);
            known.put(id, record);
        }
        record.name = name;
        if (record.firstPlayed == 0) {
            record.firstPlayed = now;
        }
        record.lastPlayed = now;
        if (record.location == null || record.location.getWorld() == null) {
            record.location = world.getSpawnLocation();
        }
        HostPlayer player = new HostPlayer(this, record, playedBefore);
        player.setLocation(record.location);
        online.put(id, player);
        LOG.info(name + "[/127.0.0.1:" + (50000 + Math.floorMod(id.hashCode(), 10000)) + "] logged in at ("
            + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", record.location.getX(), record.location.getY(), record.location.getZ()) + ")");
        // No PlayerLoginEvent is fired between preLogin and this join event, unlike on a real
        // server.
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcast(event.getJoinMessage());
        }
        saveUserCache();
        return player;
    }

    void quit(HostPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(event);
        online.remove(player.getUniqueId());
        player.goOffline();
        LOG.info(player.getName() + " lost connection: Disconnected");
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcast(event.getQuitMessage());
        }
        saveUserCache();
    }

    void kick(HostPlayer player, String reason) {
        if (!isPrimaryThread()) {
            runOnMainThreadLater(() -> kick(player, reason));
            return;
        }
        if (!player.isOnline()) {
            return;
        }
        PlayerKickEvent event = new PlayerKickEvent(player, reason, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        LOG.info("Kicked " + player.getName() + ": " + ChatColor.stripColor(event.getReason()));
        PlayerQuitEvent quit = new PlayerQuitEvent(player, event.getLeaveMessage());
        pluginManager.callEvent(quit);
        online.remove(player.getUniqueId());
        player.goOffline();
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) {
            broadcast(quit.getQuitMessage());
        }
        saveUserCache();
    }

    /** A chat line; call off the main thread, as a client's chat arrives. */
    void chat(HostPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new java.util.LinkedHashSet<>(onlinePlayers()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        LOG.info(ChatColor.stripColor(line));
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
    }

    void die(HostPlayer player, HostPlayer killer) {
        HostDamageSource source = new HostDamageSource(killer == null ? DamageType.GENERIC : DamageType.PLAYER_ATTACK, killer);
        EntityDamageEvent damage = new EntityDamageEvent(player,
            killer == null ? EntityDamageEvent.DamageCause.KILL : EntityDamageEvent.DamageCause.ENTITY_ATTACK, source, 20.0);
        pluginManager.callEvent(damage);
        if (damage.isCancelled()) {
            return;
        }
        player.setDead(true, killer);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        String message = killer == null ? player.getName() + " died" : player.getName() + " was slain by " + killer.getName();
        // Dropped experience is level × 7 with no cap, so level 20 gives 140, where vanilla caps
        // it at 100.
        PlayerDeathEvent event = new PlayerDeathEvent(player, source, drops, player.getLevel() * 7, message);
        pluginManager.callEvent(event);
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
            player.setItemOnCursor(null);
            for (ItemStack drop : event.getDrops()) {
                HostItem item = new HostItem(world, player.getLocation(), drop);
                ItemSpawnEvent spawn = new ItemSpawnEvent(item);
                pluginManager.callEvent(spawn);
                if (!spawn.isCancelled()) {
                    world.addEntity(item);
                }
            }
        }
        if (!event.getKeepLevel()) {
            player.setLevel(0);
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            broadcast(event.getDeathMessage());
        }
        // The client asks to respawn at once; the stand-in does it in the same step.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, world.getSpawnLocation(), false, false,
            PlayerRespawnEvent.RespawnReason.DEATH);
        pluginManager.callEvent(respawn);
        player.setDead(false, null);
        player.setLocation(respawn.getRespawnLocation());
    }

    void changeLocale(HostPlayer player, String locale) {
        PlayerLocaleChangeEvent event = new PlayerLocaleChangeEvent(player, locale);
        player.setLocale(locale);
        pluginManager.callEvent(event);
    }

    boolean changeGameMode(HostPlayer player, GameMode mode) {
        if (player.getGameMode() == mode) {
            return false;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player, mode);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        player.setGameMode(mode);
        return true;
    }

    boolean setWeather(boolean storm, boolean thunder) {
        boolean changed = false;
        if (world.hasStorm() != storm) {
            WeatherChangeEvent event = new WeatherChangeEvent(world, storm);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                world.setStorm(storm);
                changed = true;
            }
        }
        if (world.isThundering() != thunder) {
            ThunderChangeEvent event = new ThunderChangeEvent(world, thunder);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                world.setThundering(thunder);
                changed = true;
            }
        }
        return changed;
    }

    void save() {
        pluginManager.callEvent(new WorldSaveEvent(world));
        saveUserCache();
    }

    void broadcast(String message) {
        for (HostPlayer player : onlinePlayers()) {
            player.sendMessage(message);
        }
        LOG.info(ChatColor.stripColor(message));
    }

    void serverLoaded() {
        pluginManager.callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
    }

    void shutdown() {
        LOG.info("Stopping server");
        pluginManager.disableAll();
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin) {
                PluginLoading.forget(javaPlugin);
            }
        }
        for (HostPlayer player : onlinePlayers()) {
            online.remove(player.getUniqueId());
            player.goOffline();
        }
        saveUserCache();
    }

    // ---- commands ----

    void registerBuiltin(Command command) {
        commandMap.put("minecraft:" + command.getName(), command);
        commandMap.putIfAbsent(command.getName(), command);
    }

    /** Puts the plug-in's plugin.yml commands (and aliases) into the command map, as the server does before enabling it. */
    void registerCommands(JavaPlugin plugin) {
        String prefix = HostPluginManager.lower(plugin.getName());
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = HostPluginManager.lower(entry.getKey());
            Map<String, Object> properties = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            if (properties.get("description") != null) {
                command.setDescription(properties.get("description").toString());
            }
            if (properties.get("usage") != null) {
                command.setUsage(properties.get("usage").toString());
            }
            List<String> aliases = new ArrayList<>();
            Object declared = properties.get("aliases");
            if (declared instanceof List<?> list) {
                list.forEach(alias -> aliases.add(HostPluginManager.lower(String.valueOf(alias))));
            } else if (declared != null) {
                aliases.add(HostPluginManager.lower(declared.toString()));
            }
            command.setAliases(aliases);
            if (properties.get("permission") != null) {
                command.setPermission(properties.get("permission").toString());
            }
            if (properties.get("permission-message") != null) {
                command.setPermissionMessage(properties.get("permission-message").toString());
            }
            List<String> labels = new ArrayList<>();
            labels.add(name);
            labels.addAll(aliases);
            for (String label : labels) {
                Command existing = commandMap.get(label);
                if (existing == null || !(existing instanceof PluginCommand) || label.equals(name)) {
                    commandMap.put(label, command);
                }
                commandMap.put(prefix + ":" + label, command);
                own.putIfAbsent(label, command);
                own.put(prefix + ":" + label, command);
            }
        }
        PluginLoading.commands(plugin, own);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" +");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        String label = HostPluginManager.lower(parts[0]);
        Command command = commandMap.get(label);
        if (command == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        if (sender instanceof Player player) {
            LOG.info(player.getName() + " issued server command: /" + line);
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            LOG.error(ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
        }
        return true;
    }

    /** The completions a client would be offered for the partly typed line. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length <= 1) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : commandMap.entrySet()) {
                if (entry.getKey().startsWith(HostPluginManager.lower(parts[0])) && entry.getValue().testPermissionSilent(sender)) {
                    labels.add("/" + entry.getKey());
                }
            }
            labels.sort(null);
            return labels;
        }
        Command command = commandMap.get(HostPluginManager.lower(parts[0]));
        if (command == null || !command.testPermissionSilent(sender)) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            LOG.error(ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
            return List.of();
        }
    }

    Map<String, Command> commandMap() {
        return commandMap;
    }

    // ---- players, ops and their files ----

    List<HostPlayer> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    HostPlayer onlinePlayer(String name) {
        for (HostPlayer player : onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    PlayerRecord record(String name) {
        for (PlayerRecord record : known.values()) {
            if (record.name.equalsIgnoreCase(name)) {
                return record;
            }
        }
        return null;
    }

    boolean isOp(UUID id) {
        return ops.containsKey(id);
    }

    void setOp(UUID id, String name, boolean value) {
        if (value) {
            ops.put(id, name == null ? id.toString() : name);
        } else {
            ops.remove(id);
        }
        // Every entry is written with level 4 and bypassesPlayerLimit false, whatever
        // op-permission-level in server.properties says, while a real server writes the configured
        // level for new ops.
        writeJson(serverDir.resolve("ops.json"), ops.entrySet().stream()
            .map(e -> "{\"uuid\": \"" + e.getKey() + "\", \"name\": \"" + e.getValue() + "\", \"level\": 4, \"bypassesPlayerLimit\": false}")
            .toList());
    }

    void forgetAttachments(Plugin plugin) {
        for (HostPlayer player : onlinePlayers()) {
            player.permissions().removeAttachments(plugin);
        }
    }

    private void readOps() {
        for (Map<?, ?> entry : readJsonList(serverDir.resolve("ops.json"))) {
            if (entry.get("uuid") != null) {
                ops.put(UUID.fromString(entry.get("uuid").toString()), String.valueOf(entry.get("name")));
            }
        }
    }

    private void readUserCache() {
        for (Map<?, ?> entry : readJsonList(serverDir.resolve("usercache.json"))) {
            if (entry.get("uuid") == null || entry.get("name") == null) {
                continue;
            }
            PlayerRecord record = new PlayerRecord(UUID.fromString(entry.get("uuid").toString()), entry.get("name").toString());
            record.firstPlayed = entry.get("firstPlayed") instanceof Number n ? n.longValue() : 0;
            record.lastPlayed = entry.get("lastPlayed") instanceof Number n ? n.longValue() : 0;
            if (entry.get("x") instanceof Number x && entry.get("y") instanceof Number y && entry.get("z") instanceof Number z) {
                record.location = new Location(world, x.doubleValue(), y.doubleValue(), z.doubleValue());
            }
            known.put(record.uniqueId, record);
        }
    }

    private void saveUserCache() {
        List<String> entries = new ArrayList<>();
        for (PlayerRecord record : known.values()) {
            Location location = record.location;
            String where = location == null ? "" : String.format(Locale.ROOT, ", \"x\": %.3f, \"y\": %.3f, \"z\": %.3f",
                location.getX(), location.getY(), location.getZ());
            // The real usercache.json holds name, uuid and expiresOn; each entry here instead
            // keeps first and last play times and the last saved position, and has no expiry.
            entries.add("{\"name\": \"" + record.name + "\", \"uuid\": \"" + record.uniqueId + "\", \"firstPlayed\": "
                + record.firstPlayed + ", \"lastPlayed\": " + record.lastPlayed + where + "}");
        }
        writeJson(serverDir.resolve("usercache.json"), entries);
    }

    private static List<Map<?, ?>> readJsonList(Path file) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return result;
        }
        try (InputStream in = Files.newInputStream(file)) {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            if (loaded instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Map<?, ?> map) {
                        result.add(map);
                    }
                }
            }
        } catch (IOException | RuntimeException ex) {
            LOG.warn("Could not read " + file + ": " + ex);
        }
        return result;
    }

    private static synchronized void writeJson(Path file, List<String> entries) {
        try {
            Files.writeString(file, entries.isEmpty() ? "[]\n" : "[\n  " + String.join(",\n  ", entries) + "\n]\n");
        } catch (IOException ex) {
            LOG.warn("Could not write " + file + ": " + ex);
        }
    }

    // ---- Server ----

    Path serverDir() {
        return serverDir;
    }

    PermissionDefaults permissionDefaults() {
        return permissionDefaults;
    }

    HostWorld world() {
        return world;
    }

    HostMapView map(int id) {
        return maps.get(id);
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in-host (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip", "");
    }

    @Override
    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565").trim());
    }

    @Override
    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20").trim());
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public java.util.logging.Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    HostPluginManager hostPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    HostConsoleSender console() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot taken at the call, which later joins and quits leave unchanged,
        // unlike the live view a Bukkit server returns.
        return java.util.Collections.unmodifiableList(onlinePlayers());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = HostPluginManager.lower(name);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (HostPlayer player : onlinePlayers()) {
            if (HostPluginManager.lower(player.getName()).startsWith(lower)) {
                int current = player.getName().length() - lower.length();
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return onlinePlayer(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new HostOfflinePlayer(this, id, known.get(id));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> players = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (PlayerRecord record : known.values()) {
            if (record.firstPlayed > 0 && seen.add(record.uniqueId)) {
                players.add(new HostOfflinePlayer(this, record.uniqueId, record));
            }
        }
        return players.toArray(new OfflinePlayer[0]);
    }

    @Override
    public List<World> getWorlds() {
        // Only the one world exists, so the nether and end a real server loads by default are
        // absent, and getWorld by any other name or UUID gives null.
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equalsIgnoreCase(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public MapView createMap(World world) {
        Location spawn = world.getSpawnLocation();
        HostMapView map = new HostMapView(nextMapId.getAndIncrement(), world, spawn.getBlockX(), spawn.getBlockZ());
        maps.put(map.getId(), map);
        return map;
    }

    @Override
    public double[] getTPS() {
        long tick = currentTick;
        int window = (int) Math.min(tick - 1, tickStarts.length - 1);
        double tps = 20.0;
        if (window > 1) {
            long newest = tickStarts[(int) (tick % tickStarts.length)];
            long oldest = tickStarts[(int) ((tick - window) % tickStarts.length)];
            if (newest > oldest) {
                tps = Math.min(20.0, window * 1_000_000_000.0 / (newest - oldest));
            }
        }
        // All three values are the same average over at most the last 99 tick intervals, capped at
        // 20. For example, 99 intervals spanning 5.5 s give 18.0. Paper's getTPS returns separate
        // 1-, 5- and 15-minute averages.
        return new double[] {tps, tps, tps};
    }

    @Override
    public double getAverageTickTime() {
        long tick = currentTick;
        int count = (int) Math.min(tick, tickTimes.length);
        if (count == 0) {
            return 0;
        }
        long total = 0;
        for (int i = 0; i < count; i++) {
            total += tickTimes[i];
        }
        return total / (double) count / 1_000_000.0;
    }

    @Override
    public Server.Spigot spigot() {
        return new Server.Spigot() {
            @Override
            public void restart() {
                LOG.info("Attempting to restart with the restart script; the stand-in has none, so the server stops.");
                // No restart script runs: the flag only tells the host, through
                // restartRequested(), that a restart was asked for, and the server then stops.
                restartRequested = true;
                Host.current().requestStop();
            }
        };
    }

    @Override
    public String toString() {
        return "HostServer{dir=" + serverDir + ", onlineMode=" + onlineMode + "}";
    }

    static HostServer current() {
        return (HostServer) Bukkit.getServer();
    }
}
