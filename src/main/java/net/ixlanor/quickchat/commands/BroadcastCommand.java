/*
 * Handles the broadcast command. After a permission check it joins the arguments into one line,
 * fills the configured format's {sender} and {message} tokens, and runs PlaceholderAPI for player
 * senders when it is enabled. The result goes to broadcast, which publishes through the Redis
 * manager when one exists and is enabled, and otherwise colorizes the text and sends it on this
 * server only.
 */
package net.ixlanor.quickchat.commands;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BroadcastCommand implements CommandExecutor {

    private final Quickchat plugin;

    public BroadcastCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 1. Verificar permisos
        if (!sender.hasPermission("quickchat.say")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // Si la funcionalidad está deshabilitada, enviar mensaje por defecto
        if (!plugin.getConfig().getBoolean("server-broadcast.enabled", true)) {
            String message = String.join(" ", args);
            String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
            String finalMessage = format.replace("{sender}", "SERVER").replace("{message}", message);
            broadcast(finalMessage);
            return true;
        }

        // 2. Verificar argumentos
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.usage.say"));
            return true;
        }

        // 3. Unir mensaje
        String message = String.join(" ", args);

        // 4. Obtener formato
        String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
        
        // 5. Reemplazar placeholders manuales
        String senderName = sender.getName();
        // Only an exact CONSOLE name is replaced. Example: with format "{sender}: {message}" and
        // args ["hi","all"], the console produces "SERVER: hi all".
        if (senderName.equals("CONSOLE")) {
            senderName = "SERVER";
        }
        
        String finalMessage = format.replace("{sender}", senderName).replace("{message}", message);

        // 6. Reemplazar PlaceholderAPI
        if (plugin.isPlaceholderApiEnabled() && sender instanceof Player) {
            finalMessage = PlaceholderAPI.setPlaceholders((Player) sender, finalMessage);
        }

        // 7. Difundir (Redis o Local)
        broadcast(finalMessage);

        return true;
    }

    private void broadcast(String message) {
        RedisManager redisManager = plugin.getRedisManager();
        // Colorizing happens only on the local branch; publishBroadcast receives the text with its
        // format codes uncolored.
        if (redisManager != null && redisManager.isEnabled()) {
            redisManager.publishBroadcast(message);
        } else {
            Bukkit.broadcastMessage(ColorUtils.colorize(message));
        }
    }
}
