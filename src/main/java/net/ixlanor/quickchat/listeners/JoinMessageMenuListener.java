/*
 * Handles clicks inside the join-message theme menu, which is recognized by its JoinMessageHolder.
 * Every click there is cancelled so items can't be taken. After a per-player cooldown and a
 * permission check, the raw slot is routed in a fixed order: next page, previous page, reset,
 * disable toggle, then theme selection. The holder's page number feeds page navigation and the
 * theme lookup. Each change reopens the menu at that page so it shows the new state.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.JoinMessageManager;
import net.ixlanor.quickchat.menus.JoinMessageHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class JoinMessageMenuListener implements Listener {
    
    private final Quickchat plugin;
    
    public JoinMessageMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Inventory inventory = event.getInventory();
        
        // Clicks in any other inventory are left untouched.
        if (!(inventory.getHolder() instanceof JoinMessageHolder)) return;
        
        // The click is cancelled before every later early return, so clicks on empty slots or
        // during the cooldown still can't move items.
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        
        Player player = (Player) event.getWhoClicked();
        JoinMessageManager joinMessageManager = plugin.getJoinMessageManager();
        
        // When join messages are disabled, clicks are only cancelled and nothing else happens.
        if (joinMessageManager == null || !joinMessageManager.isEnabled()) return;
        
        // Clicks within 500 ms of the last accepted one are ignored. The cooldown key is separate
        // from the mute menu's key, so the two menus don't block each other.
        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "joinmsg_gui", 500L)) {
            return;
        }
        
        if (!player.hasPermission("quickchat.joinmessage")) {
            String message = joinMessageManager.getMessage("no-permission");
            // %permission% is filled with the node the player lacks.
            message = message.replace("%permission%", "quickchat.joinmessage");
            player.sendMessage(message);
            joinMessageManager.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }
        
        // The cast is safe here because of the instanceof check on the holder above.
        JoinMessageHolder holder = (JoinMessageHolder) inventory.getHolder();
        int currentPage = holder.getPage();
        int slot = event.getRawSlot();
        
        // Navigation only happens when the target page exists. Otherwise the click is swallowed
        // with no sound.
        if (joinMessageManager.isNextPageSlot(slot)) {
            if (joinMessageManager.hasNextPage(currentPage)) {
                joinMessageManager.openGUI(player, currentPage + 1);
                joinMessageManager.playSound(player, "click");
            }
            return;
        }
        
        if (joinMessageManager.isPreviousPageSlot(slot)) {
            if (joinMessageManager.hasPreviousPage(currentPage)) {
                joinMessageManager.openGUI(player, currentPage - 1);
                joinMessageManager.playSound(player, "click");
            }
            return;
        }
        
        // Resetting reopens the same page so the selection marker updates.
        if (joinMessageManager.isResetSlot(slot)) {
            joinMessageManager.resetTheme(player);
            player.sendMessage(joinMessageManager.getMessage("theme-reset"));
            joinMessageManager.playSound(player, "success");
            joinMessageManager.openGUI(player, currentPage);
            return;
        }
        
        if (joinMessageManager.isDisableSlot(slot)) {
            String currentTheme = joinMessageManager.getPlayerTheme(player);
            // DISABLED_MESSAGE is stored as the theme to mark join messages as off. Clicking the
            // disable slot switches between that marker and a reset.
            if (JoinMessageManager.DISABLED_MESSAGE.equals(currentTheme)) {
                joinMessageManager.resetTheme(player);
                player.sendMessage(joinMessageManager.getMessage("theme-reset"));
            } else {
                joinMessageManager.setTheme(player, JoinMessageManager.DISABLED_MESSAGE);
                player.sendMessage(joinMessageManager.getMessage("theme-disabled"));
            }
            joinMessageManager.playSound(player, "success");
            joinMessageManager.openGUI(player, currentPage);
            return;
        }
        
        // getThemeBySlot returns null for slots that hold no theme, such as filler or the player's
        // own inventory, and those clicks end here.
        net.ixlanor.quickchat.managers.JoinMessageManager.ThemeItem themeItem = joinMessageManager.getThemeBySlot(currentPage, slot);
        if (themeItem == null) return;
        
        // Any one of these three permissions skips the per-theme check. A theme with a null or
        // empty permission is open to everyone.
        boolean hasAllPerm = player.hasPermission("quickchat.joinmsg.all") || 
                            player.hasPermission("quickchat.leavemsg.all") || 
                            player.hasPermission("quickchat.joinmsg.*");
        
        // Denial leaves the menu open and keeps the current theme.
        if (!hasAllPerm && themeItem.permission != null && !themeItem.permission.isEmpty() && !player.hasPermission(themeItem.permission)) {
            String noPermMsg = joinMessageManager.getMessage("no-message-permission");
            noPermMsg = noPermMsg.replace("%permission%", themeItem.permission);
            player.sendMessage(noPermMsg);
            joinMessageManager.playSound(player, "no-permission");
            return;
        }
        
        // The theme id is what gets stored. The display name is used only in the confirmation
        // message.
        joinMessageManager.setTheme(player, themeItem.id);
        String selectedMsg = joinMessageManager.getMessage("theme-selected");
        selectedMsg = selectedMsg.replace("%theme_name%", themeItem.name);
        player.sendMessage(ColorUtils.colorize(selectedMsg));
        joinMessageManager.playSound(player, "success");
        joinMessageManager.openGUI(player, currentPage);
    }
}
