/*
 * Keeps at most one floating chat bubble per player UUID and spawns it above the speaker on that
 * player's own entity scheduler. A bubble is removed when it expires or when its player quits, is
 * kicked, dies, changes world or teleports. reloadConfig copies the settings into volatile fields
 * and clears every bubble. A repeating task, started only when the TextDisplay class exists, scans
 * the map once per second and drops bubbles whose owner is offline or whose time is up. shutdown
 * cancels that task and removes all remaining bubbles.
 */
package net.ixlanor.quickchat.managers.bubbles;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.ConfigManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class ChatBubbleManager implements Listener {

    private final Quickchat plugin;
    private final ConfigManager config;
    /**
     * A concurrent map, because the tick loop, the event handlers and the entity-scheduler tasks
     * can reach it from different threads on Folia.
     */
    private final Map<UUID, ActiveBubble> activeBubbles = new ConcurrentHashMap<>();
    /**
     * Set once from a class lookup; when false, spawnBubble does nothing and no tick loop is
     * started.
     */
    private final boolean supportsTextDisplay;

    private FoliaUtils.WrappedTask globalTickTask;

    private volatile boolean enabled;
    private volatile int durationTicks;
    private volatile double heightOffset;
    private volatile int lineWidth;
    private volatile String bgColor;
    private volatile float viewDistance;
    private volatile String format;

    public ChatBubbleManager(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.supportsTextDisplay = checkTextDisplaySupport();

        // config must already be set here, because reloadConfig reads every setting from it.
        reloadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        if (supportsTextDisplay) {
            startGlobalTickLoop();
        }
    }

    public void reloadConfig() {
        this.enabled = config.isChatBubblesEnabled();
        // The configured duration is in seconds; for example, 5 becomes 100 ticks, which
        // spawnBubble later turns into 5000 ms.
        this.durationTicks = config.getChatBubbleDuration() * 20;
        this.heightOffset = config.getChatBubbleHeightOffset();
        this.lineWidth = config.getChatBubbleLineWidth();
        this.bgColor = config.getChatBubbleBackgroundColor();
        this.viewDistance = config.getChatBubbleViewDistance();
        this.format = config.getChatBubbleFormat();
        // Clearing removes existing bubbles rather than leaving text, height or colour from the
        // old settings on screen.
        clearAllBubbles();
    }

    public void clearAllBubbles() {
        if (activeBubbles == null || activeBubbles.isEmpty()) return;
        // Each removal is guarded on its own, so one failing entity does not stop the rest before
        // the map is cleared.
        for (var entry : activeBubbles.entrySet()) {
            ActiveBubble ab = entry.getValue();
            try {
                // Remove the bubble entity.
                if (ab != null && ab.bubble != null) ab.bubble.remove();
            } catch (Exception ignored) {}
        }
        activeBubbles.clear();
    }

    private boolean checkTextDisplaySupport() {
        try {
            Class.forName("org.bukkit.entity.TextDisplay");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void startGlobalTickLoop() {
        // Runs after a 20-tick delay and then every 20 ticks, so a bubble can outlive its expiry
        // by up to about one period.
        globalTickTask = FoliaUtils.runTaskTimer(plugin, () -> {
            if (activeBubbles.isEmpty()) return;

            long now = System.currentTimeMillis();
            // Iterating a ConcurrentHashMap view does not throw when entries are removed during
            // the loop.
            Iterator<Map.Entry<UUID, ActiveBubble>> it = activeBubbles.entrySet().iterator();

            while (it.hasNext()) {
                var entry = it.next();
                UUID playerUUID = entry.getKey();
                ActiveBubble ab = entry.getValue();

                Player player = Bukkit.getPlayer(playerUUID);
                // Expiry compares wall-clock milliseconds, not ticks, against the time stored when
                // the bubble was spawned.
                if (player == null || !player.isOnline() || now >= ab.expireAt) {
                    // Removed only if still mapped to this entry, so a bubble stored meanwhile stays.
                    activeBubbles.remove(playerUUID, ab);
                    ab.bubble.remove();
                }
            }
        }, 20L, 20L);
    }

    public void spawnBubble(Player player, String message) {
        if (!enabled || !supportsTextDisplay) return;
        // Drops the old bubble at once, so a player does not show two bubbles while the new one
        // waits for the entity task.
        removeBubble(player.getUniqueId());

        // The message is put into the format before colorize runs, so colorize also sees the
        // message text; the result is then wrapped to lineWidth on the calling thread.
        List<String> lines = ColorUtils.wrapText(ColorUtils.colorize(format.replace("{message}", message)), lineWidth);
        // The volatile settings are read once into locals, so the scheduled task uses one
        // consistent set even if reloadConfig runs before it.
        double heightOffset = this.heightOffset;
        String bgColor = this.bgColor;
        float viewDistance = this.viewDistance;
        int durationTicks = this.durationTicks;

        FoliaUtils.runEntityTask(plugin, player, () -> {
            // The task can run later; a player who left in the meantime gets no bubble.
            if (!player.isOnline()) {
                return;
            }

            // Spawns 1.8 blocks above the feet plus the configured offset, and mounting then
            // attaches the entity to the player.
            Location spawnLoc = player.getLocation().add(0, 1.8 + heightOffset, 0);
            ChatBubble bubble = new TextDisplayBubble(spawnLoc, lines, bgColor, viewDistance);

            // Checked again after spawning, so an entity created for a player who has just gone
            // offline is removed instead of being left in the world.
            if (!player.isOnline()) {
                bubble.remove();
                return;
            }
            bubble.mountOn(player, heightOffset);

            long expire = System.currentTimeMillis() + (durationTicks * 50L);
            ActiveBubble newBubble = new ActiveBubble(bubble, expire);

            // put returns any bubble stored by another spawn since the early removeBubble, and
            // that older bubble is removed so it is not orphaned.
            ActiveBubble previous = activeBubbles.put(player.getUniqueId(), newBubble);
            if (previous != null && previous.bubble != null) {
                previous.bubble.remove();
            }
        });
    }

    /**
     * Does nothing for a UUID that has no bubble; the map removal ensures only one caller gets the
     * entry and removes its entity.
     */
    public void removeBubble(java.util.UUID uuid) {
        ActiveBubble ab = activeBubbles.remove(uuid);
        if (ab != null) ab.bubble.remove();
    }

    public void shutdown() {
        // Cancelled first, so no later tick iterates the map while it is being emptied.
        if (globalTickTask != null) {
            globalTickTask.cancel();
            globalTickTask = null;
        }
        for (Map.Entry<UUID, ActiveBubble> entry : activeBubbles.entrySet()) {
            ActiveBubble ab = entry.getValue();
            try {
                ab.bubble.remove();
            } catch (Exception ignored) {
            }
        }
        activeBubbles.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Skips the map lookup when no bubble exists at all, as each handler below also does.
        if (activeBubbles.isEmpty()) {
            return;
        }
        removeBubble(event.getPlayer().getUniqueId());
    }

    /**
     * With ignoreCancelled, a cancelled kick leaves both the player and the bubble in place.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent event) {
        if (activeBubbles.isEmpty()) {
            return;
        }
        removeBubble(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (activeBubbles.isEmpty()) {
            return;
        }
        removeBubble(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        if (activeBubbles.isEmpty()) {
            return;
        }
        removeBubble(event.getPlayer().getUniqueId());
    }

    /**
     * Any teleport that goes through removes the bubble, including short hops within the same
     * world.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (activeBubbles.isEmpty()) {
            return;
        }
        removeBubble(event.getPlayer().getUniqueId());
    }

    /**
     * Pairs a bubble with its expiry time in epoch milliseconds.
     */
    private static class ActiveBubble {

        final ChatBubble bubble;
        final long expireAt;

        ActiveBubble(ChatBubble bubble, long expireAt) {
            this.bubble = bubble;
            this.expireAt = expireAt;
        }
    }
}
