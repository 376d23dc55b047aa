package net.ixlanor.quickchat.hooks;

import github.scarsz.discordsrv.DiscordSRV;

import org.bukkit.entity.Player;

/**
 * Relays public chat to Discord. Quickchat cancels the chat event, so DiscordSRV would not see it;
 * each line is handed to DiscordSRV's chat API instead.
 */
public class DiscordSrvHook {
    
    private final DiscordSRV discordSrv;
    
    public DiscordSrvHook() {
        // Throws NoClassDefFoundError when DiscordSRV's classes are not there; Quickchat only
        // creates the hook when the plugin is enabled.
        this.discordSrv = DiscordSRV.getPlugin();
    }
    
    public void sendChatMessage(Player player, String message) {
        // The message goes to DiscordSRV's main chat channel, as not cancelled, so DiscordSRV
        // relays it.
        discordSrv.processChatMessage(player, message, discordSrv.getMainChatChannel(), false);
    }
}
