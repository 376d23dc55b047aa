/*
 * Loads the chat-color menu layout from colors/chatcolors.yml into per-page slot maps, keeps each
 * player's chosen color and set of active styles in memory keyed by UUID, and builds the paged
 * inventory menu from both. The constructor and reload both run loadChatColorsConfig and then
 * loadConfiguration, so the file is in place before it is parsed, and parsing clears and refills
 * the slot maps. The color and style setters update the in-memory maps and then forward the change
 * to the plugin's storage provider, while internalLoadData and internalUnloadData touch only the
 * cache. The slot lookup methods map a page and clicked slot back to the entry that openGUI drew
 * there. validatePermissions drops a held color or style whose menu entry names a permission the
 * player no longer has.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.menus.ChatColorHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import net.ixlanor.quickchat.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChatColorManager {
    
    private final Quickchat plugin;
    /**
     * Cached color string per player; a missing key means no color, which getPlayerColor reports
     * as an empty string.
     */
    private final Map<UUID, String> playerColors = new ConcurrentHashMap<>();
    /**
     * Active style names per player; getPlayerStyles hands out the stored set itself, so
     * togglePlayerStyle and validatePermissions change it in place.
     */
    private final Map<UUID, Set<String>> playerStyles = new ConcurrentHashMap<>();
    private String guiTitle;
    private int guiSize;
    /**
     * Page number to slot to entry, holding decorations and color entries together; the set of
     * page keys here, along with guiStyles, decides which pages hasNextPage reports.
     */
    private Map<Integer, Map<Integer, ColorItem>> guiItems = new HashMap<>();
    private ColorItem resetItem;
    private ColorItem nextPageItem;
    private ColorItem previousPageItem;
    /**
     * When set, openGUI places a copy of it in every slot before drawing anything else; its slot
     * and page are -1 because it has no fixed position.
     */
    private ColorItem globalBackgroundItem;
    
    // GUI de estilos con paginación
    private final Map<Integer, Map<Integer, StyleItem>> guiStyles = new HashMap<>();
    /**
     * Styles whose section has no "page" key, keyed by slot and drawn on every page.
     */
    private final Map<Integer, StyleItem> globalStyles = new HashMap<>();
    
    // Caché de colores por ID para acceso rápido
    private final Map<String, ColorItem> colorsById = new ConcurrentHashMap<>();
    /**
     * Color keys in configuration order with their original case, whereas colorsById keys are
     * lowercased.
     */
    private final List<String> orderedColorIds = new java.util.concurrent.CopyOnWriteArrayList<>();
    
    private File chatColorsFile;
    private FileConfiguration chatColorsConfig;
    
    /**
     * The config file must be loaded before loadConfiguration reads from chatColorsConfig, so this
     * order is required.
     */
    public ChatColorManager(Quickchat plugin) {
        this.plugin = plugin;
        loadChatColorsConfig();
        loadConfiguration();
    }
    
    /**
     * Copies the bundled default only when the file is missing, so an edited file on disk is never
     * overwritten.
     */
    private void loadChatColorsConfig() {
        chatColorsFile = new File(plugin.getDataFolder() + "/colors", "chatcolors.yml");
        if (!chatColorsFile.exists()) {
            plugin.saveResource("colors/chatcolors.yml", false);
        }
        chatColorsConfig = YamlConfiguration.loadConfiguration(chatColorsFile);
    }
    
    private void loadConfiguration() {
        FileConfiguration config = chatColorsConfig;
        
        guiTitle = ColorUtils.safeTruncateTitle(ColorUtils.colorize(config.getString("gui-title", "\u00a78Chat Colors")));
        // Bukkit requires an inventory size that is a multiple of 9, and every slot number in the
        // file must fall below this value.
        guiSize = config.getInt("gui-size", 45);
        
        // Emptying the maps first keeps entries removed from the file from surviving a reload.
        guiItems.clear();
        guiStyles.clear();
        globalStyles.clear();
        colorsById.clear();
        orderedColorIds.clear();
        
        // Cargar decoraciones
        ConfigurationSection decorInfo = config.getConfigurationSection("items.decorations");
        if (decorInfo != null) {
            for (String key : decorInfo.getKeys(false)) {
                ConfigurationSection decorSection = decorInfo.getConfigurationSection(key);
                if (decorSection == null) continue;
                
                boolean fill = decorSection.getBoolean("fill", false);
                // A decoration fills the whole menu either through "fill: true" or through "slots:
                // all".
                if ("all".equalsIgnoreCase(decorSection.getString("slots"))) fill = true;
                
                if (fill) {
                    globalBackgroundItem = new ColorItem(
                        decorSection.getString("name"),
                        null,
                        null,
                        decorSection.getString("material"),
                        decorSection.getInt("data", 0),
                        -1,
                        -1,
                        decorSection.getStringList("lore")
                    );
                } else {
                    // A list under "slots" wins; otherwise a single "slot" is used, and with
                    // neither key the list stays empty and the decoration places nothing.
                    List<Integer> slots = decorSection.getIntegerList("slots");
                    if ((slots == null || slots.isEmpty())) {
                        int sSlot = decorSection.getInt("slot", -1);
                        if (sSlot != -1) slots = java.util.Collections.singletonList(sSlot);
                    }
                    
                    int page = decorSection.getInt("page", 1);
                    decorSection.getBoolean("all-pages", false);
                    
                    // Each listed slot gets its own entry with no color or permission, so clicks
                    // on it resolve to an entry whose color is null.
                    for (int s : slots) {
                        ColorItem decorItem = new ColorItem(
                            decorSection.getString("name"),
                            null,
                            null,
                            decorSection.getString("material"),
                            decorSection.getInt("data", 0),
                            s,
                            page,
                            decorSection.getStringList("lore")
                        );
                        // A later entry on the same page and slot replaces an earlier one.
                        guiItems.computeIfAbsent(page, p -> new HashMap<>()).put(decorItem.slot, decorItem);
                    }
                }
            }
        }
        
        // Cargar items de colores
        ConfigurationSection colorsInfo = config.getConfigurationSection("items.colors");
        if (colorsInfo != null) {
            for (String key : colorsInfo.getKeys(false)) {
                ConfigurationSection colorSection = colorsInfo.getConfigurationSection(key);
                if (colorSection != null) {
                    // A missing "slot" reads as 0 and a missing "page" as 1.
                    ColorItem colorItem = new ColorItem(
                        colorSection.getString("name"),
                        colorSection.getString("color"),
                        colorSection.getString("permission"),
                        colorSection.getString("material"),
                        colorSection.getInt("data", 0),
                        colorSection.getInt("slot"),
                        colorSection.getInt("page", 1),
                        colorSection.getStringList("lore")
                    );
                    // Colors are loaded after decorations, so a color sharing a page and slot with
                    // a decoration replaces it.
                    guiItems.computeIfAbsent(colorItem.page, p -> new HashMap<>()).put(colorItem.slot, colorItem);
                    
                    // Lowercasing the key is what makes getColorById case-insensitive: a key "Red"
                    // is found by "red" or "RED".
                    colorsById.put(key.toLowerCase(), colorItem);
                    orderedColorIds.add(key);
                }
            }
        }
        
        // Cargar items de estilos
        ConfigurationSection stylesInfo = config.getConfigurationSection("items.styles");
        if (stylesInfo != null) {
            for (String key : stylesInfo.getKeys(false)) {
                ConfigurationSection styleSection = stylesInfo.getConfigurationSection(key);
                if (styleSection != null) {
                    StyleItem item = new StyleItem(
                        styleSection.getString("name"),
                        styleSection.getString("style"),
                        styleSection.getString("permission"),
                        styleSection.getString("material"),
                        styleSection.getInt("data", 0),
                        styleSection.getInt("slot"),
                        styleSection.getInt("page", 2),
                        styleSection.getStringList("lore")
                    );
                    // Only an explicit "page" key pins a style to one page; without it the style
                    // goes into globalStyles and its default page of 2 is never used for
                    // placement.
                    if (styleSection.contains("page")) {
                        guiStyles.computeIfAbsent(item.page, p -> new HashMap<>()).put(item.slot, item);
                    } else {
                        globalStyles.put(item.slot, item);
                    }
                }
            }
        }
        
        // Cargar item de reset
        ConfigurationSection resetInfo = config.getConfigurationSection("items.reset");
        if (resetInfo != null) {
            // openGUI draws the reset entry on whichever page is opened whenever this entry
            // exists, without reading its page value.
            resetItem = new ColorItem(
                resetInfo.getString("name"),
                null,
                null,
                resetInfo.getString("material"),
                resetInfo.getInt("data", 0),
                resetInfo.getInt("slot"),
                1, // El reset siempre está en la página 1
                resetInfo.getStringList("lore")
            );
        }
        
        ConfigurationSection nextPageInfo = config.getConfigurationSection("items.next-page");
        if (nextPageInfo != null) {
            // The page value 0 is never read for placement; isNextPageSlot matches this entry by
            // slot alone.
            nextPageItem = new ColorItem(
                nextPageInfo.getString("name"), null, null, nextPageInfo.getString("material"),
                nextPageInfo.getInt("data", 0), nextPageInfo.getInt("slot"), 0, nextPageInfo.getStringList("lore")
            );
        }
        
        ConfigurationSection prevPageInfo = config.getConfigurationSection("items.previous-page");
        if (prevPageInfo != null) {
            previousPageItem = new ColorItem(
                prevPageInfo.getString("name"), null, null, prevPageInfo.getString("material"),
                prevPageInfo.getInt("data", 0), prevPageInfo.getInt("slot"), 0, prevPageInfo.getStringList("lore")
            );
        }
    }
    public void loadPlayersData() {
    }
    
    public void savePlayersData() {
    }
    
    /**
     * Returns an empty string rather than null when no color is cached.
     */
    public String getPlayerColor(Player player) {
         if (playerColors.containsKey(player.getUniqueId())) {
             return playerColors.get(player.getUniqueId());
         }
         return "";
    }
    
    /**
     * A null id returns null instead of throwing on toLowerCase.
     */
    public ColorItem getColorById(String colorId) {
        if (colorId == null) return null;
        return colorsById.get(colorId.toLowerCase());
    }
    
    /**
     * The read-only view reflects later changes, so during a reload a caller can see the list
     * partly refilled.
     */
    public List<String> getAvailableColorIds() {
        return Collections.unmodifiableList(orderedColorIds);
    }
    
    public void setPlayerColor(UUID uuid, String color) {
        if (uuid == null) return;
        // An empty or null color is treated as a full reset, which also clears the player's styles
        // and stored data.
        if (color == null || color.isEmpty()) {
            resetPlayerColor(uuid);
        } else {
            playerColors.put(uuid, color);
            plugin.getStorageProvider().savePlayerColor(uuid, color);
        }
    }
    
    /**
     * Clears color and styles from the cache and asks storage to drop the player's record, so
     * nothing is left to reload later.
     */
    public void resetPlayerColor(UUID uuid) {
        if (uuid == null) return;
        playerColors.remove(uuid);
        playerStyles.remove(uuid);
        plugin.getStorageProvider().resetPlayerData(uuid);
    }
    
    public void setPlayerColor(Player player, String color) {
        if (player == null) return;
        setPlayerColor(player.getUniqueId(), color);
    }
    
    public void resetPlayerColor(Player player) {
        if (player == null) return;
        resetPlayerColor(player.getUniqueId());
    }
    
    /**
     * A player with no entry gets a new empty set that is not stored; only togglePlayerStyle puts
     * such a set into the map.
     */
    public Set<String> getPlayerStyles(Player player) {
        if (playerStyles.containsKey(player.getUniqueId())) {
            return playerStyles.get(player.getUniqueId());
        }
        return new HashSet<>();
    }
    
    /**
     * Adds the style if absent or removes it if present, then stores the set back, which is
     * required when it was a fresh empty set, and saves the whole set.
     */
    public void togglePlayerStyle(Player player, String style) {
        Set<String> styles = getPlayerStyles(player);
        if (styles.contains(style)) {
            styles.remove(style);
        } else {
            styles.add(style);
        }
        playerStyles.put(player.getUniqueId(), styles);
        plugin.getStorageProvider().savePlayerStyles(player.getUniqueId(), styles);
    }
    
    // Carga los datos del jugador en caché sin guardarlos
    public void internalLoadData(UUID uuid, String color, Set<String> styles) {
       // A null color or style set leaves any cached value unchanged, and nothing here reaches the
       // storage provider.
       if (color != null) playerColors.put(uuid, color);
       if (styles != null) playerStyles.put(uuid, styles);
    }
    
    /**
     * Drops only the cached entries; stored data is untouched, so internalLoadData can restore
     * them later.
     */
    public void internalUnloadData(UUID uuid) {
       playerColors.remove(uuid);
       playerStyles.remove(uuid);
    }
    
    /**
     * Items are drawn in layers: background, page colors and decorations, global styles, page
     * styles, reset, then navigation, and each later layer overwrites the same slot. The page
     * number is not checked, so a page with no entries shows only the background, global styles
     * and reset.
     */
    public void openGUI(Player player, int page) {
        // Verificar permiso
        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(getColorMessage("no-permission").replace("%permission%", "quickchat.menucolors"));
            playSound(player, "no-permission");
            return;
        }
        
        // Usar un holder personalizado
        Inventory gui = Bukkit.createInventory(new ChatColorHolder(page), guiSize, guiTitle);
        
        // Rellenar con decoraciones globales si existen
        if (globalBackgroundItem != null) {
            // A new stack is built for each slot rather than one stack being reused.
            for (int i = 0; i < guiSize; i++) {
                gui.setItem(i, createGuiItem(globalBackgroundItem));
            }
        }
        
        // Agregar items de colores de la página actual (sobreescribiendo el fondo si es necesario)
        Map<Integer, ColorItem> pageColors = guiItems.getOrDefault(page, new HashMap<>());
        for (ColorItem colorItem : pageColors.values()) {
            gui.setItem(colorItem.slot, createGuiItem(colorItem));
        }
        
        // Agregar items de estilos
        Map<Integer, StyleItem> pageStyles = guiStyles.getOrDefault(page, new HashMap<>());
        // Read once so every style item on the page is compared against the same set.
        Set<String> activeStyles = getPlayerStyles(player);
        
        for (StyleItem item : globalStyles.values()) {
            // Active state compares the style string, so a style entry with a null style never
            // shows as active.
            boolean isActive = activeStyles.contains(item.style);
            gui.setItem(item.slot, createStyleGuiItem(item, isActive));
        }
        
        for (StyleItem item : pageStyles.values()) {
            boolean isActive = activeStyles.contains(item.style);
            gui.setItem(item.slot, createStyleGuiItem(item, isActive));
        }
        
        // Agregar item de reset
        if (resetItem != null) {
            gui.setItem(resetItem.slot, createGuiItem(resetItem));
        }
        
        // The next arrow appears only when page + 1 has color, decoration or page-style entries;
        // global styles alone do not create a page.
        if (nextPageItem != null && hasNextPage(page)) {
            gui.setItem(nextPageItem.slot, createGuiItem(nextPageItem));
        }
        // Pages count from 1, so the previous arrow never shows on page 1 or below.
        if (previousPageItem != null && page > 1) {
            gui.setItem(previousPageItem.slot, createGuiItem(previousPageItem));
        }
        
        player.openInventory(gui);
        playSound(player, "open");
    }

    public void openGUI(Player player) {
        openGUI(player, 1);
    }
    
    /**
     * A missing message key comes back as the key text itself, colorized and without the prefix;
     * for example an absent "enabled" key yields "enabled".
     */
    public String getColorMessage(String key) {
        String message = chatColorsConfig.getString("messages." + key);
        if (message == null) {
            return ColorUtils.colorize(key);
        }
        
        String prefix = chatColorsConfig.getString("messages.prefix", "");
        return ColorUtils.colorize(prefix + message);
    }
    
    /**
     * A custom item definition takes priority; only when the parser returns null is the material
     * treated as a vanilla name.
     */
    private ItemStack createGuiItem(ColorItem item) {
        // PRIORIDAD 1: Intentar con un item personalizado primero
        ItemStack customItem = CustomItemParser.parseItem(item.material);
        
        if (customItem != null) {
            // Es un item personalizado, solo personalizamos el meta
            ItemMeta meta = customItem.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ColorUtils.colorize(item.name));
                if (item.lore != null) {
                    meta.setLore(colorizeList(item.lore));
                }
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                customItem.setItemMeta(meta);
            }
            return customItem;
        }
        
        // PRIORIDAD 2: Fallback a XMaterial para items vanilla
        XMaterial mat = XMaterial.matchXMaterial(item.data > 0 ? item.material + ":" + item.data : item.material)
                .orElse(null);
        // When data is above zero the first lookup used "material:data"; if that fails, the bare
        // material name is tried, and an unknown name ends at STONE.
        if (mat == null) {
            mat = XMaterial.matchXMaterial(item.material)
                    .orElse(XMaterial.STONE);
        }
        
        // parseItem can return null when the matched material does not exist on the running server
        // version, so STONE is used instead.
        ItemStack vanillaItem = mat.parseItem();
        if (vanillaItem == null) {
            vanillaItem = new ItemStack(org.bukkit.Material.STONE);
        }
        
        // Forces a single item regardless of what the parsed stack held.
        vanillaItem.setAmount(1);
        ItemMeta vMeta = vanillaItem.getItemMeta();
        if (vMeta != null) {
            vMeta.setDisplayName(ColorUtils.colorize(item.name));
            if (item.lore != null) {
                vMeta.setLore(colorizeList(item.lore));
            }
            // HIDE_ATTRIBUTES keeps tool or armor stats off the menu tooltip.
            vMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            vanillaItem.setItemMeta(vMeta);
        }
        
        return vanillaItem;
    }
    
    /**
     * Builds a style entry the same way as createGuiItem, but also replaces %status% in the lore
     * with the enabled or disabled message and adds a hidden enchantment to active styles.
     */
    private ItemStack createStyleGuiItem(StyleItem item, boolean isActive) {
        // PRIORIDAD 1: Intentar con un item personalizado primero
        ItemStack customItem = CustomItemParser.parseItem(item.material);
        
        if (customItem != null) {
            ItemMeta meta = customItem.getItemMeta();
            if (meta != null) {
                // Both messages come from getColorMessage, so they carry the message prefix when
                // their keys exist.
                String stateStatus = isActive ? getColorMessage("enabled") : getColorMessage("disabled");
                
                meta.setDisplayName(ColorUtils.colorize(item.name));
                if (item.lore != null) {
                    // The lore is copied so the %status% replacement never changes the list held
                    // by the StyleItem, which is reused for every render.
                    List<String> lore = new ArrayList<>(item.lore);
                    for (int i = 0; i < lore.size(); i++) {
                        String line = lore.get(i).replace("%status%", stateStatus);
                        lore.set(i, line);
                    }
                    meta.setLore(colorizeList(lore));
                }
                
                if (isActive) {
                    // The unsafe-level flag true lets the enchantment apply to any item, and
                    // HIDE_ENCHANTS hides its name so only the glint marks the style as active.
                    meta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                customItem.setItemMeta(meta);
            }
            return customItem;
        }
        
        // PRIORIDAD 2: Fallback a XMaterial para items vanilla
        XMaterial mat = XMaterial.matchXMaterial(item.data > 0 ? item.material + ":" + item.data : item.material)
                .orElse(null);
        if (mat == null) {
            mat = XMaterial.matchXMaterial(item.material)
                    .orElse(XMaterial.STONE);
        }
        
        ItemStack styleItem = mat.parseItem();
        if (styleItem == null) {
            styleItem = new ItemStack(org.bukkit.Material.STONE);
        }
        styleItem.setAmount(1);
        
        ItemMeta meta = styleItem.getItemMeta();
        if (meta != null) {
            String stateStatus = isActive ? getColorMessage("enabled") : getColorMessage("disabled");
            
            meta.setDisplayName(ColorUtils.colorize(item.name));
            if (item.lore != null) {
                List<String> lore = new ArrayList<>(item.lore);
                for (int i = 0; i < lore.size(); i++) {
                    String line = lore.get(i).replace("%status%", stateStatus);
                    lore.set(i, line);
                }
                meta.setLore(colorizeList(lore));
            }
            
            if (isActive) {
                meta.addEnchant(org.bukkit.enchantments.Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            styleItem.setItemMeta(meta);
        }
        
        return styleItem;
    }
    
    /**
     * Returns a new list, leaving the configured lore untouched.
     */
    private List<String> colorizeList(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(ColorUtils.colorize(line));
        }
        return colored;
    }
    
    /**
     * May return a decoration, whose color is null, as well as a color entry; a page with no
     * entries yields null.
     */
    public ColorItem getColorItemBySlot(int page, int slot) {
        return guiItems.getOrDefault(page, new HashMap<>()).get(slot);
    }
    
    /**
     * A page-specific style wins over a global one on the same slot, matching openGUI drawing page
     * styles after global styles.
     */
    public StyleItem getStyleItemBySlot(int page, int slot) {
        StyleItem s = guiStyles.getOrDefault(page, new HashMap<>()).get(slot);
        if (s != null) return s;
        return globalStyles.get(slot);
    }
    
    /**
     * Compares the slot only, not the page or whether the arrow was drawn, so a click on that slot
     * matches even when hasNextPage is false.
     */
    public boolean isNextPageSlot(int slot) {
        return nextPageItem != null && nextPageItem.slot == slot;
    }
    
    public boolean isPreviousPageSlot(int slot) {
        return previousPageItem != null && previousPageItem.slot == slot;
    }
    
    public boolean isResetItemSlot(int slot) {
        return resetItem != null && resetItem.slot == slot;
    }
    
    /**
     * Checks only the very next page, so with entries on pages 1 and 3 but not 2, page 1 reports
     * no next page.
     */
    public boolean hasNextPage(int currentPage) {
        return guiItems.containsKey(currentPage + 1) || guiStyles.containsKey(currentPage + 1);
    }
    
    /**
     * A missing or empty sound key plays nothing, and a name that is not a Bukkit Sound constant
     * is ignored through the caught IllegalArgumentException.
     */
    public void playSound(Player player, String key) {
        String soundName = chatColorsConfig.getString("sounds." + key);
        if (soundName == null || soundName.isEmpty()) return;
        
        try {
            // Uppercasing lets the file use lowercase names.
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }
    
    public String getGuiTitle() {
        return guiTitle;
    }
    
    public FileConfiguration getChatColorsConfig() {
        return chatColorsConfig;
    }
    
    /**
     * Valida los permisos de un jugador y resetea su color/estilos si ya no tiene permisos.
     */
    public void validatePermissions(Player player) {
        // Holders of the ".all" permissions skip each check entirely, keeping whatever color or
        // styles they have.
        UUID uuid = player.getUniqueId();
        
        // Validar color
        String currentColor = playerColors.get(uuid);
        if (currentColor != null && !currentColor.isEmpty()) {
            if (!player.hasPermission("quickchat.menucolors.all")) {
                // A color with no matching menu entry, or whose entry has no permission, yields
                // null and is kept.
                String requiredPerm = findPermissionForColor(currentColor);
                if (requiredPerm != null && !player.hasPermission(requiredPerm)) {
                    // Resetear color del jugador
                    playerColors.remove(uuid);
                    // Only the color is cleared, in memory and in storage; the styles stay.
                    plugin.getStorageProvider().savePlayerColor(uuid, null);
                    plugin.getLogger().info("Reset chat color for " + player.getName() + " (lost permission: " + requiredPerm + ")");
                }
            }
        }
        
        // Validar estilos
        Set<String> styles = playerStyles.get(uuid);
        if (styles != null && !styles.isEmpty()) {
            if (!player.hasPermission("quickchat.styles.all")) {
                // Styles to drop are gathered first because removing them while iterating the same
                // set would throw ConcurrentModificationException.
                Set<String> stylesToRemove = new HashSet<>();
                for (String style : styles) {
                    String requiredPerm = findPermissionForStyle(style);
                    if (requiredPerm != null && !player.hasPermission(requiredPerm)) {
                        stylesToRemove.add(style);
                    }
                }
                if (!stylesToRemove.isEmpty()) {
                    styles.removeAll(stylesToRemove);
                    // The set was changed in place; putting it back and saving sends the reduced
                    // set to storage.
                    playerStyles.put(uuid, styles);
                    plugin.getStorageProvider().savePlayerStyles(uuid, styles);
                    plugin.getLogger().info("Removed " + stylesToRemove.size() + " styles for " + player.getName() + " (lost permissions)");
                }
            }
        }
    }
    
    /**
     * Busca el permiso requerido para un color específico
     */
    private String findPermissionForColor(String colorCode) {
        // Returns the first match in hash map order, so if two entries share a color with
        // different permissions, which permission is checked is unspecified; decorations and the
        // reset item never match because their color is null.
        for (Map<Integer, ColorItem> pageItems : guiItems.values()) {
            for (ColorItem item : pageItems.values()) {
                if (item.color != null && item.color.equals(colorCode) && item.permission != null) {
                    return item.permission;
                }
            }
        }
        return null;
    }
    
    /**
     * Busca el permiso requerido para un estilo específico
     */
    private String findPermissionForStyle(String styleCode) {
        // Page-specific styles are searched before global ones, so a page entry's permission wins
        // when both use the same style.
        for (Map<Integer, StyleItem> pageItems : guiStyles.values()) {
            for (StyleItem item : pageItems.values()) {
                if (item.style != null && item.style.equals(styleCode) && item.permission != null) {
                    return item.permission;
                }
            }
        }
        for (StyleItem item : globalStyles.values()) {
            if (item.style != null && item.style.equals(styleCode) && item.permission != null) {
                return item.permission;
            }
        }
        return null;
    }
    
    /**
     * Rereads the file from disk and rebuilds the maps in the same order as the constructor;
     * cached player colors and styles are kept.
     */
    public void reload() {
        loadChatColorsConfig();
        loadConfiguration();
    }
    
    /**
     * Plain holder for one configured menu entry; color and permission are null for decorations,
     * reset and navigation entries, and lore is the list returned by the configuration.
     */
    public static class ColorItem {
        public String name;
        public String color;
        public String permission;
        public String material;
        public int data;
        public int slot;
        public int page;
        public List<String> lore;
        
        public ColorItem(String name, String color, String permission, 
                         String material, int data, int slot, int page, List<String> lore) {
            this.name = name;
            this.color = color;
            this.permission = permission;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.page = page;
            this.lore = lore;
        }
    }

    /**
     * Same shape as ColorItem, with a style name in place of a color; page is used only when the
     * entry's section set one explicitly.
     */
    public static class StyleItem {
        public String name;
        public String style;
        public String permission;
        public String material;
        public int data;
        public int slot;
        public int page;
        public List<String> lore;

        public StyleItem(String name, String style, String permission, 
                         String material, int data, int slot, int page, List<String> lore) {
            this.name = name;
            this.style = style;
            this.permission = permission;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.page = page;
            this.lore = lore;
        }
    }
}
