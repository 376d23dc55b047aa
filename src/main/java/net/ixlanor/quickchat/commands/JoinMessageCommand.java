/*
 * Opens the join-message menu for a player. It first checks that the sender is a player, holds
 * "quickchat.joinmessage", and that the join-message manager exists and is enabled. The
 * "menu-opened" message is sent before openGUI is called.
 */
package net.ixlanor.quickchat.commands;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para abrir el menú de mensajes de entrada
 */
public class JoinMessageCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public JoinMessageCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.joinmessage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // The null check comes before isEnabled to avoid calling it on a missing manager. A
        // disabled feature is reported with the same no-permission message as a missing
        // permission.
        if (plugin.getJoinMessageManager() == null || !plugin.getJoinMessageManager().isEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        player.sendMessage(plugin.getJoinMessageManager().getMessage("menu-opened"));
        plugin.getJoinMessageManager().openGUI(player);
        
        return true;
    }
}
