// Stand-in for the server's plug-in manager (org.bukkit.plugin.PluginManager): loads plug-ins by
// their plugin.yml in dependency order, registers their commands, enables and disables them, and passes events.
package org.bukkit.craftbukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    /** A plug-in to load: its description and the class loader that sees its classes and resources. */
    public record Source(PluginDescriptionFile description, ClassLoader loader) {
    }

    /** Reads plugin.yml of a jar. */
    public Source read(File jarFile) throws Exception {
        PluginDescriptionFile description;
        // A jar without plugin.yml makes getEntry give null and fails here with a
        // NullPointerException; the server instead reports that the jar has no plugin.yml.
        try (JarFile jar = new JarFile(jarFile); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        PluginClassLoader loader = new PluginClassLoader(jarFile);
        loaders.add(loader);
        return new Source(description, loader);
    }

    /**
     * A plug-in jar's class loader. A plug-in's own resources (config.yml, ...) come first, as the
     * server's plug-in class loader gives them; a class neither the server nor the jar holds is
     * looked up in the other plug-ins' jars, as the host's loaders do.
     */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File jarFile) throws Exception {
            super(new URL[] {jarFile.toURI().toURL()}, CraftServer.class.getClassLoader());
        }

        @Override
        public URL getResource(String name) {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwnClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.findOwnClass(name);
                        } catch (ClassNotFoundException notThere) {
                            // try the next plug-in
                        }
                    }
                }
                throw e;
            }
        }

        private Class<?> findOwnClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** Loads the plug-ins (depend and softdepend first), calls onLoad, then enables each in that order. */
    public void loadAndEnable(List<Source> sources) {
        Map<String, Source> byName = new LinkedHashMap<>();
        for (Source source : sources) {
            byName.put(source.description().getName(), source);
        }
        List<Source> ordered = new ArrayList<>();
        Set<String> visiting = new LinkedHashSet<>();
        for (Source source : byName.values()) {
            order(source, byName, ordered, visiting);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Source source : ordered) {
            PluginDescriptionFile description = source.description();
            List<String> missing = new ArrayList<>(description.getDepend());
            missing.removeAll(plugins.keySet());
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load plugin " + description.getName() + ": unknown dependency " + missing);
                continue;
            }
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, source.loader())
                        .getDeclaredConstructor().newInstance();
                plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), source.loader());
                plugins.put(description.getName(), plugin);
                registerCommands(plugin);
                plugin.getLogger().info("Loading " + description.getName() + " v" + description.getVersion());
                plugin.onLoad();
                loaded.add(plugin);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getName(), t);
            }
        }
        // All loaded plug-ins are enabled in one pass, whatever their plugin.yml load setting
        // says; the server enables STARTUP plug-ins before the worlds load and POSTWORLD ones
        // after.
        for (JavaPlugin plugin : loaded) {
            enablePlugin(plugin);
        }
    }

    private static void order(Source source, Map<String, Source> byName, List<Source> ordered, Set<String> visiting) {
        String name = source.description().getName();
        // A dependency cycle is cut off silently here and its members keep whatever order the walk
        // reaches, whereas the server reports a circular dependency. Entries under loadbefore are
        // not read either, though the server orders by them too.
        if (ordered.contains(source) || !visiting.add(name)) {
            return;
        }
        List<String> before = new ArrayList<>(source.description().getDepend());
        before.addAll(source.description().getSoftDepend());
        for (String other : before) {
            if (byName.containsKey(other)) {
                order(byName.get(other), byName, ordered, visiting);
            }
        }
        ordered.add(source);
    }

    private void registerCommands(JavaPlugin plugin) {
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name, command);
            for (Object alias : (List<?>) entry.getValue().getOrDefault("aliases", List.of())) {
                commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        }
    }

    /** The command of this plug-in, by its name or alias. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args..." as sender; an unknown label gets Bukkit's answer. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            if (!command.execute(sender, label, args)) {
                Map<String, Object> declared = command.getPlugin().getDescription().getCommands().get(command.getName());
                Object usage = declared == null ? null : declared.get("usage");
                if (usage != null && !usage.toString().isEmpty()) {
                    for (String line : usage.toString().replace("<command>", label).split("\n")) {
                        sender.sendMessage(line);
                    }
                }
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, "Command exception: /" + commandLine, t);
        }
        return true;
    }

    /** What the command's completer offers for "label args...", the last argument possibly empty; by default the online players' names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return List.of();
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        List<String> offered = command.tabComplete(sender, parts[0], args);
        if (offered != null) {
            return offered;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return server.getOnlinePlayers().stream().map(CommandSender::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
    }

    /** The default a loaded plug-in declares for a permission in its plugin.yml, or null. */
    public String permissionDefault(String node) {
        for (JavaPlugin plugin : plugins.values()) {
            String value = plugin.getDescription().getPermissionDefaults().get(node);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled: the server throws an IllegalPluginAccessException
        // when a disabled plug-in registers a listener, and registerEvent below skips that check
        // as well.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A method annotated with EventHandler but not taking exactly one Event is skipped
            // without a word; the server logs it as an invalid EventHandler method signature.
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlers(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }

    /** The HandlerList of an event class: its static getHandlerList(), or a superclass's. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (Exception e) {
                throw new IllegalStateException("Cannot get the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }
}
