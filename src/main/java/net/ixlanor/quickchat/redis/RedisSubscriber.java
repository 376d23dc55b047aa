/*
 * Receives every cross-server message from Redis, turns the JSON back into RedisMessageData, drops
 * messages this server sent itself, and passes each one to a handler for its type. Handlers that
 * message or look up players run inside FoliaUtils tasks: the entity task of the target for
 * private messages, and a general task for chat, join, quit, broadcast and clear-chat. The
 * heartbeat, snapshot and settings handlers, and the network-player updates for join and quit, run
 * directly on the thread that calls onMessage. Formats and sound settings for private messages are
 * read from config once, when the object is built, and are shared by every later message.
 */
package net.ixlanor.quickchat.redis;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.jedis.jedis.JedisPubSub;
import net.ixlanor.quickchat.managers.JoinMessageManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class RedisSubscriber extends JedisPubSub {

    private final Quickchat plugin;
    private final RedisManager redisManager;
    private final String localServerId;

    /**
     * These values are set only by loadCachedConfig, and that method is called only from the
     * constructor. Config changes made after this object is built are therefore not seen by it.
     * The fields are volatile because they are read from scheduled tasks on other threads.
     */
    private volatile String pmFromFormat;
    private volatile boolean pmSoundEnabled;
    private volatile String pmSoundName;
    private volatile float pmSoundVolume;
    private volatile float pmSoundPitch;
    private volatile String spyFormat;

    public RedisSubscriber(Quickchat plugin, RedisManager redisManager, String localServerId) {
        this.plugin = plugin;
        this.redisManager = redisManager;
        this.localServerId = localServerId;
        loadCachedConfig();
    }

    /**
     * Each default here is used when the config key is missing. For example, a missing sound name
     * falls back to ENTITY_EXPERIENCE_ORB_PICKUP.
     */
    private void loadCachedConfig() {
        this.pmFromFormat = plugin.getConfigManager().getString("private-messages.format.from",
                "&b{sender} &3-> &b{receiver}&7: &f{message}");
        this.pmSoundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        this.pmSoundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.pmSoundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        this.pmSoundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        this.spyFormat = plugin.getConfigManager().getString("spy.format",
                "&c[Spy] {sender} -> {receiver}: {message}");
    }

    @Override
    public void onMessage(String channel, String message) {
        // Malformed JSON and unknown types come back as null from fromJson and are silently
        // dropped.
        RedisMessageData data = RedisMessageData.fromJson(message);
        if (data == null) return;

        // Ignore messages from our own server
        if (localServerId.equals(data.getServerId())) return;

        String type = data.getType();
        // Checks for each type code in turn. A type that fromJson accepts but that has no branch
        // here would be ignored.
        if (RedisMessageData.TYPE_PM.equals(type)) {
            handlePrivateMessage(data);
        } else if (RedisMessageData.TYPE_JOIN.equals(type)) {
            handlePlayerJoin(data);
        } else if (RedisMessageData.TYPE_QUIT.equals(type)) {
            handlePlayerQuit(data);
        } else if (RedisMessageData.TYPE_HEARTBEAT.equals(type)) {
            handleHeartbeat(data);
        } else if (RedisMessageData.TYPE_STAFFCHAT.equals(type)) {
            handleStaffChat(data);
        } else if (RedisMessageData.TYPE_PUBLIC_CHAT.equals(type)) {
            handlePublicChat(data);
        } else if (RedisMessageData.TYPE_BROADCAST.equals(type)) {
            handleBroadcast(data);
        } else if (RedisMessageData.TYPE_SNAPSHOT.equals(type)) {
            handleSnapshot(data);
        } else if (RedisMessageData.TYPE_CLEAR_CHAT.equals(type)) {
            handleClearChat(data);
        } else if (RedisMessageData.TYPE_PLAYER_SETTINGS.equals(type)) {
            handlePlayerSettings(data);
        }
    }

    private void handlePrivateMessage(RedisMessageData data) {
        String targetName = data.getTargetName();
        // The target player is looked up by exact name on this server. If they are not online
        // here, the message is dropped, because the server where the player is online handles it.
        if (targetName == null) return;

        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) return;

        FoliaUtils.runEntityTask(plugin, target, () -> {
            String senderName = data.getSenderName();
            String message = data.getMessage();
            String serverId = data.getServerId();

            // Check ignore (cross-server by UUID)
            java.util.UUID senderUuid = null;
            if (data.getSenderUuid() != null) {
                try {
                    // A malformed UUID leaves senderUuid null. The ignore check is then skipped
                    // and the message is still delivered.
                    senderUuid = java.util.UUID.fromString(data.getSenderUuid());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (senderUuid != null && plugin.getIgnoreManager().isIgnored(target.getUniqueId(), senderUuid)) {
                return;
            }

            // Check PMs disabled
            if (plugin.getPlayerSettingsManager() != null && plugin.getPlayerSettingsManager().isPmsDisabled(target.getUniqueId())) {
                return;
            }

            // SERVERTAG support
            String serverTagPrefix = "";
            if (redisManager.isShowServerTag()) {
                // The server-tag format's {server} placeholder is replaced with the sender's
                // server id. For a tag format of "[{server}] " and server id "lobby", the sender
                // shows as "[lobby] Name".
                serverTagPrefix = redisManager.getServerTagFormat().replace("{server}", serverId);
            }

            // Send formatted message
            String formatted = pmFromFormat
                    .replace("{sender}", serverTagPrefix + senderName)
                    .replace("{receiver}", target.getName())
                    .replace("{message}", message);
            // Strips leading whitespace that the format or an empty tag can leave at the start: "
            // &bAlex..." becomes "&bAlex...".
            formatted = formatted.replaceFirst("^\\s+", "");
            target.sendMessage(ColorUtils.colorize(formatted));

            // Play sound
            if (pmSoundEnabled) {
                try {
                    // Sound.valueOf throws for a name that is not a Sound constant. The exception
                    // is swallowed, so the message still arrives, just without a sound.
                    Sound sound = Sound.valueOf(pmSoundName);
                    target.playSound(target.getLocation(), sound, pmSoundVolume, pmSoundPitch);
                } catch (Exception ignored) {
                }
            }

            // Track last sender (cross-server)
            plugin.getPrivateMessageManager().setLastCrossServerSender(target.getUniqueId(), senderName, serverId);

            // Spy - forward to spies on this server
            if (plugin.getPrivateMessageManager().hasAnySpyEnabled()) {
                String spyServerTag = "";
                if (redisManager.isShowServerTag()) {
                    spyServerTag = redisManager.getServerTagFormat().replace("{server}", serverId);
                }
                String spyFormatted = spyFormat
                        .replace("{sender}", spyServerTag + senderName)
                        .replace("{receiver}", target.getName())
                        .replace("{message}", message);
                spyFormatted = spyFormatted.replaceFirst("^\\s+", "");
                String colorizedSpy = ColorUtils.colorize(spyFormatted);

                UUID targetUuid = target.getUniqueId();
                for (UUID spyUuid : plugin.getPrivateMessageManager().getSpySet()) {
                    // The target is skipped because they already received the message itself.
                    if (spyUuid.equals(targetUuid)) continue;
                    Player spy = Bukkit.getPlayer(spyUuid);
                    if (spy != null && spy.isOnline()) {
                        spy.sendMessage(colorizedSpy);
                    }
                }
            }
        });
    }

    /**
     * The sender is recorded in the network player map even when there is no join message to show,
     * or when join messages over Redis are turned off.
     */
    private void handlePlayerJoin(RedisMessageData data) {
        String playerName = data.getPlayerName();
        if (playerName != null) {
            redisManager.addNetworkPlayer(playerName, data.getServerId());
        }

        String message = data.getFormattedMessage();
        if (message == null || message.isEmpty()) return;

        JoinMessageManager jm = plugin.getJoinMessageManager();
        if (jm == null || !jm.isRedisEnabled()) return;

        FoliaUtils.runTask(plugin, () -> {
            String colored = ColorUtils.colorize(message);
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(colored);
            }
        });
    }

    private void handlePlayerQuit(RedisMessageData data) {
        String playerName = data.getPlayerName();
        if (playerName != null) {
            String mappedServer = redisManager.getPlayerServer(playerName);
            // Only remove if the quit happened on the server the player was assigned to.
            if (mappedServer == null || mappedServer.equals(data.getServerId())) {
                redisManager.removeNetworkPlayer(playerName);
            }
        }

        String message = data.getFormattedMessage();
        if (message == null || message.isEmpty()) return;

        JoinMessageManager jm = plugin.getJoinMessageManager();
        if (jm == null || !jm.isRedisEnabled()) return;

        FoliaUtils.runTask(plugin, () -> {
            String colored = ColorUtils.colorize(message);
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendMessage(colored);
            }
        });
    }

    /**
     * Passes the sender's full player list and its timestamp to the RedisManager for that server
     * id.
     */
    private void handleHeartbeat(RedisMessageData data) {
        String serverId = data.getServerId();
        String[] players = data.getPlayers();
        if (players != null) {
            redisManager.updateServerPlayers(serverId, players, data.getTimestamp());
        }
    }

    /**
     * The message is colorized with the server tag in front of it. It goes to the console and to
     * every online player with the quickchat.staffchat permission.
     */
    private void handleStaffChat(RedisMessageData data) {
        String formatted = data.getFormattedMessage();
        if (formatted == null) return;

        FoliaUtils.runTask(plugin, () -> {
            // SERVERTAG support
            String serverTagPrefix = "";
            if (redisManager.isShowServerTag()) {
                serverTagPrefix = redisManager.getServerTagFormat()
                        .replace("{server}", data.getServerId());
            }
            String colored = ColorUtils.colorize(serverTagPrefix + formatted);
            // Send to console
            Bukkit.getConsoleSender().sendMessage(colored);
            // Send to online staff with quickchat.staffchat permission
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("quickchat.staffchat")) {
                    p.sendMessage(colored);
                }
            }
        });
    }

    /**
     * The formatted message is expected to be serialized chat-component JSON. If it does not
     * parse, delivery falls back to legacy colored text in sendPublicChatLegacy, which runs inside
     * the same task.
     */
    private void handlePublicChat(RedisMessageData data) {
        String formatted = data.getFormattedMessage();
        if (formatted == null) return;

        FoliaUtils.runTask(plugin, () -> {
            // Check ignore & chat settings
            java.util.UUID senderUuid = null;
            if (data.getSenderUuid() != null) {
                try {
                    senderUuid = java.util.UUID.fromString(data.getSenderUuid());
                } catch (IllegalArgumentException ignored) {
                }
            }
            // The set of players who ignore the sender is fetched once and checked for each
            // recipient. Without a valid sender UUID, no one is filtered out by ignores.
            final java.util.Set<java.util.UUID> ignoredByList = senderUuid != null
                    ? plugin.getIgnoreManager().getWhoIgnores(senderUuid) : null;

            // Parse the JSON formatted message into an interactive BaseComponent[]
            net.md_5.bungee.api.chat.BaseComponent[] components;
            String json = formatted;
            // Hex colors are rewritten before parsing, so the parser and the client only see
            // colors this server supports.
            if (!ColorUtils.isSupportsHex()) {
                // Server without hex support: approximate hex colors in the JSON before parsing
                json = approximateHexColorsInJson(json);
            }
            try {
                components = net.md_5.bungee.chat.ComponentSerializer.parse(json);
            } catch (Exception e) {
                // Fallback: send as legacy text for non-JSON messages
                sendPublicChatLegacy(data, formatted);
                return;
            }

            // Wrap with SERVERTAG prefix
            net.md_5.bungee.api.chat.TextComponent result = new net.md_5.bungee.api.chat.TextComponent("");
            if (redisManager.isShowServerTag()) {
                String serverTagPrefix = redisManager.getServerTagFormat()
                        .replace("{server}", data.getServerId());
                result.addExtra(new net.md_5.bungee.api.chat.TextComponent(
                        net.md_5.bungee.api.chat.TextComponent.fromLegacyText(ColorUtils.colorize(serverTagPrefix))));
            }
            for (net.md_5.bungee.api.chat.BaseComponent component : components) {
                result.addExtra(component);
            }

            // Send to recipients
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Players who have disabled chat, and players who ignore the sender, are skipped.
                if (plugin.getPlayerSettingsManager() != null && plugin.getPlayerSettingsManager().isChatDisabled(p.getUniqueId())) continue;
                if (ignoredByList != null && ignoredByList.contains(p.getUniqueId())) continue;
                // Broadcast to online players
                ColorUtils.sendMessageWithSender(p, senderUuid, result);
            }
            // Log to console
            Bukkit.getConsoleSender().sendMessage(result.toLegacyText());

            // Cross-server mention notifications
            String rawMessage = data.getRawMessage();
            // Mentions are processed from the raw, unformatted text, and only when the sender
            // included it.
            if (rawMessage != null && plugin.getMentionsManager() != null) {
                plugin.getMentionsManager().processCrossServerMentions(rawMessage, data.getSenderName());
            }
        });
    }

    /**
     * Fallback for sending public chat as legacy colored text.
     */
    private void sendPublicChatLegacy(RedisMessageData data, String formatted) {
        // Same recipient rules as the component path, but the tag and message are colorized
        // together as one legacy string.
        String serverTagPrefix = "";
        if (redisManager.isShowServerTag()) {
            serverTagPrefix = redisManager.getServerTagFormat()
                    .replace("{server}", data.getServerId());
        }
        String colored = ColorUtils.colorize(serverTagPrefix + formatted);
        java.util.UUID senderUuid = null;
        if (data.getSenderUuid() != null) {
            try {
                senderUuid = java.util.UUID.fromString(data.getSenderUuid());
            } catch (IllegalArgumentException ignored) {
            }
        }
        final java.util.Set<java.util.UUID> ignoredBy = senderUuid != null
                ? plugin.getIgnoreManager().getWhoIgnores(senderUuid) : null;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getPlayerSettingsManager() != null && plugin.getPlayerSettingsManager().isChatDisabled(p.getUniqueId())) continue;
            if (ignoredBy != null && ignoredBy.contains(p.getUniqueId())) continue;
            p.sendMessage(colored);
        }
        Bukkit.getConsoleSender().sendMessage(colored);

        // Cross-server mention notifications
        String rawMessage = data.getRawMessage();
        if (rawMessage != null && plugin.getMentionsManager() != null) {
            plugin.getMentionsManager().processCrossServerMentions(rawMessage, data.getSenderName());
        }
    }

    /**
     * Converts hex color codes in the JSON-serialized formatted message to
     * legacy color names for servers without hex color support.
     * The JSON format for BaseComponent has "color":"#RRGGBB" fields that need approximation.
     */
    private static String approximateHexColorsInJson(String json) {
        // Replace "color":"#RRGGBB" (optionally "color":"&#RRGGBB") with "color":"chatColorName"
        StringBuilder sb = new StringBuilder(json.length());
        int i = 0;
        String target = "\"color\":\"";
        // Traced on {"color":"#ff5555","text":"hi"}: the match is at 1, afterColon is 10, '#' is
        // at 10, and "ff5555" is valid. The approximated name is appended in place of "#ff5555",
        // and i jumps to 17, the closing quote. No further match exists, so the rest is copied
        // verbatim.
        while (i < json.length()) {
            int idx = json.indexOf(target, i);
            if (idx == -1) {
                sb.append(json, i, json.length());
                break;
            }
            // The text up to and including the opening quote of the value is copied now. When a
            // leading '&' is skipped below and the hex is valid, that '&' is left out of the
            // output.
            sb.append(json, i, idx + target.length());
            int afterColon = idx + target.length();
            int hexStart = afterColon;
            if (hexStart < json.length() && json.charAt(hexStart) == '&') hexStart++;
            // The length test keeps substring(hexStart + 1, hexStart + 7) within the string, so a
            // truncated value like "#ff5" is left untouched.
            if (hexStart < json.length() && json.charAt(hexStart) == '#' && hexStart + 7 <= json.length()) {
                String hex = json.substring(hexStart + 1, hexStart + 7);
                if (isValidHex(hex)) {
                    sb.append(ColorUtils.approximateHexToChatColorName(hex));
                    i = hexStart + 7;
                    continue;
                }
            }
            // A value that is not a valid hex color resumes scanning right after the key, so the
            // value, including any '&', is copied unchanged in the next pass.
            i = afterColon;
        }
        return sb.toString();
    }

    /**
     * Accepts exactly six digits from 0-9, a-f or A-F, so "FF55aa" passes and "ff55zz" fails.
     */
    private static boolean isValidHex(String hex) {
        if (hex.length() != 6) return false;
        for (int i = 0; i < 6; i++) {
            char c = hex.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }

    private void handleBroadcast(RedisMessageData data) {
        String formatted = data.getFormattedMessage();
        if (formatted == null) return;

        // Bukkit.broadcastMessage sends to every player without the chat-disabled or ignore checks
        // that public chat uses.
        FoliaUtils.runTask(plugin, () -> {
            String colored = ColorUtils.colorize(formatted);
            Bukkit.broadcastMessage(colored);
        });
    }

    private void handleSnapshot(RedisMessageData data) {
        // The snapshot is registered directly, without a scheduled task, using whatever id,
        // player, ender-chest flag and serialized items fromJson read.
        if (plugin.getChatItemManager() != null) {
            plugin.getChatItemManager().registerRemoteSnapshot(
                    data.getSnapshotId(),
                    data.getPlayerName(),
                    data.isEnderChest(),
                    data.getSerializedItems()
            );
        }
    }

    private void handleClearChat(RedisMessageData data) {
        // The clear runs inside a scheduled task and only calls clearGlobalChatLocal on this
        // server's chat manager.
        FoliaUtils.runTask(plugin, () -> {
            if (plugin.getChatManager() != null)
                plugin.getChatManager().clearGlobalChatLocal();
        });
    }

    private void handlePlayerSettings(RedisMessageData data) {
        // A settings message without a UUID is dropped.
        if (data == null || data.getSenderUuid() == null) return;
        // Every Throwable, including the IllegalArgumentException from a malformed UUID, is
        // swallowed, so a bad settings message changes nothing.
        try {
            UUID uuid = UUID.fromString(data.getSenderUuid());
            if (plugin.getPlayerSettingsManager() != null) {
                plugin.getPlayerSettingsManager().setPlayerSettings(uuid, data.isChatDisabled(), data.isPmsDisabled());
            }
        } catch (Throwable ignored) {}
    }
}
