/*
 * Locks the show-inventory, show-ender-chest and show-item menus, which it identifies by their
 * inventory holder type, so viewers can only look at them. Clicks and drags are cancelled at the
 * lowest priority and the client is resynced. When such a menu closes, any item left on the
 * viewer's cursor is cleared.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.menus.ShowEnderChestHolder;
import net.ixlanor.quickchat.menus.ShowInventoryHolder;
import net.ixlanor.quickchat.menus.ShowItemHolder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class InventoryProtectionListener implements Listener {

    /**
     * Lowest priority with ignoreCancelled false means this runs first and even on events already
     * cancelled, so later listeners see them as cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        // The event's inventory is the top one, so clicks in the viewer's own inventory are also
        // cancelled while a show menu is open.
        if (isShowMenuHolder(event.getInventory().getHolder())) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player) {
                ((Player) event.getWhoClicked()).updateInventory();
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (isShowMenuHolder(event.getInventory().getHolder())) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player) {
                ((Player) event.getWhoClicked()).updateInventory();
            }
        }
    }

    /**
     * This runs at monitor priority, after other close handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (isShowMenuHolder(event.getInventory().getHolder())) {
            if (event.getPlayer() instanceof Player) {
                Player p = (Player) event.getPlayer();
                ItemStack cursor = p.getItemOnCursor();
                if (cursor != null && cursor.getType() != Material.AIR) {
                    // The cursor item is removed, not returned to the player, so nothing carried
                    // out of a show menu survives the close.
                    p.setItemOnCursor(null);
                }
                p.updateInventory();
            }
        }
    }

    private boolean isShowMenuHolder(InventoryHolder holder) {
        return holder instanceof ShowInventoryHolder 
            || holder instanceof ShowEnderChestHolder 
            || holder instanceof ShowItemHolder;
    }
}
