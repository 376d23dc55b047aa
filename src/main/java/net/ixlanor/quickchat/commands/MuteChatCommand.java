/*
 * Opens the chat-mute GUI for whoever runs the command. Console senders get the player-only
 * message, and players without quickchat.admin.mutechat get the no-permission message. Anyone else
 * is passed to the chat manager's openMuteGUI.
 */
package net.ixlanor.quickchat.commands;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para abrir la GUI de mute de chat.
 */
public class MuteChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public MuteChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Player-only and requires quickchat.admin.mutechat; the GUI itself comes from the chat
     * manager.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.admin.mutechat")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        plugin.getChatManager().openMuteGUI(player);
        // Every branch returns true, so Bukkit never prints its own usage text for this command.
        return true;
    }
}
