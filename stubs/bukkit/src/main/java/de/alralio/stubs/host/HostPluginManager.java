// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins, and passes events to their @EventHandler methods. */
final class HostPluginManager implements PluginManager {
    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventPriority priority,
                           boolean ignoreCancelled, long order) {
    }

    private final HostServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

    HostPluginManager(HostServer server) {
        this.server = server;
    }

    /** A class loader for one plug-in that prefers its own resources (plugin.yml, config.yml) to its parent's. */
    static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL url, ClassLoader parent) {
            super(new URL[] {url}, parent);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    /** Reads plugin.yml from a jar or a directory of classes, and makes the plug-in's main class. */
    JavaPlugin load(Path location) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        PluginDescriptionFile description;
        if (Files.isDirectory(location)) {
            Path yml = location.resolve("plugin.yml");
            if (!Files.isRegularFile(yml)) {
                throw new InvalidDescriptionException("Directory " + location + " does not contain plugin.yml");
            }
            try (InputStream in = Files.newInputStream(yml)) {
                description = new PluginDescriptionFile(in);
            }
        } else {
            try (JarFile jar = new JarFile(location.toFile())) {
                var entry = jar.getJarEntry("plugin.yml");
                if (entry == null) {
                    throw new InvalidDescriptionException("Jar " + location + " does not contain plugin.yml");
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    description = new PluginDescriptionFile(in);
                }
            }
        }
        // Unlike Bukkit, this stub makes no check on depend entries in plugin.yml before making
        // the plug-in.
        if (getPlugin(description.getName()) != null) {
            throw new InvalidDescriptionException("Ambiguous plugin name '" + description.getName() + "'");
        }
        File dataFolder = server.serverDir().resolve("plugins").resolve(description.getName()).toFile();
        ClassLoader loader = new PluginClassLoader(location.toUri().toURL(), HostPluginManager.class.getClassLoader());
        PluginLoading.begin(new PluginLoading.Context(server, description, dataFolder, location.toFile(), loader));
        JavaPlugin plugin;
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            plugin = main.getDeclaredConstructor().newInstance();
        } finally {
            PluginLoading.end();
        }
        // The plugin.yml permissions are registered as soon as the plug-in loads and are kept
        // after it is disabled. A Bukkit server adds them when it enables the plug-in.
        server.permissionDefaults().register(description.getRawPermissions());
        plugins.add(plugin);
        LOG.info("[" + description.getName() + "] Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The permission as plugin.yml declares it, or null for a node that no plug-in declares. */
    @Override
    public Permission getPermission(String name) {
        PermissionDefaults.Node node = server.permissionDefaults().get(name.toLowerCase(Locale.ROOT));
        if (node == null) {
            return null;
        }
        // A new Permission is built from the default value on every call. Bukkit returns the
        // Permission object it registered.
        return new Permission(node.defaultValue());
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        if (plugin instanceof JavaPlugin javaPlugin) {
            server.registerCommands(javaPlugin);
        }
        LOG.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is fired after a successful enable, unlike Bukkit.
            setEnabled(plugin, true);
        } catch (Throwable ex) {
            LOG.error("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        LOG.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, false);
        } catch (Throwable ex) {
            LOG.error("Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // No PluginDisableEvent is fired. Cleanup here covers only scheduled tasks, event handlers
        // and permission attachments.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.forgetAttachments(plugin);
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        method.setAccessible(true);
        try {
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                LOG.error(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                    + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            synchronized (this) {
                handlers.add(new Handler(plugin, listener, method, parameters[0], annotation.priority(),
                    annotation.ignoreCancelled(), registrations++));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // A handler matches any event that is an instance of its parameter type, so a handler
            // for a parent class gets every subclass event. Bukkit registers each handler with the
            // HandlerList of the nearest class that declares getHandlerList, and it rejects a type
            // that has none.
            if (handler.eventType().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt((Handler h) -> h.priority().getSlot()).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                LOG.error("Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(),
                    ex.getCause());
            } catch (IllegalAccessException ex) {
                LOG.error("Could not pass event " + event.getEventName() + " to " + handler.plugin().getDescription().getFullName(), ex);
            }
        }
    }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) {
            disablePlugin(plugin);
        }
    }

    static String lower(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
