/*
 * Dispatches the plugin's admin command and its subcommands, and offers tab completion for them.
 * onCommand first applies a blanket quickchat.admin check, which four player-facing subcommands
 * skip. It then switches on the lowercased first argument, and each branch checks its own narrower
 * permission before calling a show or handle helper in this class. Most text comes from message
 * manager keys. The msgtoggle and chattoggle branches instead change flags and read texts through
 * the player settings manager. Reload and snapshot opening are scheduled through FoliaUtils rather
 * than run inline, and onTabComplete lists the same subcommand names that onCommand accepts.
 */
package net.ixlanor.quickchat.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.AnnouncementManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer. Its only state is the plugin reference, so each call
 * looks up managers through the plugin's getters at the moment it runs.
 */
public class QuickchatCommand implements CommandExecutor, TabCompleter {
    
    /**
     * The single dependency. Every manager, config and message lookup in the handlers goes through
     * it, and none of those objects is cached in this class.
     */
    private final Quickchat plugin;
    
    public QuickchatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
        /**
         * Always returns true, so Bukkit never prints the command's usage text. Every failure,
         * whether a missing permission, an unknown subcommand or a player who is not found, is
         * reported by a message instead.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission check
        boolean allowedNonAdmin = false;
        // Only the first argument decides the bypass, and it is compared without regard to case,
        // so "ViewInv" also skips the admin gate. The bypass only lifts this blanket check:
        // msgtoggle and chattoggle still test their own nodes further down, while viewinv and
        // viewec test none.
        if (args.length > 0) {
            String sub = args[0];
            if (sub.equalsIgnoreCase("viewinv") || sub.equalsIgnoreCase("viewec") || sub.equalsIgnoreCase("msgtoggle") || sub.equalsIgnoreCase("chattoggle")) {
                allowedNonAdmin = true;
            }
        }
        
        // With no arguments allowedNonAdmin stays false, so even the bare command, which only
        // shows help, requires quickchat.admin.
        if (!allowedNonAdmin && !sender.hasPermission("quickchat.admin")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // Only admins reach this point with an empty array, because an empty argument list never
        // sets the bypass.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // The argument is lowercased before the switch, so subcommand names match in any case. A
        // name that no case matches falls to the default branch.
        switch (args[0].toLowerCase()) {
            case "reload":
                // Reload needs both quickchat.admin, from the gate above, and the more specific
                // quickchat.admin.reload.
                if (!sender.hasPermission("quickchat.admin.reload")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                // The confirmation is sent inside the same task, after plugin.reload() returns, so
                // it arrives only once the reload has finished. The command itself returns before
                // that happens. If reload throws, the confirmation line is never reached.
                FoliaUtils.runTask(plugin, () -> {
                    plugin.reload();
                    // The message is fetched after the reload, so it comes from the freshly loaded
                    // message set and not from the one that was in place before.
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.reloaded"));
                });
                break;
                
            case "help":
                showHelp(sender);
                break;
                
            case "colors":
                // The colors and testcolors subcommands share the single node
                // quickchat.admin.colors.
                if (!sender.hasPermission("quickchat.admin.colors")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                showColors(sender);
                break;
                
            case "testcolors":
                if (!sender.hasPermission("quickchat.admin.colors")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                showTestColors(sender);
                break;
                
            case "version":
                if (!sender.hasPermission("quickchat.admin")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                showVersion(sender);
                break;
                
            // Only the node check happens here. Choosing the action from the second argument, and
            // any null check on the anti-popup manager, happen in handleAntiPopup.
            case "antipopup":
                if (!sender.hasPermission("quickchat.admin.antipopup")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                handleAntiPopup(sender, args);
                break;
                
            case "mutechat":
                if (!sender.hasPermission("quickchat.admin.mutechat")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                
                // A player sender is sent to the mute GUI, and this branch neither toggles nor
                // broadcasts anything for players. Only senders that are not players, such as the
                // console, change the mute state here.
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    plugin.getChatManager().openMuteGUI(player);
                } else {
                    // For console, toggle mute directly
                    boolean muted = plugin.getChatManager().toggleGlobalChatMute();
                    
                    // toggleGlobalChatMute returns the new state, so true means chat is now muted
                    // and the muted text is broadcast. The second argument to getMessage is the
                    // fallback text, and colorize turns its & codes into colours before the
                    // broadcast goes to everyone.
                    if (muted) {
                        String message = plugin.getChatManager().getMessage("broadcast-muted", "&c&l[CHAT] &cGlobal chat has been muted by an administrator.");
                        plugin.getServer().broadcastMessage(ColorUtils.colorize(message));
                    } else {
                        String message = plugin.getChatManager().getMessage("broadcast-unmuted", "&a&l[CHAT] &aGlobal chat has been unmuted.");
                        plugin.getServer().broadcastMessage(ColorUtils.colorize(message));
                    }
                }
                break;
                
            case "msgtoggle":
                // With exactly one argument the sender toggles their own private messages. With
                // two or more, args[1] names the target and any further arguments are ignored.
                if (args.length == 1) {
                    // The console has no settings of its own to toggle, so it must name a player.
                    // This reply is fixed text and does not go through the message manager.
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden hacer esto sin especificar a otro jugador."));
                        return true;
                    }
                    
                    // Permission check for toggle own PMs
                    if (!sender.hasPermission("quickchat.msgtoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    
                    // The flag is toggled first and then read back. The status shown is therefore
                    // the stored state after the toggle, not an assumed flip of the old value.
                    Player player = (Player) sender;
                    plugin.getPlayerSettingsManager().togglePmsDisabled(player.getUniqueId());
                    boolean isDisabled = plugin.getPlayerSettingsManager().isPmsDisabled(player.getUniqueId());
                    
                    // These texts come from the player settings manager's own config, not the
                    // message manager. The prefix sits under messages., while the two status words
                    // are top-level keys. With the defaults, a disabled state renders as
                    // "&cDisabled".
                    String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                    String status = isDisabled ? 
                            plugin.getPlayerSettingsManager().getConfig().getString("status-disabled", "&cDisabled") :
                            plugin.getPlayerSettingsManager().getConfig().getString("status-enabled", "&aEnabled");
                    
                    String toggleMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.pms-toggle", "");
                    String broadcastMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.pms-disabled-broadcast", "");
                    // The defaults for both keys are empty strings. A key that is missing or set
                    // to blank counts as empty. A message goes out when either key holds text, and
                    // none is sent only when both are empty.
                    boolean toggleEmpty = toggleMessage != null && toggleMessage.trim().isEmpty();
                    boolean broadcastEmpty = broadcastMessage != null && broadcastMessage.trim().isEmpty();
                    
                    if (!toggleEmpty || !broadcastEmpty) {
                        // The toggle text wins whenever it holds text. For example, toggle "" and
                        // broadcast "&eMessages: %status%" with the state disabled give
                        // "&eMessages: &cDisabled", which is then prefixed and colorized.
                        String finalMessage = !toggleMessage.trim().isEmpty() ? toggleMessage : broadcastMessage;
                        if (finalMessage != null && !finalMessage.trim().isEmpty()) {
                            // The prefix is joined before colorize runs, so colour codes in the
                            // prefix are converted as well. The result goes only to this player,
                            // even when the text was taken from the broadcast key.
                            player.sendMessage(ColorUtils.colorize(prefix + finalMessage.replace("%status%", status)));
                        }
                    }
                } else {
                    // Permission check for toggle others' PMs
                    if (!sender.hasPermission("quickchat.admin.msgtoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    
                    // Bukkit.getPlayer looks only at online players, so a name of someone offline
                    // gives null and the branch stops with the fixed not-found reply.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ColorUtils.colorize("&cJugador no encontrado."));
                        return true;
                    }
                    
                    // The target's flag is changed in the same way as for self, and again read
                    // back after the toggle. The target receives no message here, only the sender
                    // does.
                    plugin.getPlayerSettingsManager().togglePmsDisabled(target.getUniqueId());
                    boolean isDisabled = plugin.getPlayerSettingsManager().isPmsDisabled(target.getUniqueId());
                    
                    String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                    String status = isDisabled ? 
                            plugin.getPlayerSettingsManager().getConfig().getString("status-disabled", "&cDisabled") :
                            plugin.getPlayerSettingsManager().getConfig().getString("status-enabled", "&aEnabled");
                    
                    // Unlike the self case, this key has a non-empty default, so a missing key
                    // still produces a confirmation. Only a key explicitly set to blank text stays
                    // silent. For example, target Player1 now disabled gives "&aPrivate messages
                    // of Player1: &cDisabled".
                    String toggleOtherMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.pms-toggle-other", 
                            "&aPrivate messages of %player%: %status%");
                    if (toggleOtherMessage != null && !toggleOtherMessage.trim().isEmpty()) {
                        sender.sendMessage(ColorUtils.colorize(prefix + toggleOtherMessage.replace("%player%", target.getName()).replace("%status%", status)));
                    }
                }
                break;

            // Mirrors msgtoggle step for step. It uses the chat-disabled flag, the
            // quickchat.chattoggle and quickchat.admin.chattoggle nodes, and the chat-toggle
            // message keys in place of the pms ones.
            case "chattoggle":
                if (args.length == 1) {
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden hacer esto sin especificar a otro jugador."));
                        return true;
                    }
                    
                    // Permission check for toggle own chat
                    if (!sender.hasPermission("quickchat.chattoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    
                    Player player = (Player) sender;
                    // Toggle first, then read, so the confirmation reports the chat flag as it is
                    // now stored.
                    plugin.getPlayerSettingsManager().toggleChatDisabled(player.getUniqueId());
                    boolean isDisabled = plugin.getPlayerSettingsManager().isChatDisabled(player.getUniqueId());
                    
                    String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                    String status = isDisabled ? 
                            plugin.getPlayerSettingsManager().getConfig().getString("status-disabled", "&cDisabled") :
                            plugin.getPlayerSettingsManager().getConfig().getString("status-enabled", "&aEnabled");
                    
                    String toggleMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.chat-toggle", "");
                    String broadcastMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.chat-disabled-broadcast", "");
                    // The same rule as msgtoggle applies here. Only if both chat-toggle and
                    // chat-disabled-broadcast are missing or blank is no confirmation sent.
                    boolean toggleEmpty = toggleMessage != null && toggleMessage.trim().isEmpty();
                    boolean broadcastEmpty = broadcastMessage != null && broadcastMessage.trim().isEmpty();
                    
                    if (!toggleEmpty || !broadcastEmpty) {
                        // Same choice as for private messages: chat-toggle text when it is
                        // present, otherwise chat-disabled-broadcast, with %status% filled from
                        // the re-read flag.
                        String finalMessage = !toggleMessage.trim().isEmpty() ? toggleMessage : broadcastMessage;
                        if (finalMessage != null && !finalMessage.trim().isEmpty()) {
                            player.sendMessage(ColorUtils.colorize(prefix + finalMessage.replace("%status%", status)));
                        }
                    }
                } else {
                    // Permission check for toggle others' chat
                    if (!sender.hasPermission("quickchat.admin.chattoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    
                    // Only online players resolve, and a null result ends the branch with the
                    // fixed not-found reply.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ColorUtils.colorize("&cJugador no encontrado."));
                        return true;
                    }
                    
                    plugin.getPlayerSettingsManager().toggleChatDisabled(target.getUniqueId());
                    boolean isDisabled = plugin.getPlayerSettingsManager().isChatDisabled(target.getUniqueId());
                    
                    String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                    String status = isDisabled ? 
                            plugin.getPlayerSettingsManager().getConfig().getString("status-disabled", "&cDisabled") :
                            plugin.getPlayerSettingsManager().getConfig().getString("status-enabled", "&aEnabled");
                    
                    // The default text covers a missing key. A key set to blank suppresses the
                    // sender's confirmation, and the target is never told.
                    String toggleOtherMessage = plugin.getPlayerSettingsManager().getConfig().getString("messages.chat-toggle-other", 
                            "&aGlobal chat of %player%: %status%");
                    if (toggleOtherMessage != null && !toggleOtherMessage.trim().isEmpty()) {
                        sender.sendMessage(ColorUtils.colorize(prefix + toggleOtherMessage.replace("%player%", target.getName()).replace("%status%", status)));
                    }
                }
                break;

            case "announcements":
                // Needs quickchat.admin plus quickchat.admin.announcements. handleAnnouncements
                // then reads the action from the second argument.
                if (!sender.hasPermission("quickchat.admin.announcements")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                handleAnnouncements(sender, args);
                break;

            case "viewinv":
            case "viewec":
                // Both early returns send nothing: console senders and calls without an id end
                // silently. viewinv and viewec share this branch, and only the id is passed on, so
                // the subcommand name does not affect which snapshot opens.
                if (!(sender instanceof Player)) return true; // Only players can open GUIs
                if (args.length < 2) return true; // Ignore without ID
                
                Player player = (Player) sender;
                String id = args[1];
                
                // Try to open
                FoliaUtils.runEntityTask(plugin, player, () -> {
                    // When the chat item manager is null, the condition is false and nothing is
                    // sent. Otherwise a false result from openSnapshot makes the player receive
                    // the manager's expired text.
                    if (plugin.getChatItemManager() != null && !plugin.getChatItemManager().openSnapshot(player, id)) {
                        // Not found or expired -> just explain
                        player.sendMessage(plugin.getChatItemManager().getExpiredMessage());
                    }
                });
                break;
                
            default:
                // {label} is replaced with the alias the sender actually typed, so the hint names
                // the command as it was entered.
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.unknown-command")
                        .replace("{label}", label));
                break;
        }
        
        return true;
    }
    
        /**
         * Sends nine fixed lines in a fixed order, each read from the message manager. Changing
         * their wording means editing the message file, and adding a line means adding both a key
         * and a call here.
         */
        private void showHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.reload"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.colors"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.testcolors"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.version"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.antipopup"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.mutechat"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.announcements"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.help"));
    }
    
        /**
         * Each sample line begins with the colour it documents, so the literal code text, such as
         * "&c", shows in that colour. ChatColor.WHITE then switches the name that follows to plain
         * white. The & codes are never passed to colorize, so they stay visible as text.
         */
        private void showColors(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.standard"));
        
        // Basic colors
        sender.sendMessage(ChatColor.BLACK + "&0" + ChatColor.WHITE + " Black");
        sender.sendMessage(ChatColor.DARK_BLUE + "&1" + ChatColor.WHITE + " Dark Blue");
        sender.sendMessage(ChatColor.DARK_GREEN + "&2" + ChatColor.WHITE + " Dark Green");
        sender.sendMessage(ChatColor.DARK_AQUA + "&3" + ChatColor.WHITE + " Dark Aqua");
        sender.sendMessage(ChatColor.DARK_RED + "&4" + ChatColor.WHITE + " Dark Red");
        sender.sendMessage(ChatColor.DARK_PURPLE + "&5" + ChatColor.WHITE + " Dark Purple");
        sender.sendMessage(ChatColor.GOLD + "&6" + ChatColor.WHITE + " Gold");
        sender.sendMessage(ChatColor.GRAY + "&7" + ChatColor.WHITE + " Gray");
        sender.sendMessage(ChatColor.DARK_GRAY + "&8" + ChatColor.WHITE + " Dark Gray");
        sender.sendMessage(ChatColor.BLUE + "&9" + ChatColor.WHITE + " Blue");
        sender.sendMessage(ChatColor.GREEN + "&a" + ChatColor.WHITE + " Green");
        sender.sendMessage(ChatColor.AQUA + "&b" + ChatColor.WHITE + " Aqua");
        sender.sendMessage(ChatColor.RED + "&c" + ChatColor.WHITE + " Red");
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "&d" + ChatColor.WHITE + " Light Purple");
        sender.sendMessage(ChatColor.YELLOW + "&e" + ChatColor.WHITE + " Yellow");
        sender.sendMessage(ChatColor.WHITE + "&f" + ChatColor.WHITE + " White");
        
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.formats"));
        // The code text, such as "&l", shows in that format. In Minecraft a following colour code
        // clears active formats, so the name after ChatColor.WHITE appears as plain white.
        sender.sendMessage(ChatColor.BOLD + "&l" + ChatColor.WHITE + " Bold");
        sender.sendMessage(ChatColor.ITALIC + "&o" + ChatColor.WHITE + " Italic");
        sender.sendMessage(ChatColor.UNDERLINE + "&n" + ChatColor.WHITE + " Underline");
        sender.sendMessage(ChatColor.STRIKETHROUGH + "&m" + ChatColor.WHITE + " Strikethrough");
        sender.sendMessage(ChatColor.MAGIC + "&k" + ChatColor.WHITE + " Magic");
        sender.sendMessage(ChatColor.RESET + "&r" + ChatColor.WHITE + " Reset");
        
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-format"));
        
        // On servers with hex support, each §x sequence spells the same six digits as the &# text
        // after it, so each label shows its own code in that exact colour. Otherwise the nearest
        // named ChatColor is used, and the label says so.
        if (plugin.supportsHexColors()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-examples"));
            sender.sendMessage("§x§f§f§0§0§0§0&#ff0000 Red");
            sender.sendMessage("§x§0§0§f§f§0§0&#00ff00 Green");
            sender.sendMessage("§x§0§0§0§0§f§f&#0000ff Blue");
            sender.sendMessage("§x§f§f§0§0§f§f&#ff00ff Magenta");
            sender.sendMessage("§x§f§f§f§f§0§0&#ffff00 Yellow");
            sender.sendMessage("§x§0§0§f§f§f§f&#00ffff Cyan");
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-examples-approx"));
            sender.sendMessage(ChatColor.RED + "&#ff0000 Red (approximated)");
            sender.sendMessage(ChatColor.GREEN + "&#00ff00 Green (approximated)");
            sender.sendMessage(ChatColor.BLUE + "&#0000ff Blue (approximated)");
            sender.sendMessage(ChatColor.LIGHT_PURPLE + "&#ff00ff Magenta (approximated)");
            sender.sendMessage(ChatColor.YELLOW + "&#ffff00 Yellow (approximated)");
            sender.sendMessage(ChatColor.AQUA + "&#00ffff Cyan (approximated)");
        }
        
        // The hex note is sent in both branches.
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-note"));
    }
    
    /**
     * Muestra mensajes de prueba de colores, gradientes y arcoíris
     */
        private void showTestColors(CommandSender sender) {
        // Every sample line passes through ColorUtils.colorize, so this exercises its handling of
        // &#rrggbb, <gradient:from:to> and <rainbow> markup. The samples go out whatever the
        // server supports, and only the closing line depends on supportsHexColors. Lines sent as
        // "" appear as blank spacer lines between groups.
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.header"));
        sender.sendMessage("");
        
        // Test básico de hex colors
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.basic-hex"));
        sender.sendMessage(ColorUtils.colorize("  &#ff0000Este es texto rojo"));
        sender.sendMessage(ColorUtils.colorize("  &#00ff00Este es texto verde"));
        sender.sendMessage(ColorUtils.colorize("  &#0080ffEste es texto azul cielo"));
        sender.sendMessage(ColorUtils.colorize("  &#ff6b35Este es texto naranja"));
        sender.sendMessage(ColorUtils.colorize("  &#9b59b6Este es texto púrpura"));
        sender.sendMessage("");
        
        // Test de gradientes
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.gradient-label"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff0000:00ff00>Gradiente de rojo a verde</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff6b35:9b59b6>Gradiente naranja a púrpura</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:00ffff:0080ff>Gradiente cian a azul</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ffff00:ff00ff>Gradiente amarillo a magenta</gradient>"));
        sender.sendMessage("");
        
        // Test de arcoíris
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.rainbow-label"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>¡Este texto tiene efecto arcoíris!</rainbow>"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>ABCDEFGHIJKLMNOPQRSTUVWXYZ</rainbow>"));
        sender.sendMessage("");
        
        // Test de formatos combinados
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.advanced-label"));
        // Each of these strings mixes gradient tags, rainbow tags, hex codes and legacy format
        // codes in one line.
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff0000:ffff00>SERVIDOR</gradient> &#8c8c8c| <rainbow>¡Bienvenido!</rainbow>"));
        sender.sendMessage(ColorUtils.colorize("  &#ff6b35Hola &#ffffff<gradient:00ffff:0080ff>jugador</gradient>&#ffffff!"));
        sender.sendMessage(ColorUtils.colorize("  &#ff0000&l[ADMIN] &#ffffff<gradient:ffaa00:ff6b35>Mensaje importante</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>Texto arcoíris simple</rainbow> &#ffffff- sin conflictos"));
        sender.sendMessage("");
        
        // Información del servidor
        if (plugin.supportsHexColors()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.server-support"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.server-approx"));
        }
        
        // Información de performance
        sender.sendMessage(ColorUtils.colorize("&#ffffff📊 " + ColorUtils.getCacheStats()));
    }
    
        /**
         * Version and author come from the plugin description, and only the first listed author is
         * shown. Feature lines depend only on supportsHexColors. Each integration is reported as
         * present or absent from a runtime check.
         */
        private void showVersion(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.header"));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.plugin-label")
            .replace("{version}", plugin.getDescription().getVersion()));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.author-label")
            .replace("{author}", plugin.getDescription().getAuthors().get(0)));
        sender.sendMessage("");
        
        // Información del servidor
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.server-info-label"));
        // The server version text is colorized behind a white hex code, in the same way as the
        // other info lines.
        sender.sendMessage(ColorUtils.colorize("  &#ffffff" + ColorUtils.getServerVersionInfo()));
        sender.sendMessage("");
        
        // Características soportadas
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.features-label"));
        // The three feature lines switch together. Either all three native messages go out, or all
        // three approximate ones.
        if (plugin.supportsHexColors()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.hex-native"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.gradients"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.rainbow"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.hex-approx"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.gradients-approx"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.rainbow-approx"));
        }
        
        // Integraciones
        if (plugin.isPlaceholderApiEnabled()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.papi-success"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.papi-fail"));
        }
        
        if (plugin.getLuckPermsApi() != null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.luckperms-success"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.luckperms-fail"));
        }
        
        sender.sendMessage("");
        
        // Estadísticas de cache
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.cache-stats"));
        sender.sendMessage(ColorUtils.colorize("  &#ffffff" + ColorUtils.getCacheStats()));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.test-hint"));
    }
    
    /**
     * Maneja el subcomando antipopup y sus variantes
     */
        private void handleAntiPopup(CommandSender sender, String[] args) {
        // args[0] is always "antipopup" here, so the action is read from args[1]. With no action
        // the status page is shown.
        if (args.length == 1) {
            // Sin subcomando, mostrar información
            showAntiPopupStatus(sender);
            return;
        }
        
        // Aliases map to a single action: info and status show the status page, and clear and
        // clearcache both empty the cache. An unknown action falls through to the help page, the
        // same as help.
        switch (args[1].toLowerCase()) {
            case "info":
            case "status":
                showAntiPopupStatus(sender);
                break;
                
            case "reload":
                // reload and clear check for a null anti-popup manager themselves. The status page
                // makes its own null check, so every action handles a missing manager without
                // touching it.
                if (plugin.getAntiPopupManager() != null) {
                    plugin.getAntiPopupManager().reload();
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.reload-success"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
                }
                break;
                
            case "clear":
            case "clearcache":
                if (plugin.getAntiPopupManager() != null) {
                    plugin.getAntiPopupManager().clearCache();
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.clear-success"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
                }
                break;
                
            case "help":
                showAntiPopupHelp(sender);
                break;
                
            default:
                showAntiPopupHelp(sender);
                break;
        }
    }
    
    /**
     * Muestra el estado del sistema anti-popup
     */
        private void showAntiPopupStatus(CommandSender sender) {
        // When a manager is present, this shows the enabled and compatibility states, system info,
        // the configured delay and the active features. Otherwise it shows a not-available notice
        // and a hint to check the config. The header and the more-help footer are sent in both
        // cases.
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.header"));
        sender.sendMessage("");
        
        if (plugin.getAntiPopupManager() != null) {
            // Estado general
            String status = plugin.getAntiPopupManager().isEnabled() ? 
                plugin.getMessageManager().getMessage("commands.qchat.antipopup.enabled") :
                plugin.getMessageManager().getMessage("commands.qchat.antipopup.disabled");
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.status-label") + status);
            
            // Compatibilidad
            String compatible = plugin.getAntiPopupManager().isCompatibleVersion() ? 
                plugin.getMessageManager().getMessage("commands.qchat.antipopup.compatible") :
                plugin.getMessageManager().getMessage("commands.qchat.antipopup.incompatible");
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.compatibility-label") + compatible);
            
            // Sistema
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.system-info-label"));
            sender.sendMessage(ColorUtils.colorize("  &#ffffff" + plugin.getAntiPopupManager().getSystemInfo()));
            
            // Delay de procesamiento
            long delay = plugin.getConfig().getLong("anti-popup.advanced.process-delay", 20L);
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.process-delay")
                .replace("{ticks}", String.valueOf(delay))
                .replace("{seconds}", String.valueOf(delay / 20.0)));
            
            sender.sendMessage("");
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.features-label"));
            // When the system is enabled, four feature lines go out. When it is disabled, one line
            // goes out, plus an extra note only if the version is also incompatible.
            if (plugin.getAntiPopupManager().isEnabled()) {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-block"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-disable"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-intercept"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-compatible"));
            } else {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-disabled"));
                if (!plugin.getAntiPopupManager().isCompatibleVersion()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-incompatible-version"));
                }
            }
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.check-config"));
        }
        
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.more-help"));
    }
    
    /**
     * Muestra la ayuda para el comando antipopup
     */
        private void showAntiPopupHelp(CommandSender sender) {
        // A static list of message keys with no checks. Every line is sent on each call.
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.header"));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.info"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.detailed-info"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.reload"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.clear"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.show-help"));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-1"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-2"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-3"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-4"));
    }

    private void handleAnnouncements(CommandSender sender, String[] args) {
        // When the announcement manager is null, every action stops here with fixed English text.
        // The helpers below can therefore call the manager without checking for null.
        if (plugin.getAnnouncementManager() == null) {
            sender.sendMessage(ColorUtils.colorize("&cAnnouncements manager is not loaded."));
            return;
        }
        
        if (args.length == 1) {
            showAnnouncementStatus(sender);
            return;
        }
        
        // args[1] picks the action without regard to case. Unknown actions show the help text from
        // the message manager.
        switch (args[1].toLowerCase()) {
            case "status":
                showAnnouncementStatus(sender);
                break;
                
            case "next":
                // The success message follows forceNext without any check on what forceNext did.
                plugin.getAnnouncementManager().forceNext();
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.broadcast-success"));
                break;

            case "toggle":
                // Toggles and then reads isEnabled back, so the message matches the state as it is
                // now.
                plugin.getAnnouncementManager().toggle();
                if (plugin.getAnnouncementManager().isEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.toggled-on"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.toggled-off"));
                }
                break;
                
            case "list":
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.list-header"));
                // The map keys are ignored, and only the values are listed. Entries are numbered
                // from 1 in the map's own iteration order, so the index is a position in the list,
                // not a key.
                Map<?, AnnouncementManager.Announcement> msgs = plugin.getAnnouncementManager().getAnnouncements();
                if (msgs.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.list-empty"));
                } else {
                    int i = 1;
                    for (AnnouncementManager.Announcement msg : msgs.values()) {
                        // Only the first line of each announcement is previewed. An announcement
                        // with no lines shows an empty preview.
                        String preview = msg.lines.isEmpty() ? "" : msg.lines.get(0);
                        // Lines longer than 40 characters are cut to 37 and "..." is added, so
                        // every preview is at most 40 characters. For example, a 50-character line
                        // becomes its first 37 characters followed by "...".
                        if (preview.length() > 40) preview = preview.substring(0, 37) + "...";
                        // colorize runs after the placeholders are filled, so colour codes inside
                        // the preview are converted too.
                        sender.sendMessage(ColorUtils.colorize(
                            plugin.getMessageManager().getMessage("commands.qchat.announcements.list-entry")
                                .replace("{index}", String.valueOf(i))
                                .replace("{preview}", preview)));
                        i++;
                    }
                }
                break;
                
            default:
                sender.sendMessage(ColorUtils.colorize(
                    plugin.getMessageManager().getMessage("commands.qchat.announcements.help")));
                break;
        }
    }
    
    /**
     * The status words are fixed codes here rather than message keys. The count comes from
     * getMessageCount, and the whole line is colorized after {status}, {count} and {interval} are
     * replaced.
     */
    private void showAnnouncementStatus(CommandSender sender) {
        String status = plugin.getAnnouncementManager().isEnabled() ? "&aEnabled" : "&cDisabled";
        int count = plugin.getAnnouncementManager().getMessageCount();
        int interval = plugin.getAnnouncementManager().getInterval();
        
        sender.sendMessage(ColorUtils.colorize(
            plugin.getMessageManager().getMessage("commands.qchat.announcements.status")
                .replace("{status}", status)
                .replace("{count}", String.valueOf(count))
                .replace("{interval}", String.valueOf(interval))));
    }
    
    /**
     * Suggestions are prefix matches against the lowercased input. All candidates are lowercase,
     * so matching ignores case. The lists do not depend on the sender's permissions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Autocompletado para subcomandos
            List<String> commands = new ArrayList<>(Arrays.asList(
                "reload", "help", "colors", "testcolors", "version", "antipopup", "mutechat", "msgtoggle", "chattoggle", "announcements", 
                "viewinv", "viewec"
            ));
            // For example, typing "an" gives both "antipopup" and "announcements", and an empty
            // argument gives all twelve names.
            return commands.stream()
                    .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            // Autocompletado para subcomandos de antipopup
            if (args[0].equalsIgnoreCase("antipopup")) {
                // Second-level suggestions exist only for antipopup and announcements. Each list
                // matches the actions that the corresponding handler's switch accepts.
                List<String> subCommands = Arrays.asList("info", "status", "reload", "clear", "clearcache", "help");
                return subCommands.stream()
                        .filter(cmd -> cmd.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
             // Autocompletado para subcomandos de announcements
            if (args[0].equalsIgnoreCase("announcements")) {
                List<String> subCommands = Arrays.asList("status", "next", "list", "toggle");
                return subCommands.stream()
                        .filter(cmd -> cmd.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        
        // Returning an empty list rather than null means Bukkit offers no suggestions here,
        // instead of its default list of online player names.
        return new ArrayList<>();
    }
}
