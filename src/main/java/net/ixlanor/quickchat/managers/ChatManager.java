/*
 * Keeps the server-wide chat mute and private-message mute flags, restoring them from
 * storage/YML/chat_settings.yml on construction and writing them back after every change, and
 * builds the control menu from chat-mute/mutechat.yml and chat-mute/clearchat.yml. The constructor
 * loads both menu configs and the state file before anything else runs, and the getters and menu
 * builders read those fields. Opening the menu fills an inventory with a filler item and then
 * places two toggle items and a clear-chat item at configured slots. Each item's material is
 * resolved by parseMaterial. Clearing chat runs locally as an async task and, when enabled, is
 * also published through the Redis manager.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.menus.MuteGUIHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.ixlanor.quickchat.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChatManager {
    private final Quickchat plugin;
    /**
     * In-memory mute flags; saveChatSettings writes both to stateFile after each change.
     */
    private boolean globalChatMuted;
    private boolean privateMessagesMuted;
    private final File stateFile;
    private FileConfiguration stateConfig;
    private File muteConfigFile;
    private FileConfiguration muteConfig;
    private File clearChatConfigFile;
    private FileConfiguration clearChatConfig;
    /**
     * Read from the redis key of clearchat.yml (default true); it decides whether clearGlobalChat
     * also publishes through the Redis manager.
     */
    private boolean redisEnabled;

    public ChatManager(Quickchat plugin) {
        this.plugin = plugin;
        this.globalChatMuted = false;
        this.privateMessagesMuted = false;
        // Menu configs are loaded first; the false values set above last only until loadChatState
        // reads the stored ones.
        loadMuteConfig();
        loadClearChatConfig();
        
        File storageDir = new File(plugin.getDataFolder(), "storage/YML");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        this.stateFile = new File(storageDir, "chat_settings.yml");
        // A failed creation is only logged; the loaded config is then empty, so loadChatState
        // falls back to false for both flags.
        if (!stateFile.exists()) {
            try {
                stateFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo crear el archivo chat_settings.yml", e);
            }
        }
        this.stateConfig = YamlConfiguration.loadConfiguration(stateFile);
        loadChatState();
    }

    private void loadMuteConfig() {
        // The bundled default is copied only when the file is missing, so edits on disk survive
        // restarts and reload.
        muteConfigFile = new File(plugin.getDataFolder() + "/chat-mute", "mutechat.yml");
        if (!muteConfigFile.exists()) {
            plugin.saveResource("chat-mute/mutechat.yml", false);
        }
        muteConfig = YamlConfiguration.loadConfiguration(muteConfigFile);
    }

    private void loadClearChatConfig() {
        clearChatConfigFile = new File(plugin.getDataFolder() + "/chat-mute", "clearchat.yml");
        if (!clearChatConfigFile.exists()) {
            plugin.saveResource("chat-mute/clearchat.yml", false);
        }
        clearChatConfig = YamlConfiguration.loadConfiguration(clearChatConfigFile);
        // Re-read on every reload, so changing redis in clearchat.yml takes effect without a
        // restart.
        this.redisEnabled = clearChatConfig.getBoolean("redis", true);
    }

    /**
     * Looks up a dotted YAML path in mutechat.yml and returns defaultValue when the key is absent.
     */
    public String getMessage(String path, String defaultValue) {
        return muteConfig.getString(path, defaultValue);
    }

    private void loadChatState() {
        globalChatMuted = stateConfig.getBoolean("global-chat-muted", false);
        privateMessagesMuted = stateConfig.getBoolean("private-messages-muted", false);
    }

    /**
     * Both flags are written together even when only one changed; a save error is only logged, and
     * the in-memory values stay as set.
     */
    public void saveChatSettings() {
        stateConfig.set("global-chat-muted", globalChatMuted);
        stateConfig.set("private-messages-muted", privateMessagesMuted);
        try {
            stateConfig.save(stateFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo guardar el archivo chat_settings.yml", e);
        }
    }

    /**
     * Re-reads only the two menu configs; the mute flags are not re-read from chat_settings.yml,
     * so the in-memory state carries across a reload.
     */
    public void reload() {
        loadMuteConfig();
        loadClearChatConfig();
    }

    /**
     * Flips, persists and returns the new value, e.g. false becomes true and true is returned so
     * the caller can report the new state.
     */
    public boolean toggleGlobalChatMute() {
        globalChatMuted = !globalChatMuted;
        saveChatSettings();
        return globalChatMuted;
    }

    public boolean togglePrivateMessagesMute() {
        privateMessagesMuted = !privateMessagesMuted;
        saveChatSettings();
        return privateMessagesMuted;
    }

    public void setGlobalChatMuted(boolean muted) {
        this.globalChatMuted = muted;
        saveChatSettings();
    }

    public boolean isGlobalChatMuted() {
        return globalChatMuted;
    }

    public boolean isPrivateMessagesMuted() {
        return privateMessagesMuted;
    }

    /**
     * When chat is unmuted everyone may talk; while it is muted, only a player the server resolves
     * by that name who holds the bypass permission may, so an unknown or offline name yields
     * false.
     */
    public boolean canPlayerChat(String playerName) {
        if (!globalChatMuted) return true;
        Player player = plugin.getServer().getPlayer(playerName);
        return player != null && player.hasPermission("quickchat.bypass.mutechat");
    }

    /**
     * The defaults 11, 13 and 15 fall in the middle row of the default 27-slot menu.
     */
    public int getChatSlot() {
        return muteConfig.getInt("menus.chat.slot", 11);
    }

    public int getPmsSlot() {
        return muteConfig.getInt("menus.pms.slot", 15);
    }

    public int getClearChatSlot() {
        return clearChatConfig.getInt("menu.slot", 13);
    }

    public void openMuteGUI(Player player) {
        String title = getMessage("menus.title", "&8Chat Mute Control");
        
        int size = muteConfig.getInt("menus.size", 27);
        // Inventories here must be a multiple of 9 from 9 to 54; e.g. a configured 30 fails the
        // modulo check and becomes 27.
        if (size < 9 || size > 54 || size % 9 != 0) {
            size = 27;
        }
        
        // The title is colorized before ColorUtils.safeTruncateTitle, so truncation works on the
        // final string with color codes.
        Inventory gui = Bukkit.createInventory(new MuteGUIHolder(), size, 
                ColorUtils.safeTruncateTitle(ColorUtils.colorize(title)));

        String fillerMaterial = getMessage("menus.filler.material", "GRAY_STAINED_GLASS_PANE");
        String fillerName = getMessage("menus.filler.name", " ");

        // If the filler material cannot be resolved, the menu stays empty except for the three
        // action items.
        ItemStack filler = parseMaterial(fillerMaterial);
        if (filler != null) {
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(ColorUtils.colorize(fillerName));
                filler.setItemMeta(fillerMeta);
            }
            // The same ItemStack goes into every slot; the action items set next overwrite the
            // filler at their slots.
            for (int i = 0; i < size; i++) gui.setItem(i, filler);
        }

        gui.setItem(getChatSlot(), createMuteItem("chat", globalChatMuted));
        gui.setItem(getPmsSlot(), createMuteItem("pms", privateMessagesMuted));
        gui.setItem(getClearChatSlot(), createClearChatItem());

        player.openInventory(gui);
    }

    /**
     * path is chat or pms, and muted picks both keys. E.g. chat while muted reads
     * menus.chat.muted-material (default RED_WOOL) and menus.chat.muted-name. The unmuted keys are
     * named enabled-material and unmuted-name.
     */
    private ItemStack createMuteItem(String path, boolean muted) {
        String materialName = getMessage("menus." + path + (muted ? ".muted-material" : ".enabled-material"),
                muted ? "RED_WOOL" : "GREEN_WOOL");
        ItemStack item = parseMaterial(materialName);
        // STONE keeps the toggle visible when the configured material cannot be resolved.
        if (item == null) item = new ItemStack(Material.STONE);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String displayName = getMessage("menus." + path + (muted ? ".muted-name" : ".unmuted-name"),
                path.equals("chat") ? (muted ? "&cGlobal Chat: MUTED" : "&aGlobal Chat: ENABLED")
                        : (muted ? "&cPrivate Messages: MUTED" : "&aPrivate Messages: ENABLED"));
        meta.setDisplayName(ColorUtils.colorize(displayName));

        List<String> lore = new ArrayList<>();
        // The lore key is shared by both states; only the default text changes with muted, naming
        // the action a click would take.
        lore.add(ColorUtils.colorize(getMessage("menus." + path + ".lore", "&7Click to " + (muted ? "enable" : "mute"))));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createClearChatItem() {
        ItemStack item = parseMaterial(clearChatConfig.getString("menu.material", "BARRIER"));
        if (item == null) item = new ItemStack(Material.BARRIER);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.setDisplayName(ColorUtils.colorize(clearChatConfig.getString("menu.name", "&c&lClear Chat")));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize(clearChatConfig.getString("menu.lore", "&7Click to clear global chat")));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Clears locally first, then publishes only when the config flag is set, a Redis manager
     * exists and it reports itself enabled.
     */
    public void clearGlobalChat(Player player) {
        clearGlobalChatLocal();
        if (redisEnabled && plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            plugin.getRedisManager().publishClearChat();
        }
    }

    public void clearGlobalChatLocal() {
        // The config values are read inside the task, so they reflect the configuration at the
        // moment the task runs.
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            String broadcastMessage = clearChatConfig.getString("broadcast-cleared",
                    "&a&l[CHAT] &aGlobal chat has been cleared by an administrator.");
            String bypassPermission = clearChatConfig.getString("bypass-permission", "quickchat.bypass.clearchat");
            String bypassMessage = clearChatConfig.getString("bypass-message",
                    "&a&l[CHAT] &aGlobal chat was cleared, but you bypassed it.");
            int blankLines = clearChatConfig.getInt("blank-lines", 100);

            // Iterates a copy of the online players, so joins or quits during the loop do not
            // disturb iteration; players with the bypass permission get one notice instead of
            // blank lines.
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                if (player != null && player.isOnline()) {
                    if (player.hasPermission(bypassPermission)) {
                        player.sendMessage(ColorUtils.colorize(bypassMessage));
                    } else {
                        // Blank lines push earlier messages out of view; with the default 100,
                        // each non-bypassing player receives 100 single-space messages.
                        for (int i = 0; i < blankLines; i++) {
                            player.sendMessage(" ");
                        }
                    }
                }
            }
            // The broadcast goes to everyone, including bypassing players, after the clearing
            // loop.
            Bukkit.broadcastMessage(ColorUtils.colorize(broadcastMessage));
        });
    }

    /**
     * Tries CustomItemParser, then XMaterial name matching, then Material.matchMaterial.
     * Exceptions from the last two are swallowed so a bad name falls through, and null means no
     * lookup recognized the string.
     */
    private ItemStack parseMaterial(String materialString) {
        ItemStack customItem = CustomItemParser.parseItem(materialString);
        if (customItem != null) return customItem;

        try {
            XMaterial xMat = XMaterial.matchXMaterial(materialString).orElse(null);
            if (xMat != null) return xMat.parseItem();
        } catch (Exception ignored) {}

        try {
            Material mat = Material.matchMaterial(materialString);
            if (mat != null) return new ItemStack(mat);
        } catch (Exception ignored) {}
        return null;
    }
}
