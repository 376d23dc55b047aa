/*
 * Adds players to or removes them from the sender's ignore list, and lists that list, with one
 * executor serving both directions. The command label decides: "ignorar" or "ignore" adds, and any
 * other label routed here removes. onCommand first looks for an online target and, if found, calls
 * the Player-based manager methods on the calling thread. If there is no online target, it
 * resolves the name as an offline player inside an async task and calls the UUID-based methods
 * there. showIgnoredPlayers formats the list through message templates. onTabComplete suggests
 * names that suit the direction: players not yet ignored when adding, ignored ones when removing.
 */
package net.ixlanor.quickchat.commands;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando para ignorar jugadores
 * /ignorar <jugador>
 * /ignore <jugador>
 * /ignore lista
 */
public class IgnoreCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public IgnoreCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        // Compared without regard to case; every other alias takes the removal path.
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        // /ignore lista o sin argumentos
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("lista"))) {
            // The list appears for no arguments or exactly one "lista". With extra arguments, such
            // as "lista x", "lista" is treated as a player name.
            showIgnoredPlayers(player);
            return true;
        }
        
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // Intentar buscar jugador offline (asincrónicamente)
            FoliaUtils.runTaskAsynchronously(plugin, () -> {
                // Looking up an offline player by name can block, which is why this runs on the
                // async task. Replies are sent from that task.
                org.bukkit.OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                UUID targetId = offlineTarget.getUniqueId();
                // When the server has no recorded name for the player, the name as typed is shown
                // in the reply.
                String displayName = offlineTarget.getName() != null ? offlineTarget.getName() : targetName;
                
                if (isIgnore) {
                    // Self-ignore is detected by UUID here because no Player object exists for the
                    // target. The exempt permission is checked only in the online path, since it
                    // needs an online Player.
                    if (player.getUniqueId().equals(targetId)) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.self-ignore"));
                        return;
                    }
                    
                    // A false result means the UUID was already in the list, which selects the
                    // already-ignored message.
                    boolean success = plugin.getIgnoreManager().ignorePlayer(player.getUniqueId(), targetId);
                    if (success) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.ignored")
                                .replace("{player}", displayName));
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.already-ignored")
                                .replace("{player}", displayName));
                    }
                } else {
                    // A false result means the UUID was not in the list, which selects the
                    // not-ignored message.
                    boolean success = plugin.getIgnoreManager().unignorePlayer(player.getUniqueId(), targetId);
                    if (success) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.unignored")
                                .replace("{player}", displayName));
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.not-ignored")
                                .replace("{player}", displayName));
                    }
                }
            });
            // Returns at once; the outcome message arrives later from the async task.
            return true;
        }
        
        if (player.equals(target)) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.self-ignore"));
            return true;
        }
        
        // The exemption only blocks adding, so an exempt player who is already on the list can
        // still be removed.
        if (target.hasPermission("quickchat.ignore.exempt") && isIgnore) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.exempt"));
            return true;
        }
        
        if (isIgnore) {
            boolean success = plugin.getIgnoreManager().ignorePlayer(player, target);
            if (success) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.ignored")
                        .replace("{player}", target.getName()));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.already-ignored")
                        .replace("{player}", target.getName()));
            }
        } else {
            boolean success = plugin.getIgnoreManager().unignorePlayer(player, target);
            if (success) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.unignored")
                        .replace("{player}", target.getName()));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.not-ignored")
                        .replace("{player}", target.getName()));
            }
        }
        
        return true;
    }
    
    private void showIgnoredPlayers(Player player) {
        // Shared by the list display and tab completion for removal, so both show the same set of
        // UUIDs.
        java.util.List<java.util.UUID> ignoredList = plugin.getIgnoreManager().getIgnoredPlayers(player);
        
        if (ignoredList.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.list-empty"));
            return;
        }
        
        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.list-header"));
        // The templates are fetched once before the loop rather than for every entry.
        String format = plugin.getMessageManager().getMessage("commands.ignore.list-format");
        String statusOnline = plugin.getMessageManager().getMessage("commands.ignore.status-online");
        String statusOffline = plugin.getMessageManager().getMessage("commands.ignore.status-offline");
        
        for (java.util.UUID id : ignoredList) {
            org.bukkit.OfflinePlayer target = Bukkit.getOfflinePlayer(id);
            // An ignored UUID with no known name is listed as "Desconocido" instead of being
            // dropped.
            String name = target.getName() != null ? target.getName() : "Desconocido";
            String status = target.isOnline() ? statusOnline : statusOffline;
            
            // Colorizing runs after substitution, so color codes inside the status templates are
            // also turned into colors.
            player.sendMessage(ColorUtils.colorize(format.replace("{player}", name).replace("{status}", status)));
        }
    }
    
    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            return new java.util.ArrayList<>();
        }
        
        Player player = (Player) sender;
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        // Only the first argument gets suggestions; every other position gets an empty list.
        if (args.length == 1) {
            if (isIgnore) {
                // Sugerir jugadores que NO están ignorados
                java.util.List<java.util.UUID> ignored = plugin.getIgnoreManager().getIgnoredPlayers(player);
                // Local suggestions leave out the sender and anyone whose UUID is already ignored.
                java.util.List<String> completions = Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !p.equals(player))
                        .filter(p -> !ignored.contains(p.getUniqueId()))
                        .map(Player::getName)
                        .collect(java.util.stream.Collectors.toList());
                        
                // Agregar jugadores de la red (Proxy/Redis) si está habilitado
                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    // Network names are added when Redis is enabled, excluding the sender's own
                    // name without regard to case. They are not checked against the ignore list,
                    // because only names are available for them.
                    for (String name : plugin.getRedisManager().getNetworkPlayerNames()) {
                        if (!name.equalsIgnoreCase(player.getName())) {
                            completions.add(name);
                        }
                    }
                }
                        
                // Prefix matching ignores case, so typing "al" matches "Alex". distinct() drops a
                // name that appears both locally and on the network with identical spelling.
                return completions.stream()
                        .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                        .distinct()
                        .collect(java.util.stream.Collectors.toList());
            } else {
                // Sugerir jugadores que están ignorados
                java.util.List<java.util.UUID> ignoredList = plugin.getIgnoreManager().getIgnoredPlayers(player);
                java.util.List<String> completions = new java.util.ArrayList<>();
                for (java.util.UUID id : ignoredList) {
                    // Ignored players whose name the server does not know are left out of the
                    // suggestions.
                    String name = Bukkit.getOfflinePlayer(id).getName();
                    if (name != null) {
                        completions.add(name);
                    }
                }
                return completions.stream()
                        .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                        .collect(java.util.stream.Collectors.toList());
            }
        }
        
        // Returned for any argument position other than the first.
        return new java.util.ArrayList<>();
    }
}
