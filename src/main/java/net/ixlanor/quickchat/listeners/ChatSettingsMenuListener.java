/*
 * Handles clicks in the chat settings menu, which it recognizes by title and which lets a player
 * toggle global chat or private messages. On a click in the configured global-chat or PM slot it
 * flips that setting through the player settings manager and reads the new state back. It then
 * sends an optional status message and asks the chatsettings command's executor to redraw the same
 * open inventory. All menu text, slots and messages come from the settings manager's
 * configuration.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.commands.ChatSettingsCommand;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ChatSettingsMenuListener implements Listener {

    private final Quickchat plugin;

    public ChatSettingsMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Clicks by non-players and clicks in other views pass through untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        FileConfiguration config = plugin.getPlayerSettingsManager().getConfig();
        // A view counts as this menu only if its title equals the colorized menu.title value
        // exactly, so a title changed in config must still match what the open menu shows.
        String menuTitle = ColorUtils.colorize(config.getString("menu.title", "&8Ajustes de Chat"));

        if (!event.getView().getTitle().equals(menuTitle)) return;

        // Cancelling comes before the empty-slot check, so no click inside the menu can move
        // items, even one on an empty slot.
        event.setCancelled(true);

        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Player player = (Player) event.getWhoClicked();
        UUID playerId = player.getUniqueId();

        // Cooldown en la interacción del menú para evitar spam de clics
        if (CooldownUtils.isOnCooldown(playerId, "settings_gui", 500)) return;

        // The raw slot numbers the top inventory from 0, so the configured slots refer to menu
        // positions. If a slot key is missing it falls back to -1, which is not a menu slot index.
        int slot = event.getRawSlot();
        int globalChatSlot = config.getInt("menu.global-chat-item.slot", -1);
        int pmsSlot = config.getInt("menu.pms-item.slot", -1);

        if (slot == globalChatSlot) {
            // The setting is toggled first and then read back, so the status reflects the new
            // state: a player with chat enabled clicks, chat becomes disabled, and status resolves
            // to the status-disabled text.
            plugin.getPlayerSettingsManager().toggleChatDisabled(playerId);
            boolean isChatDisabled = plugin.getPlayerSettingsManager().isChatDisabled(playerId);
            String status = isChatDisabled ? config.getString("status-disabled", "&cDesactivado") : config.getString("status-enabled", "&aActivado");

            String disabledMsg = config.getString("messages.chat-disabled-broadcast", "");
            String toggleMsg = config.getString("messages.chat-toggle", "");

            boolean isDisabledEmpty = disabledMsg != null && disabledMsg.trim().isEmpty();
            boolean isToggleEmpty = toggleMsg != null && toggleMsg.trim().isEmpty();

            // A message is sent when either key holds non-blank text; the broadcast key's text
            // wins.
            if (!isDisabledEmpty || !isToggleEmpty) {
                String msg = !disabledMsg.trim().isEmpty() ? disabledMsg : toggleMsg;
                if (msg != null && !msg.trim().isEmpty()) {
                    String prefix = config.getString("messages.prefix", "");
                    // The prefix and message are joined before colorizing, so color codes in
                    // either apply, and %status% is swapped for the colored state word.
                    player.sendMessage(ColorUtils.colorize(prefix + msg.replace("%status%", status)));
                }
            }
            
            ChatSettingsCommand command = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
            if (command != null) {
                // The menu is redrawn in the player's current inventory, not reopened, so its item
                // displays pick up the new state.
                command.populateMenu(player, event.getInventory());
            }

        } else if (slot == pmsSlot) {
            // This branch mirrors the global-chat branch for the private-message setting, using
            // the pms message keys.
            plugin.getPlayerSettingsManager().togglePmsDisabled(playerId);
            boolean isPmsDisabled = plugin.getPlayerSettingsManager().isPmsDisabled(playerId);
            String status = isPmsDisabled ? config.getString("status-disabled", "&cDesactivado") : config.getString("status-enabled", "&aActivado");

            String disabledMsg = config.getString("messages.pms-disabled-broadcast", "");
            String toggleMsg = config.getString("messages.pms-toggle", "");

            boolean isDisabledEmpty = disabledMsg != null && disabledMsg.trim().isEmpty();
            boolean isToggleEmpty = toggleMsg != null && toggleMsg.trim().isEmpty();

            if (!isDisabledEmpty || !isToggleEmpty) {
                String msg = !disabledMsg.trim().isEmpty() ? disabledMsg : toggleMsg;
                if (msg != null && !msg.trim().isEmpty()) {
                    String prefix = config.getString("messages.prefix", "");
                    player.sendMessage(ColorUtils.colorize(prefix + msg.replace("%status%", status)));
                }
            }
            
            ChatSettingsCommand command = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
            if (command != null) {
                command.populateMenu(player, event.getInventory());
            }
        }
    }
}
