package net.ixlanor.quickchat.managers;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Manager for mentions functionality
 * Handles detection, validation, and notifications for player mentions
 */
public class MentionsManager {

    private final Quickchat plugin;
    private boolean enabled;
    private String mentionFormat; // legacy o string compuesto
    private String symbol;
    private String actionbarMessage;
    private boolean soundEnabled;
    private Sound sound;
    private float soundVolume;
    private float soundPitch;

    public MentionsManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Reload mentions configuration
     */
    public void reload() {
        loadConfig();
    }

    /**
     * Load configuration from config file
     */
    private void loadConfig() {
        // Basic settings
        enabled = plugin.getConfig().getBoolean("mentions.enabled", true);
        // An empty symbol is allowed; it makes processMentions treat the whole trimmed message as
        // a possible player name instead of scanning for symbol-prefixed tokens.
        symbol = plugin.getConfig().getString("mentions.symbol", "@");
        // A "mentions.format" key takes precedence over the legacy "mentions.color" and is used as
        // given, so it must carry its own symbol and colors; %player_name% in it is later replaced
        // by the mentioned player's name.
        if (plugin.getConfig().contains("mentions.format")) {
            // Si hay format completo, usarlo tal cual (ya incluye símbolo y color)
            mentionFormat = plugin.getConfig().getString("mentions.format", "&a&l" + symbol + "%player_name%");
        } else {
            // legacy: mantener compatibilidad
            String colorCode = plugin.getConfig().getString("mentions.color", "&a&l");
            // Legacy form, e.g. color "&a&l" and symbol "@" give "&a&l@%player_name%".
            mentionFormat = colorCode + symbol + "%player_name%";
        }
        actionbarMessage = plugin.getConfig().getString("mentions.actionbar",
                "&e&lYou were mentioned by %player_name%!");

        // Sound configuration (allow legacy & fallback)
        soundEnabled = plugin.getConfig().getBoolean("mentions.sound.enabled", true);
        if (soundEnabled) {
            String soundName = plugin.getConfig().getString("mentions.sound.name", "BLOCK_NOTE_BLOCK_PLING");
            // Sound.valueOf is case-sensitive here; the configured name is not upper-cased before
            // lookup.
            try {
                sound = Sound.valueOf(soundName);
            } catch (IllegalArgumentException ex) {
                // Fallback to legacy sound name for older servers
                if (soundName.equals("BLOCK_NOTE_BLOCK_PLING")) {
                    try {
                        sound = Sound.valueOf("NOTE_PLING");
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("Using legacy sound NOTE_PLING instead of BLOCK_NOTE_BLOCK_PLING.");
                        }
                    } catch (IllegalArgumentException ex2) {
                        sound = null;
                        soundEnabled = false;
                        plugin.getLogger().warning("Invalid sound name for mentions: " + soundName + " (and fallback failed)");
                    }
                } else {
                    plugin.getLogger().warning("Invalid sound name for mentions: " + soundName);
                    sound = null;
                    soundEnabled = false;
                }
            }
            // Volume and pitch are read only while sound is enabled; otherwise they keep earlier
            // values, which notifyPlayer never uses because it checks soundEnabled first.
            soundVolume = (float) plugin.getConfig().getDouble("mentions.sound.volume", 1.0);
            soundPitch = (float) plugin.getConfig().getDouble("mentions.sound.pitch", 2.0);
        }
    }

    /**
     * Process mentions in a message
     * @param sender The player sending the message
     * @param message The message content
     * @return The processed message with mentions highlighted
     */
    public String processMentions(Player sender, String message) {
        // When disabled, the message is returned unchanged and nobody is notified.
        if (!enabled) {
            return message;
        }

        // Si no contiene el símbolo y NO estamos en modo símbolo vacío (detección por nombre exacto fallback) => salida rápida
        if (!message.contains(symbol) && !symbol.isEmpty()) {
            return message; // no mentions quick exit
        }

        String processed = message;
        // Computed once per message and appended after every mention, so the text after a
        // highlighted name returns to the sender's chat color and styles. Translated here so that
        // the colors found before a later mention are this reset, not the earlier mention's.
        String playerColor = ColorUtils.colorize(getRestoreColor(sender));

        // If the configured mention symbol is empty, treat the entire message as a potential username-only mention
        if (symbol.isEmpty()) {
            // The whole trimmed message must be exactly an online player's name; mentioning
            // yourself is ignored.
            Player mentionedExact = Bukkit.getPlayerExact(message.trim());
            if (mentionedExact != null && !mentionedExact.equals(sender)) {
                notifyPlayer(mentionedExact, sender);
                // The message is replaced entirely by the highlighted name, followed by the
                // sender's color and any codes active at the end of the original text.
                String after = ChatColor.getLastColors(processed);
                String restore = playerColor + after;
                String coloredName = mentionFormat.replace("%player_name%", mentionedExact.getName());
                String coloredMention = ColorUtils.colorize(coloredName);
                processed = coloredMention + restore;
            }
            return processed;
        }

        // Tokens are used only to find names; replacement runs on the full message, so original
        // spacing is kept.
        String[] tokens = message.split("\\s+");
        // Each player is notified and highlighted at most once per message, even if named several
        // times.
        java.util.Set<java.util.UUID> processedMentions = new java.util.HashSet<>();
        String symLower = symbol.toLowerCase();

        for (String token : tokens) {
            if (!token.toLowerCase().startsWith(symLower)) continue;

            // Everything after the symbol, e.g. "@Steve!!" gives "Steve!!" before trailing
            // punctuation is stripped.
            String username = token.substring(symbol.length());

            // Quitar puntuación final sin romper posibles símbolos previos
            username = username.replaceAll("[^a-zA-Z0-9_]+$", "");
            if (username.isEmpty()) continue;

            Player mentioned = Bukkit.getPlayerExact(username);
            if (mentioned != null && !mentioned.equals(sender) && processedMentions.add(mentioned.getUniqueId())) {
                notifyPlayer(mentioned, sender);

                // Reemplazar todas las apariciones exactas (case-insensitive)
                Pattern p = Pattern.compile("(?i)" + Pattern.quote(symbol) + Pattern.quote(mentioned.getName()) + "(?![A-Za-z0-9_])");
                Matcher m = p.matcher(processed);
                // StringBuffer is the type the appendReplacement/appendTail pair accepts.
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    // Colors in effect just before this occurrence are restored after it, so a
                    // mention inside colored text does not lose that color.
                    String after = ChatColor.getLastColors(processed.substring(0, m.start()));
                    String restore = playerColor + after;
                    String coloredName = mentionFormat.replace("%player_name%", mentioned.getName());
                    String coloredMention = ColorUtils.colorize(coloredName);
                    // quoteReplacement keeps any '$' or '\' in the colored text from being read as
                    // group references.
                    m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(coloredMention + restore));
                }
                m.appendTail(sb);
                processed = sb.toString();
            }
        }

        return processed;
    }

    /**
     * Obtiene el color a usar al restaurar después de una mención.
     * Usa el chat_color del grupo, o el color de chat personalizado del jugador si lo tiene.
     */
    private String getRestoreColor(Player sender) {
        // Starts with a reset so the mention's own color and styles do not leak into the text that
        // follows.
        String result = "&r";
        // Usar FormatManager para obtener el baseChatColor exacto
        if (plugin.getFormatManager() != null) {
            String baseChatColor = plugin.getFormatManager().getBaseChatColor(sender);
            // A base color that still contains %message% is a template, not a color code, so it is
            // skipped.
            if (baseChatColor != null && !baseChatColor.isEmpty() && !baseChatColor.contains("%message%")) {
                result += baseChatColor;
            }
        }
        // Si el jugador tiene un color de chat personalizado, usarlo y sus estilos
        if (plugin.getChatColorManager() != null) {
            String customColor = plugin.getChatColorManager().getPlayerColor(sender);
            if (customColor != null && !customColor.isEmpty()) {
                // A custom player color replaces the base chat color; a template-style custom
                // color falls back to a plain reset.
                if (customColor.contains("%message%")) {
                    result = "&r";
                } else {
                    result = "&r" + customColor;
                }
                // Añadir estilos (bold, italic, etc)
                for (String style : plugin.getChatColorManager().getPlayerStyles(sender)) {
                    // Styles are appended after the color because a legacy color code clears any
                    // earlier styles.
                    result += style;
                }
            }
        }
        return result;
    }

    /**
     * Notify a player they were mentioned
     * @param mentioned The mentioned player
     * @param sender The player who mentioned them
     */
    private void notifyPlayer(Player mentioned, Player sender) {
        // Play sound
        if (soundEnabled && sound != null) {
            // Player.playSound plays only for that player, at their own location.
            mentioned.playSound(mentioned.getLocation(), sound, soundVolume, soundPitch);
        }

        // Show actionbar notification
        if (actionbarMessage != null && !actionbarMessage.isEmpty()) {
            // In the actionbar, %player_name% is the sender's name, whereas in the mention format
            // it is the mentioned player's name.
            String processedActionbar = actionbarMessage.replace("%player_name%", sender.getName());
            ColorUtils.sendActionbar(mentioned, processedActionbar);
        }
    }

    /**
     * Notify a player they were mentioned from another server (no color processing)
     */
    private void notifyPlayerCrossServer(Player mentioned, String senderName) {
        // Play sound
        if (soundEnabled && sound != null) {
            mentioned.playSound(mentioned.getLocation(), sound, soundVolume, soundPitch);
        }

        // Show actionbar notification
        if (actionbarMessage != null && !actionbarMessage.isEmpty()) {
            String processedActionbar = actionbarMessage.replace("%player_name%", senderName);
            ColorUtils.sendActionbar(mentioned, processedActionbar);
        }
    }

    /**
     * Process mentions from a cross-server message (Redis).
     * No coloring is applied.
     * Mentioned players receive sound + actionbar notification only.
     * @param message The raw message containing potential mentions
     * @param senderName The name of the sender
     */
    public void processCrossServerMentions(String message, String senderName) {
        if (!enabled) return;
        if (message == null || message.isEmpty()) return;

        if (symbol.isEmpty()) {
            // With empty symbol, treat whole message as a username
            Player mentioned = Bukkit.getPlayerExact(message.trim());
            // The sender is on another server, so there is no Player object; self-mentions are
            // detected by comparing names case-insensitively.
            if (mentioned != null && !mentioned.getName().equalsIgnoreCase(senderName)) {
                notifyPlayerCrossServer(mentioned, senderName);
            }
            return;
        }

        // Same token rules as processMentions, but the message is not modified; only sound and
        // actionbar notifications are sent.
        String[] tokens = message.split("\\s+");
        String symLower = symbol.toLowerCase();
        java.util.Set<java.util.UUID> processedMentions = new java.util.HashSet<>();

        for (String token : tokens) {
            if (!token.toLowerCase().startsWith(symLower)) continue;

            String username = token.substring(symbol.length());
            username = username.replaceAll("[^a-zA-Z0-9_]+$", "");
            if (username.isEmpty()) continue;

            Player mentioned = Bukkit.getPlayerExact(username);
            if (mentioned != null && !mentioned.getName().equalsIgnoreCase(senderName)
                    && processedMentions.add(mentioned.getUniqueId())) {
                notifyPlayerCrossServer(mentioned, senderName);
            }
        }
    }
}
