/*
 * Shows every online player a boss bar with the configured title, color, style and progress. It
 * uses the Bukkit BossBar API when that class exists, and otherwise LegacyBossBar plus one
 * repeating task that re-teleports every legacy bar to its player. Join and quit events call
 * addPlayer and removePlayer, which keep one bar per player UUID in one of two maps. Settings are
 * cached at construction and re-read by reload, which first tears down all bars through shutdown.
 * Placeholders in the title are resolved once per player when the bar is created.
 */
package net.ixlanor.quickchat.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.ixlanor.quickchat.utils.LegacyBossBar;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BossBarManager implements Listener {

    private final Quickchat plugin;

    /** Estado y configuración */
    private boolean isModernSupported = false;
    /**
     * Set only by the class check in the constructor; both flags stay false when the constructor
     * returns early, and then addPlayer creates no bar.
     */
    private boolean isLegacy = false;
    /**
     * Read at construction and again by reload; addPlayer and removePlayer follow this value.
     */
    private boolean isEnabled;

    /** Instancias activas de BossBar */
    private final Map<UUID, Object> playerBars = new ConcurrentHashMap<>();
    /**
     * Holds BossBar instances, cast back to BossBar when they are removed.
     */
    private final Map<UUID, LegacyBossBar> legacyBars = new ConcurrentHashMap<>();

    /** Umbral de seguridad: máximo de jugadores online para activar BossBar */
    private static final int MAX_PLAYERS_FOR_BOSSBAR = 5000;

    /** Task de teleport para BossBar Legacy (un solo task global) */
    private FoliaUtils.WrappedTask legacyTeleportTask = null;

    /** Datos de configuración cacheados */
    private String cachedTitle;
    private String cachedColor;
    private String cachedStyle;
    private double cachedProgress;

    public BossBarManager(Quickchat plugin) {
        this.plugin = plugin;
        this.isEnabled = plugin.getConfig().getBoolean("bossbar.enabled", false);

        if (!isEnabled) return;

        // Verificación de umbral: si hay demasiados jugadores, no activar
        int onlineCount = Bukkit.getOnlinePlayers().size();
        // Above the limit the constructor returns before registering the listener and before the
        // API check, so no bars are created.
        if (onlineCount > MAX_PLAYERS_FOR_BOSSBAR) {
            plugin.getLogger().warning("BossBar desactivado automáticamente: " + onlineCount +
                    " jugadores online (límite: " + MAX_PLAYERS_FOR_BOSSBAR + ")");
            return;
        }

        // Cachear configuración
        cacheConfigValues();

        try {
            Class.forName("org.bukkit.boss.BossBar");
            isModernSupported = true;
        } catch (ClassNotFoundException e) {
            isModernSupported = false;
            isLegacy = true;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("BossBar Legacy (1.8) activada. Usando Wither invisible.");
            }
            startLegacyTeleportTask();
        }

        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Añadir jugadores ya conectados (si la BossBar está habilitada)
        for (Player p : Bukkit.getOnlinePlayers()) {
            addPlayer(p);
        }
    }

    /**
     * Cachea los valores de configuración para evitar recargas en cada evento.
     */
    private void cacheConfigValues() {
        this.cachedTitle = plugin.getConfig().getString("bossbar.title", "&eMi servidor");
        this.cachedColor = plugin.getConfig().getString("bossbar.color", "BLUE");
        this.cachedStyle = plugin.getConfig().getString("bossbar.style", "SOLID");
        this.cachedProgress = plugin.getConfig().getDouble("bossbar.progress", 1.0);
    }

    /**
     * Inicia un único task global para todas las BossBars legacy.
     */
    private void startLegacyTeleportTask() {
        if (legacyTeleportTask != null) {
            legacyTeleportTask.cancel();
        }

        // The period is 100 ticks (5 s), or 200 ticks (10 s) when more than 1000 legacy bars exist
        // at the moment this is called.
        long delay = 100L;
        if (legacyBars.size() > 1000) {
            delay = 200L;
        }

        legacyTeleportTask = FoliaUtils.runTaskTimer(plugin, () -> {
            for (Map.Entry<UUID, LegacyBossBar> entry : legacyBars.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                // Bars of players who are offline are left in the map and only skipped here;
                // removePlayer removes them on quit.
                if (player != null && player.isOnline()) {
                    entry.getValue().teleport(player);
                }
            }
        }, delay, delay);
    }

    /**
     * Reinicia el manager.
     */
    public void reload() {
        // shutdown runs while isEnabled still has its old value, so removePlayer does not return
        // early and bars created under the old settings are removed. The new value is read only
        // afterwards.
        shutdown();
        cacheConfigValues();
        this.isEnabled = plugin.getConfig().getBoolean("bossbar.enabled", false);
        if (isEnabled) {
            if (isLegacy) {
                startLegacyTeleportTask();
            }
            for (Player p : Bukkit.getOnlinePlayers()) {
                addPlayer(p);
            }
        }
    }

    public void shutdown() {
        if (legacyTeleportTask != null) {
            legacyTeleportTask.cancel();
            legacyTeleportTask = null;
        }

        // Remover todas las barras activas
        for (Player player : Bukkit.getOnlinePlayers()) {
            removePlayer(player);
        }

        // The per-player loop above has already emptied both maps for online players; this pass
        // covers any bars still stored, for example those of players no longer online.
        cleanupAllBossBars();

        playerBars.clear();
        legacyBars.clear();
    }

    /**
     * Limpia todos los BossBars activos.
     */
    private void cleanupAllBossBars() {
        for (Object barObj : playerBars.values()) {
            if (barObj != null) {
                try {
                    ((BossBar) barObj).removeAll();
                } catch (Exception ignored) {}
            }
        }
        // Legacy bars can only be destroyed for a player who is online, so entries for offline
        // players are just dropped by the clear below.
        for (Map.Entry<UUID, LegacyBossBar> entry : legacyBars.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                try {
                    entry.getValue().destroy(player);
                } catch (Exception ignored) {}
            }
        }
    }

    public void addPlayer(Player player) {
        if (!isEnabled) return;

        // Verificación de umbral antes de añadir
        if (legacyBars.size() >= MAX_PLAYERS_FOR_BOSSBAR || playerBars.size() >= MAX_PLAYERS_FOR_BOSSBAR) {
            return;
        }

        // Removing any existing bar first keeps one bar per player when addPlayer runs again for
        // the same player, as it does on reload.
        removePlayer(player);

        String title = cachedTitle;

        if (plugin.isPlaceholderApiEnabled()) {
            title = PlaceholderAPI.setPlaceholders(player, title);
        }
        title = ColorUtils.colorize(title);

        if (isModernSupported) {
            addModernBar(player, title);
        } else if (isLegacy) {
            addLegacyBar(player, title);
        }
    }

    private void addModernBar(Player player, String title) {
        try {
            BarColor color;
            try {
                // Unknown or misspelled names fall back to BLUE and SOLID instead of failing bar
                // creation.
                color = BarColor.valueOf(cachedColor.toUpperCase());
            } catch (Exception e) {
                color = BarColor.BLUE;
            }

            BarStyle style;
            try {
                style = BarStyle.valueOf(cachedStyle.toUpperCase());
            } catch (Exception e) {
                style = BarStyle.SOLID;
            }

            BossBar bossBar = Bukkit.createBossBar(title, color, style);
            // Bukkit rejects progress outside 0.0 to 1.0. The outer catch then logs the error and
            // the player gets no bar.
            bossBar.setProgress(cachedProgress);
            bossBar.addPlayer(player);
            bossBar.setVisible(true);

            // Only bars that were fully set up are stored; after a failure nothing is recorded for
            // the player.
            playerBars.put(player.getUniqueId(), bossBar);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the boss bar for " + player.getName() + ": " + e.getMessage());
        }
    }

    private void addLegacyBar(Player player, String title) {
        LegacyBossBar legacyBar = new LegacyBossBar();
        legacyBar.send(player, title);
        legacyBars.put(player.getUniqueId(), legacyBar);
    }

    public void removePlayer(Player player) {
        if (!isEnabled) return;

        // Each bar belongs to one player, so removeAll after removePlayer leaves the removed bar
        // with no viewers.
        Object barObj = playerBars.remove(player.getUniqueId());
        if (barObj != null) {
            try {
                ((BossBar) barObj).removePlayer(player);
                ((BossBar) barObj).removeAll();
            } catch (Exception ignored) {}
        }

        LegacyBossBar legacyBar = legacyBars.remove(player.getUniqueId());
        if (legacyBar != null) {
            legacyBar.destroy(player);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Joining players receive a bar built from the cached settings, with placeholders resolved
        // for them.
        addPlayer(e.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        removePlayer(e.getPlayer());
    }
}
