/*
 * Turns off the server's enforce-secure-profile setting in two places: the server.properties file
 * on disk, so the change holds after a restart, and the running server object through reflection,
 * so it applies without one. ensureSecureProfileDisabled runs the file step first and the runtime
 * step second. Each step catches its own failures, so one failing does not stop the other.
 * Warnings are logged only when the plugin's debug option is on, so failures are otherwise silent.
 */
package net.ixlanor.quickchat.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.Bukkit;

public class ServerPropertiesUtils {

    public static void ensureSecureProfileDisabled(Quickchat plugin) {
        updateServerPropertiesFile(plugin);
        updateRuntimeSecureProfile(plugin);
    }

    private static void updateServerPropertiesFile(Quickchat plugin) {
        // The relative path resolves against the process's working directory, not the plugin
        // folder.
        File file = new File("server.properties");
        if (!file.exists()) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("server.properties not found! Skipping auto-configuration.");
            }
            return;
        }

        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }

            String currentValue = props.getProperty("enforce-secure-profile");
            // A missing key is treated like "true" and written out as false. Any other value, such
            // as "no", is left untouched and reported as already false.
            if (currentValue == null || "true".equalsIgnoreCase(currentValue)) {
                props.setProperty("enforce-secure-profile", "false");

                // store rewrites the whole file from the Properties map. Original comments and key
                // order are lost, and the given string becomes the header comment.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    props.store(out, "Minecraft server properties");
                }
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("Updated server.properties: enforce-secure-profile set to false.");
                }
            } else {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("server.properties check: enforce-secure-profile is already false.");
                }
            }
        } catch (Exception e) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().log(Level.WARNING, "Failed to update server.properties: " + e.getMessage());
            }
        }
    }

    private static void updateRuntimeSecureProfile(Quickchat plugin) {
        try {
            Object minecraftServer = null;

            // Obtain the underlying MinecraftServer via getServer(), falling back to the "console" field
            try {
                // getMethod finds only public methods. If none is found or the call throws, the
                // private "console" field is read instead.
                Method getServerMethod = Bukkit.getServer().getClass().getMethod("getServer");
                minecraftServer = getServerMethod.invoke(Bukkit.getServer());
            } catch (Exception ignored) {
                try {
                    Field consoleField = Bukkit.getServer().getClass().getDeclaredField("console");
                    consoleField.setAccessible(true);
                    minecraftServer = consoleField.get(Bukkit.getServer());
                } catch (Exception ignored2) {}
            }

            // Both lookups failing leaves the reference null. The runtime step stops here, but the
            // file change has already been made.
            if (minecraftServer == null) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().warning("Could not access MinecraftServer instance. Runtime update skipped.");
                }
                return;
            }

            Method setEnforceMethod = null;
            try {
                // Only the exact signature taking a primitive boolean matches.
                setEnforceMethod = minecraftServer.getClass().getMethod("setEnforceSecureProfile", boolean.class);
            } catch (NoSuchMethodException e) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().warning("Could not find setEnforceSecureProfile method. Runtime update skipped.");
                }
                return;
            }

            // This check always passes, since a lookup failure returns above.
            if (setEnforceMethod != null) {
                setEnforceMethod.invoke(minecraftServer, false);
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("Runtime update: enforce-secure-profile set to false in memory.");
                }
            }

        } catch (Exception e) {
            // Catches failures thrown by the call itself, such as InvocationTargetException, whose
            // message may be null.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().log(Level.WARNING, "Failed to update enforce-secure-profile in runtime: " + e.getMessage());
            }
        }
    }
}
