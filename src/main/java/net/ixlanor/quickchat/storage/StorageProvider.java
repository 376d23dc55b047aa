package net.ixlanor.quickchat.storage;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Persists each player's chat color, styles, ignore list, chat/PM settings and join/leave theme.
 * Saves are called from the main thread and from async tasks, so implementations are thread-safe.
 */
public interface StorageProvider {

    void init();

    void close();

    /**
     * Runs off the main thread. Never returns null: a player with no stored data gets empty
     * values.
     */
    PlayerData loadAllPlayerData(UUID uuid);

    void saveJoinMessage(UUID uuid, String theme);

    void saveLeaveMessage(UUID uuid, String theme);

    void savePlayerColor(UUID uuid, String color);

    void savePlayerStyles(UUID uuid, Set<String> styles);

    /**
     * Clears the stored color and styles only.
     */
    void resetPlayerData(UUID uuid);

    void addIgnoredPlayer(UUID uuid, UUID ignored);

    void removeIgnoredPlayer(UUID uuid, UUID ignored);

    void saveChatDisabled(UUID uuid, boolean disabled);

    void savePmsDisabled(UUID uuid, boolean disabled);

    class PlayerData {
        private final String color;
        private final Set<String> styles;
        private final List<UUID> ignoredPlayers;
        private final boolean chatDisabled;
        private final boolean pmsDisabled;
        private final String joinMessage;
        private final String leaveMessage;

        public PlayerData(String color, Set<String> styles, List<UUID> ignoredPlayers, boolean chatDisabled,
                          boolean pmsDisabled, String joinMessage, String leaveMessage) {
            this.color = color;
            this.styles = styles;
            this.ignoredPlayers = ignoredPlayers;
            this.chatDisabled = chatDisabled;
            this.pmsDisabled = pmsDisabled;
            this.joinMessage = joinMessage;
            this.leaveMessage = leaveMessage;
        }

        public String getColor() {
            return color;
        }

        // A mutable set: ChatColorManager caches and changes it.
        public Set<String> getStyles() {
            return styles;
        }

        public List<UUID> getIgnoredPlayers() {
            return ignoredPlayers;
        }

        public boolean isChatDisabled() {
            return chatDisabled;
        }

        public boolean isPmsDisabled() {
            return pmsDisabled;
        }

        public String getJoinMessage() {
            return joinMessage;
        }

        public String getLeaveMessage() {
            return leaveMessage;
        }
    }
}
