/*
 * Permission-gated entry point for clearing chat for everyone; the clearing and the feedback
 * message are left to the chat manager.
 */
package net.ixlanor.quickchat.commands;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClearChatCommand implements CommandExecutor {

    private final Quickchat plugin;

    public ClearChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar permisos
        if (!sender.hasPermission("quickchat.admin.clearchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // Console and other non-player senders reach clearGlobalChat as null rather than being
        // rejected.
        Player playerSender = (sender instanceof Player) ? (Player) sender : null;

        // Llamar al manager directamente, él se encarga de la lógica y la clave del
        // mensaje.
        plugin.getChatManager().clearGlobalChat(playerSender);

        return true;
    }
}
