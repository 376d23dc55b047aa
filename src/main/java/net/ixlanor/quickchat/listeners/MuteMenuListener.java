/*
 * Handles clicks in the mute menu, which is recognized by its MuteGUIHolder. Clicks are cancelled
 * and rate-limited per player to one every 500 ms. The chat manager supplies three slot numbers.
 * One toggles the global chat mute and broadcasts the new state, one toggles private messages and
 * tells only the clicker, and one clears chat and closes the menu. Each toggle reopens the menu so
 * it shows the new state.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.menus.MuteGUIHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class MuteMenuListener implements Listener {
    
    private final Quickchat plugin;
    
    public MuteMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Inventory inventory = event.getInventory();
        
        if (!(inventory.getHolder() instanceof MuteGUIHolder)) return;
        
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        
        Player player = (Player) event.getWhoClicked();
        
        // Every click is cancelled before this cooldown check, so rapid clicks that are ignored
        // still can't move items.
        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "mute_gui", 500L)) {
            return;
        }
        
        // Slots are compared in the order chat, pms, clear. If two are configured to the same
        // number, the first match wins. Any other slot does nothing.
        int slot = event.getRawSlot();
        int chatSlot = plugin.getChatManager().getChatSlot();
        int pmsSlot = plugin.getChatManager().getPmsSlot();
        int clearChatSlot = plugin.getChatManager().getClearChatSlot();
        
        if (slot == chatSlot) {
            // The toggle returns the new state. For example, true means chat is now muted, which
            // picks the broadcast-muted message.
            boolean isMuted = plugin.getChatManager().toggleGlobalChatMute();
            playClickSound(player);
            String broadcastMessage;
            if (isMuted) {
                String mutedMessage = plugin.getChatManager().getMessage("broadcast-muted", 
                    "&c&l[CHAT] &cGlobal chat has been muted by an administrator.");
                broadcastMessage = ColorUtils.colorize(mutedMessage);
            } else {
                String unmutedMessage = plugin.getChatManager().getMessage("broadcast-unmuted", 
                    "&a&l[CHAT] &aGlobal chat has been unmuted.");
                broadcastMessage = ColorUtils.colorize(unmutedMessage);
            }
            // The mute state change is announced to everyone online, not just the clicker.
            plugin.getServer().broadcastMessage(broadcastMessage);
            plugin.getChatManager().openMuteGUI(player);
        } else if (slot == pmsSlot) {
            boolean isPmsMuted = plugin.getChatManager().togglePrivateMessagesMute();
            playClickSound(player);
            
            // Only the clicking player is told about the private-message state.
            String messageKey = isPmsMuted ? "pms-muted" : "pms-unmuted";
            String defaultMessage = isPmsMuted ? 
                "&cPrivate messages have been disabled." : 
                "&aPrivate messages have been enabled.";
            
            String message = plugin.getChatManager().getMessage(messageKey, defaultMessage);
            player.sendMessage(ColorUtils.colorize(message));
            plugin.getChatManager().openMuteGUI(player);
        } else if (slot == clearChatSlot) {
            playClickSound(player);
            plugin.getChatManager().clearGlobalChat(player);
            player.closeInventory();
        }
    }
    
    /**
     * Multi-catch with NoSuchFieldError is needed because a missing enum constant fails with a
     * linkage error, which catch (Exception) would not catch.
     */
    private void playClickSound(Player player) {
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } catch (Exception | NoSuchFieldError e) {
            // Fall back to the legacy sound name on older server versions, which lack the constant
            try {
                player.playSound(player.getLocation(), Sound.valueOf("CLICK"), 1.0f, 1.0f);
            } catch (Exception ignored) {
            }
        }
    }
}
