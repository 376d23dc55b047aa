package net.ixlanor.quickchat.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player cooldowns by key, used to ignore menu clicks that arrive too quickly.
 */
public final class CooldownUtils {

    private static final Map<UUID, Map<String, Long>> COOLDOWNS = new ConcurrentHashMap<>();

    private CooldownUtils() {
    }

    /**
     * Returns true while the last accepted use of this key is less than millis ago. Otherwise the
     * current time is recorded as the new use and false is returned.
     */
    public static boolean isOnCooldown(UUID player, String key, long millis) {
        Map<String, Long> playerCooldowns = COOLDOWNS.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long last = playerCooldowns.get(key);
        if (last != null && now - last < millis) {
            return true;
        }
        playerCooldowns.put(key, now);
        return false;
    }

    /**
     * Forgets every cooldown of the player, called when they leave.
     */
    public static void removePlayer(UUID player) {
        COOLDOWNS.remove(player);
    }
}
