/*
 * Declares the operations other code can call on this chat system. They cover the server-wide chat
 * and private-message mutes, per-player chat and PM opt-outs keyed by UUID, sending private and
 * staff messages, the staff-chat toggle, chat colors and ignore checks. QuickchatAPIProvider holds
 * the instance that callers reach.
 */
package net.ixlanor.quickchat.api;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface QuickchatAPI {

    boolean isGlobalChatMuted();

    void setGlobalChatMuted(boolean muted);

    boolean isPrivateMessagesMuted();

    void setPrivateMessagesMuted(boolean muted);

    boolean isPlayerChatDisabled(UUID playerUuid);

    void setPlayerChatDisabled(UUID playerUuid, boolean disabled);

    boolean isPlayerPmsDisabled(UUID playerUuid);

    void setPlayerPmsDisabled(UUID playerUuid, boolean disabled);

    boolean sendPrivateMessage(Player sender, Player recipient, String message);

    void sendStaffMessage(Player sender, String message);

    boolean isStaffChatToggled(Player player);

    String getPlayerChatColor(Player player);

    void setPlayerChatColor(UUID playerUuid, String colorCode);

    boolean isPlayerIgnoring(UUID playerUuid, UUID targetUuid);
}
