/*
 * Turns a player's chat line into formatted output built from per-group format maps that are read
 * from the config manager and keyed by the sender's primary LuckPerms group. loadFormats lays each
 * group's keys over the global keys and caches the result, and every formatting call reads that
 * cache through getFormatForGroup. formatChatMessage builds a component tree of variables-extras,
 * prefix, name, suffix and message pieces, each with optional tooltip and click action.
 * formatChatMessageLegacy builds the same text as one plain string without hover or click.
 * Placeholder expansion and optional group-colour inheritance on name and suffix run before any
 * piece is built.
 */
package net.ixlanor.quickchat.managers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Builds chat output from the cached format maps, so loadFormats must have run, which the
 * constructor does, before any format call, and it must run again after the config changes.
 */
@SuppressWarnings("deprecation")
public class FormatManager {
    private final Quickchat plugin;
    /**
     * Base format map, returned unchanged for groups that have no entry of their own in the cache.
     */
    private Map<String, Object> globalFormat;
    /**
     * Raw per-group overrides; only loadFormats reads them, to build the merged cache.
     */
    private Map<String, Map<String, Object>> groupFormats;
    /**
     * Captured once in the constructor, so if the plugin had no item manager yet at that moment
     * this stays null and message text falls back to plain legacy parsing, even though the item
     * placeholder list is read live from the plugin.
     */
    private ChatItemManager chatItemManager;

    // Compiled regex patterns for better performance
    private static final Pattern COLOR_PATTERN = Pattern.compile("(?i)(&|§)([0-9A-FK-OR])");
    /**
     * Matches only the ampersand form followed by a hash and six hex digits; a hex code written
     * with the section sign is not seen here.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    // Cache for merged formats to avoid rebuilding on every message
    private Map<String, Map<String, Object>> mergedFormatsCache;

    /**
     * Reads the item manager before loading formats, so the plugin's config manager and item
     * manager must already be set up when this runs.
     */
    public FormatManager(Quickchat plugin) {
        this.plugin = plugin;
        this.chatItemManager = plugin.getChatItemManager();
        loadFormats();
    }

    /**
     * Replaces both source maps and rebuilds the merged cache from them; calling it again after a
     * config reload is what makes new formats take effect.
     */
    public void loadFormats() {
        this.globalFormat = plugin.getConfigManager().getGlobalFormat();
        this.groupFormats = plugin.getConfigManager().getGroupFormats();

        // Pre-build merged formats cache to avoid rebuilding on every message
        Map<String, Map<String, Object>> mergedFormats = new HashMap<>(groupFormats.size());
        // For example, global {prefix "", chat_color "&7"} and group vip {prefix "&6[VIP]"} give
        // vip the merged map {prefix "&6[VIP]", chat_color "&7"}.
        for (Map.Entry<String, Map<String, Object>> entry : groupFormats.entrySet()) {
            // Global keys are copied first so the group's putAll overwrites them; swapping the
            // order would let global values win.
            Map<String, Object> merged = new HashMap<>(globalFormat);
            merged.putAll(entry.getValue());
            // Wrapped so callers of getFormatForGroup cannot change the shared cached map.
            mergedFormats.put(entry.getKey(), Collections.unmodifiableMap(merged));
        }
        // The new cache is assigned only once it is complete, so a lookup sees either the old set
        // of formats or the new one, never a half-built map.
        this.mergedFormatsCache = mergedFormats;
    }

    /**
     * Format chat message - returns TextComponent for hover/click support
     * @param player The player sending the message
     * @param message The original message
     * @return TextComponent with full formatting (prefix, name, suffix with hover/click events)
     */
    public TextComponent formatChatMessage(Player player, String message) {
        // Without LuckPerms there is no group to look up, so the reply is uncoloured "DisplayName:
        // message" with no tooltips or clicks.
        if (plugin.getLuckPermsApi() == null) {
            return new TextComponent(player.getDisplayName() + ": " + message);
        }

        // LuckPerms' getUser only returns users already loaded in memory, so an unloaded player
        // takes the same plain fallback below.
        User user = plugin.getLuckPermsApi().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return new TextComponent(player.getDisplayName() + ": " + message);
        }

        // The primary group name is the cache key, so it must match a configured group key exactly
        // or the global format is used.
        String group = user.getPrimaryGroup();
        Map<String, Object> format = getFormatForGroup(group);

        // Extract format components
        String variablesFormat = (String) format.getOrDefault("variables-extras", "");
        // Each value is cast to String, so a non-text value under one of these keys makes this
        // call throw ClassCastException.
        String prefixFormat = (String) format.getOrDefault("prefix", "");
        // The default name shows the plain player name in white when neither the group nor the
        // global format sets one.
        String nameFormat = (String) format.getOrDefault("name", "&f%player_name%");
        String suffixFormat = (String) format.getOrDefault("suffix", "");
        String chatColor = (String) format.getOrDefault("chat_color", "&7");

        // Parse placeholders
        variablesFormat = parsePlaceholders(variablesFormat, player);
        // parsePlaceholders also strips leading whitespace, so every piece starts without
        // indentation before the trimming below.
        prefixFormat = parsePlaceholders(prefixFormat, player);
        nameFormat = parsePlaceholders(nameFormat, player);
        suffixFormat = parsePlaceholders(suffixFormat, player);
        chatColor = parsePlaceholders(chatColor, player);

        // Remove leading whitespace from formats
        variablesFormat = variablesFormat.replaceFirst("^\\s+", "");
        // Any run of whitespace, including tabs or newlines, becomes one space, but only in
        // variables-extras and prefix; name and suffix keep their inner spacing. For example
        // "&6[VIP]   x" becomes "&6[VIP] x".
        variablesFormat = variablesFormat.replaceAll("\\s+", " "); // Multiple spaces to one
        prefixFormat = prefixFormat.replaceFirst("^\\s+", "");
        prefixFormat = prefixFormat.replaceAll("\\s+", " "); // Multiple spaces to one
        nameFormat = nameFormat.replaceFirst("^\\s+", "");
        suffixFormat = suffixFormat.replaceFirst("^\\s+", "");

        // Apply group color inheritance if enabled
        if (plugin.getConfigManager().shouldInheritGroupColor()) {
            // This default only applies in this method; the legacy method has no white fallback.
            String groupColor = "&f"; // Default to white

            // Priority 1: Use last color code from prefix
            String prefixLastColor = getLastColorCode(prefixFormat);
            // For example, prefix "&c[Admin] &e" gives "&e", so an uncoloured name would continue
            // in yellow right after the prefix.
            if (!prefixLastColor.isEmpty()) {
                groupColor = prefixLastColor;
            } else {
                // Priority 2: Extract color from LuckPerms display_name
                if (plugin.getLuckPermsApi() != null) {
                    // Looks up the group by the same primary group name; a group LuckPerms does
                    // not know leaves the white default.
                    net.luckperms.api.model.group.Group groupObj =
                        plugin.getLuckPermsApi().getGroupManager().getGroup(group);
                    if (groupObj != null) {
                        String displayName = groupObj.getDisplayName();
                        if (displayName != null && !displayName.isEmpty()) {
                            // Takes the first code in the display name, so "&l&c[Mod]" yields
                            // "&l", a format code rather than a colour, because isColorCode
                            // accepts format codes.
                            String extractedColor = extractColorCode(displayName);
                            if (!extractedColor.isEmpty()) {
                                groupColor = extractedColor;
                            }
                        }
                    }
                }
            }

            // Apply color to name if it doesn't have its own color
            if (!hasColorCode(nameFormat)) {
                // Only added when the name has no code at all. For example, name "Steve" with
                // group colour "&e" becomes "&eSteve", but "&lSteve" is left as is because "&l"
                // counts as a code.
                nameFormat = groupColor + nameFormat;
            }

            // Apply color to suffix if enabled and it doesn't have its own color
            if (plugin.getConfigManager().shouldInheritSuffixColor() && !hasColorCode(suffixFormat)) {
                // The suffix only inherits when a second config switch is also on, with the same
                // rule that its own codes block inheritance.
                suffixFormat = groupColor + suffixFormat;
            }
        }

        // Build formatted message with proper structure
        net.md_5.bungee.api.chat.TextComponent finalMessage = new net.md_5.bungee.api.chat.TextComponent("");

        // Variables extras component (first, if present)
        if (!variablesFormat.isEmpty()) {
            // The piece's legacy text is wrapped in one parent component, so hover and click set
            // on it cover all of its coloured parts.
            net.md_5.bungee.api.chat.TextComponent variablesComponent = safeFromLegacyText(ColorUtils.colorize(variablesFormat));

            // Apply tooltip to variables component
            List<String> variablesTooltip = (List<String>) format.getOrDefault("variables-extras_tooltip", null);
            // Unchecked cast: the config value must be a list of strings. A missing or empty list
            // adds no hover.
            if (variablesTooltip != null && !variablesTooltip.isEmpty()) {
                net.md_5.bungee.api.chat.TextComponent hoverText = new net.md_5.bungee.api.chat.TextComponent("");
                // Each tooltip line gets its own placeholder pass and colouring; a newline
                // component goes between lines but not after the last, so three lines add two
                // breaks.
                for (int i = 0; i < variablesTooltip.size(); i++) {
                    String tooltipLine = variablesTooltip.get(i);
                    String parsedTooltip = parsePlaceholders(tooltipLine, player);
                    hoverText.addExtra(safeFromLegacyText(ColorUtils.colorize(parsedTooltip)));
                    if (i < variablesTooltip.size() - 1) {
                        hoverText.addExtra(new net.md_5.bungee.api.chat.TextComponent("\n"));
                    }
                }
                // The whole joined tooltip is wrapped as one component in the hover.
                net.md_5.bungee.api.chat.HoverEvent hover = new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.BaseComponent[]{hoverText}
                );
                variablesComponent.setHoverEvent(hover);
            }

            // Apply click event to variables component
            String variablesClickCommand = (String) format.getOrDefault("variables-extras_click_command", "");
            if (!variablesClickCommand.isEmpty()) {
                // Placeholders are expanded only when a click value is set, before the
                // link-or-suggest choice is made.
                variablesClickCommand = parsePlaceholders(variablesClickCommand, player);
                if (isUrl(variablesClickCommand)) {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                        variablesClickCommand
                    );
                    variablesComponent.setClickEvent(click);
                } else {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                        variablesClickCommand
                    );
                    variablesComponent.setClickEvent(click);
                }
            }

            // Appended first so variables-extras appears ahead of the prefix.
            finalMessage.addExtra(variablesComponent);
        }

        // Prefix component (if present)
        if (!prefixFormat.isEmpty()) {
            // Same tooltip and click handling as variables-extras, under the prefix_ keys, and
            // skipped entirely when the parsed prefix is empty.
            net.md_5.bungee.api.chat.TextComponent prefixComponent = safeFromLegacyText(ColorUtils.colorize(prefixFormat));

            // Apply tooltip to prefix component
            List<String> prefixTooltip = (List<String>) format.getOrDefault("prefix_tooltip", null);
            if (prefixTooltip != null && !prefixTooltip.isEmpty()) {
                net.md_5.bungee.api.chat.TextComponent hoverText = new net.md_5.bungee.api.chat.TextComponent("");
                for (int i = 0; i < prefixTooltip.size(); i++) {
                    String tooltipLine = prefixTooltip.get(i);
                    String parsedTooltip = parsePlaceholders(tooltipLine, player);
                    hoverText.addExtra(safeFromLegacyText(ColorUtils.colorize(parsedTooltip)));
                    if (i < prefixTooltip.size() - 1) {
                        hoverText.addExtra(new net.md_5.bungee.api.chat.TextComponent("\n"));
                    }
                }
                net.md_5.bungee.api.chat.HoverEvent hover = new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.BaseComponent[]{hoverText}
                );
                prefixComponent.setHoverEvent(hover);
            }

            // Apply click event to prefix component
            String prefixClickCommand = (String) format.getOrDefault("prefix_click_command", "");
            if (!prefixClickCommand.isEmpty()) {
                prefixClickCommand = parsePlaceholders(prefixClickCommand, player);
                if (isUrl(prefixClickCommand)) {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                        prefixClickCommand
                    );
                    prefixComponent.setClickEvent(click);
                } else {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                        prefixClickCommand
                    );
                    prefixComponent.setClickEvent(click);
                }
            }

            finalMessage.addExtra(prefixComponent);
        }

        // Name component (always present)
        net.md_5.bungee.api.chat.TextComponent nameComponent = safeFromLegacyText(ColorUtils.colorize(nameFormat));

        // Apply tooltip to name component
        List<String> nameTooltip = (List<String>) format.getOrDefault("name_tooltip", null);
        // Name tooltip lines follow the same join and placeholder rules, under the name_tooltip
        // key.
        if (nameTooltip != null && !nameTooltip.isEmpty()) {
            net.md_5.bungee.api.chat.TextComponent hoverText = new net.md_5.bungee.api.chat.TextComponent("");
            for (int i = 0; i < nameTooltip.size(); i++) {
                String tooltipLine = nameTooltip.get(i);
                String parsedTooltip = parsePlaceholders(tooltipLine, player);
                hoverText.addExtra(safeFromLegacyText(ColorUtils.colorize(parsedTooltip)));
                if (i < nameTooltip.size() - 1) {
                    hoverText.addExtra(new net.md_5.bungee.api.chat.TextComponent("\n"));
                }
            }
            net.md_5.bungee.api.chat.HoverEvent hover = new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.BaseComponent[]{hoverText}
            );
            nameComponent.setHoverEvent(hover);
        }

        // Apply click event to name component
        String nameClickCommand = (String) format.getOrDefault("name_click_command", "");
        // Name click uses the name_click_command key; an empty value leaves the name without a
        // click action.
        if (!nameClickCommand.isEmpty()) {
            nameClickCommand = parsePlaceholders(nameClickCommand, player);
            if (isUrl(nameClickCommand)) {
                net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                    nameClickCommand
                );
                nameComponent.setClickEvent(click);
            } else {
                net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                    nameClickCommand
                );
                nameComponent.setClickEvent(click);
            }
        }

        // The name is appended even when empty, so a missing prefix or suffix never removes it.
        finalMessage.addExtra(nameComponent);

        // Suffix component (if present)
        if (!suffixFormat.isEmpty()) {
            // Suffix handling mirrors the prefix under the suffix_ keys; no separator is added
            // between suffix and message, so any gap or colon must come from the suffix or
            // chat_color text.
            net.md_5.bungee.api.chat.TextComponent suffixComponent = safeFromLegacyText(ColorUtils.colorize(suffixFormat));

            // Apply tooltip to suffix component
            List<String> suffixTooltip = (List<String>) format.getOrDefault("suffix_tooltip", null);
            if (suffixTooltip != null && !suffixTooltip.isEmpty()) {
                net.md_5.bungee.api.chat.TextComponent hoverText = new net.md_5.bungee.api.chat.TextComponent("");
                for (int i = 0; i < suffixTooltip.size(); i++) {
                    String tooltipLine = suffixTooltip.get(i);
                    String parsedTooltip = parsePlaceholders(tooltipLine, player);
                    hoverText.addExtra(safeFromLegacyText(ColorUtils.colorize(parsedTooltip)));
                    if (i < suffixTooltip.size() - 1) {
                        hoverText.addExtra(new net.md_5.bungee.api.chat.TextComponent("\n"));
                    }
                }
                net.md_5.bungee.api.chat.HoverEvent hover = new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.BaseComponent[]{hoverText}
                );
                suffixComponent.setHoverEvent(hover);
            }

            // Apply click event to suffix component
            String suffixClickCommand = (String) format.getOrDefault("suffix_click_command", "");
            if (!suffixClickCommand.isEmpty()) {
                suffixClickCommand = parsePlaceholders(suffixClickCommand, player);
                if (isUrl(suffixClickCommand)) {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                        suffixClickCommand
                    );
                    suffixComponent.setClickEvent(click);
                } else {
                    net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                        suffixClickCommand
                    );
                    suffixComponent.setClickEvent(click);
                }
            }

            finalMessage.addExtra(suffixComponent);
        }

        // Add player's chat color to the message (from their rank config)
        // Get all item placeholders
        List<String> itemPlaceholders = plugin.getChatItemManager() != null
            ? plugin.getChatItemManager().getAllPlaceholders()
            : Collections.singletonList("[item]");

        // The player's text is inserted after chat_color has already had its placeholders
        // expanded, so placeholders the player types are not expanded.
        String coloredMessage;
        // chat_color can act as a template. For example "&7» %message%" with "hi" gives "&7» hi",
        // while a plain "&7" is placed before the text to give "&7hi".
        if (chatColor.contains("%message%")) {
            String messageWithContent = chatColor.replace("%message%", message);
            coloredMessage = ColorUtils.colorize(messageWithContent, itemPlaceholders);
        } else {
            String messageWithChatColor = chatColor + message;
            coloredMessage = ColorUtils.colorize(messageWithChatColor, itemPlaceholders);
        }

        // Parse message for item placeholders (e.g., [item])
        net.md_5.bungee.api.chat.TextComponent messageComponent;
        // Uses the field captured at construction, not the live plugin getter used for the
        // placeholder list above.
        if (chatItemManager != null) {
            messageComponent = chatItemManager.parseMessage(player, coloredMessage);
        } else {
            messageComponent = safeFromLegacyText(coloredMessage);
        }

        // Add null safety check
        if (messageComponent == null) {
            // formatChatMessage can return null here, so callers must handle a null result instead
            // of sending it.
            return null;
        }

        // Apply tooltip to message component
        List<String> messageTooltip = (List<String>) format.getOrDefault("message_tooltip", null);
        // The message tooltip and click below attach to the whole message component, under the
        // message_ keys.
        if (messageTooltip != null && !messageTooltip.isEmpty()) {
            net.md_5.bungee.api.chat.TextComponent hoverText = new net.md_5.bungee.api.chat.TextComponent("");
            for (int i = 0; i < messageTooltip.size(); i++) {
                String tooltipLine = messageTooltip.get(i);
                String parsedTooltip = parsePlaceholders(tooltipLine, player);
                hoverText.addExtra(safeFromLegacyText(ColorUtils.colorize(parsedTooltip)));
                if (i < messageTooltip.size() - 1) {
                    hoverText.addExtra(new net.md_5.bungee.api.chat.TextComponent("\n"));
                }
            }
            net.md_5.bungee.api.chat.HoverEvent hover = new net.md_5.bungee.api.chat.HoverEvent(
                net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                new net.md_5.bungee.api.chat.BaseComponent[]{hoverText}
            );
            messageComponent.setHoverEvent(hover);
        }

        // Apply click event to message component
        String messageClickCommand = (String) format.getOrDefault("message_click_command", "");
        if (!messageClickCommand.isEmpty()) {
            messageClickCommand = parsePlaceholders(messageClickCommand, player);
            if (isUrl(messageClickCommand)) {
                net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL,
                    messageClickCommand
                );
                messageComponent.setClickEvent(click);
            } else {
                net.md_5.bungee.api.chat.ClickEvent click = new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND,
                    messageClickCommand
                );
                messageComponent.setClickEvent(click);
            }
        }

        // Appended last, so the order is variables-extras, prefix, name, suffix, message.
        finalMessage.addExtra(messageComponent);

        return finalMessage;
    }

    /**
     * Format chat message - returns plain String (legacy format)
     */
    public String formatChatMessageLegacy(Player player, String message) {
        // Same fallbacks as the component method, returning uncoloured "DisplayName: message"
        // text.
        if (plugin.getLuckPermsApi() == null) {
            return player.getDisplayName() + ": " + message;
        }

        User user = plugin.getLuckPermsApi().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return player.getDisplayName() + ": " + message;
        }

        String group = user.getPrimaryGroup();
        // Reads the same cached format as formatChatMessage, so both outputs come from one config.
        Map<String, Object> format = getFormatForGroup(group);

        // Extract format components
        String variablesFormat = (String) format.getOrDefault("variables-extras", "");
        String prefixFormat = (String) format.getOrDefault("prefix", "");
        String nameFormat = (String) format.getOrDefault("name", "&f%player_name%");
        String suffixFormat = (String) format.getOrDefault("suffix", "");
        String chatColor = (String) format.getOrDefault("chat_color", "&7");

        // Parse placeholders
        variablesFormat = parsePlaceholders(variablesFormat, player);
        prefixFormat = parsePlaceholders(prefixFormat, player);
        nameFormat = parsePlaceholders(nameFormat, player);
        suffixFormat = parsePlaceholders(suffixFormat, player);
        chatColor = parsePlaceholders(chatColor, player);

        // Remove leading whitespace from formats
        variablesFormat = variablesFormat.replaceFirst("^\\s+", "");
        // Same whitespace cleanup as the component method, so both outputs space the prefix alike.
        variablesFormat = variablesFormat.replaceAll("\\s+", " "); // Multiple spaces to one
        prefixFormat = prefixFormat.replaceFirst("^\\s+", "");
        prefixFormat = prefixFormat.replaceAll("\\s+", " "); // Multiple spaces to one
        nameFormat = nameFormat.replaceFirst("^\\s+", "");
        suffixFormat = suffixFormat.replaceFirst("^\\s+", "");

        // Apply group color inheritance if enabled
        if (plugin.getConfigManager().shouldInheritGroupColor() && plugin.getLuckPermsApi() != null) {
            net.luckperms.api.model.group.Group groupObj =
                plugin.getLuckPermsApi().getGroupManager().getGroup(group);
            if (groupObj != null) {
                String displayName = groupObj.getDisplayName();
                String prefixLastColor = getLastColorCode(prefixFormat);
                // Colour is applied only when the prefix has a code or the display name is
                // non-empty; there is no white default here.
                if (!prefixLastColor.isEmpty() || (displayName != null && !displayName.isEmpty())) {
                    String groupColor = null;

                    if (!prefixLastColor.isEmpty()) {
                        groupColor = prefixLastColor;
                    } else {
                        // Can return "" when the display name has no code, in which case
                        // prepending it leaves name and suffix unchanged.
                        groupColor = extractColorCode(displayName);
                    }

                    // Same own-code rule as the component method: a name that already has any code
                    // keeps it.
                    if (!hasColorCode(nameFormat)) {
                        nameFormat = groupColor + nameFormat;
                    }

                    // The suffix also needs the suffix-inheritance switch and no code of its own.
                    if (plugin.getConfigManager().shouldInheritSuffixColor() && !hasColorCode(suffixFormat)) {
                        suffixFormat = groupColor + suffixFormat;
                    }
                }
            }
        }

        // Build formatted message
        StringBuilder colored = new StringBuilder();

        // Add variables extras (first, if present)
        if (!variablesFormat.isEmpty()) {
            // Appended only when non-empty; prefix, name and suffix below are appended without
            // that check.
            colored.append(ColorUtils.colorize(variablesFormat));
        }

        // Add prefix
        colored.append(ColorUtils.colorize(prefixFormat));

        // Add name (with color codes from format)
        colored.append(ColorUtils.colorize(nameFormat));

        // Add suffix
        colored.append(ColorUtils.colorize(suffixFormat));

        // Get all item placeholders
        List<String> itemPlaceholders = plugin.getChatItemManager() != null
            ? plugin.getChatItemManager().getAllPlaceholders()
            : Collections.singletonList("[item]");

        String coloredMessage;
        if (chatColor.contains("%message%")) {
            String messageWithContent = chatColor.replace("%message%", message);
            coloredMessage = ColorUtils.colorize(messageWithContent, itemPlaceholders);
        } else {
            String messageWithChatColor = chatColor + message;
            coloredMessage = ColorUtils.colorize(messageWithChatColor, itemPlaceholders);
        }
        // Message text follows the suffix directly, so as in the component method the spacing
        // comes from the config strings.
        colored.append(coloredMessage);

        // Remove any leading whitespace from the final message
        return colored.toString().replaceFirst("^\\s+", "");
    }

    /**
     * A group with no configured entry, including a null name, misses the cache and gets the
     * global map as is.
     */
    private Map<String, Object> getFormatForGroup(String group) {
        // Use pre-merged cache - no allocations on hot path
        Map<String, Object> merged = mergedFormatsCache.get(group);
        return merged != null ? merged : globalFormat;
    }

    /**
     * Get the chat color (base color) for a player based on their permission group
     *
     * @param player The player to get chat color for
     * @return The chat color code from the group's format (e.g., "&7", "&f", "&c")
     */
    public String getBaseChatColor(Player player) {
        // Returns the same fallback grey as formatChatMessage's chat_color default when no
        // LuckPerms user can be found.
        if (plugin.getLuckPermsApi() == null) {
            return "&7"; // Default gray
        }

        User user = plugin.getLuckPermsApi().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return "&7";
        }

        String group = user.getPrimaryGroup();
        Map<String, Object> format = getFormatForGroup(group);

        String chatColor = (String) format.getOrDefault("chat_color", "&7");
        // Only placeholders are expanded; the returned string may still hold %message% if
        // chat_color is set up as a template.
        return parsePlaceholders(chatColor, player);
    }

    /**
     * Shared by every piece, tooltip line and click value; a null input becomes "", so the later
     * isEmpty checks are safe.
     */
    private String parsePlaceholders(String text, Player player) {
        if (text == null) return "";

        if (plugin.isPlaceholderApiEnabled()) {
            // PlaceholderAPI runs first; the two built-in replacements below still work when it is
            // disabled.
            text = PlaceholderAPI.setPlaceholders(player, text);
        }

        // Replace player placeholders
        text = text.replace("%player_name%", player.getName());
        text = text.replace("%player_displayname%", player.getDisplayName());

        // Remove leading whitespace that appeared after placeholder replacement
        text = text.replaceFirst("^\\s+", "");

        return text;
    }

    /**
     * Extract the first color code from a string
     * Used to extract color from LuckPerms display names
     *
     * @param text String potentially containing color codes like "&c[Mod]" or "§c[Mod]"
     * @return Extracted color code like "&c" (always uses & format), or empty string
     */
    private String extractColorCode(String text) {
        // Finds the first code, returned with "&" in front whatever marker it had. The whole
        // string is checked for "&" codes before any "§" code, so "§a&c" yields "&c".
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Check for & format first
        if (text.contains("&")) {
            // The loop stops one character early so a trailing "&" never reads past the end.
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '&') {
                    char next = text.charAt(i + 1);
                    if (isColorCode(next)) {
                        // The code letter keeps its case, so "&C[Mod]" yields "&C".
                        return "&" + next; // Always return in & format
                    }
                }
            }
        }

        // Then check for § format (convert to & format)
        if (text.contains("§")) {
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == '§') {
                    char next = text.charAt(i + 1);
                    if (isColorCode(next)) {
                        return "&" + next; // Always return in & format
                    }
                }
            }
        }

        return "";
    }

    private boolean isColorCode(char c) {
        // Case-insensitive and includes format codes k to o and reset r, so "&l" or "&r" counts as
        // a colour everywhere this is used.
        return "0123456789abcdefklmnor".indexOf(Character.toLowerCase(c)) != -1;
    }

    /**
     * Check if text already contains color codes
     */
    private boolean hasColorCode(String text) {
        // Used to decide whether name or suffix keeps its own styling; a format code alone such as
        // "&l" is enough to block inheritance.
        if (text == null || text.isEmpty()) {
            return false;
        }

        // Check for hex colors first (&#RRGGBB)
        if (text.contains("&#")) {
            // The cheap contains check above skips the regex for text without "&#".
            if (HEX_PATTERN.matcher(text).find()) {
                return true;
            }
        }

        // Check for standard color codes with & or §
        return COLOR_PATTERN.matcher(text).find();
    }

    /**
     * Get the last color code from the text
     * Prioritizes hex colors over standard colors
     */
    private String getLastColorCode(String text) {
        // Returns "" for null or empty text so callers can test it with isEmpty.
        if (text == null || text.isEmpty()) {
            return "";
        }

        // First check for hex color using ColorUtils
        String lastHexColor = net.ixlanor.quickchat.utils.ColorUtils.getLastHexColor(text);
        // Any hex colour wins over standard codes, even a later one; for "&#ff0000[A] &e" the
        // ColorUtils hex result is returned, not "&e".
        if (!lastHexColor.isEmpty()) {
            return lastHexColor;
        }

        // Then check for standard color codes
        String lastColor = "";
        // Scans every pair and keeps overwriting, so the last code wins; "&c[A]&e" gives "&e".
        for (int i = 0; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            char next = text.charAt(i + 1);
            if ((c == '&' || c == '§') && isColorCode(next)) {
                // Both "&" and "§" codes are normalised to "&" so the result can be prepended to
                // "&"-style format text.
                lastColor = "&" + next;
            }
        }
        return lastColor;
    }

    /**
     * Check if a string is a URL
     *
     * @param text The text to check
     * @return true if the text is a URL (starts with http:// or https://)
     */
    private boolean isUrl(String text) {
        return text != null && (text.startsWith("http://") || text.startsWith("https://"));
    }

    /**
     * Safely convert legacy text to TextComponent, handling null/empty strings
     *
     * @param text The colored text string
     * @return TextComponent, or empty TextComponent if text is null/empty/invalid
     */
    private net.md_5.bungee.api.chat.TextComponent safeFromLegacyText(String text) {
        // Empty input gives an empty component so callers can set hover or click without checking
        // for null.
        if (text == null || text.isEmpty()) {
            return new net.md_5.bungee.api.chat.TextComponent("");
        }
        net.md_5.bungee.api.chat.BaseComponent[] components =
            net.md_5.bungee.api.chat.TextComponent.fromLegacyText(text);
        // A parse with no parts is also turned into an empty component instead of an empty
        // wrapper.
        if (components == null || components.length == 0) {
            return new net.md_5.bungee.api.chat.TextComponent("");
        }
        // The parsed parts become children of one new component, so hover and click set on it
        // reach every child that sets none of its own.
        return new net.md_5.bungee.api.chat.TextComponent(components);
    }
}
