/*
 * Manages per-player state over a connection. On join it hides the vanilla join message when
 * custom join messages are on and loads stored data off the main thread. It then hops to the
 * player's entity scheduler to feed that data into the color, ignore, settings and join-message
 * managers, broadcast the custom join message and publish the join over Redis. On quit it builds
 * the leave message before unloading each manager's data and cooldowns, then publishes the quit.
 * When switch-spam prevention is on, the publish is delayed so a player moving to another server
 * on the network can be detected first.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.ChatColorManager;
import net.ixlanor.quickchat.managers.IgnoreManager;
import net.ixlanor.quickchat.managers.JoinMessageManager;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.utils.CooldownUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerConnectionListener implements Listener {

    private final Quickchat plugin;

    public PlayerConnectionListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        
        // Quitamos el mensaje default de minecraft de forma síncrona
        JoinMessageManager joinManager = plugin.getJoinMessageManager();
        if (joinManager != null && joinManager.isEnabled()) {
            event.setJoinMessage(null);
        }

        // 1. Carga de datos asíncrona
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            // Storage is read on an async thread. The returned data is used below without a null
            // check.
            StorageProvider.PlayerData data = plugin.getStorageProvider().loadAllPlayerData(playerId);
            
            // 2. Usamos el scheduler de la entidad para volver al hilo del jugador
            FoliaUtils.runEntityTask(plugin, event.getPlayer(), () -> {
                // The player may have left while data was loading. Skipping here keeps this load
                // from re-adding state that the quit handler already unloaded.
                if (!event.getPlayer().isOnline()) return;

                // --- Carga de Datos ---
                ChatColorManager ccm = plugin.getChatColorManager();
                if (ccm != null) {
                    ccm.internalLoadData(playerId, data.getColor(), data.getStyles());
                    // Permissions are checked after loading, so a stored color the player may no
                    // longer use goes through validatePermissions.
                    ccm.validatePermissions(event.getPlayer());
                }

                IgnoreManager im = plugin.getIgnoreManager();
                if (im != null) {
                    im.internalLoadData(playerId, data.getIgnoredPlayers());
                }

                if (plugin.getPlayerSettingsManager() != null) {
                    plugin.getPlayerSettingsManager().setPlayerSettings(playerId, data.isChatDisabled(), data.isPmsDisabled());
                }

                // --- Lógica de Join Messages ---
                boolean isSwitchingServer = false;
                String redisMessageToSend = null;
                String joinMessageToBroadcast = null;

                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    if (joinManager != null && joinManager.isRedisEnabled() && joinManager.isPreventSwitchSpam()) {
                        // The network-online lookup happens before removeNetworkPlayer, which runs
                        // whenever Redis is enabled, whatever the lookup returned.
                        if (plugin.getRedisManager().isPlayerOnlineNetwork(event.getPlayer().getName())) {
                            isSwitchingServer = true;
                        }
                    }
                    plugin.getRedisManager().removeNetworkPlayer(event.getPlayer().getName());
                }

                if (joinManager != null && joinManager.isEnabled()) {
                    joinManager.internalLoadData(playerId, data.getJoinMessage(), data.getLeaveMessage());
                    joinManager.validatePermissions(event.getPlayer());

                    // A player detected as switching servers gets no local join broadcast.
                    if (!isSwitchingServer) {
                        joinMessageToBroadcast = joinManager.getFormattedJoinMessage(event.getPlayer());
                        if (joinMessageToBroadcast != null) {
                            // Broadcast a todos los jugadores conectados
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                online.sendMessage(joinMessageToBroadcast);
                            }
                        }
                    }
                }

                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    // The Redis payload stays null when join-message Redis is off or the player is
                    // switching. publishPlayerJoin is still called in those cases.
                    if (joinManager != null && joinManager.isRedisEnabled() && !isSwitchingServer) {
                        redisMessageToSend = joinMessageToBroadcast;
                    }
                    plugin.getRedisManager().publishPlayerJoin(event.getPlayer().getName(), redisMessageToSend);
                }
            });
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        String playerName = event.getPlayer().getName();
        
        // --- Lógica de Leave Messages ---
        JoinMessageManager joinManager = plugin.getJoinMessageManager();
        String leaveMessage = null;

        if (joinManager != null && joinManager.isEnabled()) {
            // The leave message is built here, before joinManager.internalUnloadData below removes
            // the player's theme.
            leaveMessage = joinManager.getFormattedLeaveMessage(event.getPlayer());
            // With switch-spam prevention on, the vanilla quit message is removed and any
            // broadcast is deferred to the delayed task below.
            if (joinManager.isPreventSwitchSpam()) {
                event.setQuitMessage(null);
            } else {
                event.setQuitMessage(leaveMessage);
            }
        }

        // Anti-popup tracking is keyed by name, unlike the UUID-keyed cleanup that follows.
        if (plugin.getAntiPopupManager() != null) plugin.getAntiPopupManager().removePlayer(playerName);
        UUID playerId = event.getPlayer().getUniqueId();

        // --- Limpieza de Memoria ---
        ChatColorManager ccm = plugin.getChatColorManager();
        if (ccm != null) ccm.internalUnloadData(playerId);

        IgnoreManager im = plugin.getIgnoreManager();
        if (im != null) im.internalUnloadData(playerId);

        if (plugin.getPlayerSettingsManager() != null) plugin.getPlayerSettingsManager().removePlayer(playerId);
        if (plugin.getPrivateMessageManager() != null) plugin.getPrivateMessageManager().cleanupPlayer(playerId);
        if (plugin.getStaffChatManager() != null) plugin.getStaffChatManager().removePlayer(playerId);

        if (joinManager != null) joinManager.internalUnloadData(playerId);
        CooldownUtils.removePlayer(playerId);

        // --- Comunicación con Redis ---
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            if (joinManager != null && joinManager.isEnabled() && joinManager.isRedisEnabled()) {
                if (joinManager.isPreventSwitchSpam()) {
                    // Usamos runTaskLater para permitir que Redis procese cambios de servidor
                    final String finalLeaveMessage = leaveMessage;
                    // Runs after 20 ticks, about one second at normal tick rate, using only the
                    // captured name and message because the player's data is already unloaded. If
                    // the name is still online on the network by then, the player is treated as
                    // having switched servers, and nothing is broadcast or published.
                    FoliaUtils.runTaskLater(plugin, () -> {
                        if (!plugin.getRedisManager().isPlayerOnlineNetwork(playerName)) {
                            if (finalLeaveMessage != null && !finalLeaveMessage.isEmpty()) {
                                for (Player online : Bukkit.getOnlinePlayers()) {
                                    online.sendMessage(finalLeaveMessage);
                                }
                            }
                            plugin.getRedisManager().publishPlayerQuit(playerName, finalLeaveMessage);
                        }
                    }, 20);
                } else {
                    // Without spam prevention, the vanilla quit message already carries the text
                    // locally, so the quit is published immediately.
                    plugin.getRedisManager().publishPlayerQuit(playerName, leaveMessage);
                }
            } else {
                // With join-message Redis off, the quit is still published, but with no message.
                plugin.getRedisManager().publishPlayerQuit(playerName, null);
            }
        }
    }
}
