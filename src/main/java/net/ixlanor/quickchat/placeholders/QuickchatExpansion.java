/*
 * Answers PlaceholderAPI requests by reading a player's chat and private message flags from the
 * plugin's PlayerSettingsManager and turning them into colourized status text from that manager's
 * config. Identity and version come from the plugin description, so they follow plugin.yml.
 */
package net.ixlanor.quickchat.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.PlayerSettingsManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion: %quickchat_chat_status% and %quickchat_msg_status%, with the
 * status-enabled / status-disabled texts of player_settings.yml.
 */
public class QuickchatExpansion extends PlaceholderExpansion {
    
    private final Quickchat plugin;
    
    public QuickchatExpansion(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getIdentifier() {
        return "quickchat";
    }
    
    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }
    
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Kept across a PlaceholderAPI reload, since the expansion is registered only on enable.
        return true;
    }
    
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        PlayerSettingsManager settings = plugin.getPlayerSettingsManager();
        // Without a player there is no setting to read, so an empty string is returned instead of
        // leaving the placeholder unreplaced.
        if (player == null) {
            return "";
        }
        
        // As in the settings menu, "enabled" means the setting is not disabled.
        boolean enabled;
        // Parameters match case-insensitively, so %quickchat_CHAT_STATUS% works like
        // %quickchat_chat_status%.
        if (params.equalsIgnoreCase("chat_status")) {
            enabled = !settings.isChatDisabled(player.getUniqueId());
        } else if (params.equalsIgnoreCase("msg_status")) {
            enabled = !settings.isPmsDisabled(player.getUniqueId());
        } else {
            // Returning null tells PlaceholderAPI the parameter is unknown, so for example
            // %quickchat_foo% stays as typed.
            return null;
        }
        
        // The built-in texts apply only when the key is missing from the settings config.
        String statusTxt = enabled ? 
                settings.getConfig().getString("status-enabled", "&aActivado") : 
                settings.getConfig().getString("status-disabled", "&cDesactivado");
        return ColorUtils.colorize(statusTxt);
    }
}
