package net.ixlanor.quickchat.managers;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Command replies from messages.yml. Keys missing from the file on disk are taken from the copy
 * bundled in the jar.
 */
public class MessageManager {

    private final Quickchat plugin;
    private FileConfiguration messages;

    public MessageManager(Quickchat plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // The bundled file is copied only when missing, so edits are never overwritten.
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);

        InputStream bundled = plugin.getResource("messages.yml");
        if (bundled != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
    }

    /**
     * Returns the colourized message, never null. Colours are translated on every call rather than
     * at load time, so hex support is known by then. When a key is missing, the key itself is
     * shown, colourized, like the other managers do.
     */
    public String getMessage(String key) {
        String message = messages.getString(key);
        if (message == null) return ColorUtils.colorize(key);
        return ColorUtils.colorize(message);
    }
}
