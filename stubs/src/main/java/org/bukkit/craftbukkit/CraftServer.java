// Stand-in for the server (org.bukkit.Server, CraftBukkit's CraftServer): players, worlds, plug-ins,
// scheduler and services, the console words, and one printed line for each thing a player or the console receives.
package org.bukkit.craftbukkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundServerDataPacket;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.boss.CraftBossBar;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.plugin.CraftPluginManager;
import org.bukkit.craftbukkit.plugin.CraftServicesManager;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;

public final class CraftServer implements Server {
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static final String MC_VERSION = "1.21.1";

    private final File folder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, CraftWorld> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();
    private final Map<String, String> groupNames = new ConcurrentHashMap<>();
    private final Properties properties = new Properties();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final DedicatedServer internal;
    private volatile boolean running = true;

    private CraftServer(File folder) throws Exception {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    System.out.print(trace);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        getPluginsFolder().mkdirs();
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        } else {
            properties.setProperty("enforce-secure-profile", "true");
            properties.setProperty("motd", "A Minecraft Server");
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, "Minecraft server properties");
            }
        }
        internal = new DedicatedServer(Boolean.parseBoolean(properties.getProperty("enforce-secure-profile", "true")));
        // bStats reads plugins/bStats/config.yml; with enabled: false it sends nothing.
        File bStats = new File(getPluginsFolder(), "bStats/config.yml");
        if (!bStats.exists() || !Files.readString(bStats.toPath()).contains("enabled: false")) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
    }

    /**
     * Starts a server in folder: the stand-in plug-ins (but those named in leaveOut) and every jar in
     * folder/plugins are loaded and enabled in dependency order. Everything printed is also kept for
     * output()/takeOutput().
     */
    public static CraftServer start(File folder, Set<String> leaveOut) throws Exception {
        synchronized (OUTPUT) {
            if (!(System.out instanceof Recorder)) {
                System.setOut(new Recorder(System.out));
            }
        }
        CraftServer server = new CraftServer(folder);
        Bukkit.setServer(server);
        List<CraftPluginManager.Source> sources = new ArrayList<>();
        String[][] standIns = {
            {"LuckPerms", "5.4", "org.bukkit.craftbukkit.standin.LuckPermsStandIn"},
            {"PlaceholderAPI", "2.11.6", "org.bukkit.craftbukkit.standin.PlaceholderApiStandIn"},
            {"DiscordSRV", "1.28.0", "github.scarsz.discordsrv.DiscordSRV"},
        };
        for (String[] standIn : standIns) {
            if (leaveOut.contains(standIn[0])) {
                continue;
            }
            String yml = "name: " + standIn[0] + "\nversion: " + standIn[1] + "\nmain: " + standIn[2] + "\n";
            sources.add(new CraftPluginManager.Source(
                    new PluginDescriptionFile(new java.io.ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))),
                    CraftServer.class.getClassLoader()));
        }
        File[] jars = server.getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File file : jars) {
            try {
                sources.add(server.pluginManager.read(file));
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load '" + file + "': no readable plugin.yml", e);
            }
        }
        server.scheduler.runNow(() -> server.pluginManager.loadAndEnable(sources));
        server.logger.info("Done! Stand-in server for MC " + MC_VERSION + " is running; type console lines (see the README).");
        return server;
    }

    // ---- output

    /** Prints one line to standard output; it is kept for output(). */
    public void print(String line) {
        System.out.println(line);
    }

    /** Every line printed since start (or the last takeOutput). */
    public List<String> output() {
        synchronized (OUTPUT) {
            return new ArrayList<>(OUTPUT);
        }
    }

    /** Returns the printed lines and forgets them. */
    public List<String> takeOutput() {
        synchronized (OUTPUT) {
            List<String> lines = new ArrayList<>(OUTPUT);
            OUTPUT.clear();
            return lines;
        }
    }

    /** Standard output that also keeps each printed line in OUTPUT. */
    private static final class Recorder extends PrintStream {
        Recorder(PrintStream out) {
            super(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public void write(int b) {
                    out.write(b);
                    if (b == '\n') {
                        OUTPUT.add(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }

                @Override
                public void flush() {
                    out.flush();
                }
            }, true, StandardCharsets.UTF_8);
        }
    }

    // ---- running

    public boolean isRunning() {
        return running;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    /** Waits (not on the main thread) until n ticks have passed. */
    public void waitTicks(long n) {
        scheduler.waitTicks(n);
    }

    /** Disables the plug-ins (the last enabled first) and stops the main thread and workers. */
    public void stop() {
        if (!running) {
            return;
        }
        scheduler.runNow(() -> {
            logger.info("Stopping the server");
            pluginManager.disablePlugins();
            for (CraftPlayer player : players) {
                player.setOnline(false);
            }
            players.clear();
        });
        running = false;
        scheduler.shutdown();
        Bukkit.setServer(null);
    }

    /**
     * Runs one console line and waits for it and for the tick after it: a console word (see the README)
     * or else a console command. A chat line runs on the calling thread, as chat does off the main
     * thread; all else on the main thread.
     */
    public void console(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] words = text.split(" +");
        try {
            if (words[0].equals("stop")) {
                stop();
                return;
            }
            if (words[0].equals("wait")) {
                waitTicks(Long.parseLong(words[1]));
                return;
            }
            if (words[0].equals("chat") && words.length > 2) {
                String message = text.split(" +", 3)[2];
                if (!message.startsWith("/")) {
                    CraftPlayer player = online(words[1]);
                    if (player != null) {
                        chat(player, message);
                    }
                    waitTicks(1);
                    return;
                }
            }
        } catch (RuntimeException e) {
            console.sendMessage("Cannot run '" + text + "': " + e);
            return;
        }
        scheduler.runNow(() -> {
            try {
                consoleOnMain(line, text, words);
            } catch (RuntimeException e) {
                console.sendMessage("Cannot run '" + text + "': " + e);
            }
        });
        // What the line left for the next tick (a menu opened with runTask, ...) runs before the next line.
        waitTicks(1);
    }

    private void consoleOnMain(String line, String text, String[] words) {
        String rest = words.length > 2 ? text.split(" +", 3)[2] : "";
        CraftPlayer player;
        switch (words[0]) {
            case "join":
                join(words[1], words.length > 2 ? words[2] : "world");
                return;
            case "quit":
                if ((player = online(words[1])) != null) {
                    quit(player);
                }
                return;
            case "chat":
                if ((player = online(words[1])) != null) {
                    logger.info(player.getName() + " issued server command: " + rest);
                    pluginManager.dispatch(player, rest.substring(1));
                }
                return;
            case "tab":
                if ((player = online(words[1])) != null) {
                    player.print("tab", String.join(", ", pluginManager.tabComplete(player, line.stripLeading().split(" +", 3)[2].replaceFirst("^/", ""))));
                }
                return;
            case "click":
                if ((player = online(words[1])) != null) {
                    player.click(Integer.parseInt(words[2]));
                }
                return;
            case "close":
                if ((player = online(words[1])) != null) {
                    player.closeInventory();
                }
                return;
            case "op":
                setIn(ops, words[1].toLowerCase(Locale.ROOT), words.length < 3 || !words[2].equals("false"));
                console.sendMessage(words[1] + (ops.contains(words[1].toLowerCase(Locale.ROOT)) ? " is" : " is not") + " op");
                return;
            case "perm":
                boolean value = words.length < 4 || !words[3].equals("false");
                permissions.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>()).put(words[2], value);
                console.sendMessage(words[1] + " has " + words[2] + " = " + value);
                return;
            case "group":
                String group = words[2].toLowerCase(Locale.ROOT);
                groups.put(offlineId(words[1]), group);
                if (words.length > 3) {
                    groupNames.put(group, rest.split(" +", 2)[1]);
                }
                console.sendMessage(words[1] + " is in group " + group
                        + (groupNames.containsKey(group) ? " (display name " + groupNames.get(group) + ")" : ""));
                return;
            case "world":
                if ((player = online(words[1])) != null) {
                    pluginManager.callEvent(new PlayerTeleportEvent(player));
                    player.setLocation(new Location(world(words[2]), 0.5, 64, 0.5));
                    pluginManager.callEvent(new PlayerChangedWorldEvent(player));
                    console.sendMessage(player.getName() + " is now in " + words[2]);
                }
                return;
            case "hold":
            case "give":
            case "ender":
            case "wear":
            case "offhand":
                if ((player = online(words[1])) != null) {
                    giveItem(player, words, text);
                }
                return;
            default:
                pluginManager.dispatch(console, text.startsWith("/") ? text.substring(1) : text);
        }
    }

    private static void setIn(Set<String> set, String key, boolean in) {
        if (in) {
            set.add(key);
        } else {
            set.remove(key);
        }
    }

    private void giveItem(CraftPlayer player, String[] words, String text) {
        Material material = Material.matchMaterial(words[2]);
        if (material == null) {
            console.sendMessage("No material named " + words[2]);
            return;
        }
        int amount = 1;
        int nameFrom = 3;
        if (words.length > 3 && words[3].matches("\\d+")) {
            amount = Integer.parseInt(words[3]);
            nameFrom = 4;
        }
        ItemStack item = new ItemStack(material, amount, (short) 0);
        if (words.length > nameFrom) {
            String name = String.join(" ", Arrays.copyOfRange(words, nameFrom, words.length));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(name.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1"));
            item.setItemMeta(meta);
        }
        CraftInventory inventory = (CraftInventory) player.getInventory();
        int slot = -1;
        switch (words[0]) {
            case "hold":
                slot = 0;
                break;
            case "offhand":
                slot = 40;
                break;
            case "wear":
                String type = material.name();
                slot = type.endsWith("_BOOTS") ? 36 : type.endsWith("_LEGGINGS") ? 37
                        : type.endsWith("_HELMET") || type.endsWith("_HEAD") ? 39 : 38;
                break;
            case "ender":
                inventory = (CraftInventory) player.getEnderChest();
                break;
            default:
                break;
        }
        if (slot >= 0) {
            inventory.setItem(slot, item);
        } else if (!inventory.add(item)) {
            console.sendMessage("No room for " + CraftPlayer.describe(item));
            return;
        }
        console.sendMessage(player.getName() + " " + words[0] + ": " + CraftPlayer.describe(item));
    }

    private CraftPlayer online(String name) {
        CraftPlayer player = (CraftPlayer) getPlayerExact(name);
        if (player == null) {
            console.sendMessage(name + " is not online");
        }
        return player;
    }

    private void join(String name, String worldName) {
        if (getPlayerExact(name) != null) {
            console.sendMessage(name + " is already online");
            return;
        }
        CraftPlayer player = new CraftPlayer(this, name, new Location(world(worldName), 0.5, 64, 0.5),
                50000 + entityIds.get());
        internal.getConnection().accept(player.getChannel());
        pluginManager.callEvent(new PlayerLoginEvent(player, "localhost", player.getAddress().getAddress()));
        names.put(player.getUniqueId(), name);
        players.add(player);
        player.setOnline(true);
        logger.info(name + " joined in " + worldName);
        ServerGamePacketListenerImpl connection = player.getHandle().connection;
        connection.send(new ClientboundLoginPacket(entityIds.incrementAndGet(), false, internal.enforceSecureProfile()));
        connection.send(new ClientboundServerDataPacket(properties.getProperty("motd", ""), internal.enforceSecureProfile()));
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcastMessage(event.getJoinMessage());
        }
    }

    private void quit(CraftPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        player.closeInventory();
        players.remove(player);
        player.setOnline(false);
        logger.info(player.getName() + " left");
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcastMessage(event.getQuitMessage());
        }
        player.getChannel().runPendingTasks();
        player.getChannel().close();
    }

    /** A chat line: AsyncPlayerChatEvent, then Paper's AsyncChatEvent with its cancelled state; if neither is cancelled each recipient gets it. */
    private void chat(CraftPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(players));
        pluginManager.callEvent(event);
        AsyncChatEvent paperEvent = new AsyncChatEvent(true, player, new LinkedHashSet<Audience>(event.getRecipients()),
                LegacyComponentSerializer.legacySection().deserialize(event.getMessage()));
        paperEvent.setCancelled(event.isCancelled());
        pluginManager.callEvent(paperEvent);
        if (!event.isCancelled() && !paperEvent.isCancelled()) {
            String line = "<" + player.getDisplayName() + "> " + event.getMessage();
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(line);
            }
            logger.info(line);
        }
    }

    // ---- what the console set: worlds, ops, permissions, LuckPerms groups

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public CraftWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n));
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    public boolean isOp(String player) {
        return ops.contains(player.toLowerCase(Locale.ROOT));
    }

    /** A permission set from the console, else its plugin.yml default (true, false, op, not op; op when undeclared). */
    public boolean hasPermission(String player, String node) {
        Boolean value = permissions.getOrDefault(player.toLowerCase(Locale.ROOT), Map.of()).get(node);
        if (value != null) {
            return value;
        }
        String declared = String.valueOf(pluginManager.permissionDefault(node)).toLowerCase(Locale.ROOT);
        return declared.equals("true") || (declared.equals("not op") ? !isOp(player) : !declared.equals("false") && isOp(player));
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getPrimaryGroup(UUID player) {
        return groups.getOrDefault(player, "default");
    }

    public boolean isGroup(String group) {
        return group.equals("default") || groups.containsValue(group) || groupNames.containsKey(group);
    }

    public String getGroupDisplayName(String group) {
        return groupNames.get(group);
    }

    /** The internal server that AntiPopupManager and NettyInjector reach by reflection. */
    public DedicatedServer getServer() {
        return internal;
    }

    // ---- org.bukkit.Server

    @Override
    public String getVersion() {
        // A fixed string that keeps the closing "(MC: version)" part of the server's version but
        // no build name.
        return "stand-in (MC: " + MC_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MC_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // The list is a copy made at the call, so players who join or leave later don't show up in
        // it, unlike Bukkit, whose collection is an unmodifiable view that follows the online
        // players.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        for (CraftPlayer player : players) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        // A player who isn't online always gets the offline-mode id made from the name here,
        // unlike Bukkit, which in online mode looks the name up to find the account's id.
        return player != null ? player : new CraftOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new CraftOfflinePlayer(this, id, names.get(id));
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return pluginManager.getCommand(name);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return pluginManager.dispatch(sender, commandLine);
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player and the console get the line with no permission check, unlike
        // Bukkit, which sends it only to those holding the bukkit.broadcast.user permission.
        for (CraftPlayer player : players) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        }
        return new CraftInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags argument is ignored here, so the bar never has any flag, unlike Bukkit, which
        // gives the new bar each flag passed.
        return new CraftBossBar(title, color, style);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }
}
