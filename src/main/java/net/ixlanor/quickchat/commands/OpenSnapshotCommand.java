package net.ixlanor.quickchat.commands;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /qcview <id>, the command behind every clickable chat item, inventory and ender chest.
 * It opens the snapshot the same way /qchat viewinv and viewec do.
 */
public class OpenSnapshotCommand implements CommandExecutor {

    private final Quickchat plugin;

    public OpenSnapshotCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders and calls without an ID are dropped silently, as in /qchat viewinv.
        if (!(sender instanceof Player)) return true;
        if (args.length < 1) return true;

        Player player = (Player) sender;
        String id = args[0];

        FoliaUtils.runEntityTask(plugin, player, () -> {
            // The expired message is sent only when a manager exists and openSnapshot reports
            // failure.
            if (plugin.getChatItemManager() != null && !plugin.getChatItemManager().openSnapshot(player, id)) {
                player.sendMessage(plugin.getChatItemManager().getExpiredMessage());
            }
        });
        return true;
    }
}
