/*
 * Toggles spy mode for a player who runs the command. Console senders and players without
 * quickchat.spy are turned away with shared error messages. Otherwise the private-message manager
 * flips the state, which is keyed by the player's UUID, and the reply is read from the main plugin
 * config. Tab completion offers nothing.
 */
package net.ixlanor.quickchat.commands;

import java.util.ArrayList;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando para activar/desactivar el modo espía
 */
public class SpyCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public SpyCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Every path returns true, so Bukkit never shows its usage text. Arguments are not read, so
     * /spy with or without them does the same toggle.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.spy")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // toggleSpy returns the new state: true means spy mode is now on.
        boolean enabled = plugin.getPrivateMessageManager().toggleSpy(player.getUniqueId());
        
        if (enabled) {
            // The enabled and disabled replies come from spy.messages in the main plugin config,
            // not from the message manager used for the error replies above.
            player.sendMessage(ColorUtils.colorize(plugin.getConfig().getString("spy.messages.enabled")));
        } else {
            player.sendMessage(ColorUtils.colorize(plugin.getConfig().getString("spy.messages.disabled")));
        }
        
        return true;
    }
    
    /**
     * Returns an empty list, so no player names are suggested for this command.
     */
    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return new ArrayList<>();
    }
}
