/*
 * Loads world-isolation.yml from the plugin data folder, copying the bundled default when the file
 * is absent, and exposes its settings: an on/off flag, whether private messages are blocked, a
 * one-way or two-way isolation mode, and a set of isolated world names. World names are stored and
 * looked up in lowercase under Locale.ROOT, so matching ignores case. reload rereads the file and
 * rebuilds every value from scratch.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WorldChatManager {

    private final Quickchat plugin;
    private boolean enabled;
    /**
     * Lowercased world names; the set stays empty while the feature is disabled, so
     * isIsolatedWorld then returns false for every world.
     */
    private final Set<String> isolatedWorlds;
    private boolean blockPrivateMessages;
    private IsolationMode isolationMode;
    private File configFile;
    private FileConfiguration config;

    public WorldChatManager(Quickchat plugin) {
        this.plugin = plugin;
        this.isolatedWorlds = new HashSet<>();
        loadConfig();
    }

    private void loadConfig() {
        this.configFile = new File(plugin.getDataFolder(), "world-isolation.yml");
        if (!this.configFile.exists()) {
            plugin.saveResource("world-isolation.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(this.configFile);
        applyConfig();
    }

    private void applyConfig() {
        this.enabled = config.getBoolean("enabled", false);
        this.blockPrivateMessages = config.getBoolean("block-private-messages", true);

        String modeStr = config.getString("isolation-mode", "two-way");
        // Only the text one-way, in any case, selects ONE_WAY; for example "ONE-WAY" gives
        // ONE_WAY, while "oneway" or any other value falls back to TWO_WAY.
        this.isolationMode = "one-way".equalsIgnoreCase(modeStr) 
                ? IsolationMode.ONE_WAY 
                : IsolationMode.TWO_WAY;

        // Cleared before refilling so that a reload drops worlds removed from the file.
        this.isolatedWorlds.clear();
        if (enabled) {
            List<String> worldList = config.getStringList("isolated-worlds");
            for (String worldName : worldList) {
                // Null and empty list entries are skipped.
                if (worldName != null && !worldName.isEmpty()) {
                    this.isolatedWorlds.add(worldName.toLowerCase(Locale.ROOT));
                }
            }

            // This runs from the constructor, so the plugin's config manager must already exist
            // when this class is built.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[WorldIsolation] Habilitado con " + isolatedWorlds.size() 
                        + " mundos aislados (modo: " + isolationMode + "): " + isolatedWorlds);
            }
        }
    }

    public void reload() {
        loadConfig();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The name must not be null; lowercasing it the same way as the stored names means
     * "World_Nether" matches a listed "world_nether".
     */
    public boolean isIsolatedWorld(String worldName) {
        return isolatedWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public boolean blockPrivateMessages() {
        return blockPrivateMessages;
    }

    public boolean isOneWayMode() {
        return isolationMode == IsolationMode.ONE_WAY;
    }

    public IsolationMode getIsolationMode() {
        return isolationMode;
    }

    public int getIsolatedWorldCount() {
        return isolatedWorlds.size();
    }

    /**
     * Reads any text path from the same file, falling back to defaultValue when the key is missing
     * or the file was never loaded.
     */
    public String getMessage(String path, String defaultValue) {
        if (config == null) return defaultValue;
        return config.getString(path, defaultValue);
    }

    public enum IsolationMode {
        TWO_WAY,
        ONE_WAY,
    }
}
