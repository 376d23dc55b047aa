/*
 * Boots the chat plugin and acts as the hub every other part reaches through getters and the
 * public QuickchatAPI. onEnable loads the config, detects optional integrations, and requires
 * LuckPerms; only then does it build the managers, pick a storage backend, and register chat
 * listeners, commands, menu listeners, Redis, the PlaceholderAPI expansion and the API service.
 * Managers receive this instance and read each other back through the getters, so the construction
 * order in onEnable matters. The chat listener is chosen between Spigot's and Paper's chat event
 * at a configured priority, and reload rebuilds it. The API methods delegate to managers and
 * return false or do nothing when a manager was never created.
 */
package net.ixlanor.quickchat;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.api.QuickchatAPI;
import net.ixlanor.quickchat.api.QuickchatAPIProvider;
import net.ixlanor.quickchat.bstats.bukkit.Metrics;
import net.ixlanor.quickchat.commands.BroadcastCommand;
import net.ixlanor.quickchat.commands.ChatColorCommand;
import net.ixlanor.quickchat.commands.ChatSettingsCommand;
import net.ixlanor.quickchat.commands.ClearChatCommand;
import net.ixlanor.quickchat.commands.IgnoreCommand;
import net.ixlanor.quickchat.commands.JoinMessageCommand;
import net.ixlanor.quickchat.commands.MuteChatCommand;
import net.ixlanor.quickchat.commands.OpenSnapshotCommand;
import net.ixlanor.quickchat.commands.PrivateMessageCommand;
import net.ixlanor.quickchat.commands.QuickchatCommand;
import net.ixlanor.quickchat.commands.SpyCommand;
import net.ixlanor.quickchat.commands.StaffChatCommand;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.hooks.DiscordSrvHook;
import net.ixlanor.quickchat.listeners.ChatColorMenuListener;
import net.ixlanor.quickchat.listeners.ChatSettingsMenuListener;
import net.ixlanor.quickchat.listeners.InventoryProtectionListener;
import net.ixlanor.quickchat.listeners.JoinMessageMenuListener;
import net.ixlanor.quickchat.listeners.MuteMenuListener;
import net.ixlanor.quickchat.listeners.PaperChatListener;
import net.ixlanor.quickchat.listeners.PlayerChatListener;
import net.ixlanor.quickchat.listeners.PlayerConnectionListener;
import net.ixlanor.quickchat.listeners.PrivateMessageEventListener;
import net.ixlanor.quickchat.managers.AnnouncementManager;
import net.ixlanor.quickchat.managers.AntiPopupManager;
import net.ixlanor.quickchat.managers.BossBarManager;
import net.ixlanor.quickchat.managers.ChatColorManager;
import net.ixlanor.quickchat.managers.ChatItemManager;
import net.ixlanor.quickchat.managers.ChatManager;
import net.ixlanor.quickchat.managers.ConfigManager;
import net.ixlanor.quickchat.managers.FormatManager;
import net.ixlanor.quickchat.managers.IgnoreManager;
import net.ixlanor.quickchat.managers.JoinMessageManager;
import net.ixlanor.quickchat.managers.MentionsManager;
import net.ixlanor.quickchat.managers.MessageManager;
import net.ixlanor.quickchat.managers.PlayerSettingsManager;
import net.ixlanor.quickchat.managers.PrivateMessageManager;
import net.ixlanor.quickchat.managers.StaffChatManager;
import net.ixlanor.quickchat.managers.WorldChatManager;
import net.ixlanor.quickchat.managers.bubbles.ChatBubbleManager;
import net.ixlanor.quickchat.placeholders.QuickchatExpansion;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.storage.MysqlStorage;
import net.ixlanor.quickchat.storage.SqliteStorage;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.storage.YamlStorage;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implements QuickchatAPI itself, so the same object is published both to Bukkit's services
 * manager and to QuickchatAPIProvider.
 */
public final class Quickchat extends JavaPlugin implements QuickchatAPI {
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null only before the
     * first enable.
     */
    private static Quickchat instance;
    private ConfigManager configManager;
    private FormatManager formatManager;
    private PrivateMessageManager privateMessageManager;
    private IgnoreManager ignoreManager;
    private ChatManager chatManager;
    private AntiPopupManager antiPopupManager;
    private ChatColorManager chatColorManager;
    private LuckPerms luckPerms;
    /**
     * True when a plugin named PlaceholderAPI is loaded; whether it is enabled is not checked.
     */
    private boolean placeholderApiEnabled;
    /**
     * The chat listeners are kept in fields so registerChatListener can unregister the previous
     * one before registering a new one.
     */
    private PlayerChatListener playerChatListener;
    private PaperChatListener paperChatListener;
    /**
     * An empty listener used only as the handle for the LOWEST-priority handler that records
     * original messages, so it can be unregistered on its own.
     */
    private Listener chatEventListener;
    /**
     * Set by probing for Paper's AsyncChatEvent class; reset to false if registering the Paper
     * listener throws.
     */
    private boolean paperAvailable;
    private boolean hexColorsSupported;
    private DiscordSrvHook discordSrvHook;
    private MentionsManager mentionsManager;
    private ChatItemManager chatItemManager;
    private MessageManager messageManager;
    private StorageProvider storageProvider;
    private StaffChatManager staffChatManager;
    private BossBarManager bossBarManager;
    private PlayerSettingsManager playerSettingsManager;
    private WorldChatManager worldChatManager;
    private RedisManager redisManager;
    private AnnouncementManager announcementManager;
    private ChatBubbleManager chatBubbleManager;
    private JoinMessageManager joinMessageManager;

    // Rastrea los mensajes originales por evento de chat
    // Usa WeakHashMap para que los eventos sean limpiados automáticamente cuando son recolectados
    // Usa un mapa sincronizado para el acceso seguro a threads en entornos multihilo
    private final java.util.Map<org.bukkit.event.player.AsyncPlayerChatEvent, String> originalMessages = 
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        
    /**
     * Returns the live synchronized map, not a copy. Entries are added only when the Spigot event
     * path is active. Because keys are weak, an entry disappears once its event object is
     * unreachable.
     */
    public java.util.Map<org.bukkit.event.player.AsyncPlayerChatEvent, String> getOriginalMessages() {
        return originalMessages;
    }

    @Override
    public void onEnable() {
        // Assigned first so that managers built below can already call getInstance.
        instance = this;

        // saveDefaultConfig writes config.yml only when it is missing; reloadConfig then reads the
        // file from disk so ConfigManager sees current values.
        saveDefaultConfig();
        reloadConfig();

        // ConfigManager and WorldChatManager are built before the LuckPerms check, so they exist
        // even if the plugin disables itself further down.
        this.configManager = new ConfigManager(this);
        this.worldChatManager = new WorldChatManager(this);

        placeholderApiEnabled = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;

        // Enable DiscordSRV hook
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            try {
                discordSrvHook = new DiscordSrvHook();
            } catch (Exception e) {
                getLogger().severe("Failed to hook into DiscordSRV!");
                e.printStackTrace();
            }
        }

        // LuckPerms is mandatory: when it is absent, the else branch disables the plugin and
        // nothing else is built.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                // A null registration leaves luckPerms null while startup continues; only an
                // exception here disables the plugin.
                RegisteredServiceProvider<LuckPerms> provider = 
                    Bukkit.getServicesManager().getRegistration(LuckPerms.class);
                if (provider != null) {
                    luckPerms = provider.getProvider();
                }
            } catch (Exception e) {
                getLogger().severe("Failed to hook into LuckPerms!");
                e.printStackTrace();
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }

            // Every manager receives this instance. A constructor that reads another manager
            // through a getter only sees those built on earlier lines.
            this.chatItemManager = new ChatItemManager(this);
            this.formatManager = new FormatManager(this);
            this.ignoreManager = new IgnoreManager(this);
            this.privateMessageManager = new PrivateMessageManager(this);
            this.chatManager = new ChatManager(this);
            this.antiPopupManager = new AntiPopupManager(this);
            this.messageManager = new MessageManager(this);
            this.staffChatManager = new StaffChatManager(this);
            this.bossBarManager = new BossBarManager(this);
            this.playerSettingsManager = new PlayerSettingsManager(this);
            this.announcementManager = new AnnouncementManager(this);
            this.chatBubbleManager = new ChatBubbleManager(this);

            // PRIMERO cargar el storage
            String storageType = configManager.getString("storage.type", "YAML").toUpperCase();
            if (storageType.equals("SQLITE")) {
                storageProvider = new SqliteStorage(this);
            } else if (storageType.equals("MYSQL")) {
                storageProvider = new MysqlStorage(this);
            } else {
                storageProvider = new YamlStorage(this);
            }

            // Inicializar la capa de almacenamiento
            storageProvider.init();

            // THEN register listeners
            try {
                // The class lookup only tests whether Paper's chat event exists; nothing is
                // registered here.
                Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
                paperAvailable = true;
            } catch (ClassNotFoundException e) {
                paperAvailable = false;
            }
            
            // Configurar el listener de chat basado en prioridades
            registerChatListener();
            
            // Goes through the reflective helper so the private-message handler runs at its own
            // configured priority.
            registerPrivateMessageListener(new PrivateMessageEventListener(this), PrivateMessageEvent.class);
            PlayerConnectionListener playerConnectionListener = new PlayerConnectionListener(this);
            Bukkit.getPluginManager().registerEvents(playerConnectionListener, this);

            // Register commands
            QuickchatCommand quickchatCommand = new QuickchatCommand(this);
            // getCommand returns null for a command not declared in plugin.yml; among these
            // registrations, only chatcolors is guarded against that.
            getCommand("quickchat").setExecutor(quickchatCommand);
            getCommand("quickchat").setTabCompleter(quickchatCommand);
            
            PrivateMessageCommand privateMessageCommand = new PrivateMessageCommand(this);
            getCommand("msg").setExecutor(privateMessageCommand);
            getCommand("msg").setTabCompleter(privateMessageCommand);
            // /msg and /r share one executor and tab-completer instance.
            getCommand("r").setExecutor(privateMessageCommand);
            getCommand("r").setTabCompleter(privateMessageCommand);
            
            getCommand("staffchat").setExecutor(new StaffChatCommand(this));

            // Register chat settings command
            ChatSettingsCommand chatSettingsCommand = new ChatSettingsCommand(this);
            
            getCommand("chatsettings").setExecutor(chatSettingsCommand);
            
            // Register the chat settings menu listener
            Bukkit.getPluginManager().registerEvents(new ChatSettingsMenuListener(this), this);

            getCommand("mutechat").setExecutor(new MuteChatCommand(this));
            getCommand("clearchat").setExecutor(new ClearChatCommand(this));

            // Register spy and ignore commands
            SpyCommand spyCommand = new SpyCommand(this);
            getCommand("spy").setExecutor(spyCommand);
            getCommand("spy").setTabCompleter(spyCommand);

            IgnoreCommand ignoreCommand = new IgnoreCommand(this);
            getCommand("ignore").setExecutor(ignoreCommand);
            getCommand("ignore").setTabCompleter(ignoreCommand);
            getCommand("unignore").setExecutor(ignoreCommand);
            getCommand("unignore").setTabCompleter(ignoreCommand);

            // Register chat color commands
            this.chatColorManager = new ChatColorManager(this);
            ChatColorCommand chatColorCommand = new ChatColorCommand(this);
            // The only command lookup checked for null, so a missing chatcolors entry skips
            // registration instead of throwing.
            if (getCommand("chatcolors") != null) {
                getCommand("chatcolors").setExecutor(chatColorCommand);
                getCommand("chatcolors").setTabCompleter(chatColorCommand);
            }

            // Register chat color menu listener
            getServer().getPluginManager().registerEvents(new ChatColorMenuListener(this), this);

            // Register custom join messages
            this.joinMessageManager = new JoinMessageManager(this);
            getCommand("joinmessage").setExecutor(new JoinMessageCommand(this));

            // Register join message menu listener
            getServer().getPluginManager().registerEvents(new JoinMessageMenuListener(this), this);

            // Register mute menu listener
            getServer().getPluginManager().registerEvents(new MuteMenuListener(this), this);
            
            // Register inventory protection listener
            getServer().getPluginManager().registerEvents(
                    new InventoryProtectionListener(), this);

            // Register inventory snapshot command
            getCommand("qcview").setExecutor(new OpenSnapshotCommand(this));

            // Enable mentions system
            this.mentionsManager = new MentionsManager(this);

            // Register broadcast command
            BroadcastCommand broadcastCommand = new BroadcastCommand(this);
            getCommand("say").setExecutor(broadcastCommand);
            // /say reuses the private message command's tab completer, not the broadcast
            // command's.
            getCommand("say").setTabCompleter(privateMessageCommand); // Usamos el mismo tab completer
            
            try {
                // Any exception from parsing the server version string counts as no hex support.
                hexColorsSupported = isHexColorSupported(Bukkit.getServer().getVersion());
            } catch (Exception e) {
                hexColorsSupported = false;
            }

            // Inicializar Redis (cross-server sync)
            redisManager = new RedisManager(this);
            redisManager.init();

            if (placeholderApiEnabled) {
                // The PlaceholderAPI expansion is registered only when the plugin was detected
                // above.
                new QuickchatExpansion(this).register();
            }

            // bStats
            new Metrics(this, 28831);

            // Register API service
            Bukkit.getServicesManager().register(QuickchatAPI.class, this, this, ServicePriority.Normal);
            QuickchatAPIProvider.register(this);

            // The banner prints only after startup completes; an early return or the LuckPerms
            // failure skips it.
            printStartupBanner();
        } else {
            // Without LuckPerms the managers, storage and listeners are never created, so later
            // calls see null managers.
            getLogger().severe("LuckPerms not found! This plugin requires LuckPerms to function.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Reads configManager and several managers, so it must run only after onEnable has built them.
     */
    private void printStartupBanner() {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String version = getDescription().getVersion();
        String prefix = "§8[§bQuickchat§8] §f";

        console.sendMessage("§7 ");
        console.sendMessage(prefix + "Starting v" + version + " §7(Author: §bAlex_Rivers§7)");

        // Server info
        String bukkitVer = Bukkit.getBukkitVersion().split("-")[0];
        // Paper is tested first, so a server that exposes Paper's chat event is reported as Paper
        // even if FoliaUtils reports Folia.
        String env = paperAvailable ? "§aPaper" : FoliaUtils.isFolia() ? "§aFolia" : "§eSpigot";
        String storage = "§a" + configManager.getString("storage.type", "YAML").toUpperCase();
        String hex = hexColorsSupported ? "§aYES" : "§cNO";
        // Mirrors the condition in registerChatListener; after a failed Paper registration has
        // reset paperAvailable, this reports the Spigot event.
        String listener = paperAvailable && configManager.getBoolean("event-priority.use-paper-event", false)
                ? "§aAsyncChatEvent §7(Paper)" : "§eAsyncPlayerChatEvent §7(Spigot)";

        console.sendMessage(prefix + "§7Env: " + env + " " + bukkitVer
                + " §8| §7Event: " + listener
                + " §8| §7Hex: " + hex
                + " §8| §7Storage: " + storage);

        // Integrations
        StringBuilder integ = new StringBuilder();
        // §a (green) marks a detected integration and §c (red) marks an absent one.
        integ.append(placeholderApiEnabled ? "§aPlaceholderAPI" : "§cPlaceholderAPI");
        integ.append("§8, ").append(luckPerms != null ? "§aLuckPerms" : "§cLuckPerms");
        integ.append("§8, ").append(discordSrvHook != null ? "§aDiscordSRV" : "§cDiscordSRV");
        console.sendMessage(prefix + "§7Integrations: " + integ.toString());

        // Active modules
        java.util.List<String> modules = new java.util.ArrayList<>();
        // The defaults here decide what is reported when a key is missing: mentions, staff chat,
        // anti-popup and private messages show as active by default, the boss bar does not.
        if (configManager.getBoolean("mentions.enabled", true)) modules.add("Mentions");
        if (chatColorManager != null) modules.add("ChatColors");
        if (configManager.getBoolean("bossbar.enabled", false)) modules.add("BossBar");
        if (configManager.getBoolean("staffchat.enabled", true)) modules.add("StaffChat");
        if (configManager.getBoolean("anti-popup.enabled", true)) modules.add("AntiPopup");
        if (configManager.getBoolean("private-messages.enabled", true)) modules.add("PrivateMessages");
        // These managers may be null or disabled, so they are listed only when they exist and
        // report themselves enabled, with a count or server id appended.
        if (worldChatManager != null && worldChatManager.isEnabled())
            modules.add("WorldIsolation(" + worldChatManager.getIsolatedWorldCount() + ")");
        if (redisManager != null && redisManager.isEnabled())
            modules.add("Redis(" + redisManager.getServerId() + ")");
        if (joinMessageManager != null && joinMessageManager.isEnabled())
            modules.add("JoinMessages");

        // The modules line is skipped entirely when nothing is active.
        if (!modules.isEmpty()) {
            console.sendMessage(prefix + "§7Modules: §a" + String.join("§8, §a", modules));
        }

        console.sendMessage(prefix + "§aPlugin enabled successfully! 🚀");
        console.sendMessage("§7 ");
    }

    @Override
    public void onDisable() {
        // Desregistrar la API de forma segura
        QuickchatAPIProvider.unregister();
        Bukkit.getServicesManager().unregisterAll(this);

        if (ignoreManager != null) {
            // Saves the ignore lists while the storage provider is still open.
            ignoreManager.saveIgnoredPlayers();
        }
        // Cerrar el storage
        if (storageProvider != null) {
            // Closes the backend opened in onEnable; chat settings are saved on the next step,
            // after this close.
            storageProvider.close();
        }
        if (chatManager != null) {
            chatManager.saveChatSettings();
        }
        if (bossBarManager != null) {
            bossBarManager.shutdown();
        }
        if (redisManager != null) {
            redisManager.shutdown();
        }
        if (announcementManager != null) {
            announcementManager.shutdown();
        }
        if (chatBubbleManager != null) {
            chatBubbleManager.shutdown();
        }
        // Liberar el listener que guarda los mensajes originales
        if (chatEventListener != null) {
            // The capture handler is unregistered and its field cleared, so a later
            // registerChatListener call does not find a stale handle.
            HandlerList.unregisterAll(chatEventListener);
            chatEventListener = null;
        }
        // Cancelar todas las tareas programadas en el planificador
        try {
            // Cancels every task this plugin scheduled; any scheduler exception is swallowed so
            // the disable message still logs.
            Bukkit.getScheduler().cancelTasks(this);
        } catch (Exception ignored) { }
        getLogger().info("Quickchat has been disabled!");
    }
    
    /**
     * Registra el listener de chat apropiado según la configuración de prioridades.
     * Registra el evento de Paper si está habilitado y disponible.
     */
    public void registerChatListener() {
        // Eliminar listener anterior si existe
        if (playerChatListener != null) {
            // All three possible handlers are removed first, so calling this again from reload
            // never leaves a duplicate or a handler for the other event type.
            HandlerList.unregisterAll(playerChatListener);
        }
        if (paperChatListener != null) {
            HandlerList.unregisterAll(paperChatListener);
        }
        if (chatEventListener != null) {
            HandlerList.unregisterAll(chatEventListener);
            chatEventListener = null;
        }
        
        // Registrar el listener basado en la configuración
        EventPriority chatPriority = configManager.getEventPriority("chat");
        
        // Verificar si debe usar el evento de Paper o el de Spigot
        boolean usePaperEvent = paperAvailable && configManager.getBoolean("event-priority.use-paper-event", false);
        
        if (usePaperEvent) {
            registerPaperChatListener(chatPriority);
        } else {
            registerSpigotChatListener(chatPriority);
        }
    }
    
    /**
     * Registra el listener de Spigot para AsyncPlayerChatEvent.
     */
    private void registerSpigotChatListener(EventPriority priority) {
        // A fresh listener is built on every registration; the old one has already been
        // unregistered by the caller.
        playerChatListener = new PlayerChatListener(this);
        
        // Registrar un listener en LOWEST que guarda el mensaje original de cada evento
        // antes de que los demás listeners lo modifiquen.
        chatEventListener = new Listener() {};
        // LOWEST runs before every other priority, so the stored text is the message as typed,
        // whatever priority the main handler uses. For example, with chat priority HIGH,
        // PlayerChatListener can compare getMessage() against this stored value.
        Bukkit.getPluginManager().registerEvent(
            AsyncPlayerChatEvent.class,
            chatEventListener,
            EventPriority.LOWEST,
            (listener, event) -> {
                // The executor receives the base Event type, so it is narrowed before the message
                // is read.
                if (event instanceof AsyncPlayerChatEvent) {
                    AsyncPlayerChatEvent e = (AsyncPlayerChatEvent) event;
                    originalMessages.put(e, e.getMessage());
                }
            },
            this
        );

        // This registerEvent overload does not skip cancelled events, so onPlayerChat also
        // receives events that earlier handlers cancelled.
        Bukkit.getPluginManager().registerEvent(
            AsyncPlayerChatEvent.class,
            playerChatListener,
            priority,
            (listener, event) -> {
                if (event instanceof AsyncPlayerChatEvent) {
                    ((PlayerChatListener) listener).onPlayerChat((AsyncPlayerChatEvent) event);
                }
            },
            this
        );
    }
    
    /**
     * Registra el listener de Paper para AsyncChatEvent.
     */
    private void registerPaperChatListener(EventPriority priority) {
        try {
            paperChatListener = new PaperChatListener(this);
            
            // Usar EventExecutor para Paper también
            Class<?> eventClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Bukkit.getPluginManager().registerEvent(
                eventClass.asSubclass(Event.class),
                paperChatListener,
                priority,
                (listener, event) -> {
                    // isInstance guards the cast, because the executor is typed to Event and only
                    // AsyncChatEvent instances are forwarded.
                    if (eventClass.isInstance(event)) {
                        ((PaperChatListener) listener).onChat((io.papermc.paper.event.player.AsyncChatEvent) event);
                    }
                },
                this
            );
        } catch (Exception e) {
            // Fallback a Spigot si Paper falla
            getLogger().warning("Failed to register Paper chat listener, falling back to Spigot: " + e.getMessage());
            // Clearing the flag sends later reloads, and the banner, down the Spigot path instead
            // of retrying Paper.
            paperAvailable = false;
            registerSpigotChatListener(priority);
        }
    }

    /**
     * Registra un listener de mensajes privados cuyo método onEvent
     * se invoca por reflexión.
     */
    @SuppressWarnings("unchecked")
    public <T extends Event> void registerPrivateMessageListener(Listener listener, Class<T> eventClass) {
        // Uses the private-message priority from config, which is separate from the chat priority.
        EventPriority priority = configManager.getPrivateMessageEventPriority();

        // Registrar usando EventExecutor
        Bukkit.getPluginManager().registerEvent(
                eventClass,
                listener,
                priority,
                (l, event) -> {
                    // Events of other types delivered to this executor are ignored.
                    if (eventClass.isInstance(event)) {
                        try {
                            // Obtener el método onEvent por reflexión
                            Method onEvent = listener.getClass().getDeclaredMethod("onEvent", eventClass);
                            // setAccessible lets a private or package-private onEvent be called.
                            onEvent.setAccessible(true);
                            onEvent.invoke(listener, eventClass.cast(event));
                        } catch (Exception e) {
                            // Exceptions thrown inside onEvent arrive wrapped by reflection, so
                            // the logged message may be null; the printed stack trace shows the
                            // cause.
                            getLogger().severe("Error al manejar evento de mensaje privado: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },
                this
        );
    }

    public void reload() {
        // The config is reloaded first so every manager below rebuilds from the new values.
        configManager.reloadConfig();
        if (chatItemManager != null) {
            chatItemManager.reload();
        }
        formatManager.loadFormats();
        // Re-registering applies a changed chat priority or Paper toggle; formats are already
        // reloaded by the time the new listener can fire.
        registerChatListener(); // Re-register with potentially different priority
        if (antiPopupManager != null) {
            antiPopupManager.reload();
        }
        if (chatColorManager != null) {
            chatColorManager.reload();
        }
        if (ignoreManager != null) {
            ignoreManager.reload();
        }
        if (mentionsManager != null) {
            mentionsManager.reload();
        }
        if (bossBarManager != null) {
            bossBarManager.reload();
        }
        if (messageManager != null) {
            messageManager.reloadMessages();
        }
        if (worldChatManager != null) {
            worldChatManager.reload();
        }
        if (redisManager != null) {
            redisManager.reload();
        }
        if (announcementManager != null) {
            announcementManager.reload();
        }
        if (privateMessageManager != null) {
            privateMessageManager.reloadConfig();
        }
        if (chatManager != null) {
            chatManager.reload();
        }
        if (playerSettingsManager != null) {
            playerSettingsManager.reload();
        }
        if (joinMessageManager != null) {
            joinMessageManager.reload();
        }
        if (chatBubbleManager != null) {
            chatBubbleManager.reloadConfig();
        }
        // The reload confirmation is logged only in debug mode.
        if (configManager.isDebugEnabled()) {
            getLogger().info("Quickchat has been reloaded!");
        }
    }

    private boolean isHexColorSupported(String version) {
        // Matches the "MC: x.y" part of the server version string. For example, "(MC: 1.20.4)"
        // gives major 1 and minor 20, so it returns true, while "(MC: 1.15.2)" gives minor 15 and
        // returns false.
        Pattern pattern = Pattern.compile("MC:\\s*(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(version);

        if (matcher.find()) {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));

            // Hex colors are supported from Minecraft 1.16 onwards
            return major > 1 || (major == 1 && minor >= 16);
        }

        // If the version can't be parsed, assume hex support unless an older version appears
        return !version.contains("1.8") && !version.contains("1.9") &&
                !version.contains("1.10") && !version.contains("1.11") &&
                !version.contains("1.12") && !version.contains("1.13") &&
                !version.contains("1.14") && !version.contains("1.15");
    }

    /**
     * Static access for code that holds no plugin reference; null until onEnable has run.
     */
    public static Quickchat getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public FormatManager getFormatManager() {
        return formatManager;
    }

    public PrivateMessageManager getPrivateMessageManager() {
        return privateMessageManager;
    }

    public IgnoreManager getIgnoreManager() {
        return ignoreManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public AnnouncementManager getAnnouncementManager() {
        return announcementManager;
    }

    public AntiPopupManager getAntiPopupManager() {
        return antiPopupManager;
    }

    public ChatColorManager getChatColorManager() {
        return chatColorManager;
    }

    public LuckPerms getLuckPermsApi() {
        return luckPerms;
    }

    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }

    public boolean supportsHexColors() {
        return hexColorsSupported;
    }

    public DiscordSrvHook getDiscordSRVHook() {
        return discordSrvHook;
    }

    public MentionsManager getMentionsManager() {
        return mentionsManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ChatItemManager getChatItemManager() {
        return chatItemManager;
    }

    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public StaffChatManager getStaffChatManager() {
        return staffChatManager;
    }

    public BossBarManager getBossBarManager() {
        return bossBarManager;
    }

    public PlayerSettingsManager getPlayerSettingsManager() {
        return playerSettingsManager;
    }

    public WorldChatManager getWorldChatManager() {
        return worldChatManager;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    public JoinMessageManager getJoinMessageManager() {
        return joinMessageManager;
    }

    // ========================================
    // QuickchatAPI IMPLEMENTATION
    // ========================================

    @Override
    public boolean isGlobalChatMuted() {
        // The API methods treat a missing manager as "off": getters return false, and setters do
        // nothing.
        return chatManager != null && chatManager.isGlobalChatMuted();
    }

    @Override
    public void setGlobalChatMuted(boolean muted) {
        if (chatManager != null)
            chatManager.setGlobalChatMuted(muted);
    }

    @Override
    public boolean isPrivateMessagesMuted() {
        return chatManager != null && chatManager.isPrivateMessagesMuted();
    }

    @Override
    public void setPrivateMessagesMuted(boolean muted) {
        if (chatManager != null) {
            // The manager only exposes a toggle, so it is flipped only when the current state
            // differs. For example, muted=true while already muted does nothing.
            if (muted && !chatManager.isPrivateMessagesMuted())
                chatManager.togglePrivateMessagesMute();
            else if (!muted && chatManager.isPrivateMessagesMuted())
                chatManager.togglePrivateMessagesMute();
        }
    }

    @Override
    public boolean isPlayerChatDisabled(UUID playerUuid) {
        return playerSettingsManager != null && playerSettingsManager.isChatDisabled(playerUuid);
    }

    @Override
    public void setPlayerChatDisabled(UUID playerUuid, boolean disabled) {
        // The toggle runs only when the current state differs from the requested one, which makes
        // repeated calls idempotent.
        if (playerSettingsManager != null && playerSettingsManager.isChatDisabled(playerUuid) != disabled)
            playerSettingsManager.toggleChatDisabled(playerUuid);
    }

    @Override
    public boolean isPlayerPmsDisabled(UUID playerUuid) {
        return playerSettingsManager != null && playerSettingsManager.isPmsDisabled(playerUuid);
    }

    @Override
    public void setPlayerPmsDisabled(UUID playerUuid, boolean disabled) {
        if (playerSettingsManager != null && playerSettingsManager.isPmsDisabled(playerUuid) != disabled)
            playerSettingsManager.togglePmsDisabled(playerUuid);
    }

    @Override
    public boolean sendPrivateMessage(Player sender, Player receiver, String message) {
        return privateMessageManager != null && privateMessageManager.sendPrivateMessage(sender, receiver, message);
    }

    @Override
    public void sendStaffMessage(Player sender, String message) {
        if (staffChatManager != null)
            staffChatManager.sendStaffMessage(sender, message);
    }

    @Override
    public boolean isStaffChatToggled(Player player) {
        return staffChatManager != null && staffChatManager.isStaffChatToggled(player);
    }

    @Override
    public String getPlayerChatColor(Player player) {
        // Returns null when the color manager does not exist.
        return chatColorManager != null ? chatColorManager.getPlayerColor(player) : null;
    }

    @Override
    public void setPlayerChatColor(UUID playerUuid, String color) {
        // A null UUID is ignored, while a null or empty color resets the player's color instead of
        // setting one.
        if (chatColorManager == null || playerUuid == null)
            return;
        if (color == null || color.isEmpty())
            chatColorManager.resetPlayerColor(playerUuid);
        else
            chatColorManager.setPlayerColor(playerUuid, color);
    }

    @Override
    public boolean isPlayerIgnoring(UUID playerUuid, UUID targetUuid) {
        // False when the ignore manager does not exist.
        return ignoreManager != null && ignoreManager.isIgnored(playerUuid, targetUuid);
    }

}
