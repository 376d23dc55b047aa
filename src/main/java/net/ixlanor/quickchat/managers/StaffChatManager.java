/*
 * Tracks which players have staff chat toggled on, and delivers staff messages to the console, to
 * every online player with the quickchat.staffchat permission and, when enabled, to other servers
 * through Redis. Each message first goes through a cancellable StaffChatMessageEvent. The event's
 * possibly edited text is then put into the configured format, and placeholders and colors are
 * applied afterwards. The toggle set lives only in memory, so removePlayer is the way to drop
 * entries for players who leave.
 */
package net.ixlanor.quickchat.managers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.StaffChatMessageEvent;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StaffChatManager {

    private final Quickchat plugin;
    /**
     * UUIDs of players whose staff-chat toggle is on; being a HashSet, it holds each player at
     * most once and keeps no order.
     */
    private final Set<UUID> staffChatToggled;

    public StaffChatManager(Quickchat plugin) {
        this.plugin = plugin;
        this.staffChatToggled = new HashSet<>();
    }

    /**
     * Flips the player's membership in the set and returns the new state, so true means the toggle
     * is now on.
     */
    public boolean toggleStaffChat(Player player) {
        if (this.staffChatToggled.contains(player.getUniqueId())) {
            this.staffChatToggled.remove(player.getUniqueId());
            return false;
        } else {
            this.staffChatToggled.add(player.getUniqueId());
            return true;
        }
    }

    public boolean isStaffChatToggled(Player player) {
        return this.staffChatToggled.contains(player.getUniqueId());
    }

    public void removePlayer(UUID playerUuid) {
        this.staffChatToggled.remove(playerUuid);
    }

    public void sendStaffMessage(Player player, String message) {
        // A missing key counts as enabled; when it is disabled only the sender is told, and no
        // event is fired or message sent.
        if (!plugin.getConfig().getBoolean("staffchat.enabled", true)) {
            player.sendMessage(ColorUtils.colorize("&cEl StaffChat está deshabilitado en la configuración."));
            return;
        }

        StaffChatMessageEvent event = new StaffChatMessageEvent(player, message);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            return;
        }

        // Read back from the event so that listeners which rewrote the text take effect.
        String finalMessageText = event.getMessage();
        // The message text is inserted before the name is, and PlaceholderAPI and color codes are
        // applied afterwards to the whole assembled line.
        String format = plugin.getConfig().getString("staffchat.format", "&8[&cStaff&8] &c%player_name%: &f{message}")
                .replace("{message}", finalMessageText)
                .replace("%player_name%", player.getName());

        if (plugin.isPlaceholderApiEnabled()) {
            format = PlaceholderAPI.setPlaceholders(player, format);
        }

        String finalMessage = ColorUtils.colorize(format);

        // The console receives the same colorized line as the permitted players.
        Bukkit.getConsoleSender().sendMessage(finalMessage);

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("quickchat.staffchat")) {
                online.sendMessage(finalMessage);
            }
        }

        // Other servers receive the uncolored format and colorize it themselves
        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isEnabled() && redis.isCrossServerStaffChat()) {
            redis.publishStaffChat(player.getName(), player.getUniqueId().toString(), format);
        }

        // The debug log records the event-adjusted text rather than the formatted line.
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[StaffChat Debug] " + player.getName() + " envió: " + finalMessageText);
        }
    }
}
