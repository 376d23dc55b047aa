package net.ixlanor.quickchat.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;

/**
 * Manages ignored players system.
 * This manager handles player ignore lists, allowing players to ignore
 * other players' chat messages. Supports bidirectional lookup for
 * checking who ignored a specific player.
 *
 * Thread-safe implementation using ConcurrentHashMap.
 *
 * @see Quickchat
 */
public class IgnoreManager {

    private final Quickchat plugin;

    /**
     * Maps player UUID to set of ignored player UUIDs (forward lookup).
     * Used to check who a player has ignored.
     */
    private final Map<UUID, Set<UUID>> ignoredPlayers;

    /**
     * Maps player UUID to set of player UUIDs who ignore them (reverse lookup).
     * Used to efficiently check who has ignored a specific player.
     * Maintained alongside ignoredPlayers for bidirectional O(1) lookups.
     */
    private final Map<UUID, Set<UUID>> ignoredBy;

    /**
     * Constructs a new IgnoreManager with empty concurrent maps.
     *
     * @param plugin The main plugin instance
     */
    public IgnoreManager(Quickchat plugin) {
        this.plugin = plugin;
        // The two maps mirror each other: B is in ignoredPlayers[A] exactly when A is in
        // ignoredBy[B]. Inner sets are concurrent key sets, so lookups need no locking.
        this.ignoredPlayers = new ConcurrentHashMap<>();
        this.ignoredBy = new ConcurrentHashMap<>();
    }

    /**
     * Reloads ignore data.
     * Currently no-op.
     */
    public void reload() {
    }

    /**
     * Saves ignored players data.
     * Currently no-op.
     */
    public void saveIgnoredPlayers() {
        // Persistence is handled via immediate calls in ignorePlayer() and unignorePlayer()
    }

    /**
     * Internal method to load ignore data from storage.
     *
     * @param playerUuid The player's UUID
     * @param data The ignored player UUIDs
     */
    public void internalLoadData(UUID playerUuid, List<UUID> data) {
        // A null or empty list changes nothing and leaves any earlier entry for this player in
        // place. Duplicates in the list collapse to one entry. Nothing is written to storage.
        if (data == null || data.isEmpty()) {
            return;
        }

        // Create the ignored set with ALL entries
        Set<UUID> ignored = ConcurrentHashMap.newKeySet(data.size());
        ignored.addAll(data);
        // This replaces any forward set already held for this player.
        ignoredPlayers.put(playerUuid, ignored);

        // Also populate the reverse lookup map
        for (UUID ignoredUuid : data) {
            ignoredBy.computeIfAbsent(ignoredUuid, k -> ConcurrentHashMap.newKeySet())
                     .add(playerUuid);
        }
    }

    /**
     * Internal method to unload ignore data from memory.
     * Cleans up both forward and reverse lookups.
     *
     * @param playerUuid The player's UUID
     */
    public void internalUnloadData(UUID playerUuid) {
        // Remove player's ignore list and clean up reverse mappings
        Set<UUID> ignored = ignoredPlayers.remove(playerUuid);
        if (ignored != null) {
            // For each player this player was ignoring, remove them from that player's ignoredBy set
            for (UUID ignoredUuid : ignored) {
                Set<UUID> whoIgnoresThem = ignoredBy.get(ignoredUuid);
                if (whoIgnoresThem != null) {
                    whoIgnoresThem.remove(playerUuid);
                    // Clean up empty sets to prevent memory leaks
                    if (whoIgnoresThem.isEmpty()) {
                        ignoredBy.remove(ignoredUuid);
                    }
                }
            }
        }
    }

    /**
     * Adds a player to the ignore list.
     * Updates both forward and reverse lookups, then persists to storage.
     * Self-ignore is prevented.
     *
     * @param player The player who is ignoring
     * @param toIgnore The player to ignore
     * @return true if the player was successfully ignored, false if already ignoring or self-ignore attempted
     */
    public boolean ignorePlayer(Player player, Player toIgnore) {
        return ignorePlayer(player.getUniqueId(), toIgnore.getUniqueId());
    }

    /**
     * Adds a player to the ignore list using UUIDs.
     * Updates both forward and reverse lookups, then persists to storage.
     * Self-ignore is prevented.
     *
     * @param playerUuid The UUID of the player who is ignoring
     * @param ignoredUuid The UUID of the player to ignore
     * @return true if the player was successfully ignored, false if already ignoring or self-ignore attempted
     */
    public boolean ignorePlayer(UUID playerUuid, UUID ignoredUuid) {
        // Self-ignore returns false and writes nothing.
        if (playerUuid.equals(ignoredUuid)) {
            return false; // Can't ignore yourself
        }

        // Forward lookup: player -> ignored players
        Set<UUID> playerIgnores = ignoredPlayers.computeIfAbsent(playerUuid, k -> ConcurrentHashMap.newKeySet());
        // A duplicate ignore returns false here, so the reverse map and storage are only touched
        // on an actual change.
        boolean added = playerIgnores.add(ignoredUuid);

        if (added) {
            // Reverse lookup: ignored player -> players who ignore them
            ignoredBy.computeIfAbsent(ignoredUuid, k -> ConcurrentHashMap.newKeySet()).add(playerUuid);

            // Save to storage
            plugin.getStorageProvider().addIgnoredPlayer(playerUuid, ignoredUuid);
        }
        return added;
    }

    /**
     * Removes a player from the ignore list.
     * Updates both forward and reverse lookups, then persists to storage.
     * Cleans up empty sets to prevent memory leaks.
     *
     * @param player The player who is unignoring
     * @param toUnignore The player to remove from ignore list
     * @return true if the player was successfully unignored, false if not currently ignoring
     */
    public boolean unignorePlayer(Player player, Player toUnignore) {
        return unignorePlayer(player.getUniqueId(), toUnignore.getUniqueId());
    }

    /**
     * Removes a player from the ignore list using UUIDs.
     * Updates both forward and reverse lookups, then persists to storage.
     * Cleans up empty sets to prevent memory leaks.
     *
     * @param playerUuid The UUID of the player who is unignoring
     * @param unignoredUuid The UUID of the player to remove from ignore list
     * @return true if the player was successfully unignored, false if not currently ignoring
     */
    public boolean unignorePlayer(UUID playerUuid, UUID unignoredUuid) {
        Set<UUID> playerIgnores = ignoredPlayers.get(playerUuid);
        if (playerIgnores == null) {
            return false;
        }

        boolean removed = playerIgnores.remove(unignoredUuid);
        if (removed) {
            // Clean up if empty
            if (playerIgnores.isEmpty()) {
                ignoredPlayers.remove(playerUuid);
            }

            // Update reverse lookup: remove player from ignored player's "ignored by" set
            Set<UUID> whoIgnoresThem = ignoredBy.get(unignoredUuid);
            if (whoIgnoresThem != null) {
                whoIgnoresThem.remove(playerUuid);
                // Clean up empty sets
                if (whoIgnoresThem.isEmpty()) {
                    ignoredBy.remove(unignoredUuid);
                }
            }

            // Remove from storage
            plugin.getStorageProvider().removeIgnoredPlayer(playerUuid, unignoredUuid);
        }
        return removed;
    }

    /**
     * Checks if one player is ignoring another.
     * Uses the forward lookup map (ignoredPlayers) for O(1) lookup.
     *
     * @param player The player to check
     * @param potentialIgnored The player who might be ignored
     * @return true if player is ignoring potentialIgnored, false otherwise
     */
    public boolean isIgnored(Player player, Player potentialIgnored) {
        return isIgnored(player.getUniqueId(), potentialIgnored.getUniqueId());
    }

    /**
     * Checks if one player is ignoring another using UUIDs.
     * Uses the forward lookup map (ignoredPlayers) for O(1) lookup.
     *
     * @param playerUuid The UUID of the player to check
     * @param potentialIgnoredUuid The UUID of the player who might be ignored
     * @return true if player is ignoring potentialIgnored, false otherwise
     */
    public boolean isIgnored(UUID playerUuid, UUID potentialIgnoredUuid) {
        Set<UUID> ignored = ignoredPlayers.get(playerUuid);
        return ignored != null && ignored.contains(potentialIgnoredUuid);
    }

    /**
     * Gets all players who are ignoring a specific player.
     * Uses the reverse lookup map (ignoredBy) for O(1) lookup.
     *
     * @param playerUuid The UUID of the player to check
     * @return A set of UUIDs of players who are ignoring this player, or null if nobody is ignoring them
     */
    public Set<UUID> getWhoIgnores(UUID playerUuid) {
        // Returns the live internal set or null, not a copy. Callers must null-check and will see
        // later changes.
        return ignoredBy.get(playerUuid);
    }

    /**
     * Gets the list of players ignored by a specific player.
     * Returns a copy of the internal set to prevent external modification.
     *
     * @param player The player whose ignore list to retrieve
     * @return A list copy of UUIDs of ignored players, or empty list if none
     */
    public List<UUID> getIgnoredPlayers(Player player) {
        Set<UUID> ignored = ignoredPlayers.get(player.getUniqueId());
        // A snapshot copy in hash order. Changing it does not affect the ignore list.
        return ignored != null ? new ArrayList<>(ignored) : Collections.emptyList();
    }
}
