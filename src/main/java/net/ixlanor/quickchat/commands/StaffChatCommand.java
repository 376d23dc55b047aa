/*
 * Runs staff chat for players and the console. The enabled flag is checked first, then the
 * "quickchat.staffchat" permission. A player with no arguments toggles staff-chat mode, and a
 * player with arguments sends one message through the staff chat manager. A console message is
 * formatted here and sent directly to the console and to each online player holding the
 * permission.
 */
package net.ixlanor.quickchat.commands;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para StaffChat
 * /staffchat
 */
public class StaffChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    public StaffChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfig().getBoolean("staffchat.enabled", true)) {
            // The disabled notice is made by replacing the phrase "No tienes permiso" inside the
            // no-permission message. If the configured message lacks that exact phrase, it is
            // shown unchanged.
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission")
                    .replace("No tienes permiso", "El StaffChat está desactivado")); // Reutiliza el mensaje general de sin permiso
            return true;
        }

        if (!sender.hasPermission("quickchat.staffchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Si no hay argumentos, alternar modo
            if (args.length == 0) {
                // The toggle returns the new state, with true meaning staff-chat mode is now on.
                if (plugin.getStaffChatManager().toggleStaffChat(player)) {
                    player.sendMessage(plugin.getMessageManager().getMessage("commands.staffchat.toggled-on"));
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage("commands.staffchat.toggled-off"));
                }
                return true;
            }
            
            // Si hay argumentos, enviar mensaje rápido
            String message = String.join(" ", args);
            plugin.getStaffChatManager().sendStaffMessage(player, message);
            return true;
        }
        
        // Consola
        if (args.length > 0) {
            String message = String.join(" ", args);
            
            // Formato para mensajes desde la consola
            String format = plugin.getConfig().getString("staffchat.format", "&8[&cStaff&8] &c%player_name%: &f{message}");
            // "{message}" is replaced before "%player_name%". A console message that contains
            // "%player_name%" therefore also has it turned into "Console".
            String finalMessage = format
                    .replace("{message}", message)
                    .replace("%player_name%", "Console");
            
            String colored = ColorUtils.colorize(finalMessage);
            
            // Broadcast to consola y staff
            plugin.getServer().getConsoleSender().sendMessage(colored);
            // Console messages skip the staff chat manager, so recipients are chosen here by the
            // permission check alone.
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                if (p.hasPermission("quickchat.staffchat")) {
                    p.sendMessage(colored);
                }
            }
            return true;
        }
        
        // A console sender with no arguments gets this plain usage text, which is not taken from
        // the message files.
        sender.sendMessage("Uso correcto: /staffchat <mensaje>");
        return true;
    }
}
