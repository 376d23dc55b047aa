/*
 * Sends rotating chat announcements from announcements.yml on a repeating async timer. loadConfig
 * parses the file into Announcement objects, a global schedule of message keys and optional
 * per-world schedules, then starts the timer when enabled. Each tick, or forceNext, calls
 * broadcastNextTick: it checks the player minimum, picks the next key per schedule with
 * getNextKey, and hands the players to sendAnnouncementToPlayers. deliverMessageAndSound then
 * plays the sound and sends plain or clickable/hoverable lines. Those lines are colored and
 * prefixed once at load, or per player when PlaceholderAPI placeholders are present.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class AnnouncementManager {

    private final Quickchat plugin;
    private FileConfiguration config;
    private File configFile;

    private boolean enabled;
    private int intervalSeconds;
    private String order;
    private int minPlayers;
    private String globalPrefix;
    private boolean globalSoundEnabled;
    private Sound globalSound;
    private float globalSoundVolume;
    private float globalSoundPitch;
    private boolean perWorld;

    /**
     * Message key to parsed announcement; worldSchedules and globalSchedule hold only keys into
     * this map, so a schedule entry with no matching message is skipped at send time.
     */
    private final Map<String, Announcement> announcements = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased world names (plus an optional "default" entry) so they match the
     * lower-cased names built in broadcastNextTick; each value is an ordered list of message keys.
     */
    private final Map<String, List<String>> worldSchedules = new ConcurrentHashMap<>();
    /**
     * Every message key, in the order the messages section returns them; used only when per-world
     * mode is off.
     */
    private final List<String> globalSchedule = new ArrayList<>();

    /**
     * Next position per schedule, keyed by "global" or a world name. loadConfig does not clear it,
     * so positions carry over a reload; getNextKey wraps any position past the end back to 0.
     */
    private final Map<String, Integer> currentIndices = new ConcurrentHashMap<>();
    private FoliaUtils.WrappedTask timerTask;

    public AnnouncementManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Copies the bundled default file on first run. The timer is stopped before the maps are
     * cleared, and a tick already running holds the same lock, so a tick never reads a
     * half-rebuilt state.
     */
    public synchronized void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "announcements.yml");
        if (!configFile.exists()) {
            plugin.saveResource("announcements.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);

        stopTimer();
        announcements.clear();
        worldSchedules.clear();
        globalSchedule.clear();

        enabled = config.getBoolean("enabled", false);
        intervalSeconds = config.getInt("interval", 300);
        // Any value other than RANDOM gives sequential rotation in getNextKey.
        order = config.getString("order", "SEQUENTIAL").toUpperCase();
        minPlayers = config.getInt("min-players", 1);
        globalPrefix = config.getString("prefix", "");
        // Guards against an explicit null in the file, since applyPrefix calls isEmpty on this
        // value.
        if (globalPrefix == null) globalPrefix = "";

        globalSoundEnabled = config.getBoolean("sound.enabled", false);
        if (globalSoundEnabled) {
            String soundName = config.getString("sound.name", "BLOCK_NOTE_BLOCK_PLING");
            try {
                globalSound = Sound.valueOf(soundName);
            } catch (Exception e) {
                plugin.getLogger().warning("[Announcements] Invalid global sound: " + soundName);
                globalSoundEnabled = false;
            }
            // Volume and pitch are read only when the global sound is enabled; after an invalid
            // name they are still read but not used, because globalSoundEnabled is now false.
            globalSoundVolume = (float) config.getDouble("sound.volume", 0.5);
            globalSoundPitch = (float) config.getDouble("sound.pitch", 1.5);
        }

        perWorld = config.getBoolean("per-world", false);

        if (perWorld) {
            ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
            if (worldsSection != null) {
                for (String worldName : worldsSection.getKeys(false)) {
                    List<String> schedule = worldsSection.getStringList(worldName);
                    // The list is copied, so later edits to the parsed configuration do not change
                    // the schedule.
                    worldSchedules.put(worldName.toLowerCase(), new ArrayList<>(schedule));
                }
            }
        }

        ConfigurationSection messagesSection = config.getConfigurationSection("messages");
        if (messagesSection != null) {
            for (String key : messagesSection.getKeys(false)) {
                ConfigurationSection mSection = messagesSection.getConfigurationSection(key);
                if (mSection == null) continue;

                List<String> lines = mSection.getStringList("lines");
                // getStringList returns an empty list when "lines" is a single string, so that
                // string is taken as a one-line message; a message with neither form keeps zero
                // lines and sends nothing.
                if (lines.isEmpty()) {
                    String singleLine = mSection.getString("lines");
                    if (singleLine != null && !singleLine.isEmpty()) {
                        lines.add(singleLine);
                    }
                }

                List<String> hover = mSection.getStringList("hover");
                String click = mSection.getString("click");
                String perm = mSection.getString("permission");

                Sound customSound = null;
                float customVolume = 1.0f;
                float customPitch = 1.0f;
                // A per-message sound is used only when sound.name is present. On an invalid name
                // customSound stays null, so deliverMessageAndSound falls back to the global
                // sound.
                if (mSection.contains("sound.name")) {
                    try {
                        customSound = Sound.valueOf(mSection.getString("sound.name"));
                        customVolume = (float) mSection.getDouble("sound.volume", 1.0);
                        customPitch = (float) mSection.getDouble("sound.pitch", 1.0);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Announcements] Invalid sound for message '" + key + "'");
                    }
                }

                // This must run after globalPrefix is set above, because the Announcement
                // constructor pre-applies the prefix to every line. An empty hover list is passed
                // as null so isSimple depends only on the click action.
                Announcement ann = new Announcement(key, lines,
                        hover.isEmpty() ? null : hover,
                        click, perm, customSound, customVolume, customPitch);
                announcements.put(key, ann);
                // Every message joins the global rotation, including ones that only appear in
                // world schedules.
                globalSchedule.add(key);
            }
        }

        // With enabled false nothing is scheduled; toggle can still start the timer later from the
        // values loaded here.
        if (enabled) {
            startTimer();
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[Announcements] Loaded " + announcements.size() + " messages. Timer started.");
            }
        }
    }

    public void reload() {
        loadConfig();
    }

    public void shutdown() {
        stopTimer();
    }

    public void toggle() {
        // Only the in-memory flag changes; the next loadConfig reads "enabled" from the file
        // again.
        enabled = !enabled;
        if (enabled) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void startTimer() {
        stopTimer();
        // A zero or negative interval means no automatic announcements even while enabled. Seconds
        // become ticks at 20 per second, e.g. 300 s gives a 6000-tick delay and period.
        if (intervalSeconds <= 0) return;
        timerTask = FoliaUtils.runTaskTimerAsync(plugin,
                this::broadcastNextTick,
                intervalSeconds * 20L, intervalSeconds * 20L);
    }

    public void forceNext() {
        // The forced broadcast runs at once, and restarting the timer pushes the next automatic
        // one a full interval away instead of letting it follow shortly after.
        FoliaUtils.runTaskAsynchronously(plugin, this::broadcastNextTick);
        if (enabled) {
            startTimer();
        }
    }

    /**
     * Synchronized, so a forced tick and a timer tick take turns and never send the same message.
     */
    private synchronized void broadcastNextTick() {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        // The minimum counts all online players on the server, not per world.
        if (onlinePlayers.size() < minPlayers) return;

        if (perWorld) {
            Map<String, List<Player>> playersByWorld = new HashMap<>();
            for (Player p : onlinePlayers) {
                String worldName = p.getWorld().getName().toLowerCase();
                // Players are grouped by lower-cased world name so each world gets its own message
                // from its own schedule.
                playersByWorld.computeIfAbsent(worldName, k -> new ArrayList<>()).add(p);
            }
            for (Map.Entry<String, List<Player>> entry : playersByWorld.entrySet()) {
                String worldName = entry.getKey();
                List<Player> worldPlayers = entry.getValue();
                // A world with no schedule of its own uses the "default" entry. The rotation index
                // is still keyed by the world name, so with a default of [a, b] two worlds each
                // receive a first.
                List<String> schedule = worldSchedules.getOrDefault(worldName, worldSchedules.get("default"));
                // A world with no own schedule and no default entry, or an empty one, gets nothing
                // this tick.
                if (schedule == null || schedule.isEmpty()) continue;
                String nextKey = getNextKey(worldName, schedule);
                if (nextKey == null) continue;
                Announcement ann = announcements.get(nextKey);
                if (ann == null) continue;
                sendAnnouncementToPlayers(ann, worldPlayers);
            }
        } else {
            if (globalSchedule.isEmpty()) return;
            String nextKey = getNextKey("global", globalSchedule);
            if (nextKey == null) return;
            Announcement ann = announcements.get(nextKey);
            if (ann == null) return;
            sendAnnouncementToPlayers(ann, new ArrayList<>(onlinePlayers));
        }
    }

    private String getNextKey(String scheduleKey, List<String> schedule) {
        if (schedule.isEmpty()) return null;
        if ("RANDOM".equals(order)) {
            // Random order picks uniformly on each call, so the same message can repeat back to
            // back.
            return schedule.get(ThreadLocalRandom.current().nextInt(schedule.size()));
        }
        // Example: schedule [a, b, c] with a stored index of 3 wraps to 0, returns a and stores 1.
        // The wrap also covers a schedule that shrank on reload.
        int idx = currentIndices.getOrDefault(scheduleKey, 0);
        if (idx >= schedule.size()) idx = 0;
        String key = schedule.get(idx);
        currentIndices.put(scheduleKey, idx + 1);
        return key;
    }

    private void sendAnnouncementToPlayers(Announcement ann, List<Player> players) {
        for (Player player : players) {
            // Players who turned chat off, or who lack the message's permission when one is set,
            // are skipped.
            if (plugin.getPlayerSettingsManager() != null &&
                plugin.getPlayerSettingsManager().isChatDisabled(player.getUniqueId())) {
                continue;
            }
            if (ann.permission != null && !ann.permission.isEmpty() &&
                !player.hasPermission(ann.permission)) {
                continue;
            }
            // On Folia the call goes through the player's own scheduler by reflection, with no
            // retired callback and no delay, so delivery runs on the thread that owns that player.
            // If the reflective call fails it falls back to delivering directly on the current
            // thread.
            if (FoliaUtils.isFolia()) {
                try {
                    Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
                    scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class)
							.invoke(scheduler, plugin, (Runnable) () -> deliverMessageAndSound(player, ann), null, 0L);
                } catch (Exception e) {
                    deliverMessageAndSound(player, ann);
                }
            } else {
                // Off Folia, delivery happens on the calling thread, which for timer ticks is the
                // async timer thread.
                deliverMessageAndSound(player, ann);
            }
        }
    }

    private void deliverMessageAndSound(Player player, Announcement ann) {
        // A per-message sound takes priority; the global sound plays only for messages without
        // one.
        if (ann.customSound != null) {
            player.playSound(player.getLocation(), ann.customSound, ann.customSoundVolume, ann.customSoundPitch);
        } else if (globalSoundEnabled && globalSound != null) {
            player.playSound(player.getLocation(), globalSound, globalSoundVolume, globalSoundPitch);
        }
        // Placeholders are resolved per player only when PlaceholderAPI is available and the
        // announcement contains a '%'. Otherwise the lines colored at load time are reused.
        boolean needsPAPI = plugin.isPlaceholderApiEnabled() && ann.hasVariables;
        if (ann.isSimple) {
            for (int i = 0; i < ann.lines.size(); i++) {
                String line;
                if (needsPAPI) {
					// The prefix is applied after placeholders so the separator check in
					// applyPrefix sees the resolved text; colorizing comes last.
					line = ColorUtils.colorize(applyPrefix(PlaceholderAPI.setPlaceholders(player, ann.lines.get(i))));
                } else {
                    line = ann.preColoredLines.get(i);
                }
                // Lines that end up empty are not sent, so blank entries leave no empty chat
                // lines.
                if (!line.isEmpty()) {
                    player.sendMessage(line);
                }
            }
        } else {
            for (int i = 0; i < ann.lines.size(); i++) {
                String line;
                if (needsPAPI) {
					line = ColorUtils.colorize(applyPrefix(PlaceholderAPI.setPlaceholders(player, ann.lines.get(i))));
                } else {
                    line = ann.preColoredLines.get(i);
                }
                if (line.isEmpty()) continue;
                // Each line becomes its own component, and the same hover and click are attached
                // to every line, so any line of the message can be clicked.
                TextComponent tc = new TextComponent(TextComponent.fromLegacyText(line));
                if (ann.hover != null && !ann.hover.isEmpty()) {
                    StringBuilder hoverBuilder = new StringBuilder();
                    for (int h = 0; h < ann.hover.size(); h++) {
                        String hoverLine;
                        if (needsPAPI) {
                            // Hover text never gets the global prefix, in either branch.
                            hoverLine = ColorUtils.colorize(PlaceholderAPI.setPlaceholders(player, ann.hover.get(h)));
                        } else {
                            hoverLine = ann.preColoredHover.get(h);
                        }
                        hoverBuilder.append(hoverLine);
                        if (h < ann.hover.size() - 1) hoverBuilder.append("\n");
                    }
                    try {
                        HoverEvent hoverEvent = new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                new Content[]{new Text(hoverBuilder.toString())}
                        );
                        tc.setHoverEvent(hoverEvent);
                    } catch (NoSuchMethodError e) {
						HoverEvent hoverEvent = new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                TextComponent.fromLegacyText(hoverBuilder.toString())
                        );
						tc.setHoverEvent(hoverEvent);
                    }
                }
                if (ann.clickAction != null && !ann.clickAction.isEmpty()) {
                    String clickValue = ann.clickAction;
                    if (needsPAPI) {
                        clickValue = PlaceholderAPI.setPlaceholders(player, clickValue);
                    }
                    if (clickValue.toLowerCase().startsWith("http://") ||
                        clickValue.toLowerCase().startsWith("https://")) {
                        tc.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, clickValue));
                    } else {
                        tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, clickValue));
                    }
                }
                player.spigot().sendMessage(tc);
            }
        }
    }

    private String applyPrefix(String message) {
        // The prefix is skipped for separator lines: after colorizing, stripping colors and
        // trimming, text starting with three of '-', '═', '━' or '─' is returned unchanged. For
        // example "&7-----" strips to "-----" and keeps no prefix.
        if (globalPrefix.isEmpty()) return message;
        String stripped = ChatColor.stripColor(ColorUtils.colorize(message));
		stripped = stripped.trim();
        if (stripped.startsWith("---") || stripped.startsWith("═══") ||
            stripped.startsWith("━━━") || stripped.startsWith("───")) {
            return message;
        }
        // The prefix is prepended to the raw text; callers colorize the result afterwards, so
        // color codes in the prefix are translated as well.
        return globalPrefix + message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMessageCount() {
        return announcements.size();
    }

    public int getInterval() {
        return intervalSeconds;
    }

    public Map<String, Announcement> getAnnouncements() {
        // Returns the live map, which loadConfig clears and refills.
        return announcements;
    }

    /**
     * An inner (non-static) class, because its constructor uses the outer applyPrefix and
     * therefore the globalPrefix loaded at that moment.
     */
    public class Announcement {
        public final String key;
        public final List<String> lines;
        public final List<String> hover;
        public final String clickAction;
        public final String permission;
        public final Sound customSound;
        public final float customSoundVolume;
        public final float customSoundPitch;
        public final boolean hasVariables;
        public final boolean isSimple;
        public final List<String> preColoredLines;
        public final List<String> preColoredHover;

        public Announcement(String key, List<String> lines, List<String> hover,
                          String clickAction, String permission, Sound customSound,
                          float customSoundVolume, float customSoundPitch) {
            this.key = key;
            this.lines = lines != null ? lines : Collections.emptyList();
            this.hover = hover;
            this.clickAction = clickAction;
            this.permission = permission;
            this.customSound = customSound;
            this.customSoundVolume = customSoundVolume;
            this.customSoundPitch = customSoundPitch;
            // Simple messages are sent as plain chat text; a hover list or a click action switches
            // delivery to chat components.
            this.isSimple = (hover == null || hover.isEmpty()) &&
                          (clickAction == null || clickAction.isEmpty());
            boolean varsDetected = false;
            List<String> colored = new ArrayList<>();
            for (String line : this.lines) {
                // Any '%' marks the message for per-player placeholder work, so text such as "50%
                // off" also takes the slower path.
                if (line.contains("%")) varsDetected = true;
                colored.add(ColorUtils.colorize(applyPrefix(line)));
            }
            this.preColoredLines = Collections.unmodifiableList(colored);
            // Hover lines are colored here but not prefixed, matching the per-player path.
            List<String> coloredHover = new ArrayList<>();
            if (this.hover != null) {
                for (String line : this.hover) {
                    if (line.contains("%")) varsDetected = true;
                    coloredHover.add(ColorUtils.colorize(line));
                }
            }
            this.preColoredHover = Collections.unmodifiableList(coloredHover);
            // A '%' in the click action alone is enough to enable placeholder resolution, since
            // the click value is resolved per player as well.
            if (this.clickAction != null && this.clickAction.contains("%")) {
                varsDetected = true;
            }
            this.hasVariables = varsDetected;
        }
    }
}
