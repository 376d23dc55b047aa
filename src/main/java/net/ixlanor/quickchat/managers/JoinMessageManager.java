/*
 * Reads joinmessages.yml from the plugin's data folder and turns it into theme, decoration and
 * action-button definitions, and keeps each online player's chosen theme id in memory. The chosen
 * id enters the cache from storage through internalLoadData and changes through setTheme,
 * resetTheme and validatePermissions; all three except the load also write the new value through
 * the plugin's storage provider. Join and leave text is resolved from the player's id to a
 * ThemeItem, then to that design's message, then to the configured default. openGUI draws one page
 * of the selector in layers, and the slot query methods let a click be mapped back to a design or
 * button. reload must run loadConfigFile before loadConfiguration, because parsing reads the
 * freshly loaded config.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.menus.JoinMessageHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import net.ixlanor.quickchat.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class JoinMessageManager {

    private final Quickchat plugin;
    /**
     * Player UUID to active theme id: either a design key from items.designs or DISABLED_MESSAGE,
     * while a missing entry means the defaults apply; ConcurrentHashMap permits access from
     * several threads without extra locking.
     */
    private final Map<UUID, String> playerActiveThemes = new ConcurrentHashMap<>();

    // Configuration values
    private boolean enabled;
    /**
     * Only has an effect through isRedisEnabled, which also requires the manager to be enabled and
     * a running Redis manager.
     */
    private boolean redisEnabled;
    private String guiTitle;
    /**
     * Used both as the created inventory size and as the bound of the background fill loop, so it
     * must be a chest size Bukkit accepts, a multiple of 9 up to 54.
     */
    private int guiSize;
    /**
     * When false, a player with no theme message gets null from the message getters instead of the
     * default text.
     */
    private boolean defaultMessagesEnabled;

    // Items configuration
    private final Map<String, ThemeItem> themeItems = new HashMap<>();
    /**
     * Second index over the same designs, page number to slot to design, so one GUI page can be
     * drawn and clicked slots resolved without scanning; two designs sharing a page and slot leave
     * only the later one here, though both stay in themeItems.
     */
    private final Map<Integer, Map<Integer, ThemeItem>> themeItemsByPage = new HashMap<>();
    private final Map<Integer, DecorationItem> decorationItems = new HashMap<>();
    /**
     * Only one background exists; if several decorations are marked as fill, the one read last
     * wins.
     */
    private DecorationItem globalBackgroundItem;
    /**
     * Reset and disable stay null when their config section is missing, and openGUI then skips
     * them; the two navigation buttons always receive a built-in default.
     */
    private ActionItem resetItem;
    private ActionItem disableItem;
    private ActionItem nextPageItem;
    private ActionItem previousPageItem;

    // Default messages
    private String defaultJoinMessage;
    private String defaultLeaveMessage;

    private File configFile;
    private FileConfiguration config;

    // Special constant for disabled state
    public static final String DISABLED_MESSAGE = "__DISABLED__";

    /**
     * The file must be loaded before parsing, because loadConfiguration reads every value from
     * config.
     */
    public JoinMessageManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfigFile();
        loadConfiguration();
    }

    /**
     * Copies the bundled default out of the plugin jar only when no file exists yet, since false
     * means an existing file is never overwritten, then parses the file on disk.
     */
    private void loadConfigFile() {
        configFile = new File(plugin.getDataFolder() + "/joinmessages", "joinmessages.yml");
        if (!configFile.exists()) {
            plugin.saveResource("joinmessages/joinmessages.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Reads the scalar settings, then empties and rebuilds every item collection, so designs or
     * buttons deleted from the file disappear after a reload.
     */
    private void loadConfiguration() {
        this.enabled = config.getBoolean("enabled", true);
        this.redisEnabled = config.getBoolean("redis.cross-server", false);
        this.guiTitle = ColorUtils.safeTruncateTitle(ColorUtils.colorize(config.getString("gui-title", "&8Select your Join/Leave Theme")));
        this.guiSize = config.getInt("gui-size", 27);
        this.defaultJoinMessage = config.getString("defaults.join", "&e%player_name% joined the game");
        this.defaultLeaveMessage = config.getString("defaults.leave", "&e%player_name% left the game");
        this.defaultMessagesEnabled = config.getBoolean("defaults.enabled", true);

        // Load items configuration
        themeItems.clear();
        themeItemsByPage.clear();
        decorationItems.clear();
        globalBackgroundItem = null;
        resetItem = null;
        disableItem = null;
        nextPageItem = null;
        previousPageItem = null;

        // Parse decorations from items.decorations
        ConfigurationSection decorationsSection = config.getConfigurationSection("items.decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection section = decorationsSection.getConfigurationSection(key);
                if (section == null) continue;

                // A decoration fills the whole GUI when it has fill: true or slots: all (case
                // ignored); the -1 slot below marks it as not tied to one slot.
                boolean isGlobalBackground = section.getBoolean("fill", false) || "all".equalsIgnoreCase(section.getString("slots"));

                if (isGlobalBackground) {
                    globalBackgroundItem = new DecorationItem(
                            section.getString("name", " "),
                            section.getString("material", "STAINED_GLASS_PANE"),
                            section.getInt("data", 0),
                            -1,
                            section.getStringList("lore")
                    );
                } else {
                    // A single-slot decoration without a slot key is skipped with no warning.
                    int slot = section.getInt("slot", -1);
                    if (slot != -1) {
                        decorationItems.put(slot, new DecorationItem(
                                section.getString("name", " "),
                                section.getString("material", "STAINED_GLASS_PANE"),
                                section.getInt("data", 0),
                                slot,
                                section.getStringList("lore")
                        ));
                    }
                }
            }
        }

        // Parse reset item
        ConfigurationSection resetSection = config.getConfigurationSection("items.reset");
        if (resetSection != null) {
            resetItem = new ActionItem(
                    resetSection.getString("name", "&cReset Theme"),
                    resetSection.getString("material", "BARRIER"),
                    resetSection.getInt("data", 0),
                    resetSection.getInt("slot", 21),
                    resetSection.getStringList("lore")
            );
        }

        // Parse disable item
        ConfigurationSection disableSection = config.getConfigurationSection("items.disable");
        if (disableSection != null) {
            disableItem = new ActionItem(
                    disableSection.getString("name", "&4Disable Messages"),
                    disableSection.getString("material", "REDSTONE_BLOCK"),
                    disableSection.getInt("data", 0),
                    disableSection.getInt("slot", 23),
                    disableSection.getStringList("lore")
            );
        }

        // Parse navigation items
        ConfigurationSection nextPageSection = config.getConfigurationSection("items.next-page");
        if (nextPageSection != null) {
            nextPageItem = new ActionItem(
                    nextPageSection.getString("name", "&aNext Page"),
                    nextPageSection.getString("material", "ARROW"),
                    nextPageSection.getInt("data", 0),
                    nextPageSection.getInt("slot", 26),
                    nextPageSection.getStringList("lore")
            );
        } else {
            // The fallback slots fit the default 27-slot layout: 26 is the last slot of the bottom
            // row and 18 the first.
            nextPageItem = new ActionItem("&aNext Page", "ARROW", 0, 26, Collections.singletonList("&7Click to go to the next page."));
        }

        ConfigurationSection prevPageSection = config.getConfigurationSection("items.previous-page");
        if (prevPageSection != null) {
            previousPageItem = new ActionItem(
                    prevPageSection.getString("name", "&cPrevious Page"),
                    prevPageSection.getString("material", "ARROW"),
                    prevPageSection.getInt("data", 0),
                    prevPageSection.getInt("slot", 18),
                    prevPageSection.getStringList("lore")
            );
        } else {
            previousPageItem = new ActionItem("&cPrevious Page", "ARROW", 0, 18, Collections.singletonList("&7Click to go to the previous page."));
        }

        ConfigurationSection itemsSection = config.getConfigurationSection("items.designs");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection section = itemsSection.getConfigurationSection(key);
                if (section == null) continue;

                // The YAML key becomes the design id; a missing slot reads as 0 and a missing page
                // as 1, and missing join-message or leave-message stay null so the getters fall
                // back to the defaults.
                ThemeItem themeItem = new ThemeItem(
                        key,
                        section.getString("name"),
                        section.getString("join-message"),
                        section.getString("leave-message"),
                        section.getString("permission"),
                        section.getString("material", "OAK_SIGN"),
                        section.getInt("data", 0),
                        section.getInt("slot"),
                        section.getInt("page", 1),
                        section.getStringList("lore"),
                        section.getString("item-model", null)
                );

                themeItems.put(themeItem.id, themeItem);
                // Creates the slot map for a page the first time a design on that page is seen.
                themeItemsByPage.computeIfAbsent(themeItem.page, k -> new HashMap<>()).put(themeItem.slot, themeItem);
            }
        }
    }

    /**
     * Gets the formatted join message for a player
     * @return formatted message, or null if disabled or should show nothing
     */
    public String getFormattedJoinMessage(Player player) {
        // Resolution order: the disabled sentinel returns null, then the theme's join message,
        // then the default if defaults are enabled, else null. Example: a stored id "fire" whose
        // design has no join-message gives null from the theme, so the default "&e%player_name%
        // joined the game" is formatted instead.
        String themeId = playerActiveThemes.get(player.getUniqueId());

        // If theme is disabled, return null to skip sending
        if (DISABLED_MESSAGE.equals(themeId)) {
            return null;
        }

        String message = null;

        // An id that no longer matches any design, for instance after a reload removed it, is
        // treated like no theme and reaches the default branch.
        if (themeId != null && !themeId.isEmpty()) {
            // Find the theme and get its join message
            ThemeItem theme = findThemeByKey(themeId);
            if (theme != null) {
                message = theme.joinMessage;
            }
        }

        // If no theme found or no join message, use default
        if (message == null) {
            if (!defaultMessagesEnabled) {
                return null; // Don't send if default messages are disabled
            }
            message = defaultJoinMessage;
        }

        return formatMessage(message, player);
    }

    /**
     * Gets the formatted leave message for a player
     * @return formatted message, or null if disabled or should show nothing
     */
    public String getFormattedLeaveMessage(Player player) {
        // Same resolution as the join lookup, reading leaveMessage and defaultLeaveMessage; both
        // directions share the single stored theme id.
        String themeId = playerActiveThemes.get(player.getUniqueId());

        // If theme is disabled, return null to skip sending
        if (DISABLED_MESSAGE.equals(themeId)) {
            return null;
        }

        String message = null;

        if (themeId != null && !themeId.isEmpty()) {
            // Find the theme and get its leave message
            ThemeItem theme = findThemeByKey(themeId);
            if (theme != null) {
                message = theme.leaveMessage;
            }
        }

        // If no theme found or no leave message, use default
        if (message == null) {
            if (!defaultMessagesEnabled) {
                return null; // Don't send if default messages are disabled
            }
            message = defaultLeaveMessage;
        }

        return formatMessage(message, player);
    }

    /**
     * Finds a theme by its key ID
     */
    private ThemeItem findThemeByKey(String themeKey) {
        // Scans every design comparing ids; because themeItems is keyed by that same id, at most
        // one design can match.
        for (ThemeItem theme : themeItems.values()) {
            if (theme.id.equals(themeKey)) {
                return theme;
            }
        }
        return null;
    }

    /**
     * Formats a message by replacing placeholders and colors
     */
    private String formatMessage(String message, Player player) {
        // Order matters: the built-in %player_name% substitution runs first, then PlaceholderAPI,
        // and colouring last so colour codes produced by placeholders are translated too.
        if (message == null) return null;

        String formatted = message.replace("%player_name%", player.getName());

        // Apply PlaceholderAPI if available
        if (plugin.isPlaceholderApiEnabled()) {
            try {
                // Any exception from PlaceholderAPI is swallowed, leaving the text with only the
                // built-in substitution applied.
                formatted = PlaceholderAPI.setPlaceholders(player, formatted);
            } catch (Exception ignored) {
            }
        }

        return ColorUtils.colorize(formatted);
    }

    /**
     * Sets a player's active theme
     */
    public void setTheme(Player player, String themeKey) {
        // The key is cached before it is persisted and is written to both the join and leave
        // storage fields; nothing here checks that the key names an existing design or that the
        // player holds its permission.
        playerActiveThemes.put(player.getUniqueId(), themeKey);

        // Persistence
        plugin.getStorageProvider().saveJoinMessage(player.getUniqueId(), themeKey);
        plugin.getStorageProvider().saveLeaveMessage(player.getUniqueId(), themeKey);
    }

    /**
     * Resets a player's theme
     */
    public void resetTheme(Player player) {
        // Removing the entry rather than storing an empty string makes the message getters and the
        // GUI's reset button treat the player as having no theme.
        playerActiveThemes.remove(player.getUniqueId());

        // Persistence
        plugin.getStorageProvider().saveJoinMessage(player.getUniqueId(), null);
        plugin.getStorageProvider().saveLeaveMessage(player.getUniqueId(), null);
    }

    /**
     * Loads stored theme data for a player; only the join value is used as the active theme
     */
    public void internalLoadData(UUID uuid, String join, String leave) {
        // A null or empty join value leaves any existing cache entry untouched rather than
        // removing it.
        if (join != null && !join.isEmpty()) {
            playerActiveThemes.put(uuid, join);
        }
    }

    /**
     * Only drops the cached entry; storage is not written, so the choice returns on the next
     * internalLoadData.
     */
    public void internalUnloadData(UUID uuid) {
        playerActiveThemes.remove(uuid);
    }

    /**
     * Validates and removes invalid permissions from a player's active theme
     * This checks if the player STILL HAS the permission required for their active theme
     */
    public void validatePermissions(Player player) {
        // Players with no theme or with messages disabled have nothing to check and return early.
        UUID uuid = player.getUniqueId();
        String themeId = playerActiveThemes.get(uuid);

        if (themeId == null || themeId.isEmpty() || DISABLED_MESSAGE.equals(themeId)) {
            return; // No theme to validate
        }

        // Check if player has ANY join/leave message wildcard permission
        boolean hasWildcard = player.hasPermission("quickchat.joinmsg.all") ||
                player.hasPermission("quickchat.leavemsg.all") ||
                player.hasPermission("quickchat.joinmsg.*");

        // If they have wildcard, don't validate
        if (hasWildcard) {
            return;
        }

        // Find the theme and check its required permission
        String requiredPermission = findPermissionForTheme(themeId);

        // If the theme requires a permission and they don't have it, remove their active theme
        if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
            // Clears the cache and both storage fields, the same effect as resetTheme, then logs
            // the reason.
            playerActiveThemes.remove(uuid);

            // Update storage
            plugin.getStorageProvider().saveJoinMessage(uuid, null);
            plugin.getStorageProvider().saveLeaveMessage(uuid, null);

            plugin.getLogger().info("Reset theme for " + player.getName() +
                    " (lost permission: " + requiredPermission + ")");
        }
    }

    /**
     * Finds the permission required for a specific theme
     */
    private String findPermissionForTheme(String themeId) {
        // Only returns a value for a matching design whose permission is non-empty.
        for (ThemeItem theme : themeItems.values()) {
            if (theme.id.equals(themeId) && theme.permission != null && !theme.permission.isEmpty()) {
                return theme.permission;
            }
        }
        return null;
    }

    public void openGUI(Player player) {
        // Pages are numbered from 1.
        openGUI(player, 1);
    }

    public void openGUI(Player player, int page) {
        // Check base permission
        if (!player.hasPermission("quickchat.joinmessage")) {
            player.sendMessage(getMessage("no-permission").replace("%permission%", "quickchat.joinmessage"));
            playSound(player, "no-permission");
            return;
        }

        Inventory inv = null;
        boolean reused = false;
        // If the player already has a selector open, that inventory is redrawn in place with the
        // new page number instead of opening a new window; the existing inventory keeps its
        // original size and title.
        if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() != null &&
            player.getOpenInventory().getTopInventory().getHolder() instanceof JoinMessageHolder) {
            
            inv = player.getOpenInventory().getTopInventory();
            ((JoinMessageHolder) inv.getHolder()).setPage(page);
            reused = true;

            // Clear to remove buttons that may no longer exist (like page navigation)
            inv.clear();
        } else {
            JoinMessageHolder holder = new JoinMessageHolder(page);
            inv = Bukkit.createInventory(holder, guiSize, this.guiTitle);
        }

        // ADD BACKGROUND ITEM FIRST (to all slots)
        if (globalBackgroundItem != null) {
            ItemStack backgroundStack = createItemStack(player, globalBackgroundItem.material,
                    globalBackgroundItem.data, globalBackgroundItem.name, globalBackgroundItem.lore);
            for (int i = 0; i < guiSize; i++) {
                inv.setItem(i, backgroundStack);
            }
        }

        // ADD DECORATION ITEMS (these overwrite the background)
        for (DecorationItem dec : decorationItems.values()) {
            ItemStack decorationStack = createItemStack(player, dec.material, dec.data, dec.name, dec.lore);
            inv.setItem(dec.slot, decorationStack);
        }

        String activeThemeId = playerActiveThemes.get(player.getUniqueId());

        // Load theme items for this specific page
        Map<Integer, ThemeItem> pageItems = themeItemsByPage.get(page);
        if (pageItems != null) {
            for (ThemeItem themeItem : pageItems.values()) {
                boolean isActive = themeItem.id.equals(activeThemeId);
                ItemStack stack = createThemeItemStack(player, themeItem, isActive);
                inv.setItem(themeItem.slot, stack);
            }
        }

        if (resetItem != null) {
            // Reset appears selected when the player has no stored theme.
            boolean isActive = (activeThemeId == null || activeThemeId.isEmpty());
            ItemStack stack = createActionItemStack(player, resetItem, isActive, "reset");
            inv.setItem(resetItem.slot, stack);
        }

        if (disableItem != null) {
            // Disable appears selected only when the stored id is the sentinel.
            boolean isActive = DISABLED_MESSAGE.equals(activeThemeId);
            ItemStack stack = createDisableActionItemStack(player, disableItem, isActive);
            inv.setItem(disableItem.slot, stack);
        }

        // Add navigation items if needed
        if (hasPreviousPage(page) && previousPageItem != null) {
            ItemStack stack = createItemStack(player, previousPageItem.material, previousPageItem.data, previousPageItem.name, previousPageItem.lore);
            inv.setItem(previousPageItem.slot, stack);
        }

        if (hasNextPage(page) && nextPageItem != null) {
            ItemStack stack = createItemStack(player, nextPageItem.material, nextPageItem.data, nextPageItem.name, nextPageItem.lore);
            inv.setItem(nextPageItem.slot, stack);
        }

        // A newly created inventory is opened with the open sound; a reused one is only resent to
        // the client.
        if (!reused) {
            player.openInventory(inv);
            playSound(player, "open");
        } else {
            player.updateInventory();
        }
    }

    /**
     * Helper method to format strings for items (with player context)
     */
    private String formatString(Player player, String str) {
        // Same pipeline as formatMessage, used for item names and lore lines.
        if (str == null) return null;
        String formatted = str.replace("%player_name%", player.getName());
        if (plugin.isPlaceholderApiEnabled()) {
            try {
                formatted = PlaceholderAPI.setPlaceholders(player, formatted);
            } catch (Exception ignored) {}
        }
        return ColorUtils.colorize(formatted);
    }

    /**
     * Checks if a player has permission for a specific theme
     * Players with "quickchat.joinmsg.all" OR "quickchat.leavemsg.all" (or wildcard *) can use ANY theme
     */
    public boolean hasPermissionForTheme(Player player, ThemeItem theme) {
        // If no permission required, everyone can use it
        if (theme.permission == null || theme.permission.isEmpty()) {
            return true;
        }

        // Check if player has ANY join/leave message wildcard permission
        boolean hasAny = player.hasPermission("quickchat.joinmsg.all") ||
                         player.hasPermission("quickchat.leavemsg.all") ||
                         player.hasPermission("quickchat.joinmsg.*");

        if (hasAny) {
            return true;
        }

        // Otherwise, check for the specific permission
        return player.hasPermission(theme.permission);
    }

    /**
     * Creates an item stack
     */
    private ItemStack createItemStack(Player player, String materialName, int data, String name, List<String> lore) {
        // Try to parse custom items first
        ItemStack item = CustomItemParser.parseItem(materialName);
        if (item == null) {
            Optional<XMaterial> xMaterial = XMaterial.matchXMaterial(data > 0 ? materialName + ":" + data : materialName);
            if (!xMaterial.isPresent()) {
                xMaterial = XMaterial.matchXMaterial(materialName);
            }
            XMaterial material = xMaterial.orElse(XMaterial.STONE);
            item = material.parseItem();
            if (item == null) item = new ItemStack(Material.STONE);
            // The amount is forced to 1 only on the XMaterial path; a custom item keeps the amount
            // it was parsed with.
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(formatString(player, name));
            // Lore is replaced only when the config gives some, so an empty list leaves whatever
            // lore the parsed item already carries.
            if (lore != null && !lore.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (String line : lore) lines.add(formatString(player, line));
                meta.setLore(lines);
            }
            // Hides attribute lines such as weapon damage from the tooltip.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Creates a theme item stack with selection indicator
     */
    private ItemStack createThemeItemStack(Player player, ThemeItem theme, boolean isActive) {
        // Try to parse custom items first
        ItemStack item = CustomItemParser.parseItem(theme.material);
        
        // Fallback to XMaterial if custom item not found
        if (item == null) {
            Optional<XMaterial> xMaterial = XMaterial.matchXMaterial(theme.data > 0 ? theme.material + ":" + theme.data : theme.material);
            if (!xMaterial.isPresent()) {
                xMaterial = XMaterial.matchXMaterial(theme.material);
            }
            XMaterial material = xMaterial.orElse(XMaterial.STONE);
            item = material.parseItem();
            if (item == null) item = new ItemStack(Material.STONE);
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Build display name
            String displayName = theme.name;
            boolean hasPermission = hasPermissionForTheme(player, theme);

            // The active marker wins over the locked marker, so a player still shown a selected
            // design they lost access to sees the tick, not the cross.
            if (isActive) {
                displayName = "&a✔ " + displayName;
            } else if (!hasPermission) {
                displayName = "&c❌ " + displayName;
            }
            meta.setDisplayName(formatString(player, displayName));

            // Build lore
            List<String> lore = new ArrayList<>();
            if (theme.lore != null) {
                for (String line : theme.lore) {
                    lore.add(formatString(player, line));
                }
            }

            // Add status from config
            if (isActive) {
                String selected = config.getString("messages.status-selected", "&a&l✔ SELECTED");
                lore.add(formatString(player, selected));
            } else if (hasPermission) {
                String clickToSelect = config.getString("messages.status-click-to-select", "&a⚡ Click to select");
                lore.add(formatString(player, clickToSelect));
            } else {
                String locked = config.getString("messages.status-locked", "&c❌ Locked");
                lore.add(formatString(player, locked));
            }
            meta.setLore(lore);

            if (theme.itemModel != null) {
                // The item model is applied only when the design sets item-model.
                CustomItemParser.applyItemModel(meta, theme.itemModel);
            }

            if (isActive) {
                // A level 1 enchant, with the level restriction ignored, hidden by HIDE_ENCHANTS
                // gives the glow effect without a visible enchant line.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Creates an action item with selection indicator
     */
    private ItemStack createActionItemStack(Player player, ActionItem item, boolean isActive, String type) {
        // Try to parse custom items first
        ItemStack itemStack = CustomItemParser.parseItem(item.material);
        
        if (itemStack == null) {
            Optional<XMaterial> xMaterial = XMaterial.matchXMaterial(item.data > 0 ? item.material + ":" + item.data : item.material);
            if (!xMaterial.isPresent()) {
                xMaterial = XMaterial.matchXMaterial(item.material);
            }
            XMaterial material = xMaterial.orElse(XMaterial.STONE);
            itemStack = material.parseItem();
            if (itemStack == null) itemStack = new ItemStack(Material.STONE);
            itemStack.setAmount(1);
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            // Build display name with active indicator
            String displayName = item.name;
            if (isActive) {
                displayName = "&a✔ " + displayName;
            }
            meta.setDisplayName(formatString(player, displayName));

            // Build lore
            List<String> lore = new ArrayList<>();
            if (item.lore != null) {
                for (String line : item.lore) {
                    lore.add(formatString(player, line));
                }
            }

            // Add status from config
            if (isActive) {
                String selected = config.getString("messages.status-selected", "&a&l✔ SELECTED");
                lore.add(formatString(player, selected));
            } else if ("reset".equals(type)) {
                String clickToReset = config.getString("messages.status-click-to-reset", "&a⚡ Click to reset");
                lore.add(formatString(player, clickToReset));
            } else if ("disable".equals(type)) {
                String clickToDisable = config.getString("messages.status-click-to-disable", "&a⚡ Click to disable");
                lore.add(formatString(player, clickToDisable));
            }
            meta.setLore(lore);

            if (isActive) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    public ThemeItem getThemeBySlot(int page, int slot) {
        // Null when the page has no designs or the slot holds no design on that page.
        Map<Integer, ThemeItem> pageItems = themeItemsByPage.get(page);
        return pageItems != null ? pageItems.get(slot) : null;
    }

    public boolean isResetSlot(int slot) {
        // Slot checks compare only the configured slot, so they match on every page.
        return resetItem != null && resetItem.slot == slot;
    }

    public boolean isDisableSlot(int slot) {
        return disableItem != null && disableItem.slot == slot;
    }

    public boolean isNextPageSlot(int slot) {
        // Matches the configured slot whether or not the arrow was drawn on the current page;
        // hasNextPage tells whether it was.
        return nextPageItem != null && nextPageItem.slot == slot;
    }

    public boolean isPreviousPageSlot(int slot) {
        return previousPageItem != null && previousPageItem.slot == slot;
    }

    public boolean hasPreviousPage(int currentPage) {
        return currentPage > 1;
    }

    public boolean hasNextPage(int currentPage) {
        // True if any page with designs is numbered higher. Example: designs only on pages 1 and 3
        // give true on page 1 and on page 2, where page 2 shows no designs, and false on page 3.
        for (Integer pageNum : themeItemsByPage.keySet()) {
            if (pageNum > currentPage) {
                return true;
            }
        }
        return false;
    }

    public void playSound(Player player, String key) {
        // Looks up sounds.<key>; a missing or empty name plays nothing.
        String soundName = config.getString("sounds." + key);
        if (soundName == null || soundName.isEmpty()) return;

        try {
            // The name is upper-cased and matched against the Sound enum; an unknown name throws
            // IllegalArgumentException, which is ignored, so it plays nothing. Volume and pitch
            // are both 1.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public String getMessage(String key) {
        String message = config.getString("messages." + key);
        // A missing message returns the key itself, coloured and without prefix, so an absent
        // entry shows up as its key in chat.
        if (message == null) return ColorUtils.colorize(key);
        String prefix = config.getString("messages.prefix", "");
        return ColorUtils.colorize(prefix + message);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRedisEnabled() {
        // True only when this feature is enabled, redis.cross-server is set, and the plugin's
        // Redis manager exists and reports itself enabled.
        return enabled && redisEnabled && plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled();
    }

    public boolean isPreventSwitchSpam() {
        // Switch-spam prevention is on exactly when cross-server Redis is active.
        return isRedisEnabled();
    }

    public String getPlayerTheme(Player player) {
        // Raw cached value: a design id, DISABLED_MESSAGE, or null when the player uses the
        // defaults.
        return playerActiveThemes.get(player.getUniqueId());
    }

    /**
     * Creates a disable action item with specific styling based on disabled state
     */
    private ItemStack createDisableActionItemStack(Player player, ActionItem item, boolean isActive) {
        String materialName;
        int data;
        String displayName;
        List<String> lore;

        // isActive true means messages are disabled, which selects the inactive-* keys; material,
        // data and name come from items.disable.* keys, and the passed item only supplies fallback
        // lore.
        if (isActive) {
            // Messages are DISABLED
            materialName = config.getString("items.disable.inactive-material", "REDSTONE_BLOCK");
            data = config.getInt("items.disable.inactive-data", 0);
            displayName = config.getString("items.disable.inactive-name", "&c&lMessages: Disabled");
            lore = config.getStringList("items.disable.inactive-lore");
            // Bukkit returns an empty list for a missing list key, so the empty check is what
            // makes the item's own lore the fallback.
            if (lore == null || lore.isEmpty()) lore = item.lore;
        } else {
            // Messages are ENABLED
            materialName = config.getString("items.disable.active-material", "EMERALD_BLOCK");
            data = config.getInt("items.disable.active-data", 0);
            displayName = config.getString("items.disable.active-name", "&a&lMessages: Enabled");
            lore = config.getStringList("items.disable.active-lore");
            if (lore == null || lore.isEmpty()) lore = item.lore;
        }

        // Try to parse custom items first
        ItemStack itemStack = CustomItemParser.parseItem(materialName);
        
        if (itemStack == null) {
            Optional<XMaterial> xMaterial = XMaterial.matchXMaterial(data > 0 ? materialName + ":" + data : materialName);
            if (!xMaterial.isPresent()) xMaterial = XMaterial.matchXMaterial(materialName);
            XMaterial material = xMaterial.orElse(XMaterial.STONE);
            itemStack = material.parseItem();
            if (itemStack == null) itemStack = new ItemStack(Material.STONE);
            itemStack.setAmount(1);
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(formatString(player, displayName));

            List<String> formattedLore = new ArrayList<>();
            if (lore != null) {
                for (String line : lore) {
                    formattedLore.add(formatString(player, line));
                }
            }
            // Unlike the other builders, lore is always replaced here, even with an empty list.
            meta.setLore(formattedLore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Re-reads the file from disk and rebuilds every definition; cached player themes are kept, so
     * an id whose design was removed falls back to the defaults in the message getters.
     */
    public void reload() {
        loadConfigFile();
        loadConfiguration();
    }

    /**
     * One design from items.designs: id is its YAML key, page and slot place it in
     * themeItemsByPage, and null join or leave messages mean the defaults are used.
     */
    public static class ThemeItem {
        public final String id;
        public final String name;
        public final String joinMessage;
        public final String leaveMessage;
        public final String permission;
        public final String material;
        public final int data;
        public final int slot;
        public final int page;
        public final List<String> lore;
        public final String itemModel;

        public ThemeItem(String id, String name, String joinMessage, String leaveMessage, String permission, String material, int data, int slot, int page, List<String> lore, String itemModel) {
            this.id = id;
            this.name = name;
            this.joinMessage = joinMessage;
            this.leaveMessage = leaveMessage;
            this.permission = permission;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.page = page;
            this.lore = lore;
            this.itemModel = itemModel;
        }
    }

    /**
     * One decoration; slot is -1 for the global background, which is drawn on every slot instead
     * of one.
     */
    static class DecorationItem {
        final String name;
        final String material;
        final int data;
        final int slot;
        final List<String> lore;

        DecorationItem(String name, String material, int data, int slot, List<String> lore) {
            this.name = name;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.lore = lore;
        }
    }

    /**
     * A fixed button: reset, disable, or page navigation, at a slot that is the same on every
     * page.
     */
    static class ActionItem {
        final String name;
        final String material;
        final int data;
        final int slot;
        final List<String> lore;

        ActionItem(String name, String material, int data, int slot, List<String> lore) {
            this.name = name;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.lore = lore;
        }
    }
}
