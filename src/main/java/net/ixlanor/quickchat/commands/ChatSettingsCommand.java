/*
 * Builds and opens an inventory menu where a player sees the state of their chat and
 * private-message toggles, with everything taken from the settings manager's configuration.
 * onCommand rejects non-players, then checks the "enabled" flag and an optional permission. It
 * reloads the configuration if "menu.title" is missing, and creates an inventory of checked size.
 * It then calls populateMenu, opens the inventory and plays a configurable sound. populateMenu
 * reads the player's two disabled flags and calls setToggleItem once per toggle, which turns a
 * config section into an item with the status text put into its name and lore.
 */
package net.ixlanor.quickchat.commands;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Comando para el menú de ajustes de chat.
 */
public class ChatSettingsCommand implements CommandExecutor {
    
    /**
     * Each call fetches the configuration through this reference rather than caching it, so a
     * reloaded configuration is seen on the next command.
     */
    private final Quickchat plugin;
    
    public ChatSettingsCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden usar este comando."));
            return true;
        }
        
        Player player = (Player) sender;
        FileConfiguration config = plugin.getPlayerSettingsManager().getConfig();
        
        // A missing "enabled" key defaults to true, so the command works with an empty
        // configuration.
        if (!config.getBoolean("enabled", true)) {
            player.sendMessage(ColorUtils.colorize("&cEste comando está desactivado."));
            return true;
        }
        
        // A null, empty or blank permission string skips the check entirely; only a non-blank node
        // is tested against the player.
        String perm = config.getString("permission", "");
        if (perm != null && !perm.trim().isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(ColorUtils.colorize(config.getString("messages.no-permission", "&cNo tienes permisos.")));
            return true;
        }
        
        // Verificar si la configuración tiene valores válidos
        if (config.getString("menu.title") == null) {
            // After reloading, the configuration is fetched again instead of reusing the earlier
            // reference, so the rest of the method reads what loadConfig produced.
            plugin.getPlayerSettingsManager().loadConfig(); // Recargar si la config parece vacía
            config = plugin.getPlayerSettingsManager().getConfig();
        }

        String title = ColorUtils.colorize(config.getString("menu.title", "§8Ajustes de Chat"));
        // Colorizing runs first, so the truncation sees the final text including its color codes.
        title = ColorUtils.safeTruncateTitle(title);
        
        // Only the remainder and the upper bound are checked: 45 is kept, while 30 (30 % 9 = 3)
        // and 63 (over 54) both fall back to 27.
        int size = config.getInt("menu.size", 27);
        // Asegurar que el tamaño sea válido (multiplo de 9 y maximo 54)
        if (size % 9 != 0 || size > 54) size = 27;
        
        // A null holder creates an inventory that belongs to no block or entity.
        org.bukkit.inventory.Inventory gui = org.bukkit.Bukkit.createInventory(null, size, title);
        
        // Rellenar inventario
        populateMenu(player, gui);
        
        // Items decorativos (background)
        int bgSlot = config.getInt("menu.background.slot", -1);
        if (bgSlot != -1) {
        }

        // The inventory is opened only after populateMenu has filled it, so the toggles are
        // present when the player first sees it.
        player.openInventory(gui);
        
        // Sonido de apertura
        try {
             // Sound.valueOf throws IllegalArgumentException for a name the server's Sound enum
             // lacks. The code then tries "CLICK", and if that is also missing, sound stays null
             // and nothing plays. The outer catch keeps any other failure from stopping the
             // command from returning true.
             String soundName = config.getString("menu.sound", "CLICK");
             org.bukkit.Sound sound = null;
             try {
                 sound = org.bukkit.Sound.valueOf(soundName);
             } catch (IllegalArgumentException e) {
                 try {
                     sound = org.bukkit.Sound.valueOf("CLICK");
                 } catch (IllegalArgumentException ex) {}
             }
             if (sound != null) {
                 player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
             }
        } catch (Exception ignored) {}

        return true;
    }
    
    /**
     * Takes the target inventory as a parameter, so it fills whatever inventory it is given and
     * does not rely on onCommand having created it.
     */
    public void populateMenu(Player player, org.bukkit.inventory.Inventory gui) {
        FileConfiguration config = plugin.getPlayerSettingsManager().getConfig();
        UUID uuid = player.getUniqueId();
        
        // Obtener estados actuales
        boolean chatDisabled = plugin.getPlayerSettingsManager().isChatDisabled(uuid);
        // The stored flags are "disabled" states, so they are negated below to give setToggleItem
        // an "enabled" value.
        boolean pmsDisabled = plugin.getPlayerSettingsManager().isPmsDisabled(uuid);
        
        setToggleItem(gui, config, "menu.global-chat-item", !chatDisabled);
        setToggleItem(gui, config, "menu.pms-item", !pmsDisabled);
    }
    
    private void setToggleItem(org.bukkit.inventory.Inventory gui, FileConfiguration config, String path, boolean enabled) {
        // A missing slot key gives -1 and skips the item. A slot outside 0 to size-1, such as 30
        // in a 27-slot menu, is also skipped rather than passed to setItem.
        int slot = config.getInt(path + ".slot", -1);
        if (slot < 0 || slot >= gui.getSize()) return;

        String matName = config.getString(path + ".material", "GLASS");
        int data = config.getInt(path + ".data", 0);
        String name = config.getString(path + ".name", "&bÍtem");
        java.util.List<String> lore = config.getStringList(path + ".lore");
        
        // The custom parser gets the first attempt. Only when it returns null does the name go
        // through Material.matchMaterial, with STONE when that also fails, and the "data" value
        // used as the item's short damage value.
        org.bukkit.inventory.ItemStack item = net.ixlanor.quickchat.utils.CustomItemParser.parseItem(matName);
        if (item == null) {
             org.bukkit.Material mat = org.bukkit.Material.matchMaterial(matName);
             if (mat == null) mat = org.bukkit.Material.STONE;
             item = new org.bukkit.inventory.ItemStack(mat, 1, (short) data);
        }
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The status text is chosen once from this toggle's state and put in for all three
            // placeholders. A %quickchat_msg_status% in the chat item therefore shows the chat
            // state, not the message state.
            String statusTxt = enabled ? 
                    config.getString("status-enabled", "&aActivado") : 
                    config.getString("status-disabled", "&cDesactivado");

            // Soportar múltiples placeholders o solo %status%
            meta.setDisplayName(ColorUtils.colorize(name
                    .replace("%status%", statusTxt)
                    .replace("%quickchat_chat_status%", statusTxt)
                    .replace("%quickchat_msg_status%", statusTxt)));
            
            // Lore is replaced only when the list has entries, so an item from the custom parser
            // keeps its own lore when none is configured.
            if (lore != null && !lore.isEmpty()) {
                java.util.List<String> coloredLore = new java.util.ArrayList<>();
                for (String l : lore) {
                    coloredLore.add(ColorUtils.colorize(l
                            .replace("%status%", statusTxt)
                            .replace("%quickchat_chat_status%", statusTxt)
                            .replace("%quickchat_msg_status%", statusTxt)));
                }
                meta.setLore(coloredLore);
            }
            
            // getItemMeta returns a copy, so the edited meta must be written back or the name and
            // lore changes are lost.
            item.setItemMeta(meta);
        }
        // The item is placed even when it had no meta to edit, in which case it shows with its
        // default name.
        gui.setItem(slot, item);
    }
}
