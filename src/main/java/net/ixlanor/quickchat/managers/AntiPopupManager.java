/*
 * Sends each joining player a ServerData packet built from default values, using reflection into
 * server internals, and hooks each player's network channel through NettyInjector. At construction
 * it calls ServerPropertiesUtils.ensureSecureProfileDisabled, detects a server version string and
 * tries three reflection strategies in turn. Those strategies are version-derived class names, a
 * dynamic search, and a name scan over a live player. Together they cache the CraftPlayer handle
 * getter, the connection field, the send method and the packet class. The listener is registered
 * only when one of them succeeds. Join schedules a delayed send and records the name in a shared
 * set, while quit and kick unhook the injector and drop the name.
 */
package net.ixlanor.quickchat.managers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.antipopup.NettyInjector;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * AntiPopupManager - AUTO VERSION DETECTION
 * Detects the server version and uses reflection with several fallback strategies
 */
public class AntiPopupManager implements Listener {

    private final Quickchat plugin;
    /**
     * Names of players whose delayed join task finished without throwing. A name present here
     * makes onPlayerJoin skip scheduling the packet task. It is a concurrent set because names are
     * added from the scheduled task and removed or cleared from event handlers, reload and
     * clearCache.
     */
    private final Set<String> processedPlayers = ConcurrentHashMap.newKeySet();

    // State management
    private boolean isEnabled;
    /**
     * True only after initializeReflection or attemptReinitialization found a working set of
     * reflection members. processPlayer relies on the cached members below being set whenever this
     * is true.
     */
    private boolean isCompatibleVersion;
    /**
     * Holds a version string such as "v1_20_R3" or "v1_20_4", "" for an unversioned CraftBukkit
     * package, or "unknown". It stays null when the plugin starts disabled and reflection never
     * runs. sendServerDataPacket and getSystemInfo read it.
     */
    private String serverVersion;
    /**
     * Stays null when the plugin starts disabled, the server is incompatible, or construction of
     * the injector fails. Every handler checks for null before using it.
     */
    private net.ixlanor.quickchat.managers.antipopup.NettyInjector nettyInjector;

    // Reflection cache
    private Method getHandleMethod;
    /**
     * Field on the server player object that holds its connection. Resolved either by fixed names
     * for a version or by searching the class.
     */
    private Field playerConnectionField;
    /**
     * Method invoked on the connection object with one packet argument.
     */
    private Method sendPacketMethod;
    /**
     * Can remain null after the fallback or legacy strategies. In that case
     * getServerDataConstructor catches the resulting exception and no ServerData packet is sent.
     */
    private Class<?> serverDataPacketClass;

    public AntiPopupManager(Quickchat plugin) {
        this.plugin = plugin;
        // Default is enabled when the key is missing from the config.
        this.isEnabled = plugin.getConfig().getBoolean("anti-popup.enabled", true);

        // When disabled at startup nothing is initialized and no listener is registered; reload
        // performs the setup later if the config turns it on.
        if (isEnabled) {
            net.ixlanor.quickchat.utils.ServerPropertiesUtils.ensureSecureProfileDisabled(plugin);
            initializeReflection();
            // The injector and all event handlers depend on a successful reflection setup, so an
            // incompatible server gets neither.
            if (isCompatibleVersion) {
                initializeInjector();
                Bukkit.getPluginManager().registerEvents(this, plugin);

                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("AntiPopup system enabled - Chat reporting blocked!");
                }
            }
        }
    }

    /**
     * Catches Throwable rather than Exception, so linkage errors from the injector's classes also
     * leave nettyInjector null instead of aborting construction.
     */
    private void initializeInjector() {
        try {
            this.nettyInjector = new net.ixlanor.quickchat.managers.antipopup.NettyInjector(plugin);
            nettyInjector.injectBootstrap();
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not initialize NettyInjector: " + t.getMessage());
        }
    }

    // ===== REFLECTION INITIALIZATION =====

    private void initializeReflection() {
        // Any exception, including the one thrown when all three strategies fail, lands in the
        // catch below. That catch marks the version incompatible.
        try {
            // Detect server version automatically
            this.serverVersion = detectServerVersion();

            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Detected server version: " + serverVersion);
            }

            // Try multiple initialization strategies
            if (!initializeWithVersion(serverVersion)) {
                // Reached only when the version-derived names fail. This strategy and the legacy
                // one after it can inspect a live player if one is online.
                if (!initializeWithFallback()) {
                    if (!initializeWithLegacySupport()) {
                        throw new Exception("All initialization methods failed");
                    }
                }
            }

            // Reached only when one strategy returned true. Each strategy sets the cached members
            // it found before returning.
            this.isCompatibleVersion = true;

            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("AntiPopup reflection initialized successfully!");
            }

        } catch (Exception e) {
            // The extra diagnostics below are printed only when debug is enabled in the config
            // manager.
            this.isCompatibleVersion = false;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize AntiPopup reflection: " + e.getMessage());
                // Log the actual detected version and what's failing
                plugin.getLogger().log(Level.INFO, "Server version detected: " + serverVersion);
                plugin.getLogger().log(Level.INFO, "Bukkit version: " + Bukkit.getVersion());
                plugin.getLogger().log(Level.INFO, "Server implementation: " + Bukkit.getServer().getClass().getName());
                // Print stack trace for debugging
                e.printStackTrace();
            }
        }
    }

    /**
     * Works in three steps, each returning as soon as it yields a value. The first takes the
     * segment after "org.bukkit.craftbukkit." in the server class's package, so the package
     * org.bukkit.craftbukkit.v1_20_R3 yields "v1_20_R3". The second parses the "MC: " part of the
     * version text. The third probes a fixed list of versioned CraftPlayer classes, newest first.
     * Any exception yields "unknown".
     */
    private String detectServerVersion() {
        try {
            // Try to get version from server package
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            // An unversioned package "org.bukkit.craftbukkit" has no trailing dot to strip, so the
            // replace leaves the whole name. The equals check below then catches it and returns
            // "".
            if (packageName.contains("craftbukkit")) {
                String version = packageName.replace("org.bukkit.craftbukkit.", "");
                if (version.equals("org.bukkit.craftbukkit") || version.equals("craftbukkit")) {
                    // Unversioned package: modern server
                    return "";
                }
                if (!version.isEmpty()) {
                    return version;
                }
            }

            // Try to get version from Bukkit.getVersion()
            String bukkitVersion = Bukkit.getServer().getVersion();
            // Example: "... (MC: 1.20.4 ...)" yields "1.20.4", which becomes "v1_20_4". The
            // version is taken up to the next space, or to the end when none follows.
            if (bukkitVersion.contains("MC: ")) {
                // Skips the four characters of "MC: " to reach the version number.
                String mcVersion = bukkitVersion.substring(bukkitVersion.indexOf("MC: ") + 4);
                int end = mcVersion.indexOf(" ");
                String minecraftVersion = end < 0 ? mcVersion : mcVersion.substring(0, end);

                // Turn e.g. 1.20.4 into v1_20_4
                return "v" + minecraftVersion.replace(".", "_");
            }

            // Try to detect by checking for specific NMS classes
            String[] possibleVersions = {
                    "v1_21_R1", "v1_20_R4", "v1_20_R3", "v1_20_R2", "v1_20_R1",
                    "v1_19_R3", "v1_19_R2", "v1_19_R1", "v1_18_R2", "v1_18_R1",
                    "v1_17_R1", "v1_16_R3", "v1_16_R2", "v1_16_R1", "v1_15_R1",
                    "v1_14_R1", "v1_13_R2", "v1_13_R1", "v1_12_R1", "v1_11_R1",
                    "v1_10_R1", "v1_9_R2", "v1_9_R1", "v1_8_R3", "v1_8_R2", "v1_8_R1"
            };

            // The first class that loads wins. Order matters only if several versioned CraftPlayer
            // classes were present at once.
            for (String version : possibleVersions) {
                try {
                    Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
                    return version;
                } catch (ClassNotFoundException ignored) {
                }
            }

            // If we can't detect, try to use the generic approach
            return "unknown";

        } catch (Exception e) {
            // Fallback to generic approach
            return "unknown";
        }
    }

    /**
     * Builds every class name from the version string alone. For "v1_16_R3" it loads
     * org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer and
     * net.minecraft.server.v1_16_R3.EntityPlayer, finds the field playerConnection, and finds the
     * sendPacket method taking that version's Packet. For "" every version check is true, giving
     * ServerPlayer, connection, send and ClientboundServerDataPacket. Any missing class or member
     * throws, and the method returns false.
     */
    private boolean initializeWithVersion(String version) {
        try {
            // Skip if version is unknown
            if (version.equals("unknown")) {
                return false;
            }

            // Build version prefix - skip if empty
            String versionPrefix = version.isEmpty() ? "" : version + ".";

            // Get CraftPlayer
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + versionPrefix + "entity.CraftPlayer");
            // getMethod finds only public methods, including inherited ones.
            this.getHandleMethod = craftPlayerClass.getMethod("getHandle");

            // Get EntityPlayer class
            Class<?> entityPlayerClass = Class.forName(getEntityPlayerClassName(version));

            // Get playerConnection field
            this.playerConnectionField = getPlayerConnectionField(entityPlayerClass, version);

            // Get send packet method
            Class<?> playerConnectionClass = Class.forName(getPlayerConnectionClassName(version));
            this.sendPacketMethod = getSendPacketMethod(playerConnectionClass, version);

            // Get ServerData packet class
            this.serverDataPacketClass = getServerDataPacketClass(version);

            return true;

        } catch (Exception e) {
            // This strategy and the others read the debug flag from settings.debug in the raw
            // config. The constructor and initializeReflection use the config manager instead.
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize with version " + (version.isEmpty() ? "modern" : version) + ": " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Finds a CraftPlayer class from a short list, then goes one of two ways. With a player online
     * it walks that player's actual handle and connection objects and searches their runtime
     * classes. With no one online it hands off to initializeWithoutPlayers, which searches known
     * class names instead. It returns true only when both the connection field and the send method
     * are found; a missing ServerData packet class does not fail it.
     */
    private boolean initializeWithFallback() {
        try {
            // Try to find classes dynamically without known version
            Class<?> craftPlayerClass = null;

            // Try different possible class paths
            String[] craftPlayerPaths = {
                    "org.bukkit.craftbukkit.entity.CraftPlayer",
                    "org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer",
                    "org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer",
                    "org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer",
                    "org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer",
                    "org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer"
            };

            // The unversioned path is tried first, so a modern server never probes the versioned
            // names.
            for (String path : craftPlayerPaths) {
                try {
                    craftPlayerClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }

            if (craftPlayerClass == null) {
                return false;
            }

            // Get getHandle method
            this.getHandleMethod = craftPlayerClass.getMethod("getHandle");

            // Get a player instance to access actual objects
            Object firstPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (firstPlayer == null) {
                // No players online - use static approach
                return initializeWithoutPlayers(craftPlayerClass);
            }

            // The first online player is a Bukkit Player, and the handle getter is invoked on it
            // to reach the underlying server player.
            Object handle = getHandleMethod.invoke(firstPlayer);

            // Find connection field dynamically
            this.playerConnectionField = findPlayerConnectionField(handle.getClass());
            if (playerConnectionField == null) {
                return false;
            }

            // Get connection object
            Object playerConnection = playerConnectionField.get(handle);

            // Find send method dynamically
            this.sendPacketMethod = findSendPacketMethod(playerConnection.getClass());
            if (sendPacketMethod == null) {
                return false;
            }

            // Find ServerData packet class dynamically
            this.serverDataPacketClass = findServerDataPacketClass();

            return true;

        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Fallback initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Picks the first loadable server player class and the first loadable connection class, each
     * from a newest-first list. It then searches those classes for the connection field and send
     * method. Returns false as soon as any lookup comes up empty. The CraftPlayer class passed in
     * is not consulted, since the handle getter was already cached by the caller.
     */
    private boolean initializeWithoutPlayers(Class<?> craftPlayerClass) {
        try {
            // Try to find EntityPlayer/ServerPlayer class
            String[] entityPlayerPaths = {
                    "net.minecraft.server.level.ServerPlayer",          // 1.17+
                    "net.minecraft.server.v1_21_R1.EntityPlayer",       // 1.21
                    "net.minecraft.server.v1_20_R4.EntityPlayer",
                    "net.minecraft.server.v1_20_R3.EntityPlayer",       // 1.20
                    "net.minecraft.server.v1_19_R3.EntityPlayer",       // 1.19
                    "net.minecraft.server.v1_18_R2.EntityPlayer",       // 1.18
                    "net.minecraft.server.v1_17_R1.EntityPlayer",       // 1.17
                    "net.minecraft.server.v1_16_R3.EntityPlayer",       // 1.16
                    "net.minecraft.server.v1_15_R1.EntityPlayer",       // 1.15
                    "net.minecraft.server.v1_14_R1.EntityPlayer",       // 1.14
                    "net.minecraft.server.v1_13_R2.EntityPlayer",       // 1.13
                    "net.minecraft.server.v1_12_R1.EntityPlayer",       // 1.12
                    "net.minecraft.server.v1_11_R1.EntityPlayer",       // 1.11
                    "net.minecraft.server.v1_10_R1.EntityPlayer",       // 1.10
                    "net.minecraft.server.v1_9_R2.EntityPlayer",        // 1.9
                    "net.minecraft.server.v1_8_R3.EntityPlayer",        // 1.8
                    "net.minecraft.server.EntityPlayer"
            };

            // The first name that loads ends the loop, so a server exposing ServerPlayer never
            // tries the versioned EntityPlayer names.
            Class<?> entityPlayerClass = null;
            for (String path : entityPlayerPaths) {
                try {
                    entityPlayerClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }

            if (entityPlayerClass == null) {
                return false;
            }

            // Find playerConnection field
            this.playerConnectionField = findPlayerConnectionField(entityPlayerClass);
            if (playerConnectionField == null) {
                return false;
            }

            // Find PlayerConnection class
            String[] playerConnectionPaths = {
                    "net.minecraft.server.network.ServerGamePacketListenerImpl",    // 1.17+
                    "net.minecraft.server.v1_21_R1.PlayerConnection",               // 1.21
                    "net.minecraft.server.v1_20_R4.PlayerConnection",
                    "net.minecraft.server.v1_20_R3.PlayerConnection",               // 1.20
                    "net.minecraft.server.v1_19_R3.PlayerConnection",               // 1.19
                    "net.minecraft.server.v1_18_R2.PlayerConnection",               // 1.18
                    "net.minecraft.server.v1_17_R1.PlayerConnection",               // 1.17
                    "net.minecraft.server.v1_16_R3.PlayerConnection",               // 1.16
                    "net.minecraft.server.v1_15_R1.PlayerConnection",               // 1.15
                    "net.minecraft.server.v1_14_R1.PlayerConnection",               // 1.14
                    "net.minecraft.server.v1_13_R2.PlayerConnection",               // 1.13
                    "net.minecraft.server.v1_12_R1.PlayerConnection",               // 1.12
                    "net.minecraft.server.v1_11_R1.PlayerConnection",               // 1.11
                    "net.minecraft.server.v1_10_R1.PlayerConnection",               // 1.10
                    "net.minecraft.server.v1_9_R2.PlayerConnection",                // 1.9
                    "net.minecraft.server.v1_8_R3.PlayerConnection",                // 1.8
                    "net.minecraft.server.PlayerConnection"
            };

            Class<?> playerConnectionClass = null;
            for (String path : playerConnectionPaths) {
                try {
                    playerConnectionClass = Class.forName(path);
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }

            if (playerConnectionClass == null) {
                return false;
            }

            // Find send method
            this.sendPacketMethod = findSendPacketMethod(playerConnectionClass);
            if (sendPacketMethod == null) {
                return false;
            }

            // Find ServerData packet class
            this.serverDataPacketClass = findServerDataPacketClass();

            return true;

        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Static initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Last resort. It needs the unversioned CraftPlayer and at least one online player, and
     * returns false otherwise. getDeclaredFields and getDeclaredMethods cover only the runtime
     * class itself, not its superclasses. It never sets serverDataPacketClass, which keeps
     * whatever earlier strategies left.
     */
    private boolean initializeWithLegacySupport() {
        try {
            // Try the unversioned CraftPlayer path
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            this.getHandleMethod = craftPlayerClass.getMethod("getHandle");

            // Get a player to work with
            Object player = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (player == null) {
                return false;
            }

            Object handle = getHandleMethod.invoke(player);

            // Find playerConnection field
            for (Field field : handle.getClass().getDeclaredFields()) {
                // Matching is by lowercase substring, so names like "connection" or
                // "playerConnection" both match. The first such declared field wins.
                if (field.getName().toLowerCase().contains("connection") ||
                        field.getName().toLowerCase().contains("playerconnection")) {
                    field.setAccessible(true);
                    this.playerConnectionField = field;
                    break;
                }
            }

            if (playerConnectionField == null) {
                return false;
            }

            // Find send method
            Object connection = playerConnectionField.get(handle);
            for (Method method : connection.getClass().getDeclaredMethods()) {
                // The first declared method named exactly sendPacket or send wins, whatever its
                // parameters.
                if (method.getName().equals("sendPacket") || method.getName().equals("send")) {
                    method.setAccessible(true);
                    this.sendPacketMethod = method;
                    break;
                }
            }

            // Success depends only on a send method being found; the connection field was already
            // checked above.
            return sendPacketMethod != null;

        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Legacy initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    // ===== HELPER METHODS =====

    private Field findPlayerConnectionField(Class<?> entityPlayerClass) {
        // Try common field names
        String[] fieldNames = {
                "connection",           // 1.17+
                "playerConnection",     // 1.16-
                "b",                   // Obfuscated (unlikely)
                "c"                    // Obfuscated (unlikely)
        };

        // Exact names are tried first, in listed order. setAccessible lets the later get read
        // private fields.
        for (String fieldName : fieldNames) {
            try {
                Field field = entityPlayerClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }

        // Try to find any field of type PlayerConnection or ServerGamePacketListenerImpl
        for (Field field : entityPlayerClass.getDeclaredFields()) {
            // When no listed name exists, the first declared field whose type name contains
            // PlayerConnection or ServerGamePacketListenerImpl is used. Returns null when neither
            // search matches.
            String typeName = field.getType().getName();
            if (typeName.contains("PlayerConnection") || typeName.contains("ServerGamePacketListenerImpl")) {
                field.setAccessible(true);
                return field;
            }
        }

        return null;
    }

    /**
     * The exact-name lookup matches only a declared method whose single parameter is exactly
     * Object. Otherwise the first declared one-parameter method whose name contains "send" or
     * "packet" is used; the contains check is case-sensitive, so "sendPacket" matches on "send".
     * Returns null when nothing matches.
     */
    private Method findSendPacketMethod(Class<?> playerConnectionClass) {
        // Try common method names
        String[] methodNames = {
                "sendPacket",   // Most common
                "send",         // 1.18+
                "a",           // Obfuscated (unlikely)
                "b"            // Obfuscated (unlikely)
        };

        for (String methodName : methodNames) {
            try {
                Method method = playerConnectionClass.getDeclaredMethod(methodName, Object.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }

        // Try to find any one-parameter method whose name mentions send or packet
        for (Method method : playerConnectionClass.getDeclaredMethods()) {
            if (method.getParameterCount() == 1 &&
                    (method.getName().contains("send") || method.getName().contains("packet"))) {
                method.setAccessible(true);
                return method;
            }
        }

        return null;
    }

    /**
     * Newest class names come first. Returns null when none loads, and callers treat that as "no
     * ServerData packet" rather than a failure.
     */
    private Class<?> findServerDataPacketClass() {
        // Try different possible class paths
        String[] paths = {
                "net.minecraft.network.protocol.game.ClientboundServerDataPacket",    // 1.19+
                "net.minecraft.network.protocol.game.PacketPlayOutServerData",        // 1.17-1.18
                "net.minecraft.server.v1_21_R1.PacketPlayOutServerData",
                "net.minecraft.server.v1_20_R4.PacketPlayOutServerData",
                "net.minecraft.server.v1_20_R3.PacketPlayOutServerData",
                "net.minecraft.server.v1_19_R3.PacketPlayOutServerData",
                "net.minecraft.server.v1_18_R2.PacketPlayOutServerData"
        };

        for (String path : paths) {
            try {
                return Class.forName(path);
            } catch (ClassNotFoundException ignored) {
            }
        }

        return null;
    }

    /**
     * Three branches depend on the version. Versions from 1.17 or "" map to the unversioned
     * ServerPlayer. Other strings starting with "v1_" or "1_" are inserted into the legacy
     * package, so "v1_12_R1" becomes net.minecraft.server.v1_12_R1.EntityPlayer. Anything else
     * falls to the unversioned legacy EntityPlayer.
     */
    private String getEntityPlayerClassName(String version) {
        // Try to detect by known version patterns
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.level.ServerPlayer";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".EntityPlayer";
        } else {
            return "net.minecraft.server.EntityPlayer";
        }
    }

    /**
     * Tries public fields first, including inherited ones, then fields declared on the class
     * itself. Throws NoSuchFieldException when both fail, and initializeWithVersion turns that
     * into false.
     */
    private Field getPlayerConnectionField(Class<?> entityPlayerClass, String version) throws NoSuchFieldException {
        if (isVersionAtLeast(version, 1, 17)) {
            try {
                return entityPlayerClass.getField("connection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("connection");
            }
        } else {
            try {
                return entityPlayerClass.getField("playerConnection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("playerConnection");
            }
        }
    }

    private String getPlayerConnectionClassName(String version) {
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.network.ServerGamePacketListenerImpl";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".PlayerConnection";
        } else {
            return "net.minecraft.server.PlayerConnection";
        }
    }

    /**
     * The packet parameter type must match exactly, because getMethod looks up by name plus
     * parameter types. From 1.18 the name is send, below it sendPacket. For "v1_17_R1" that means
     * sendPacket(net.minecraft.network.protocol.Packet).
     */
    private Method getSendPacketMethod(Class<?> playerConnectionClass, String version) throws NoSuchMethodException, ClassNotFoundException {
        Class<?> packetClass = getPacketClass(version);

        // Try different method names
        if (isVersionAtLeast(version, 1, 18)) {
            return playerConnectionClass.getMethod("send", packetClass);
        } else {
            return playerConnectionClass.getMethod("sendPacket", packetClass);
        }
    }

    private Class<?> getPacketClass(String version) throws ClassNotFoundException {
        if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.Packet");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".Packet");
        } else {
            return Class.forName("net.minecraft.server.Packet");
        }
    }

    /**
     * Tests the 1.19 boundary before the 1.17 one, so the newer packet name wins when both apply.
     */
    private Class<?> getServerDataPacketClass(String version) throws ClassNotFoundException {
        if (isVersionAtLeast(version, 1, 19)) {
            return Class.forName("net.minecraft.network.protocol.game.ClientboundServerDataPacket");
        } else if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutServerData");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".PacketPlayOutServerData");
        } else {
            return Class.forName("net.minecraft.server.PacketPlayOutServerData");
        }
    }

    /**
     * Compares a version string against major.minor. For "v1_20_R3" the split gives "v1", "20",
     * "R3"; that parses to 1 and 20, so asking for 1.17 is true. "v1_8_R3" gives 1 and 8, which is
     * false for 1.17. "1.8.8" takes the dotted branch, giving 1 and 8. An empty string counts as
     * newer than anything.
     */
    private boolean isVersionAtLeast(String version, int major, int minor) {
        if (version.isEmpty()) {
            return true; // Modern versions (1.17+) have no version prefix
        }

        try {
            // Handle version formats
            if (version.startsWith("v") && version.contains("_")) {
                String[] parts = version.split("_");
                if (parts.length >= 2) {
                    int serverMajor = Integer.parseInt(parts[0].replace("v", ""));
                    int serverMinor = Integer.parseInt(parts[1]);

                    // Compares major first, then minor, so 2.0 counts as at least 1.17 and 1.16
                    // does not.
                    return serverMajor > major ||
                            (serverMajor == major && serverMinor >= minor);
                }
            }

            // Handle version strings like "1.8.8"
            if (version.contains(".")) {
                String[] parts = version.split("\\.");
                if (parts.length >= 2) {
                    int serverMajor = Integer.parseInt(parts[0]);
                    int serverMinor = Integer.parseInt(parts[1]);

                    return serverMajor > major ||
                            (serverMajor == major && serverMinor >= minor);
                }
            }

            // For fallback detection - check if version string contains the major and minor
            String targetVersion = major + "." + minor;

            // Common version mappings
            String[] versions = {"1.8", "1.9", "1.10", "1.11", "1.12", "1.13",
                    "1.14", "1.15", "1.16", "1.17", "1.18", "1.19",
                    "1.20", "1.21"};

            int versionIndex = -1;
            for (int i = 0; i < versions.length; i++) {
                if (versions[i].equals(targetVersion)) {
                    versionIndex = i;
                    break;
                }
            }

            if (versionIndex >= 0) {
                // Check if version string contains this version or any newer
                for (int i = versionIndex; i < versions.length; i++) {
                    if (version.contains(versions[i])) {
                        return true;
                    }
                }
            }

            // A target not in the list, such as 1.22, also ends up here as false.
            return false;

        } catch (Exception e) {
            // If we can't parse the version, do a basic string check
            // This is a last resort fallback
            return version.contains("1." + minor) || version.contains("1." + (minor + 1)) ||
                    version.contains("1." + (minor + 2)) || version.contains("1." + (minor + 3));
        }
    }

    // ===== EVENT HANDLERS =====

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // isEnabled is checked, rather than whether the handler is registered, because reload
        // leaves state to this flag.
        if (!isEnabled) return;

        // Re-initialize if needed
        if (!isCompatibleVersion) {
            try {
                plugin.getLogger().info("Attempting to reinitialize AntiPopup with connected player...");
                // Clearing the cache and retrying the player-based strategies depends on a player
                // being online at join. When retrying returns false without throwing, the check
                // below still stops the join handling.
                if (attemptReinitialization()) {
                    plugin.getLogger().info("AntiPopup reinitialized successfully!");
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to reinitialize AntiPopup: " + e.getMessage());
                return;
            }
        }

        if (!isCompatibleVersion) return;

        Player player = event.getPlayer();
        String playerName = player.getName();

        // Hooked on every join even when the player was processed before. The host address is
        // passed only when both the socket address and its IP are present, otherwise null.
        if (nettyInjector != null) {
            nettyInjector.inject(player, player.getAddress() != null && player.getAddress().getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null);
        }

        if (processedPlayers.contains(playerName)) {
            return;
        }

        // Delay is in server ticks, 20 by default. The packet is sent after the join settles
        // rather than inside the event.
        long delay = plugin.getConfig().getLong("anti-popup.advanced.process-delay", 20L);

        // Runs on the scheduler tied to this player's entity. The lambda captures player and
        // playerName, so the work and the set entry refer to the same join.
        net.ixlanor.quickchat.utils.FoliaUtils.runEntityTaskLater(plugin, player, () -> {
            try {
                processPlayer(player);
                // Added only after processPlayer returns without throwing, and only while the
                // player is still online, so a player whose packets failed or who left during the
                // delay is tried again on the next join.
                if (player.isOnline()) {
                    processedPlayers.add(playerName);
                }

                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    plugin.getLogger().info("AntiPopup packets applied to player: " + playerName + " (delay: " + delay + " ticks)");
                }

            } catch (Exception e) {
                // Failures are always logged as warnings; the stack trace only appears with debug
                // on.
                plugin.getLogger().log(Level.WARNING, "Failed to apply AntiPopup packets to player " + playerName + ": " + e.getMessage());
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Nulls all four cached members before retrying, so a partly filled cache from the earlier
     * attempt cannot survive. Only the two strategies that can inspect an online player are tried
     * again. On failure the members stay as the retry left them and isCompatibleVersion stays
     * false.
     */
    private boolean attemptReinitialization() {
        try {
            // Try again with a player online
            this.getHandleMethod = null;
            this.playerConnectionField = null;
            this.sendPacketMethod = null;
            this.serverDataPacketClass = null;

            // Try the player-based initialization methods again
            if (initializeWithFallback() || initializeWithLegacySupport()) {
                this.isCompatibleVersion = true;
                return true;
            }
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Reinitialization failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Checks again that the player is online, since it runs after the join delay. It walks
     * CraftPlayer, then the handle, then the connection using the cached members. Exceptions from
     * these reflective calls propagate to the join task's catch.
     */
    private void processPlayer(Player player) throws Exception {
        if (!player.isOnline()) {
            return;
        }

        Object entityPlayer = getHandleMethod.invoke(player);
        Object playerConnection = playerConnectionField.get(entityPlayer);

        sendAntiReportPackets(playerConnection, player);
    }

    /**
     * The two steps run in this order, and each has its own try. A failure in the ServerData step
     * does not skip the chat config step.
     */
    private void sendAntiReportPackets(Object playerConnection, Player player) throws Exception {
        // 1. ServerData packet
        sendServerDataPacket(playerConnection, player);

        // 2. Chat config packet
        sendChatConfigPacket(playerConnection, player);
    }

    /**
     * Exceptions while building or sending are caught here and logged only with debug on. That
     * includes a null packet class, which surfaces as an exception in getServerDataConstructor.
     * processPlayer therefore does not fail because of this step.
     */
    private void sendServerDataPacket(Object playerConnection, Player player) throws Exception {
        // Only sent when a server version was detected; "" is a modern, unversioned server
        if (serverVersion != null && !serverVersion.equals("unknown")) {
            try {
                // Try to create ServerData packet
                Constructor<?> constructor = getServerDataConstructor();
                if (constructor != null) {
                    Object serverDataPacket = createServerDataPacket(constructor);
                    if (serverDataPacket != null) {
                        sendPacketMethod.invoke(playerConnection, serverDataPacket);
                    }
                }
            } catch (Exception e) {
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    plugin.getLogger().log(Level.WARNING, "Failed to send ServerData packet: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the first public constructor with at least one parameter, in the order
     * getConstructors reports, which the JDK leaves unspecified. Returns null when none qualifies
     * or the class is null.
     */
    private Constructor<?> getServerDataConstructor() {
        try {
            // Try to find any public constructor that can create a ServerData packet
            for (Constructor<?> constructor : serverDataPacketClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();

                // We need at least 1 parameter
                if (params.length >= 1) {
                    return constructor;
                }
            }

        } catch (Exception e) {
            // Ignore
        }

        return null;
    }

    /**
     * Fills each argument by type: booleans get false and Strings get "". Chat-component-like,
     * Optional and all other types defer to getDefaultValue. For a (Component, Optional, boolean)
     * constructor that gives an empty component, Optional.empty() and false. Types getDefaultValue
     * does not know become null. Any failure in newInstance yields null, and the caller then sends
     * nothing.
     */
    private Object createServerDataPacket(Constructor<?> constructor) {
        try {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];

            // Fill in parameters based on type
            for (int i = 0; i < params.length; i++) {
                Class<?> paramType = params[i];

                if (paramType == boolean.class || paramType == Boolean.class) {
                    args[i] = false;
                } else if (paramType == String.class) {
                    args[i] = "";
                } else if (paramType.getName().contains("Component") ||
                        paramType.getName().contains("IChatBaseComponent") ||
                        paramType.getName().contains("chat")) {
                    // Chat component - create an empty one
                    args[i] = getDefaultValue(paramType);
                } else if (paramType == Optional.class || paramType.getName().contains("Optional")) {
                    args[i] = getDefaultValue(paramType);
                } else {
                    // Try to get default value
                    args[i] = getDefaultValue(paramType);
                }
            }

            return constructor.newInstance(args);

        } catch (Exception e) {
            // If constructor fails, return null and skip this packet
            return null;
        }
    }

    /**
     * Swallows every exception from sendChatTypePacket and logs it only with debug enabled,
     * despite its throws clause.
     */
    private void sendChatConfigPacket(Object playerConnection, Player player) throws Exception {
        try {
            sendChatTypePacket(playerConnection);
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to send chat config packet: " + e.getMessage());
            }
        }
    }

    /**
     * Called inside sendChatConfigPacket's try, so anything it threw would be logged under debug
     * and discarded.
     */
    private void sendChatTypePacket(Object playerConnection) throws Exception {
        // Currently sends nothing
    }

    /**
     * Returns zero-like values for primitives and their boxes, "" for String and an empty
     * Optional. Only the exact Component class or a name ending in .IChatBaseComponent gets a
     * built component. It tries a static empty(), then literal(""), then a static method a on a
     * nested Serializer or ChatSerializer class, fed a JSON text object. Each step runs only when
     * the one before threw. Any other type, or all three failing, gives null.
     */
    private Object getDefaultValue(Class<?> type) {
        // Return appropriate default values for different types
        if (type == boolean.class || type == Boolean.class) {
            return false;
        } else if (type == int.class || type == Integer.class) {
            return 0;
        } else if (type == long.class || type == Long.class) {
            return 0L;
        } else if (type == float.class || type == Float.class) {
            return 0.0f;
        } else if (type == double.class || type == Double.class) {
            return 0.0d;
        } else if (type == String.class) {
            return "";
        } else if (type == Optional.class) {
            return (java.util.Optional.empty());
        } else if (type.getName().equals("net.minecraft.network.chat.Component") ||
                type.getName().endsWith(".IChatBaseComponent")) {
            // For chat components, try to create an empty one
            try {
                // Try to get empty component
                Method getEmpty = type.getMethod("empty");
                if (getEmpty != null) {
                    return getEmpty.invoke(null);
                }
            } catch (Exception e1) {
                try {
                    // Try to create from literal string
                    Method literal = type.getMethod("literal", String.class);
                    if (literal != null) {
                        return literal.invoke(null, "");
                    }
                } catch (Exception e2) {
                    // Try legacy method
                    try {
                        Class<?>[] nested = type.getDeclaredClasses();
                        for (Class<?> nestedClass : nested) {
                            if (nestedClass.getSimpleName().equals("Serializer") ||
                                    nestedClass.getName().endsWith("$ChatSerializer")) {
                                Method serialize = nestedClass.getMethod("a", String.class);
                                if (serialize != null) {
                                    return serialize.invoke(null, "{\"text\":\"\"}");
                                }
                            }
                        }
                    } catch (Exception e3) {
                        // Give up
                    }
                }
            }
        }

        return null;
    }

    // ===== UTILITIES =====

    public void removePlayer(String playerName) {
        // Lets the next join send the packets to this player again.
        processedPlayers.remove(playerName);
    }

    /**
     * LOWEST priority runs this before other plugins' login handlers. The address comes from the
     * login event, since the player's socket address is not read here.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(org.bukkit.event.player.PlayerLoginEvent event) {
        if (!isEnabled)
            return;
        Player player = event.getPlayer();
        if (nettyInjector != null) {
            nettyInjector.inject(player, event.getAddress() != null ? event.getAddress().getHostAddress() : null);
        }
    }

    /**
     * MONITOR priority runs after other handlers. Cleanup happens on quit even while disabled,
     * because reload does not unregister this handler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        removePlayer(event.getPlayer().getName());
        if (nettyInjector != null) {
            nettyInjector.uninject(event.getPlayer());
        }
    }

    /**
     * Kicks clean up the same way as quits, so a kicked player is processed again when rejoining.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(org.bukkit.event.player.PlayerKickEvent event) {
        removePlayer(event.getPlayer().getName());
        if (nettyInjector != null) {
            nettyInjector.uninject(event.getPlayer());
        }
    }

    /**
     * Registers the listener again only when going from disabled to enabled on a compatible
     * server; when the plugin started disabled, reflection and the injector are set up first.
     * Disabling also clears the processed set.
     */
    public void reload() {
        // Same default as the constructor: enabled when the key is missing.
        boolean enabledInConfig = plugin.getConfig().getBoolean("anti-popup.enabled", true);

        // Covers a plugin that started disabled. isCompatibleVersion was never set, so reflection
        // and the injector are set up now.
        if (enabledInConfig && !isEnabled && !isCompatibleVersion) {
            initializeReflection();
            if (isCompatibleVersion) {
                initializeInjector();
            }
        }

        if (enabledInConfig && !isEnabled && isCompatibleVersion) {
            this.isEnabled = true;
            // The login, quit and kick handlers stayed registered while disabled; dropping them
            // first keeps them from being registered twice.
            HandlerList.unregisterAll(this);
            Bukkit.getPluginManager().registerEvents(this, plugin);
            plugin.getLogger().info("AntiPopup system enabled!");
        } else if (!enabledInConfig && isEnabled) {
            this.isEnabled = false;
            PlayerJoinEvent.getHandlerList().unregister(this);
            processedPlayers.clear();
            plugin.getLogger().info("AntiPopup system disabled!");
        }

        // Syncs the flag in every case. For example, enabling in config on an incompatible server
        // sets it true, while isEnabled() still reports false.
        this.isEnabled = enabledInConfig;
    }

    public boolean isEnabled() {
        // Reports active only when the config enables it and reflection succeeded. The raw field
        // alone can be true on an incompatible server after reload.
        return isEnabled && isCompatibleVersion;
    }

    public boolean isCompatibleVersion() {
        return isCompatibleVersion;
    }

    /**
     * Shows the raw flags rather than isEnabled(). The version prints as null when reflection
     * never ran.
     */
    public String getSystemInfo() {
        return String.format(
                "Enabled: %s | Compatible: %s | Version: %s | Players Processed: %d",
                isEnabled,
                isCompatibleVersion,
                serverVersion,
                processedPlayers.size());
    }

    /**
     * Empties the processed set without touching the injector, so each player already online is
     * sent the packets again on their next join.
     */
    public void clearCache() {
        processedPlayers.clear();
        plugin.getLogger().info("AntiPopup player cache cleared!");
    }
}
