/*
 * Runs a player's chat message through two stages that callers use in order. preProcess decides
 * whether the message is diverted to staff chat or blocked. processAndSend then shrinks the
 * recipient set by world, applies text filters, colors, mentions and the player's chat color, and
 * spawns a chat bubble. It formats the result into a component, delivers it to each remaining
 * recipient who has chat on and is not ignoring the sender, logs it to the console, forwards it to
 * the Discord hook and publishes it over Redis when cross-server chat is on.
 */
package net.ixlanor.quickchat.listeners;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.WorldChatManager;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChatProcessor {
    
    private final Quickchat plugin;
    
    public ChatProcessor(Quickchat plugin) {
        this.plugin = plugin;
    }
    

    
    /**
     * shouldCancel tells the caller to cancel the original chat event, and shouldProcess tells it
     * to go on to processAndSend. Every result preProcess builds has shouldCancel set to true.
     */
    public static class PreProcessResult {
        public final boolean shouldCancel;
        public final boolean shouldProcess;
        
        public PreProcessResult(boolean shouldCancel, boolean shouldProcess) {
            this.shouldCancel = shouldCancel;
            this.shouldProcess = shouldProcess;
        }
    }
    
    /**
     * Checks run in a fixed order: staff-chat toggle, then the global mute unless the sender has
     * the bypass permission, then whether the sender has turned off their own chat. The first
     * match returns (true, false). Only a message that passes all three gets (true, true).
     */
    @SuppressWarnings("deprecation")
    public PreProcessResult preProcess(Player player, String originalMessage) {
        // Staff chat is not global chat, so a global mute does not hold it back.
        if (plugin.getStaffChatManager() != null && plugin.getStaffChatManager().isStaffChatToggled(player)) {
            plugin.getStaffChatManager().sendStaffMessage(player, originalMessage);
            return new PreProcessResult(true, false);
        }
        
        if (plugin.getChatManager().isGlobalChatMuted() && !player.hasPermission("quickchat.bypass.mutechat")) {
            String mutedMessage = plugin.getChatManager().getMessage("message", "&c&l[CHAT] &cGlobal chat is currently muted.");
            // A blank configured message suppresses the notice, but the chat is still blocked.
            if (mutedMessage != null && !mutedMessage.trim().isEmpty()) {
                player.sendMessage(ColorUtils.colorize(mutedMessage));
            }
            return new PreProcessResult(true, false);
        }
        
        if (plugin.getPlayerSettingsManager() != null && plugin.getPlayerSettingsManager().isChatDisabled(player.getUniqueId())) {
            String disabledMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.cannot-send-chat-disabled", "&cYou cannot send messages because you have global chat disabled.");
            if (disabledMessage != null && !disabledMessage.trim().isEmpty()) {
                // The prefix defaults to an empty string, so the notice is sent bare when no
                // prefix is configured.
                String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                player.sendMessage(ColorUtils.colorize(prefix + disabledMessage));
            }
            return new PreProcessResult(true, false);
        }
        
        // The original event is always cancelled; the message is delivered by processAndSend
        return new PreProcessResult(true, true);
    }
    

    
    @SuppressWarnings("UnusedAssignment")
    public void processAndSend(final Player player, final String message, final Collection<? extends Player> recipients) {
        // Removes entries from the recipients collection in place, so the delivery loop below only
        // sees the players who remain. When world chat is enabled, the collection passed in must
        // support Iterator.remove.
        filterRecipientsByWorld(player, recipients);
        
        String processedMessage = message;
        // One permission skips both filters. Repeated-character reduction runs first, so the
        // uppercase check sees the already shortened text.
        if (!player.hasPermission("quickchat.bypass.textfilters")) {
            if (plugin.getConfigManager().isReduceRepeatedCharactersEnabled()) {
                int maxRepeated = plugin.getConfigManager().getMaxRepeatedCharacters();
                processedMessage = ColorUtils.reduceRepeatedCharacters(processedMessage, maxRepeated);
            }
            
            if (plugin.getConfigManager().isConvertUppercaseEnabled()) {
                int minLength = plugin.getConfigManager().getMinUppercaseMessageLength();
                processedMessage = ColorUtils.convertUppercase(processedMessage, plugin.getConfigManager().getUppercaseThresholdPercentage(), minLength);
            }
        }
        
        // Falls back to an empty list when no chat item manager is loaded. Both coloring paths
        // below receive the list.
        List customChatItems = plugin.getChatItemManager() != null 
                ? plugin.getChatItemManager().getAllPlaceholders() 
                : Collections.emptyList();
        
        String coloredMessage;
        // Players with quickchat.colors get their color codes translated. For everyone else the
        // codes are stripped.
        if (player.hasPermission("quickchat.colors")) {
            coloredMessage = ColorUtils.colorize(processedMessage, customChatItems);
        } else {
            coloredMessage = ColorUtils.stripUnparsedColors(processedMessage, customChatItems);
        }
        
        String messageWithMentions = coloredMessage;
        if (plugin.getMentionsManager() != null) {
            messageWithMentions = plugin.getMentionsManager().processMentions(player, coloredMessage);
        }
        
        // Worked example for the two forms below. With styles "&l" and message "hi", a color
        // string of "&b>> %message%" gives "&b>> &lhi", and a plain "&a" gives "&a&lhi". Styles
        // are appended in the set's iteration order.
        if (plugin.getChatColorManager() != null) {
            String chatColor = plugin.getChatColorManager().getPlayerColor(player);
            if (chatColor != null && !chatColor.isEmpty()) {
                Set<String> playerStyles = plugin.getChatColorManager().getPlayerStyles(player);
                StringBuilder activeStylesBuilder = new StringBuilder();
                for (String stylePrefix : playerStyles) {
                    activeStylesBuilder.append(stylePrefix);
                }
                String activeStyles = activeStylesBuilder.toString();
                
                if (chatColor.contains("%message%")) {
                    messageWithMentions = chatColor.replace("%message%", activeStyles + messageWithMentions);
                } else {
                    messageWithMentions = chatColor + activeStyles + messageWithMentions;
                }
            }
        }
        
        // The bubble is spawned with the fully decorated text before formatting. It appears even
        // if formatting later returns null.
        if (plugin.getChatBubbleManager() != null) {
            plugin.getChatBubbleManager().spawnBubble(player, messageWithMentions);
        }
        
        final RedisManager redisManager = plugin.getRedisManager();
        final boolean shouldPublishCrossServer = redisManager != null 
                && redisManager.isEnabled() 
                && redisManager.isCrossServerChat();
        
        TextComponent formattedMessage = plugin.getFormatManager().formatChatMessage(player, messageWithMentions);
        // A null component stops everything after this point. No player, console, Discord or Redis
        // output is produced.
        if (formattedMessage == null) {
            return;
        }
        
        for (Player recipient : recipients) {
            // A recipient who has turned chat off is skipped unless the sender, not the recipient,
            // holds the mutechat bypass permission.
            if ((plugin.getPlayerSettingsManager() != null && 
                plugin.getPlayerSettingsManager().isChatDisabled(recipient.getUniqueId())) && 
                !player.hasPermission("quickchat.bypass.mutechat")) {
                continue;
            }
            
            // isIgnored is asked whether this recipient ignores the sender. Ignored messages are
            // dropped silently.
            if (!plugin.getIgnoreManager().isIgnored(recipient, player)) {
                ColorUtils.sendMessageWithSender(recipient, player.getUniqueId(), formattedMessage);
            }
        }
        
        // The console line starts from the configured format, with {message} replaced by the
        // decorated message.
        String consoleFormat = plugin.getConfigManager().getConsoleLogFormat();
        String consoleMessage = formatConsoleMessage(player, messageWithMentions, consoleFormat);
        
        Bukkit.getConsoleSender().sendMessage(ColorUtils.colorize(consoleMessage));
        
        if (plugin.getDiscordSRVHook() != null) {
            // Discord receives the decorated message passed through colorize once more, not the
            // formatted component.
            String discordMessage = ColorUtils.colorize(messageWithMentions);
            plugin.getDiscordSRVHook().sendChatMessage(player, discordMessage);
        }
        
        if (shouldPublishCrossServer) {
            // Redis receives two forms of the message: the formatted component serialized to JSON,
            // and coloredMessage, which is the text before mentions and the chat color were
            // applied.
            String jsonMessage = ComponentSerializer.toString(formattedMessage);
            
            redisManager.publishPublicChat(
                player.getName(),
                player.getUniqueId().toString(),
                jsonMessage,
                coloredMessage
            );
        }
    }
    

    
    /**
     * World names are lowercased with Locale.ROOT before comparison. If the sender's world is
     * isolated, only recipients in that same world stay. Otherwise, recipients standing in
     * isolated worlds are removed unless one-way mode is on. Example: sender in "world", recipient
     * in isolated "Nether". The recipient is removed normally, but kept in one-way mode.
     */
    private void filterRecipientsByWorld(Player sender, Collection<? extends Player> recipients) {
        WorldChatManager worldChatManager = plugin.getWorldChatManager();
        if (worldChatManager == null || !worldChatManager.isEnabled()) {
            return;
        }
        
        if (sender.hasPermission("quickchat.bypass.worldisolation")) {
            return;
        }
        
        String senderWorld = sender.getWorld().getName().toLowerCase(java.util.Locale.ROOT);
        boolean senderWorldIsolated = worldChatManager.isIsolatedWorld(senderWorld);
        boolean oneWayMode = worldChatManager.isOneWayMode();
        
        Iterator<? extends Player> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Player recipient = iterator.next();
            
            // The sender is never removed, so they always see their own message.
            if (recipient.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }
            
            String recipientWorld = recipient.getWorld().getName().toLowerCase(java.util.Locale.ROOT);
            
            if (senderWorldIsolated) {
                if (!recipientWorld.equals(senderWorld)) {
                    iterator.remove();
                }
            } else if (!oneWayMode && worldChatManager.isIsolatedWorld(recipientWorld)) {
                // In one-way mode, players in isolated worlds still see chat from other worlds
                iterator.remove();
            }
        }
    }
    
    /**
     * {message} is substituted first, then PlaceholderAPI runs if it is enabled. %player_name% and
     * %player_displayname% are replaced last, so those two resolve even without PlaceholderAPI.
     */
    private String formatConsoleMessage(Player player, String message, String format) {
        String parsed = format.replace("{message}", message);
        
        if (plugin.isPlaceholderApiEnabled()) {
            parsed = PlaceholderAPI.setPlaceholders(player, parsed);
        }
        
        parsed = parsed.replace("%player_name%", player.getName())
                        .replace("%player_displayname%", player.getDisplayName());
        
        return parsed;
    }
}
