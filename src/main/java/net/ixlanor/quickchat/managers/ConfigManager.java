/*
 * Wraps the plugin's main configuration in typed getters with hard-coded defaults for chat
 * formats, text filters, event priorities, console logging and chat bubbles. The FileConfiguration
 * is captured in the constructor and replaced only by reloadConfig, which asks the plugin to
 * re-read the file and then takes the new object. Getters read the current object on each call.
 * The format maps are built fresh per call, so maps obtained before a reload keep the old values.
 */
package net.ixlanor.quickchat.managers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventPriority;

public class ConfigManager {
    private final Quickchat plugin;
    /**
     * Not final because reloadConfig swaps in the freshly loaded object.
     */
    private FileConfiguration config;

    public ConfigManager(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Copies only the direct children of default-global; a nested section comes through as a
     * ConfigurationSection value rather than flattened keys. A missing section yields an empty
     * map.
     */
    public Map<String, Object> getGlobalFormat() {
        Map<String, Object> format = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("default-global");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                format.put(key, section.get(key));
            }
        }
        return format;
    }

    /**
     * Builds a map from group name to that group's direct keys; entries under groups that are
     * plain values rather than sections are skipped.
     */
    public Map<String, Map<String, Object>> getGroupFormats() {
        Map<String, Map<String, Object>> groups = new HashMap<>();
        ConfigurationSection groupsSection = config.getConfigurationSection("groups");
        if (groupsSection != null) {
            for (String group : groupsSection.getKeys(false)) {
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(group);
                if (groupSection != null) {
                    Map<String, Object> formatData = new HashMap<>();
                    for (String key : groupSection.getKeys(false)) {
                        formatData.put(key, groupSection.get(key));
                    }
                    groups.put(group, formatData);
                }
            }
        }
        return groups;
    }

    /**
     * Fixed at true; no config key is read, and the same holds for the suffix variant below.
     */
    public boolean shouldInheritGroupColor() {
        return true;
    }

    public boolean shouldInheritSuffixColor() {
        return true;
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("settings.debug", false);
    }

    public String getString(String path, String defaultValue) {
        return config.getString(path, defaultValue);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Obtiene la prioridad de evento para un tipo específico
     * @param eventType Tipo de evento (chat, private-message, etc.)
     * @return La prioridad del evento o EventPriority.NORMAL por defecto
     */
    public EventPriority getEventPriority(String eventType) {
        // The value is uppercased, so e.g. high resolves to EventPriority.HIGH; an unknown name
        // such as urgent logs a warning and falls back to NORMAL.
        String priorityStr = config.getString("event-priority." + eventType, "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for event: " + eventType + ". Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    /**
     * Obtiene la prioridad de evento para mensajes privados
     * @return La prioridad del evento para mensajes privados o EventPriority.NORMAL por defecto
     */
    public EventPriority getPrivateMessageEventPriority() {
        // Reads the same key as getEventPriority("private-message"), with the same fallback but a
        // different warning text.
        String priorityStr = config.getString("event-priority.private-message", "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for private messages. Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    public boolean isReduceRepeatedCharactersEnabled() {
        return config.getBoolean("text-filters.reduce-repeated-characters", true);
    }

    /**
     * Returned as configured with default 3; no range check is applied here, and the same holds
     * for the uppercase threshold and minimum length below.
     */
    public int getMaxRepeatedCharacters() {
        return config.getInt("text-filters.max-repeated-characters", 3);
    }

    public boolean isConvertUppercaseEnabled() {
        return config.getBoolean("text-filters.convert-uppercase", true);
    }

    public int getUppercaseThresholdPercentage() {
        return config.getInt("text-filters.uppercase-threshold-percentage", 80);
    }

    public int getMinUppercaseMessageLength() {
        return config.getInt("text-filters.min-uppercase-message-length", 4);
    }

    public String getConsoleLogFormat() {
        // The default mixes %...% placeholders with a {message} token; none are substituted here.
        return config.getString("console-log-format", "[CHATLOG]%luckperms_prefix%%player_name%: {message}");
    }

    public boolean isChatBubblesEnabled() {
        return config.getBoolean("chat-bubbles.enabled", true);
    }

    public int getChatBubbleDuration() {
        return config.getInt("chat-bubbles.duration-seconds", 5);
    }

    public double getChatBubbleHeightOffset() {
        return config.getDouble("chat-bubbles.height-offset", 2.2);
    }

    public String getChatBubbleFormat() {
        return config.getString("chat-bubbles.format", "&f{message}");
    }

    public String getChatBubbleBackgroundColor() {
        // Returned as a plain string; parsing the color is left to the caller.
        return config.getString("chat-bubbles.background-color", "#80000000");
    }

    public int getChatBubbleLineWidth() {
        return config.getInt("chat-bubbles.line-width", 30);
    }

    public float getChatBubbleViewDistance() {
        // The config double is narrowed to float; the default is 0.5.
        return (float) config.getDouble("chat-bubbles.view-distance", 0.5);
    }
}
