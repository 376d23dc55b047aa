/*
 * Keeps each player's chat-off and private-messages-off flags in memory by UUID, and loads a YAML
 * settings file whose message texts are read through getConfig. Each toggle flips one flag, keeps
 * the other, saves the new value to the storage provider, then publishes both flags over Redis
 * when a Redis manager exists.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerSettingsManager {
    private final Quickchat plugin;
    /**
     * Only true values are stored, so a missing key reads as false through getOrDefault and means
     * the feature is on for that player.
     */
    private final Map<UUID, Boolean> chatDisabledUsers = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> pmsDisabledUsers = new ConcurrentHashMap<>();
    private File settingsFile;
    private FileConfiguration settingsConfig;

    public PlayerSettingsManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        settingsFile = new File(plugin.getDataFolder(), "chat-mute/player_settings.yml");
        // The bundled default is copied only when the file is missing, so an existing file with
        // edits is kept; mkdirs creates the chat-mute folder first.
        if (!settingsFile.exists()) {
            // Create directories if they don't exist
            settingsFile.getParentFile().mkdirs();
            plugin.saveResource("chat-mute/player_settings.yml", false);
        }
        // reload replaces settingsConfig with a fresh read of the file but leaves the in-memory
        // player maps untouched.
        settingsConfig = YamlConfiguration.loadConfiguration(settingsFile);
    }

    public void reload() {
        loadConfig();
    }

    public FileConfiguration getConfig() {
        return settingsConfig;
    }

    // Establece el estado de un jugador en memoria
    public void setPlayerSettings(UUID uuid, boolean chatDisabled, boolean pmsDisabled) {
        // False removes the key instead of storing false, keeping each map limited to players
        // whose flag is on.
        if (chatDisabled) {
            chatDisabledUsers.put(uuid, true);
        } else {
            chatDisabledUsers.remove(uuid);
        }
        
        if (pmsDisabled) {
            pmsDisabledUsers.put(uuid, true);
        } else {
            pmsDisabledUsers.remove(uuid);
        }
    }

    // Elimina los datos en memoria de un jugador
    public void removePlayer(UUID uuid) {
        chatDisabledUsers.remove(uuid);
        pmsDisabledUsers.remove(uuid);
    }

    public boolean isChatDisabled(UUID uuid) {
        return chatDisabledUsers.getOrDefault(uuid, false);
    }

    public boolean isPmsDisabled(UUID uuid) {
        return pmsDisabledUsers.getOrDefault(uuid, false);
    }

    public void toggleChatDisabled(UUID uuid) {
        // Both flags are read before writing so the unchanged one is republished as is; e.g. chat
        // off and PMs on becomes chat on, and Redis gets (false, false).
        boolean newChatDisabled = !isChatDisabled(uuid);
        boolean pmsDisabled = isPmsDisabled(uuid);
        
        setPlayerSettings(uuid, newChatDisabled, pmsDisabled);
        // Only the changed flag goes to storage, while Redis receives both.
        plugin.getStorageProvider().saveChatDisabled(uuid, newChatDisabled);

        // Publicar cambio en Redis para otros servidores
        publishRedisSettingsUpdate(uuid, newChatDisabled, pmsDisabled);
    }

    public void togglePmsDisabled(UUID uuid) {
        boolean chatDisabled = isChatDisabled(uuid);
        boolean newPmsDisabled = !isPmsDisabled(uuid);
        
        setPlayerSettings(uuid, chatDisabled, newPmsDisabled);
        plugin.getStorageProvider().savePmsDisabled(uuid, newPmsDisabled);

        // Publicar cambio en Redis para otros servidores
        publishRedisSettingsUpdate(uuid, chatDisabled, newPmsDisabled);
    }

    /**
     * Publica el estado de configuración del jugador a Redis.
     * @param uuid UUID del jugador
     * @param chatDisabled Estado de chat silenciado
     * @param pmsDisabled Estado de PMs silenciados
     */
    private void publishRedisSettingsUpdate(UUID uuid, boolean chatDisabled, boolean pmsDisabled) {
        // A null UUID or absent Redis manager skips only the publish; memory and storage have
        // already changed.
        if (uuid == null) return;
        if (plugin.getRedisManager() != null) {
            plugin.getRedisManager().publishPlayerSettings(uuid.toString(), chatDisabled, pmsDisabled);
        }
    }
}
