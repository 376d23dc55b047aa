/*
 * Implements the chat color command and its tab completion. With no arguments, a player holding
 * the menu permission gets the color menu from the ChatColorManager. With one argument, a
 * permitted sender sees the usage text. With two or more, the first argument names the target and
 * the second is a color ID or reset keyword. Online targets are changed at once and both sides are
 * told; other names are resolved on an async task that changes the stored color by UUID and only
 * informs the sender.
 */
package net.ixlanor.quickchat.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.ChatColorManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ChatColorCommand implements CommandExecutor, TabCompleter {

    private final Quickchat plugin;

    public ChatColorCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-player senders such as the console always pass; players need either the general admin
     * node or the chatcolor-specific one.
     */
    private boolean hasChatColorPermission(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return true;
        }

        // Verificar permiso principal y permiso específico de chatcolor
        return sender.hasPermission("quickchat.admin") || 
               sender.hasPermission("quickchat.admin.chatcolor");
    }

    /**
     * The match is case-insensitive against four words, so "RESET", "None", "clear" and "default"
     * all clear the color instead of being looked up as color IDs; null is never a reset.
     */
    private boolean isResetKeyword(String colorId) {
        if (colorId == null) {
            return false;
        }

        String lower = colorId.toLowerCase();
        return lower.equals("reset") || lower.equals("none") || lower.equals("clear") || lower.equals("default");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        ChatColorManager manager = plugin.getChatColorManager();

        if (args.length == 0) {
            // A menu needs a player, so a console sender with no arguments just gets the usage
            // text.
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.usage.chatcolor"));
                return true;
            }

            Player player = (Player) sender;

            // Usar permiso de menucolors para abrir el menú
            if (!player.hasPermission("quickchat.menucolors")) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                return true;
            }

            player.sendMessage(manager.getColorMessage("menu-opened"));
            manager.openGUI(player);
            return true;
        }

        // A single argument names a target without a color, so the sender gets the usage text, but
        // unpermitted senders see the permission error first.
        if (args.length == 1) {

            if (!hasChatColorPermission(sender)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                return true;
            }

            sender.sendMessage(plugin.getMessageManager().getMessage("commands.usage.chatcolor"));
            return true;
        }

        // Verificar permisos para /chatcolor <jugador> <color>
        if (!hasChatColorPermission(sender)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // Any third or later argument is ignored.
        String targetName = args[0];
        String colorId = args[1];

        // Bukkit.getPlayer matches online players only; a null here sends the request down the
        // offline path below.
        Player target = Bukkit.getPlayer(targetName);

        if (target != null) {

            if (isResetKeyword(colorId)) {
                manager.resetPlayerColor(target);
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.reset-sender")
                        .replace("{player}", target.getName()));
                target.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.reset-target"));
                manager.playSound(target, "success");
                return true;
            }

            ChatColorManager.ColorItem colorItem = manager.getColorById(colorId);

            // An entry found by ID but holding no color value gets the same not-found message as
            // an unknown ID.
            if (colorItem != null) {
                if (colorItem.color != null) {
                    // Aplicar el color
                    manager.setPlayerColor(target, colorItem.color);
                    // The entry name is colorized for the {color_name} token, while {color}
                    // receives the raw color value.
                    String displayName = ColorUtils.colorize(colorItem.name);

                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.set-sender")
                            .replace("{player}", target.getName())
                            .replace("{color_name}", displayName)
                            .replace("{color}", colorItem.color));

                    target.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.set-target")
                            .replace("{color_name}", displayName)
                            .replace("{color}", colorItem.color));

                    manager.playSound(target, "success");
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.color-not-found")
                            .replace("{color}", colorId));
                }
            } else {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.color-not-found")
                        .replace("{color}", colorId));
            }

            return true;
        }

        // Si el jugador no está online, intentar obtener el OfflinePlayer en async
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
            java.util.UUID targetId = offlinePlayer.getUniqueId();
            // If the server has no stored name for the profile, the name typed by the sender is
            // shown instead.
            String targetDisplayName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetName;

            if (isResetKeyword(colorId)) {
                manager.resetPlayerColor(targetId);
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.reset-sender")
                        .replace("{player}", targetDisplayName));
                return;
            }

            ChatColorManager.ColorItem colorItem = manager.getColorById(colorId);

            if (colorItem != null) {
                if (colorItem.color != null) {
                    manager.setPlayerColor(targetId, colorItem.color);
                    String displayNameColor = ColorUtils.colorize(colorItem.name);

                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.set-sender")
                            .replace("{player}", targetDisplayName)
                            .replace("{color_name}", displayNameColor)
                            .replace("{color}", colorItem.color));

                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.color-not-found")
                            .replace("{color}", colorId));
                }
            } else {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.chatcolor.color-not-found")
                        .replace("{color}", colorId));
            }
        });

        return true;
    }

    /**
     * Senders without chatcolor permission get no suggestions at all, not even player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        // Verificar permisos antes de dar tab-complete
        if (!hasChatColorPermission(sender)) {
            return Collections.emptyList();
        }

        // Primer argumento: nombres de jugadores
        if (args.length == 1) {
            // The prefix match is case-insensitive and keeps the real capitalisation, so "st"
            // suggests "Steve"; an empty argument lists every online player.
            String partialName = args[0].toLowerCase();
            List<String> playerNames = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partialName)) {
                    playerNames.add(player.getName());
                }
            }
            return playerNames;
        }

        // Segundo argumento: reset y colores disponibles
        if (args.length == 2) {
            String partialColor = args[1].toLowerCase();
            List<String> colors = new ArrayList<>();
            
            // Añadir colores disponibles
            for (String colorId : plugin.getChatColorManager().getAvailableColorIds()) {
                if (colorId.toLowerCase().startsWith(partialColor)) {
                    colors.add(colorId);
                }
            }
            
            // Añadir "reset" si coincide
            if ("reset".startsWith(partialColor)) {
                colors.add("reset");
            }
            
            return colors;
        }

        // Three or more arguments get no suggestions.
        return Collections.emptyList();
    }
}
