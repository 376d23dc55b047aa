/*
 * Handles clicks in the chat colour menu, which is recognised by its ChatColorHolder. A click is
 * checked in a fixed order: cooldown, base permission, reset slot, page arrows, style item, then
 * colour item. Each match ends handling, and the holder's page picks which items the slot maps to.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.managers.ChatColorManager;
import net.ixlanor.quickchat.menus.ChatColorHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class ChatColorMenuListener implements Listener {
    
    private final Quickchat plugin;
    
    public ChatColorMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        ChatColorManager colorManager = plugin.getChatColorManager();
        Inventory inventory = event.getInventory();
        
        if (!(inventory.getHolder() instanceof ChatColorHolder)) return;
        
        // Cancelled before any other check, so items can't be taken out even on an empty slot,
        // during the cooldown or without permission.
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Clicks made within 500 ms under the "color_gui" key are ignored.
        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "color_gui", 500L)) {
            return;
        }
        
        if (!player.hasPermission("quickchat.menucolors")) {
            String message = colorManager.getColorMessage("no-permission");
            message = message.replace("%permission%", "quickchat.menucolors");
            player.sendMessage(message);
            colorManager.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }
        
        // Raw slots number the menu from 0, with the player's own inventory after it.
        int slot = event.getRawSlot();
        
        // Reset is checked before the page lookup, so it works on any page.
        if (colorManager.isResetItemSlot(slot)) {
            colorManager.resetPlayerColor(player);
            player.sendMessage(colorManager.getColorMessage("color-reset"));
            colorManager.playSound(player, "success");
            player.closeInventory();
            return;
        }
        
        ChatColorHolder holder = (ChatColorHolder) inventory.getHolder();
        int currentPage = holder.getPage();
        
        // On the last page the click does nothing, but still returns so the slot is not read as an
        // item.
        if (colorManager.isNextPageSlot(slot)) {
            if (colorManager.hasNextPage(currentPage)) {
                colorManager.openGUI(player, currentPage + 1);
                colorManager.playSound(player, "click");
            }
            return;
        }
        
        if (colorManager.isPreviousPageSlot(slot)) {
            // Pages start at 1, so on page 1 the previous arrow does nothing.
            if (currentPage > 1) {
                colorManager.openGUI(player, currentPage - 1);
                colorManager.playSound(player, "click");
            }
            return;
        }
        
        // Styles are checked before colours, so a slot holding a style never reaches the colour
        // lookup.
        ChatColorManager.StyleItem styleItem = colorManager.getStyleItemBySlot(currentPage, slot);
        if (styleItem != null) {
            // The .all permission skips the per-item check, and an item with a null permission is
            // open to everyone.
            if (!player.hasPermission("quickchat.styles.all") && 
                styleItem.permission != null && !player.hasPermission(styleItem.permission)) {
                String noPermMsg = colorManager.getColorMessage("no-styles-permission");
                noPermMsg = noPermMsg.replace("%permission%", styleItem.permission);
                player.sendMessage(noPermMsg);
                colorManager.playSound(player, "no-permission");
                player.closeInventory();
                return;
            }
            
            // Reopening the same page redraws the menu with the toggled style, and unlike a colour
            // choice the menu stays open.
            colorManager.togglePlayerStyle(player, styleItem.style);
            colorManager.playSound(player, "click");
            colorManager.openGUI(player, currentPage);
            return;
        }
        
        ChatColorManager.ColorItem colorItem = colorManager.getColorItemBySlot(currentPage, slot);
        // Slots with no item, or items without a colour, are ignored.
        if (colorItem == null || colorItem.color == null) return;
        
        if (!player.hasPermission("quickchat.menucolors.all") && 
            colorItem.permission != null && !player.hasPermission(colorItem.permission)) {
            String noPermMsg = colorManager.getColorMessage("no-colors-permission");
            noPermMsg = noPermMsg.replace("%permission%", colorItem.permission);
            player.sendMessage(noPermMsg);
            colorManager.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }
        
        colorManager.setPlayerColor(player, colorItem.color);
        // The name is substituted before colourising, so colour codes inside the colour's name are
        // translated too.
        String selectedMsg = ColorUtils.colorize(colorManager.getColorMessage("color-selected").replace("%color_name%", colorItem.name));
        player.sendMessage(selectedMsg);
        colorManager.playSound(player, "success");
        player.closeInventory();
    }
    

}
