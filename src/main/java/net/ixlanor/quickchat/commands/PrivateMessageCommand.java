/*
 * Delivers private messages either locally or to other servers through Redis, with one executor
 * serving /msg and its reply labels. A reply first tries the last cross-server sender by name, but
 * only while Redis is enabled and that name is still online on the network. Otherwise it resolves
 * the stored local sender UUID to an online Player. /msg sends to a local online target directly.
 * A target not found locally is sent through sendCrossServerMessage when Redis cross-server
 * messaging is on and the name is online on the network. Tab completion merges local names with
 * network names, with duplicates removed by lowercase name.
 */
package net.ixlanor.quickchat.commands;

import java.util.ArrayList;
import java.util.Collections;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando unificado /msg y /r
 * /msg <jugador> <mensaje> - Enviar mensaje privado
 * /r <mensaje> - Responder al último mensaje
 */
public class PrivateMessageCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public PrivateMessageCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        // Only "r" and "reply" count as replies, compared without regard to case; every other
        // label takes the /msg path.
        boolean isReply = label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply");
        
        // Lógica para /r (responder)
        if (isReply) {
            if (args.length == 0) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.usage.reply"));
                return true;
            }
            
            // Obtener último emisor cross-server
            String lastSenderName = plugin.getPrivateMessageManager().getLastCrossServerSenderName(player.getUniqueId());
            
            // A cross-server sender takes priority over a local one. If Redis is off or that
            // sender has left the network, the code falls through to the local sender below.
            if (lastSenderName != null) {
                // Hay un mensaje cross-server reciente: responder solo si el emisor sigue conectado a la red
                RedisManager redisManager = plugin.getRedisManager();
                if (redisManager != null && redisManager.isEnabled()) {
                    if (redisManager.isPlayerOnlineNetwork(lastSenderName)) {
                        // Every argument is part of the reply text. For ["hola", "que", "tal"] the
                        // builder yields "hola que tal " and trim drops the trailing space.
                        StringBuilder msgBuilder = new StringBuilder();
                        for (String arg : args) {
                            msgBuilder.append(arg).append(" ");
                        }
                        String message = msgBuilder.toString().trim();
                        
                        plugin.getPrivateMessageManager().sendCrossServerMessage(player, lastSenderName, message);
                        
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("[Redis] Reply cross-server de " + player.getName() + " a " + lastSenderName + ": " + message);
                        }
                        return true;
                    }
                }
            }
            
            // Si no hay cross-server válido, verificamos si tenemos un "last message sender" LOCAL.
            
            Player lastSender = null;
            
            // The local sender is stored as a UUID and must be resolved to a Player again, since
            // that player may have logged out since.
            java.util.UUID localSenderId = plugin.getPrivateMessageManager().getLastMessageSender(player.getUniqueId());
            if (localSenderId != null) {
                lastSender = Bukkit.getPlayer(localSenderId);
            }
            
            // Reached both when no local sender was recorded and when that sender is no longer
            // online.
            if (lastSender == null || !lastSender.isOnline()) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-reply-target"));
                return true;
            }
            
            // Construir mensaje
            StringBuilder msgBuilder = new StringBuilder();
            for (String arg : args) {
                msgBuilder.append(arg).append(" ");
            }
            String message = msgBuilder.toString().trim();
            
            plugin.getPrivateMessageManager().sendPrivateMessage(player, lastSender, message);
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + lastSender.getName() + ": " + message);
            }
            return true;
        }
        
        // Lógica para /msg (estándar)
        
        if (args.length < 2) {
            // /msg needs a target name plus at least one word of message.
            player.sendMessage(plugin.getMessageManager().getMessage("commands.usage.msg"));
            return true;
        }
        
        Player target = Bukkit.getPlayer(args[0]);
        // Detectar target válido para envío
        
        if (target == null || !target.isOnline()) {
            // IMPLEMENTACIÓN CROSS-SERVER
            RedisManager redisManager = plugin.getRedisManager();
            String targetName = args[0];
            
            // The network-presence check runs last, so it is only reached when Redis exists, is
            // enabled and allows cross-server private messages.
            if (redisManager != null && redisManager.isEnabled() && redisManager.isCrossServerPm() && redisManager.isPlayerOnlineNetwork(targetName)) {
                 // CONSTRUIR MENSAJE
                 StringBuilder msgBuilder = new StringBuilder();
                 // The loop starts at index 1 to skip the target name: ["Alex", "hi", "there"]
                 // becomes "hi there".
                 for (int i = 1; i < args.length; i++) {
                     msgBuilder.append(args[i]).append(" ");
                 }
                 String message = msgBuilder.toString().trim();
                 
                 
                 // ENVIAR POR REDIS
                 plugin.getPrivateMessageManager().sendCrossServerMessage(player, targetName, message);
                 
                 if (plugin.getConfigManager().isDebugEnabled()) {
                     plugin.getLogger().info("[Redis] Mensaje cross-server de " + player.getName() + " a " + targetName + ": " + message);
                 }
                 return true;
            }
            
            // SI NO ENCONTRAMOS NADA O ESTÁ INHABILITADO
            // Verificar si REDIS está habilitado
            if (redisManager != null && redisManager.isEnabled()) {
                 // Con Redis habilitado, avisar que el jugador no está conectado en la red
                 player.sendMessage(ColorUtils.colorize(redisManager.getRedisConfig().getString("messages.player-not-found-network", "&cPlayer '&e{player}&c' is not online on any server.").replace("{player}", targetName)));
            } else {
                 // Without Redis the generic not-found message is used. With Redis enabled, the
                 // not-found text comes from the Redis configuration even when only the
                 // cross-server PM option is off.
                 player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-not-found").replace("{player}", targetName));
            }
            return true;
        }
        
        // The self-message check applies only to a local target, after the cross-server branch has
        // been ruled out.
        if (target.equals(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.self-message"));
            return true;
        }
        
        // Construir mensaje (saltando el nombre del jugador)
        StringBuilder msgBuilder = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            msgBuilder.append(args[i]).append(" ");
        }
        String message = msgBuilder.toString().trim();
        
        // Local delivery goes through the same manager method as a local reply, so both paths
        // record senders the same way.
        plugin.getPrivateMessageManager().sendPrivateMessage(player, target, message);
        
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + target.getName() + ": " + message);
        }
        
        return true;
    }
    
    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();
        
        // No autocompletar si es comando 'r' (reply)
        if (label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply")) {
             // Reply labels take no name argument, so they get no suggestions.
             return Collections.emptyList();
        }

        // Solo autocompletar el primer argumento para /msg
        if (args.length == 1) {
            // The typed prefix and the sender's name are lowercased once, so every comparison
            // below ignores case.
            String currentArg = args[0].toLowerCase();
            String selfName = sender.getName().toLowerCase();
            java.util.List<String> completions = new ArrayList<>(32);
            
            // Usamos un HashSet para evitar duplicados
            java.util.HashSet<String> addedPlayers = new java.util.HashSet<>(64);
            
            // Autocompletar jugadores locales
            for (Player online : Bukkit.getOnlinePlayers()) {
                String onlineName = online.getName();
                String onlineNameLower = onlineName.toLowerCase();
                
                // Revisar filtros: Jugador NO eres tú, StartsWith ES verdadero
                if (!onlineNameLower.equals(selfName) && onlineNameLower.startsWith(currentArg)) {
                    completions.add(onlineName);
                    addedPlayers.add(onlineNameLower);
                }
            }
            
            // Si redis está habilitado con autocompletado cross-server,
            // agregar los jugadores de la red.
            RedisManager redisManager = plugin.getRedisManager();
            
            if (redisManager != null && redisManager.isEnabled() && redisManager.isCrossServerTabComplete()) {
                for (String networkPlayer : redisManager.getNetworkPlayerNames()) {
                    // Network names are compared as they are to the lowercased prefix, sender name
                    // and set entries, so matching relies on the Redis manager supplying lowercase
                    // names.
                    if (networkPlayer.startsWith(currentArg)) {
                        if (!networkPlayer.equals(selfName) && 
                            ! addedPlayers.contains(networkPlayer)) 
                        {
                             // Capitalizar la primera letra para mostrarlo
                             String formatName = networkPlayer.substring(0, 1).toUpperCase() + networkPlayer.substring(1);
                             
                             completions.add(formatName);
                             addedPlayers.add(networkPlayer);
                        }
                    }
                }
            }
            
            // Local names come first in the list, followed by network-only names.
            return completions;
        }
        
        return Collections.emptyList();
    }
}
