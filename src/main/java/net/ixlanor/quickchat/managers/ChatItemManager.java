/*
 * Turns chat placeholders into clickable previews of a player's held item, inventory or ender
 * chest, and later reopens those previews as inventory GUIs. loadConfig reads chatitem.yml into
 * fields that every later call depends on. parseMessage checks permissions, takes cloned snapshots
 * into the shared snapshots map, and returns a component tree whose click events run "/qcview
 * <id>". openSnapshot looks an id up in that same map and builds the matching GUI. Snapshots
 * expire after five minutes and are capped in number. When the plugin's Redis manager is enabled
 * they are also published as JSON, and registerRemoteSnapshot stores incoming ones through
 * deserializeSnapshot.
 */
package net.ixlanor.quickchat.managers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.json.JSONArray;
import net.ixlanor.quickchat.json.JSONObject;
import net.ixlanor.quickchat.menus.ShowEnderChestHolder;
import net.ixlanor.quickchat.menus.ShowInventoryHolder;
import net.ixlanor.quickchat.menus.ShowItemHolder;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import net.ixlanor.quickchat.xseries.XMaterial;
import net.ixlanor.quickchat.xseries.profiles.builder.XSkull;
import net.ixlanor.quickchat.xseries.profiles.gameprofile.MojangGameProfile;
import net.ixlanor.quickchat.xseries.profiles.objects.Profileable;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ChatItemManager {

    private final Quickchat plugin;
    /**
     * Default node for chat-item.permission only; the inventory and ender chest permissions fall
     * back to their own literal nodes in loadConfig.
     */
    private static final String PERMISSION = "quickchat.item";

    // --- Config ---
    private FileConfiguration config;
    private File configFile;

    // Chat Item
    private boolean chatItemEnabled;
    /**
     * Never empty after loadConfig, because an empty config list is replaced with a one-entry
     * default; parseMessage matches each trigger case-insensitively anywhere in the message.
     */
    private List<String> chatItemPlaceholders;
    /**
     * Template for the visible item label, with {amount} and {name} substituted in
     * createItemComponent, which first strips a colour or format code placed directly before
     * {name} so the item's own colouring shows.
     */
    private String format;
    private boolean chatItemClickToView;
    private String chatItemGuiTitle;
    private List<String> chatItemHover;
    private String emptyMessage;
    private String chatItemPermission;
    /**
     * Used only by deserializeItem when a received material does not exist on this server;
     * {material} is filled with the name, with underscores turned into spaces for the display name
     * and left raw for the lore line.
     */
    private String fallbackDisplayName;
    private String fallbackLore;
    /**
     * Stored already colorized, unlike the other messages, which are colorized where they are
     * sent.
     */
    private String expiredMessage;

    // Inventory
    private boolean inventoryEnabled;
    private List<String> inventoryPlaceholders;
    private String inventoryFormat;
    private List<String> inventoryHover;
    private String inventoryGuiTitle;
    private String inventoryPermission;

    // EnderChest
    private boolean enderchestEnabled;
    private List<String> enderchestPlaceholders;
    private String enderchestFormat;
    private List<String> enderchestHover;
    private String enderchestGuiTitle;
    private String enderchestPermission;

    // Permission denial messages
    private String noPermissionItem;
    private String noPermissionInventory;
    private String noPermissionEnderchest;

    /**
     * Template rebuilt by every loadConfig; GUI code and getFillerPane always hand out clones so
     * the template itself is never placed in an inventory.
     */
    private ItemStack fillerPane;

    // --- Snapshot storage ---
    private final ConcurrentHashMap<String, InventorySnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Snapshots live for 5 * 60 * 1000 = 300000 ms; isExpired treats a snapshot as expired only
     * once strictly more time than this has passed since createdAt.
     */
    private static final long SNAPSHOT_EXPIRY_MS = 5 * 60 * 1000L; // 5 minutes
    /**
     * Enforced by cleanExpiredSnapshots, which runs before each insert and evicts the oldest
     * entries by createdAt until no more than this many remain.
     */
    private static final int MAX_SNAPSHOTS = 200;

    // --- Detección dinámica de versión ---
    private static final boolean HAS_OFFHAND;

    /**
     * Detects a § or & followed by a hex colour digit, case-insensitively; format-only codes such
     * as &l do not match, so a name that is only bold still gets the rarity colour in
     * getDisplayName.
     */
    private static final java.util.regex.Pattern PATTERN_USER_DEFINED_COLOR = java.util.regex.Pattern.compile("(?i)[§&][0-9a-f]");
    /**
     * The lookahead matches one code that sits directly before {name} without consuming {name}, so
     * replaceAll removes only the code; for example "&8[&b{name}&8]" becomes "&8[{name}&8]".
     */
    private static final java.util.regex.Pattern PATTERN_FORMAT_NAME = java.util.regex.Pattern.compile("(?i)[§&][0-9a-fA-fk-orK-OR](?=\\{name\\})");

    // --- Reflexión para ComponentBuilder.append() ---
    // Según la versión existe append(BaseComponent[]) o solo append(BaseComponent)
    private static final Method APPEND_ARRAY_METHOD;
    /**
     * Resolved once at class load and left null when the running chat API lacks that overload;
     * safeAppend chooses between them on every call.
     */
    private static final Method APPEND_SINGLE_METHOD;

    // --- Reflexión para Enchantment.getKey() ---
    // Si no existe, se usa el nombre legacy de getName()
    private static final Method ENCHANT_GET_KEY;
    // NamespacedKey.getKey() también se obtiene por reflexión
    private static final Method NAMESPACED_GET_KEY;
    /**
     * Both key methods must be non-null for getEnchantmentId to read namespaced keys; otherwise it
     * falls back to the legacy name.
     */
    private static final boolean USE_MAIN_HAND;

    static {
        // Detectar si tenemos acceso a offhand
        boolean hasOffhand = false;
        // getMethod throws NoSuchMethodException on APIs without the method, which leaves the flag
        // false; the same probe pattern is used for every capability below.
        try {
            PlayerInventory.class.getMethod("getItemInOffHand");
            hasOffhand = true;
        } catch (Exception ignored) {}
        HAS_OFFHAND = hasOffhand;

        Method appendArray = null;
        try { appendArray = ComponentBuilder.class.getMethod("append", BaseComponent[].class); }
        catch (Exception ignored) {}
        APPEND_ARRAY_METHOD = appendArray;

        Method appendSingle = null;
        try { appendSingle = ComponentBuilder.class.getMethod("append", BaseComponent.class); }
        catch (Exception ignored) {}
        APPEND_SINGLE_METHOD = appendSingle;

        Method getKey = null;
        try { getKey = Enchantment.class.getMethod("getKey"); }
        catch (Exception ignored) {}
        ENCHANT_GET_KEY = getKey;

        Method getNsKey = null;
        if (ENCHANT_GET_KEY != null) {
            try {
                // Calls getKey on one real enchantment to learn the runtime class of the returned
                // key object, so that class's own getKey can be looked up without compiling
                // against it; any failure leaves NAMESPACED_GET_KEY null.
                Object dummy = ENCHANT_GET_KEY.invoke(org.bukkit.enchantments.Enchantment.DURABILITY);
                getNsKey = dummy.getClass().getMethod("getKey");
            } catch (Exception ignored) {}
        }
        NAMESPACED_GET_KEY = getNsKey;

        // Detectar getItemInMainHand vs getItemInHand
        boolean mainHand = false;
        try { PlayerInventory.class.getMethod("getItemInMainHand"); mainHand = true; }
        catch (Exception ignored) {}
        USE_MAIN_HAND = mainHand;
    }

    /**
     * Loads configuration immediately, so every field and the filler pane are set before
     * parseMessage or openSnapshot can run.
     */
    public ChatItemManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    // ========================================================
    //                    CONFIG
    // ========================================================

    public void loadConfig() {
        // Copies the bundled default file only when none exists, then re-reads from disk, so
        // reload picks up edits; each key below has an in-code default for when it is absent.
        configFile = new File(plugin.getDataFolder(), "chatitem.yml");
        if (!configFile.exists()) plugin.saveResource("chatitem.yml", false);
        config = YamlConfiguration.loadConfiguration(configFile);

        // Chat Item
        chatItemEnabled = config.getBoolean("chat-item.enabled", true);
        chatItemPlaceholders = config.getStringList("chat-item.placeholders");
        // singletonList and Arrays.asList give fixed-size lists, and getChatItemPlaceholders
        // returns this list itself, so callers must not try to add to it.
        if (chatItemPlaceholders.isEmpty()) chatItemPlaceholders = Collections.singletonList("[item]");
        format = config.getString("chat-item.format", "&8[&3{amount}x {name}&8]");
        chatItemClickToView = config.getBoolean("chat-item.click-to-view", true);
        chatItemGuiTitle = config.getString("chat-item.gui-title", "&8%player_name%'s Item");
        // Left empty when unset; createItemComponent then builds a vanilla-style tooltip instead,
        // while the inventory and ender chest hovers below get one-line defaults.
        chatItemHover = config.getStringList("chat-item.hover");
        emptyMessage = config.getString("chat-item.empty-message", "&cYou have nothing in your hand.");
        chatItemPermission = config.getString("chat-item.permission", PERMISSION);
        fallbackDisplayName = config.getString("fallback.display-name", "&c[?] &f{material}");
        fallbackLore = config.getString("fallback.lore", "&7(Higher version item: &e{material}&7)");

        expiredMessage = ColorUtils.colorize(
                config.getString("expired-message", "&cThis snapshot has expired or does not exist."));
        // Inventory
        inventoryEnabled = config.getBoolean("inventory.enabled", true);
        inventoryPlaceholders = config.getStringList("inventory.placeholders");
        if (inventoryPlaceholders.isEmpty()) inventoryPlaceholders = Arrays.asList("<inv>", "<inventory>");
        inventoryFormat = config.getString("inventory.format", "&8[&b%player_name%'s Inventory&8]");
        inventoryHover = config.getStringList("inventory.hover");
        if (inventoryHover.isEmpty()) inventoryHover = Collections.singletonList("&e» Click to view %player_name%'s inventory.");
        inventoryGuiTitle = config.getString("inventory.gui-title", "&8%player_name%'s Inventory");
        inventoryPermission = config.getString("inventory.permission", "quickchat.inventory");

        // EnderChest
        enderchestEnabled = config.getBoolean("enderchest.enabled", true);
        enderchestPlaceholders = config.getStringList("enderchest.placeholders");
        if (enderchestPlaceholders.isEmpty()) enderchestPlaceholders = Arrays.asList("<ec>", "<enderchest>");
        enderchestFormat = config.getString("enderchest.format", "&8[&d%player_name%'s Ender Chest&8]");
        enderchestHover = config.getStringList("enderchest.hover");
        if (enderchestHover.isEmpty()) enderchestHover = Collections.singletonList("&e» Click to view %player_name%'s Ender Chest.");
        enderchestGuiTitle = config.getString("enderchest.gui-title", "&5%player_name%'s Ender Chest");
        enderchestPermission = config.getString("enderchest.permission", "quickchat.enderchest");
        
        // Permission denial messages
        noPermissionItem = config.getString("chat-item.no-permission-message", "&cYou don't have permission to show items in chat.");
        noPermissionInventory = config.getString("inventory.no-permission-message", "&cYou don't have permission to show your inventory in chat.");
        noPermissionEnderchest = config.getString("enderchest.no-permission-message", "&cYou don't have permission to show your ender chest in chat.");

        // Rebuilt on every load, so a changed gui.filler-material or gui.filler-name takes effect
        // after reload.
        loadFillerPane();
    }

    private void loadFillerPane() {
        // Resolves the filler in three stages: the custom item parser, then XMaterial (which
        // substitutes a light blue pane when the name is unknown), then a Bukkit material lookup,
        // and finally AIR.
        String fillerStr = config.getString("gui.filler-material", "LIGHT_BLUE_STAINED_GLASS_PANE");

        // Try CustomItemParser first
        ItemStack item = CustomItemParser.parseItem(fillerStr);

        // Fallback to XMaterial
        if (item == null) {
            // Throwable is caught because XMaterial lookups can fail with linkage errors on some
            // server versions; parseItem may also return null, which passes control to the Bukkit
            // lookup.
            try {
                item = XMaterial.matchXMaterial(fillerStr)
                        .orElse(XMaterial.LIGHT_BLUE_STAINED_GLASS_PANE)
                        .parseItem();
            } catch (Throwable ignored) {}
        }

        // Final fallback to Bukkit
        if (item == null) {
            // AIR is the last resort; AIR has no item meta, so the filler name is not applied and
            // filled slots look empty.
            Material mat = Material.matchMaterial(fillerStr);
            if (mat != null) item = new ItemStack(mat);
            else item = new ItemStack(Material.AIR);
        }

        String fillerName = config.getString("gui.filler-name", " ");
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(fillerName));
            item.setItemMeta(meta);
        }
        this.fillerPane = item;
    }

    public ItemStack getFillerPane() {
        // A fresh clone on each call, so callers can rename or alter it without affecting other
        // GUIs.
        return fillerPane.clone();
    }

    public void reload() {
        loadConfig();
    }

    // ========================================================
    //                    GETTERS
    // ========================================================

    public String getPlaceholder() {
        // Returns the first configured item trigger; loadConfig always supplies at least one, so
        // the "[item]" branch is only a guard.
        return chatItemPlaceholders.isEmpty() ? "[item]" : chatItemPlaceholders.get(0);
    }

    /** Returns all chat-item placeholder triggers. */
    public List<String> getChatItemPlaceholders() { return chatItemPlaceholders; }
    public String getFormat() { return format; }
    public String getEmptyMessage() { return emptyMessage; }

    public String getExpiredMessage() {
        return expiredMessage;
    }

    /**
     * Builds a new list on each call with the triggers of enabled types only, in the order item,
     * inventory, ender chest; with defaults and everything enabled this is [item], <inv>,
     * <inventory>, <ec>, <enderchest>.
     */
    public List<String> getAllPlaceholders() {
        List<String> all = new ArrayList<>();
        if (chatItemEnabled) all.addAll(chatItemPlaceholders);
        if (inventoryEnabled) all.addAll(inventoryPlaceholders);
        if (enderchestEnabled) all.addAll(enderchestPlaceholders);
        return all;
    }

    // ========================================================
    //                    PARSE
    // ========================================================

    private static final class PlaceholderEntry {
        /**
         * One trigger string tagged with its type and with whether the sending player holds that
         * type's permission, checked once per type per message.
         */
        final String placeholder;
        final PlaceholderType type;
        final boolean permitted;
        PlaceholderEntry(String placeholder, PlaceholderType type, boolean permitted) {
            this.placeholder = placeholder;
            this.type = type;
            this.permitted = permitted;
        }
    }

    private enum PlaceholderType { ITEM, INVENTORY, ENDERCHEST }

    /**
     * Returns a component tree, or null after messaging the player when a present trigger is not
     * permitted or the hand is empty and emptyMessage is set. Text outside triggers is converted
     * from legacy colour codes.
     */
    public TextComponent parseMessage(Player player, String message) {
        // 1. Build triggers and run permission check
        List<PlaceholderEntry> entries = new ArrayList<>();

        // Entries are added in the fixed order item, inventory, ender chest; that order decides
        // the regex alternation and getTypeForMatch when two types share a trigger.
        if (chatItemEnabled) {
            boolean perm = hasPermission(player, chatItemPermission);
            for (String p : chatItemPlaceholders) entries.add(new PlaceholderEntry(p, PlaceholderType.ITEM, perm));
        }
        if (inventoryEnabled) {
            boolean perm = hasPermission(player, inventoryPermission);
            for (String p : inventoryPlaceholders) entries.add(new PlaceholderEntry(p, PlaceholderType.INVENTORY, perm));
        }
        if (enderchestEnabled) {
            boolean perm = hasPermission(player, enderchestPermission);
            for (String p : enderchestPlaceholders) entries.add(new PlaceholderEntry(p, PlaceholderType.ENDERCHEST, perm));
        }
        // No type enabled, so the message passes through as plain legacy text.
        if (entries.isEmpty()) return new TextComponent(TextComponent.fromLegacyText(message));

        // 2. Fast-path: if no triggers present, return plain text immediately
        String lowerMsg = message.toLowerCase();
        boolean anyTrigger = false;
        for (PlaceholderEntry e : entries) {
            if (lowerMsg.contains(e.placeholder.toLowerCase())) { anyTrigger = true; break; }
        }
        if (!anyTrigger) return new TextComponent(TextComponent.fromLegacyText(message));

        // 3. Block entire message if player lacks permission for any trigger found in the text
        for (PlaceholderEntry e : entries) {
            if (!e.permitted && lowerMsg.contains(e.placeholder.toLowerCase())) {
                String denyMsg = getNoPermissionMessage(e.type);
                if (denyMsg != null && !denyMsg.isEmpty())
                    player.sendMessage(ColorUtils.colorize(denyMsg));
                return null;
            }
        }

        // 4. Build trigger list for allowed entries only
        List<PlaceholderEntry> active = new ArrayList<>();
        for (PlaceholderEntry e : entries) if (e.permitted) active.add(e);
        if (active.isEmpty()) return new TextComponent(TextComponent.fromLegacyText(message));

        // 5. Pre-create inventory/enderchest snapshots only if those triggers are present
        String invSnapshotId = null;
        String ecSnapshotId  = null;
        // Each kind of snapshot is taken at most once per message and only when its trigger really
        // appears, so every <inv> in one message shares one id and ordinary chat adds nothing to
        // the map.
        for (PlaceholderEntry e : active) {
            if (e.type == PlaceholderType.INVENTORY && invSnapshotId == null && lowerMsg.contains(e.placeholder.toLowerCase()))
                invSnapshotId = createInventorySnapshot(player);
            if (e.type == PlaceholderType.ENDERCHEST && ecSnapshotId == null && lowerMsg.contains(e.placeholder.toLowerCase()))
                ecSnapshotId = createEnderChestSnapshot(player);
        }

        // 5.5 Check if we have an item to display, if so check if it's empty
        boolean findItem = false;
        for (PlaceholderEntry e : active) {
            if (e.type == PlaceholderType.ITEM && lowerMsg.contains(e.placeholder.toLowerCase())) {
                findItem = true;
                break;
            }
        }
        ItemStack item = null;
        // The hand is read once for all item triggers. With an empty hand and a non-empty
        // emptyMessage the message is blocked; with a blank emptyMessage the item stays null and
        // item triggers remain as literal text.
        if (findItem) {
            item = getItemInHand(player);
            if (item == null || item.getType() == Material.AIR) {
                if (emptyMessage != null && !emptyMessage.isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(emptyMessage));
                    return null;
                }
                item = null;
            }
        }

        // 6. Build case-insensitive alternation pattern of the allowed triggers
        StringBuilder sb = new StringBuilder("(?i)(");
        for (int i = 0; i < active.size(); i++) {
            if (i > 0) sb.append("|");
            sb.append(Pattern.quote(active.get(i).placeholder));
        }
        sb.append(")");

        TextComponent result = new TextComponent("");
        Matcher matcher = Pattern.compile(sb.toString()).matcher(message);
        int lastEnd = 0;

        // Walks the matches left to right, emitting the text since lastEnd and then the
        // replacement; "look [item] now" becomes "look ", the item component, and " now".
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                for (BaseComponent c : TextComponent.fromLegacyText(message.substring(lastEnd, matcher.start())))
                    result.addExtra(c);
            }
            String matched = matcher.group();
            // The matcher yields only the matched text, so its type is found again from the active
            // entries.
            PlaceholderType mType = getTypeForMatch(active, matched);
            switch (mType) {
                case ITEM:
                    if (item != null) {
                        // Called once per match, so each [item] gets its own component and, with
                        // click-to-view on, its own snapshot.
                        TextComponent itemComp = createItemComponent(player, item);
                        if (itemComp != null) result.addExtra(itemComp);
                    } else {
                        for (BaseComponent c : TextComponent.fromLegacyText(matched))
                            result.addExtra(c);
                    }
                    break;
                case INVENTORY:
                    // The id is set whenever an inventory trigger matched, because the snapshot
                    // step used the same active list and containment check; the null check is a
                    // guard.
                    if (invSnapshotId != null)
                        result.addExtra(createSnapshotComponent(player.getName(), invSnapshotId, false));
                    break;
                case ENDERCHEST:
                    if (ecSnapshotId != null)
                        result.addExtra(createSnapshotComponent(player.getName(), ecSnapshotId, true));
                    break;
            }
            lastEnd = matcher.end();
        }

        // Appends whatever follows the last match, or nothing when the message ends with a
        // trigger.
        if (lastEnd < message.length()) {
            for (BaseComponent c : TextComponent.fromLegacyText(message.substring(lastEnd)))
                result.addExtra(c);
        }

        return result;
    }

    // --- Permission helpers ---

    private boolean hasPermission(Player player, String perm) {
        // A null or empty node means the feature needs no permission.
        return perm == null || perm.isEmpty() || player.hasPermission(perm);
    }

    /**
     * Only three enum values exist, so the default branch is not reached; parseMessage skips
     * sending when the result is null or empty.
     */
    private String getNoPermissionMessage(PlaceholderType type) {
        switch (type) {
            case ITEM: return noPermissionItem;
            case INVENTORY: return noPermissionInventory;
            case ENDERCHEST: return noPermissionEnderchest;
            default: return "";
        }
    }

    /**
     * Returns the type of the first entry whose trigger equals the match ignoring case; every
     * match comes from the entries passed in, so the ITEM fallback is only a guard.
     */
    private PlaceholderType getTypeForMatch(List<PlaceholderEntry> entries, String matched) {
        for (PlaceholderEntry e : entries) {
            if (e.placeholder.equalsIgnoreCase(matched)) return e.type;
        }
        return PlaceholderType.ITEM;
    }

    // ========================================================
    //                  SNAPSHOT CREATION
    // ========================================================

    private String createInventorySnapshot(Player player) {
        // Expired and excess entries are pruned before the insert; the id is the first eight
        // characters of a random UUID, its first hex group.
        cleanExpiredSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);

        // Clone the first 36 slots from the player's inventory
        ItemStack[] contentsArray = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            contentsArray[i] = (item != null) ? item.clone() : null;
        }

        // Kept in the array order getArmorContents returns, which openInventorySnapshot reads as
        // boots first and helmet last.
        ItemStack[] armor = cloneArray(player.getInventory().getArmorContents());
        
        ItemStack offHand = null;
        // Only read when the API has an off-hand slot; any failure leaves it null, which the GUI
        // shows as a labeled pane.
        if (HAS_OFFHAND) {
            try {
                ItemStack offHandItem = player.getInventory().getItemInOffHand();
                offHand = offHandItem != null ? offHandItem.clone() : null;
            } catch (Exception ignored) {}
        }

        InventorySnapshot snapshot = new InventorySnapshot(
                player.getName(), contentsArray, armor, offHand, false);
        snapshots.put(id, snapshot);

        // Propagate through Redis if available
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            String serialized = serializeSnapshot(snapshot);
            plugin.getRedisManager().publishSnapshot(id, player.getName(), false, serialized);
        }

        return id;
    }

    private String createEnderChestSnapshot(Player player) {
        cleanExpiredSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);

        Inventory ec = player.getEnderChest();
        // Sized from the real ender chest rather than a fixed count; openEnderChestSnapshot rounds
        // this length to a valid GUI size.
        ItemStack[] contentsArray = new ItemStack[ec.getSize()];
        for (int i = 0; i < ec.getSize(); i++) {
            ItemStack item = ec.getItem(i);
            contentsArray[i] = (item != null) ? item.clone() : null;
        }

        InventorySnapshot snapshot = new InventorySnapshot(
                player.getName(), contentsArray, null, null, true);
        snapshots.put(id, snapshot);

        // Propagate through Redis if available
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            String serialized = serializeSnapshot(snapshot);
            plugin.getRedisManager().publishSnapshot(id, player.getName(), true, serialized);
        }

        return id;
    }

    private String createItemSnapshot(Player player, ItemStack item) {
        cleanExpiredSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);

        // A one-element array flagged as a single item via the six-argument constructor; the ender
        // chest flag passed to publishSnapshot is false, and the serialized "si" key carries the
        // single-item flag.
        ItemStack[] contentsArray = new ItemStack[1];
        contentsArray[0] = (item != null) ? item.clone() : null;

        InventorySnapshot snapshot = new InventorySnapshot(
                player.getName(), contentsArray, null, null, false, true);
        snapshots.put(id, snapshot);

        // Propagate through Redis if available
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            String serialized = serializeSnapshot(snapshot);
            plugin.getRedisManager().publishSnapshot(id, player.getName(), false, serialized);
        }

        return id;
    }

    /**
     * Runs before every insert. ConcurrentHashMap iterators support remove and do not throw
     * ConcurrentModificationException, so expired entries are dropped in place; then each eviction
     * pass scans every entry for the smallest createdAt.
     */
    private void cleanExpiredSnapshots() {
        // Remove expired snapshots
        Iterator<Map.Entry<String, InventorySnapshot>> it = snapshots.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().isExpired()) it.remove();
        }

        // Enforce max size — remove oldest if exceeding limit
        while (snapshots.size() > MAX_SNAPSHOTS) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, InventorySnapshot> entry : snapshots.entrySet()) {
                if (entry.getValue().createdAt < oldestTime) {
                    oldestTime = entry.getValue().createdAt;
                    oldest = entry.getKey();
                }
            }
            if (oldest != null) snapshots.remove(oldest);
        }
    }

    /**
     * Copies each stack with clone and keeps null slots as null; a null source array gives null.
     */
    private ItemStack[] cloneArray(ItemStack[] src) {
        if (src == null) return null;
        ItemStack[] dst = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = (src[i] != null) ? src[i].clone() : null;
        }
        return dst;
    }

    // ========================================================
    //              CLICKABLE COMPONENTS
    // ========================================================

    private TextComponent createSnapshotComponent(String playerName, String snapshotId, boolean isEnderChest) {
        // Builds the visible label and hover from the inventory or ender chest settings; only
        // %player_name% is replaced, and the click runs "/qcview <id>" for openSnapshot.
        String rawFormat = isEnderChest ? enderchestFormat : inventoryFormat;
        List<String> hoverLines = isEnderChest ? enderchestHover : inventoryHover;

        String formatted = rawFormat.replace("%player_name%", playerName);
        TextComponent comp = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(formatted)));

        // Usar ComponentBuilder + reflexión para compatibilidad multi-versión
        ComponentBuilder builder = new ComponentBuilder("");
        for (int i = 0; i < hoverLines.size(); i++) {
            String line = hoverLines.get(i).replace("%player_name%", playerName);
            // ComponentBuilder carries the previous part's formatting into the next append, so
            // bold, italic and other decorations are reset after each newline to keep one hover
            // line's style from spreading to the next.
            if (i > 0) {
                builder.append("\n");
                builder.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);
            }
            safeAppend(builder, TextComponent.fromLegacyText(ColorUtils.colorize(line)));
        }

        comp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, builder.create()));
        comp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qcview " + snapshotId));
        return comp;
    }

    /**
     * Unknown or expired ids are removed and reported as false. Dispatch checks the single-item
     * flag first, then the ender chest flag, and treats everything else as a full inventory.
     */
    public boolean openSnapshot(Player player, String snapshotId) {
        InventorySnapshot snap = snapshots.get(snapshotId);
        if (snap == null || snap.isExpired()) {
            snapshots.remove(snapshotId);
            return false;
        }

        if (snap.isSingleItem) {
            openItemSnapshot(player, snap, snapshotId);
        } else if (snap.isEnderChest) {
            openEnderChestSnapshot(player, snap, snapshotId);
        } else {
            openInventorySnapshot(player, snap, snapshotId);
        }
        return true;
    }

    private void openInventorySnapshot(Player player, InventorySnapshot snap, String snapshotId) {
        // The title uses the snapshot owner's name, not the viewer's, and is colorized before
        // truncation; the holder carries the snapshot id with the inventory.
        String rawTitle = inventoryGuiTitle.replace("%player_name%", snap.playerName);
        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(rawTitle));
        // Layout of the 54 slots: rows one to three show main storage (0 to 26), row four the
        // hotbar (27 to 35), row five stays filler, slots 45 to 48 hold armor, 49 the off hand,
        // and 50 to 53 stay filler.
        Inventory inv = Bukkit.createInventory(new ShowInventoryHolder(snapshotId), 54, title);

        // Fill all slots with the configured filler pane
        for(int i=0; i < 54; i++) {
            inv.setItem(i, fillerPane.clone());
        }

        // --- MAIN INVENTORY (slots 9-35 from snapshot -> shown at 0-26 in GUI) ---
        // This section displays the player's main inventory (27 slots).
        // The first 9 slots (the hotbar) are shown separately at positions 27-35.
        for (int i = 9; i < 36; i++) {
            // Setting null clears the filler, so empty inventory slots show as gaps while the
            // structural slots keep panes.
            if (snap.contents[i] != null) {
                inv.setItem(i - 9, snap.contents[i].clone());
            } else {
                inv.setItem(i - 9, null);
            }
        }

        // --- HOTBAR (slots 0-8 from snapshot -> shown at 27-35 in GUI) ---
        for (int i = 0; i < 9; i++) {
            if (snap.contents[i] != null) {
                inv.setItem(i + 27, snap.contents[i].clone());
            } else {
                inv.setItem(i + 27, null);
            }
        }

        // --- ARMOR (slots 45-48: Helmet, Chest, Legs, Boots) ---
        // Armor contents are [boots, leggings, chestplate, helmet]
        if (snap.armorContents != null) {
            // The length checks accept shorter armor arrays, such as ones received from another
            // server; a missing piece shows a labeled pane. When the array is null, slots 45 to 48
            // keep plain filler.
            ItemStack helmet = snap.armorContents.length > 3 ? snap.armorContents[3] : null;
            ItemStack chest  = snap.armorContents.length > 2 ? snap.armorContents[2] : null;
            ItemStack legs   = snap.armorContents.length > 1 ? snap.armorContents[1] : null;
            ItemStack boots  = snap.armorContents.length > 0 ? snap.armorContents[0] : null;

            inv.setItem(45, helmet != null ? helmet.clone() : createLabeledPane("&7Helmet"));
            inv.setItem(46, chest  != null ? chest.clone()  : createLabeledPane("&7Chestplate"));
            inv.setItem(47, legs   != null ? legs.clone()   : createLabeledPane("&7Leggings"));
            inv.setItem(48, boots  != null ? boots.clone()  : createLabeledPane("&7Boots"));
        }

        // --- OFFHAND (always shown as a separate slot at position 49) ---
        if (snap.offHand != null && snap.offHand.getType() != Material.AIR) {
            // An AIR off-hand counts as empty, like a snapshot taken without one or received
            // without an "oh" key.
            inv.setItem(49, snap.offHand.clone());
        } else {
            inv.setItem(49, createLabeledPane("&7Offhand"));
        }

        player.openInventory(inv);
    }

    private void openEnderChestSnapshot(Player player, InventorySnapshot snap, String snapshotId) {
        String rawTitle = enderchestGuiTitle.replace("%player_name%", snap.playerName);
        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(rawTitle));

        // Rounds the slot count up to a multiple of 9 between 9 and 54: 27 stays 27, 30 becomes
        // 36, 0 becomes 9, and 60 becomes 54 with only the first 54 items shown.
        int size = snap.contents.length;

        // Snap to valid inventory size (multiple of 9, max 54)
        int invSize = ((size + 8) / 9) * 9;
        if (invSize < 9) invSize = 9;
        if (invSize > 54) invSize = 54;

        Inventory inv = Bukkit.createInventory(new ShowEnderChestHolder(snapshotId), invSize, title);

        // No filler is placed here, so empty ender chest slots simply stay empty.
        for (int i = 0; i < size && i < invSize; i++) {
            if (snap.contents[i] != null) {
                inv.setItem(i, snap.contents[i].clone());
            }
        }

        player.openInventory(inv);
    }

    private void openItemSnapshot(Player player, InventorySnapshot snap, String snapshotId) {
        String rawTitle = chatItemGuiTitle.replace("%player_name%", snap.playerName);
        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(rawTitle));
        
        // A single row of filler with the item in the centre slot, index 4.
        Inventory inv = Bukkit.createInventory(new ShowItemHolder(snapshotId), 9, title);
        
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, fillerPane.clone());
        }
        
        if (snap.contents != null && snap.contents.length > 0 && snap.contents[0] != null) {
            inv.setItem(4, snap.contents[0].clone());
        }

        
        player.openInventory(inv);
    }

    /**
     * Renames a clone of the filler; when the filler is AIR its meta is null and the label is
     * dropped.
     */
    private ItemStack createLabeledPane(String name) {
        ItemStack item = fillerPane.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ========================================================
    //              ITEM COMPONENT
    // ========================================================

    private TextComponent createItemComponent(Player player, ItemStack item) {
        // Returns null for an empty stack, which parseMessage skips when adding extras.
        if (item == null || item.getType() == Material.AIR) return null;

        ItemMeta meta = item.getItemMeta();

        String displayName = getDisplayName(item, meta);
        int amount = item.getAmount();
        // For example 64 gives "64"; 1, 0 or a negative amount all give "1".
        String amountStr = amount > 1 ? String.valueOf(amount) : "1";

        // With the default "&8[&3{amount}x {name}&8]", 16 items and display name "&b&oBlade", this
        // yields "&8[&316x &b&oBlade&8]" before colorizing.
        String result = PATTERN_FORMAT_NAME.matcher(format).replaceAll("");
        result = result.replace("{amount}", amountStr).replace("{name}", displayName);

        TextComponent comp = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(result)));

        // --- HOVER TOOLTIP (reflexión para compatibilidad multi-versión) ---
        ComponentBuilder builder = new ComponentBuilder("");
        // Configured hover lines take {name}, {amount} and %player_name%; without them the tooltip
        // mimics the vanilla one: name, sorted enchantments, then lore.
        if (chatItemHover != null && !chatItemHover.isEmpty()) {
            for (int i = 0; i < chatItemHover.size(); i++) {
                String line = chatItemHover.get(i)
                        .replace("%player_name%", player.getName())
                        .replace("{name}", displayName)
                        .replace("{amount}", amountStr);
                if (i > 0) {
                    builder.append("\n");
                    builder.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);
                }
                safeAppend(builder, TextComponent.fromLegacyText(ColorUtils.colorize(line)));
            }
        } else {
            safeAppend(builder, TextComponent.fromLegacyText(ColorUtils.colorize(displayName)));

            // Enchantment lines are skipped when the item hides its enchantments.
            if (meta != null && meta.hasEnchants() && !meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
                List<Enchantment> sortedEnchants = getVanillaSortedEnchants(meta.getEnchants().keySet());
                for (Enchantment ench : sortedEnchants) {
                    builder.append("\n");
                    builder.bold(false);
                    builder.italic(false);
                    builder.underlined(false);
                    builder.strikethrough(false);
                    builder.obfuscated(false);

                    String prettyName = getPrettyEnchantName(ench);
                    int lvl = meta.getEnchantLevel(ench);
                    String enchColor = isCurse(ench) ? "&c" : "&7";
                    // Levels show only for multi-level enchantments or levels above 1: Sharpness 5
                    // gives "Sharpness V", Mending at 1 gives "Mending". Curses are red, others
                    // gray.
                    String lvlSuffix = (ench.getMaxLevel() > 1 || lvl > 1) ? " " + toRoman(lvl) : "";
                    // "&r" clears formatting carried in from the display name before the
                    // enchantment colour applies.
                    safeAppend(builder, TextComponent.fromLegacyText(ColorUtils.colorize("&r" + enchColor + prettyName + lvlSuffix)));
                }
            }

            if (meta != null && meta.hasLore()) {
                for (String loreLine : meta.getLore()) {
                    builder.append("\n");
                    builder.bold(false);
                    builder.italic(false);
                    builder.underlined(false);
                    builder.strikethrough(false);
                    builder.obfuscated(false);
                    // Lore lines get dark purple italic by default; codes inside the lore line
                    // come after the prefix and override it.
                    safeAppend(builder, TextComponent.fromLegacyText(ColorUtils.colorize("&5&o" + loreLine)));
                }
            }
        }

        comp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, builder.create()));

        // Click to view item (if click-to-view is enabled)
        if (chatItemClickToView) {
            // Each call stores a new single-item snapshot, published remotely when enabled, so
            // repeated [item] triggers give separate ids.
            String snapId = createItemSnapshot(player, item);
            comp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/qcview " + snapId));
        }

        return comp;
    }

    /**
     * A custom name containing a colour code is returned as is. Otherwise the rarity colour is
     * prefixed, plus italic for custom names: a renamed enchanted sword "Blade" gives "&b&oBlade",
     * and an unnamed diamond sword gives "&fDiamond Sword".
     */
    private String getDisplayName(ItemStack item, ItemMeta meta) {
        String baseName;
        boolean userDefined = false;

        if (meta != null && meta.hasDisplayName()) {
            baseName = meta.getDisplayName();
            userDefined = PATTERN_USER_DEFINED_COLOR.matcher(baseName).find();
        } else {
            baseName = formatMaterialName(item.getType());
        }

        // Si el usuario puso color, respetarlo
        if (userDefined) {
            return baseName;
        }

        // Si no hay color, aplicar rareza manual y forzar cursiva si tiene nombre de usuario
        String baseColor = getRarityColorManual(item);
        boolean hasCustomName = (meta != null && meta.hasDisplayName());
        
        if (hasCustomName) {
            baseColor += "&o";
        }

        return baseColor + baseName;
    }

    /**
     * Compares enum names as strings so constants missing on older servers cause no errors. Order
     * matters: legendary items win over the enchanted check, so an enchanted elytra stays pink,
     * and GOLDEN_APPLE with durability 1 is legendary before plain GOLDEN_APPLE is rare. Example:
     * an enchanted iron sword gives "&b", dirt "&f".
     */
    private String getRarityColorManual(ItemStack item) {
        Material mat = item.getType();
        ItemMeta meta = item.getItemMeta();
        String matName = mat.name();

        // Legendary items
        if (matName.equals("DRAGON_EGG") || matName.equals("ENCHANTED_GOLDEN_APPLE") ||
            (matName.equals("GOLDEN_APPLE") && item.getDurability() == 1) ||
            matName.equals("NETHER_STAR") ||
            matName.equals("MACE") || matName.equals("ELYTRA") ||
            matName.equals("TOTEM_OF_UNDYING") || matName.equals("HEART_OF_THE_SEA")) {
            return "&d"; // Legendary: Pink
        }
        if (matName.equals("BEACON") || matName.equals("CONDUIT") ||
            matName.equals("END_CRYSTAL") || matName.equals("GOLDEN_APPLE") ||
            matName.equals("TRIDENT")) {
            return "&b"; // Rare: Cyan
        }

        if (meta != null && meta.hasEnchants()) {
            return "&b"; // Default enchanted color
        }

        // Discs render as Rare
        if (matName.startsWith("RECORD") || matName.startsWith("MUSIC_DISC")) {
            return "&b"; // Rare: Cyan
        }

        return "&f"; // Common: White
    }

    // Legacy enchantment names mapped to the modern keys
    private static final java.util.Map<String, String> LEGACY_KEY_MAP = new java.util.HashMap<>();
    static {
        // Keys are lowercased legacy getName values; getSortKey and getPrettyEnchantName use this
        // map so old and new servers share one ordering and one display table.
        LEGACY_KEY_MAP.put("damage_all", "sharpness");
        LEGACY_KEY_MAP.put("damage_undead", "smite");
        LEGACY_KEY_MAP.put("damage_arthropods", "bane_of_arthropods");
        LEGACY_KEY_MAP.put("dig_speed", "efficiency");
        LEGACY_KEY_MAP.put("durability", "unbreaking");
        LEGACY_KEY_MAP.put("loot_bonus_mobs", "looting");
        LEGACY_KEY_MAP.put("loot_bonus_blocks", "fortune");
        LEGACY_KEY_MAP.put("protection_environmental", "protection");
        LEGACY_KEY_MAP.put("protection_explosions", "blast_protection");
        LEGACY_KEY_MAP.put("protection_fall", "feather_falling");
        LEGACY_KEY_MAP.put("protection_fire", "fire_protection");
        LEGACY_KEY_MAP.put("protection_projectile", "projectile_protection");
        LEGACY_KEY_MAP.put("oxygen", "respiration");
        LEGACY_KEY_MAP.put("water_worker", "aqua_affinity");
        LEGACY_KEY_MAP.put("arrow_damage", "power");
        LEGACY_KEY_MAP.put("arrow_knockback", "punch");
        LEGACY_KEY_MAP.put("arrow_fire", "flame");
        LEGACY_KEY_MAP.put("arrow_infinite", "infinity");
        LEGACY_KEY_MAP.put("luck", "luck_of_the_sea");
        LEGACY_KEY_MAP.put("silktouch", "silk_touch"); 
        LEGACY_KEY_MAP.put("sweeping", "sweeping_edge");
    }

    private static final java.util.Map<String, String> ENCHANT_DISPLAY_NAMES = new java.util.HashMap<>();
    static {
        // Keyed by the modern key without namespace; keys not listed fall back to
        // formatMaterialNameStr in getPrettyEnchantName.
        ENCHANT_DISPLAY_NAMES.put("sharpness", "Sharpness");
        ENCHANT_DISPLAY_NAMES.put("smite", "Smite");
        ENCHANT_DISPLAY_NAMES.put("bane_of_arthropods", "Bane of Arthropods");
        ENCHANT_DISPLAY_NAMES.put("power", "Power");
        ENCHANT_DISPLAY_NAMES.put("impaling", "Impaling");
        ENCHANT_DISPLAY_NAMES.put("density", "Density");
        ENCHANT_DISPLAY_NAMES.put("breach", "Breach");
        ENCHANT_DISPLAY_NAMES.put("looting", "Looting");
        ENCHANT_DISPLAY_NAMES.put("fire_aspect", "Fire Aspect");
        ENCHANT_DISPLAY_NAMES.put("knockback", "Knockback");
        ENCHANT_DISPLAY_NAMES.put("sweeping_edge", "Sweeping Edge");
        ENCHANT_DISPLAY_NAMES.put("punch", "Punch");
        ENCHANT_DISPLAY_NAMES.put("flame", "Flame");
        ENCHANT_DISPLAY_NAMES.put("infinity", "Infinity");
        ENCHANT_DISPLAY_NAMES.put("loyalty", "Loyalty");
        ENCHANT_DISPLAY_NAMES.put("channeling", "Channeling");
        ENCHANT_DISPLAY_NAMES.put("riptide", "Riptide");
        ENCHANT_DISPLAY_NAMES.put("multishot", "Multishot");
        ENCHANT_DISPLAY_NAMES.put("piercing", "Piercing");
        ENCHANT_DISPLAY_NAMES.put("quick_charge", "Quick Charge");
        ENCHANT_DISPLAY_NAMES.put("wind_burst", "Wind Burst");
        ENCHANT_DISPLAY_NAMES.put("unbreaking", "Unbreaking");
        ENCHANT_DISPLAY_NAMES.put("mending", "Mending");
        ENCHANT_DISPLAY_NAMES.put("efficiency", "Efficiency");
        ENCHANT_DISPLAY_NAMES.put("fortune", "Fortune");
        ENCHANT_DISPLAY_NAMES.put("silk_touch", "Silk Touch");
        ENCHANT_DISPLAY_NAMES.put("protection", "Protection");
        ENCHANT_DISPLAY_NAMES.put("fire_protection", "Fire Protection");
        ENCHANT_DISPLAY_NAMES.put("blast_protection", "Blast Protection");
        ENCHANT_DISPLAY_NAMES.put("projectile_protection", "Projectile Protection");
        ENCHANT_DISPLAY_NAMES.put("feather_falling", "Feather Falling");
        ENCHANT_DISPLAY_NAMES.put("respiration", "Respiration");
        ENCHANT_DISPLAY_NAMES.put("aqua_affinity", "Aqua Affinity");
        ENCHANT_DISPLAY_NAMES.put("thorns", "Thorns");
        ENCHANT_DISPLAY_NAMES.put("depth_strider", "Depth Strider");
        ENCHANT_DISPLAY_NAMES.put("frost_walker", "Frost Walker");
        ENCHANT_DISPLAY_NAMES.put("soul_speed", "Soul Speed");
        ENCHANT_DISPLAY_NAMES.put("swift_sneak", "Swift Sneak");
        ENCHANT_DISPLAY_NAMES.put("luck_of_the_sea", "Luck of the Sea");
        ENCHANT_DISPLAY_NAMES.put("lure", "Lure");
        ENCHANT_DISPLAY_NAMES.put("binding_curse", "Curse of Binding");
        ENCHANT_DISPLAY_NAMES.put("vanishing_curse", "Curse of Vanishing");
    }

    // Order in which enchantments are listed in the tooltip
    private static final List<String> VANILLA_ENCHANTMENT_ORDER = Arrays.asList(
            // Armor
            "protection", "fire_protection", "feather_falling", "blast_protection", "projectile_protection",
            "respiration", "aqua_affinity", "thorns", "depth_strider", "frost_walker", "binding_curse", "soul_speed", "swift_sneak",
            // Weapons
            "sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect", "looting", "sweeping_edge",
            // Tools
            "efficiency", "silk_touch", "unbreaking", "fortune",
            // Ranged
            "power", "punch", "flame", "infinity",
            // Fishing
            "luck_of_the_sea", "lure",
            // Trident
            "loyalty", "impaling", "riptide", "channeling",
            // Crossbow
            "multishot", "quick_charge", "piercing",
            // Mace
            "density", "breach", "wind_burst",
            // End-game / Universal
            "mending", "vanishing_curse"
    );

    /**
     * Sorts by position in VANILLA_ENCHANTMENT_ORDER after key normalization; keys missing from
     * that list go last, ordered alphabetically among themselves.
     */
    private List<Enchantment> getVanillaSortedEnchants(Set<Enchantment> enchants) {
        List<Enchantment> list = new ArrayList<>(enchants);
        list.sort((e1, e2) -> {
            String key1 = getSortKey(e1);
            String key2 = getSortKey(e2);

            int index1 = VANILLA_ENCHANTMENT_ORDER.indexOf(key1);
            int index2 = VANILLA_ENCHANTMENT_ORDER.indexOf(key2);

            if (index1 == -1 && index2 == -1) return key1.compareTo(key2);
            if (index1 == -1) return 1; // Unknown enchantments go to the end
            if (index2 == -1) return -1;
            return Integer.compare(index1, index2);
        });
        return list;
    }

    /**
     * Lowercases, removes a "minecraft:" prefix (ten characters), then maps legacy names:
     * "DAMAGE_ALL" gives "damage_all" and then "sharpness".
     */
    private String getSortKey(Enchantment ench) {
        String id = getEnchantmentId(ench).toLowerCase();
        if (id.startsWith("minecraft:")) id = id.substring(10);

        // Normalizar nombres legacy al nombre moderno
        return LEGACY_KEY_MAP.getOrDefault(id, id);
    }

    /**
     * Uses the table name when one exists, otherwise title-cases the key; an unlisted
     * "custom_thing" shows as "Custom Thing".
     */
    private String getPrettyEnchantName(Enchantment ench) {
        String id = getEnchantmentId(ench).toLowerCase();
        if (id.startsWith("minecraft:")) id = id.substring(10);

        // Normalizar al nombre moderno para poder usar nuestra tabla de nombres bonitos
        String key = LEGACY_KEY_MAP.getOrDefault(id, id);

        String pretty = ENCHANT_DISPLAY_NAMES.get(key.toLowerCase());
        return pretty != null ? pretty : formatMaterialNameStr(key);
    }

    /**
     * Reads the namespaced key string through the reflective methods when both exist; on any
     * failure it returns the lowercased legacy name instead.
     */
    private String getEnchantmentId(Enchantment ench) {
        if (ENCHANT_GET_KEY != null && NAMESPACED_GET_KEY != null) {
            try {
                Object key = ENCHANT_GET_KEY.invoke(ench);
                return (String) NAMESPACED_GET_KEY.invoke(key);
            } catch (Exception ignored) {}
        }
        // Fallback si no hay getKey() o si falla la reflexión
        return ench.getName().toLowerCase(); 
    }

    /**
     * Uses isCursed when the running API has it; otherwise any normalized key containing "curse",
     * such as "binding_curse", counts as a curse.
     */
    private boolean isCurse(Enchantment ench) {
        try {
            return (boolean) ench.getClass().getMethod("isCursed").invoke(ench);
        } catch (Exception ignored) {}
        return getSortKey(ench).contains("curse");
    }

    private String formatMaterialName(Material mat) {
        return formatMaterialNameStr(mat.name());
    }

    /**
     * Lowercases, turns underscores into spaces and capitalizes each word: "DIAMOND_SWORD" becomes
     * "Diamond Sword"; empty pieces from doubled underscores are skipped.
     */
    private String formatMaterialNameStr(String name) {
        String[] words = name.toLowerCase().replace("_", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty())
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Greedy subtraction over the value table: 14 takes X, then IV, giving "XIV". Values outside 1
     * to 3999, such as 0, stay as plain digits.
     */
    private String toRoman(int n) {
        if (n < 1 || n > 3999) return String.valueOf(n);

        StringBuilder sb = new StringBuilder();

        final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        final String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        for (int i = 0; i < values.length; i++) {
            while (n >= values[i]) {
                n -= values[i];
                sb.append(symbols[i]);
            }
        }
        return sb.toString();
    }

    // ========================================================
    //       COMPATIBILIDAD MULTI-VERSIÓN
    // ========================================================

    /**
     * ComponentBuilder.append() por reflexión.
     * Usa append(BaseComponent[]) si existe; si no, append(BaseComponent) por cada componente;
     * como último recurso añade el texto legacy.
     */
    @SuppressWarnings("deprecation")
    private void safeAppend(ComponentBuilder builder, BaseComponent[] components) {
        // Prefers the array overload, then one call per component, then appending legacy text; any
        // reflective failure also falls back to legacy text, which keeps colours but not hover or
        // click data.
        if (components == null) return;
        try {
            if (APPEND_ARRAY_METHOD != null) {
                APPEND_ARRAY_METHOD.invoke(builder, (Object) components);
            } else if (APPEND_SINGLE_METHOD != null) {
                for (BaseComponent c : components) {
                    APPEND_SINGLE_METHOD.invoke(builder, c);
                }
            } else {
                for (BaseComponent c : components) {
                    builder.append(TextComponent.toLegacyText(c));
                }
            }
        } catch (Exception e) {
            for (BaseComponent c : components) {
                builder.append(TextComponent.toLegacyText(c));
            }
        }
    }

    // ========================================================
    //       COMPATIBILIDAD INVENTARIO
    // ========================================================

    /**
     * Obtiene el ítem en la mano principal (getItemInMainHand o getItemInHand).
     */
    @SuppressWarnings("deprecation")
    private org.bukkit.inventory.ItemStack getItemInHand(Player player) {
        // Uses the main-hand getter when the API has it and the single-hand getter on older
        // servers.
        if (USE_MAIN_HAND) {
            return player.getInventory().getItemInMainHand();
        } else {
            return player.getInventory().getItemInHand();
        }
    }





    // --- Registrar snapshot remoto ---

    public void registerRemoteSnapshot(String snapshotId, String playerName, boolean isEnderChest, String serializedData) {
        // Malformed data yields null and is ignored; like local inserts, it prunes first.
        // createdAt is set on arrival, so expiry counts from receipt on this server.
        InventorySnapshot snap = deserializeSnapshot(serializedData);
        if (snap != null) {
            cleanExpiredSnapshots();
            snapshots.put(snapshotId, snap);
        }
    }

    // --- Serializacion de Snapshots (JSON) ---

    public String serializeSnapshot(InventorySnapshot snap) {
        // Short JSON keys: p owner name, ec ender chest flag, si single-item flag, c contents, ar
        // armor, oh off hand; deserializeSnapshot reads the same keys, so both must change
        // together.
        JSONObject root = new JSONObject();
        root.put("p", snap.playerName);
        root.put("ec", snap.isEnderChest);
        root.put("si", snap.isSingleItem);

        // Serializar contenido principal
        JSONArray contentsArr = new JSONArray();
        if (snap.contents != null) {
            for (org.bukkit.inventory.ItemStack item : snap.contents) {
                // Null slots are written as JSON null so every item keeps its slot index after the
                // round trip.
                contentsArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        root.put("c", contentsArr);

        // Serializar armor si existe
        JSONArray armorArr = new JSONArray();
        if (snap.armorContents != null) {
            for (org.bukkit.inventory.ItemStack item : snap.armorContents) {
                armorArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        root.put("ar", armorArr);

        // Serializar offhand si existe
        if (snap.offHand != null) {
            root.put("oh", serializeItem(snap.offHand));
        }

        return root.toString();
    }

    /**
     * "p" and "c" are required and a missing one throws; that, or any other parse error, is logged
     * and gives null. The flags default to false, and absent armor or off hand stays null.
     */
    public InventorySnapshot deserializeSnapshot(String data) {
        try {
            JSONObject root = new JSONObject(data);
            String playerName = root.getString("p");
            boolean isEnderChest = root.optBoolean("ec", false);
            boolean isSingleItem = root.optBoolean("si", false);

            JSONArray contentsArr = root.getJSONArray("c");
            ItemStack[] contents = new ItemStack[contentsArr.length()];
            for (int i = 0; i < contentsArr.length(); i++) {
                if (contentsArr.isNull(i)) {
                    contents[i] = null;
                } else {
                    contents[i] = deserializeItem(contentsArr.getJSONObject(i));
                }
            }

            // Deserializar armor if it exists
            JSONArray armorArr = root.optJSONArray("ar");
            ItemStack[] armor = null;
            if (armorArr != null) {
                armor = new ItemStack[armorArr.length()];
                for (int i = 0; i < armorArr.length(); i++) {
                    if (armorArr.isNull(i)) {
                        armor[i] = null;
                    } else {
                        armor[i] = deserializeItem(armorArr.getJSONObject(i));
                    }
                }
            }

            // Deserializar offhand if it exists
            ItemStack offHand = null;
            JSONObject offHandObj = root.optJSONObject("oh");
            if (offHandObj != null) {
                offHand = deserializeItem(offHandObj);
            }

            return new InventorySnapshot(playerName, contents, armor, offHand, isEnderChest, isSingleItem);
        } catch (Exception e) {
            plugin.getLogger().warning("Error al deserializar snapshot de inventario: " + e.getMessage());
            return null;
        }
    }

    /**
     * Encodes one stack as a JSON object with short keys that deserializeItem reads back; AIR and
     * null give null. Optional parts are each wrapped in their own try so a missing API drops only
     * that part.
     */
    private JSONObject serializeItem(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;
        JSONObject obj = new JSONObject();
        
        String matName = item.getType().name();
        try {
            // The XMaterial name is preferred so a receiving server on another version can match
            // it; the Bukkit name stays when matching fails.
            matName = XMaterial.matchXMaterial(item).name();
        } catch (Throwable ignored) {}
        obj.put("m", matName);
        
        obj.put("a", item.getAmount());
        
        // durabilidad
        try {
            short dura = item.getDurability();
            // Written only when non-zero; deserializeItem reads a missing "du" as 0.
            if (dura != 0) obj.put("du", dura);
        } catch (Throwable ignored) {}

        // --- Detección de ítems de plugins ---
        try {
            // Custom-item plugin ids are kept so deserializeItem can rebuild the exact item when
            // the same plugin is loaded on the receiving server.
            String nexoId = CustomItemParser.getNexoId(item);
            if (nexoId != null && !nexoId.isEmpty()) obj.put("nx", nexoId);

            String iaId = CustomItemParser.getItemsAdderId(item);
            if (iaId != null && !iaId.isEmpty()) obj.put("ia", iaId);

            String oraxenId = CustomItemParser.getOraxenId(item);
            if (oraxenId != null && !oraxenId.isEmpty()) obj.put("ox", oraxenId);
        } catch (Throwable t) {
            // Ignorar si los plugins no están presentes
        }

        // Display name, lore, model data, flags, unbreakable state, leather colour, enchantments
        // and head textures come from the meta; items without meta keep only material, amount and
        // durability.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) obj.put("d", meta.getDisplayName());
            if (meta.hasLore()) obj.put("l", new JSONArray(meta.getLore()));
            
            // Custom Model Data
            try {
                Integer cmd = CustomItemParser.getCustomModelData(meta);
                if (cmd != null) obj.put("cmd", cmd);
            } catch (Throwable ignored) {}

            // Item Model
            try {
                String itemModelStr = CustomItemParser.getItemModel(meta);
                if (itemModelStr != null && !itemModelStr.isEmpty()) obj.put("im", itemModelStr);
            } catch (Throwable ignored) {}
            
            // Item Flags
            try {
                java.util.Set<ItemFlag> flags = meta.getItemFlags();
                if (flags != null && !flags.isEmpty()) {
                    JSONArray flArr = new JSONArray();
                    for (ItemFlag fl : flags) flArr.put(fl.name());
                    obj.put("fl", flArr);
                }
            } catch (Throwable ignored) {}

            // Unbreakable
            try {
                if (CustomItemParser.isUnbreakable(meta)) obj.put("ub", true);
            } catch (Throwable ignored) {}



            // Color personalizado (armadura de cuero)
            if (meta instanceof org.bukkit.inventory.meta.LeatherArmorMeta) {
                try {
                    org.bukkit.Color col = ((org.bukkit.inventory.meta.LeatherArmorMeta) meta).getColor();
                    if (col != null) obj.put("tc", col.asRGB());
                } catch (Throwable ignored) {}
            }
            
            // Enchantments
            Map<org.bukkit.enchantments.Enchantment, Integer> enchants = meta.getEnchants();
            if (!enchants.isEmpty()) {
                JSONObject enchObj = new JSONObject();
                for (Map.Entry<org.bukkit.enchantments.Enchantment, Integer> e : enchants.entrySet()) {
                    // The namespaced key string is tried first; on APIs without it the error is
                    // caught and the legacy name is used. getEnchantmentByName accepts either
                    // form.
                    String key;
                    try {
                        // Clave namespaced
                        key = e.getKey().getKey().getKey();
                    } catch (Throwable t) {
                        // Nombre legacy
                        key = e.getKey().getName();
                    }
                    enchObj.put(key, e.getValue());
                }
                obj.put("e", enchObj);
            }
            
            // Metadata de cabezas (skins)
            if (meta instanceof SkullMeta) {
                // Stores the head's texture value with the profile's name and id when available,
                // otherwise just the owner name; on any error it still tries to keep the owner
                // name.
                SkullMeta skullMeta = (SkullMeta) meta;
                try {
                    Profileable profile = Profileable.of(skullMeta);
                    if (profile != null) {
                        String textureVal = profile.getProfileValue();
                        if (textureVal != null && !textureVal.isEmpty()) {
                            obj.put("skTex", textureVal);
                            try {
                                MojangGameProfile gp = profile.getProfile();
                                if (gp != null) {
                                    if (gp.name() != null) obj.put("skOwner", gp.name());
                                    if (gp.id() != null) obj.put("skId", gp.id().toString());
                                }
                            } catch (Throwable ignored) {}
                        } else if (skullMeta.hasOwner()) {
                            obj.put("skOwner", skullMeta.getOwner());
                        }
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Quickchat] Error al serializar GameProfile de la cabeza: " + t.getMessage());
                    try {
                        if (skullMeta.hasOwner()) obj.put("skOwner", skullMeta.getOwner());
                    } catch (Throwable ignored) {}
                }
            }
            
            // Si hay owner pero no se serializó el skTex
            if (!obj.has("skTex") && obj.has("skOwner")) {
                // Owner known but no texture: if that player is online here, their current texture
                // and UUID are added so other servers can draw the head.
                String ownerName = obj.getString("skOwner");
                // Si el owner es un jugador online, intentamos sacar su textura
                try {
                    Player online = Bukkit.getPlayerExact(ownerName);
                    if (online != null) {
                        Profileable onlineProfile = Profileable.of(online);
                        if (onlineProfile != null) {
                            String onlineTexture = onlineProfile.getProfileValue();
                            if (onlineTexture != null && !onlineTexture.isEmpty()) {
                                obj.put("skTex", onlineTexture);
                                // También asegurar el UUID
                                try {
                                    MojangGameProfile gp = onlineProfile.getProfile();
                                    if (gp != null && gp.id() != null) obj.put("skId", gp.id().toString());
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Quickchat] Error al resolver skin del jugador online '" + ownerName + "': " + t.getMessage());
                }
            }
        }
        return obj;
    }

    /**
     * Rebuilds a stack in priority order: custom plugin item, XMaterial, then a Bukkit material
     * with substitutes; "m" and "a" are required, so a missing one throws and the caller logs it.
     */
    private ItemStack deserializeItem(JSONObject obj) {
        if (obj == null) return null;
        String matName = obj.getString("m");
        int amount = obj.getInt("a");
        short dura = (short) obj.optInt("du", 0);
        
        ItemStack item = null;
        boolean fallback = false;

        // --- Prioridad 1: Items de plugins (requieren que el plugin esté cargado) ---
        if (obj.has("nx")) {
            // Only the first present id is tried; parseItem returns null when the plugin or id is
            // unknown, which passes control to the material lookups.
            item = CustomItemParser.parseItem("nexo:" + obj.getString("nx"));
        } else if (obj.has("ia")) {
            item = CustomItemParser.parseItem("itemsadder:" + obj.getString("ia"));
        } else if (obj.has("ox")) {
            item = CustomItemParser.parseItem("oraxen:" + obj.getString("ox"));
        }

        // Si logramos cargar el ítem personalizado, ajustamos cantidad y durabilidad
        if (item != null) {
            item.setAmount(amount);
            if (dura != 0) {
                try { item.setDurability(dura); } catch (Throwable ignored) {}
            }
        }
        
        // --- Prioridad 2: XMaterial ---
        if (item == null) {
            try {
                // The match is looked up twice: once to test for presence and once to build the
                // stack.
                org.bukkit.inventory.ItemStack xmaterialItem = XMaterial.matchXMaterial(matName)
                        .orElse(null) != null ? XMaterial.matchXMaterial(matName).get().parseItem() : null;
                if (xmaterialItem != null) {
                    item = xmaterialItem;
                    item.setAmount(amount);
                    if (dura != 0) item.setDurability(dura);
                }
            } catch (Throwable ignored) {}
        }

        // --- Prioridad 3: Material nativo ---
        if (item == null) {
            // Unknown names fall back: "NETHERITE_SWORD" tries "DIAMOND_SWORD", anything else
            // becomes STONE. The fallback flag is set even when the diamond substitute exists, so
            // the item is still labeled.
            Material m = null;
            try {
                m = Material.valueOf(matName);
            } catch (IllegalArgumentException e) {
                // Fallback para materiales que no existen en esta versión (ej: netherite -> diamond)
                if (matName.startsWith("NETHERITE_")) {
                    try {
                        String diamondName = matName.replace("NETHERITE_", "DIAMOND_");
                        m = Material.valueOf(diamondName);
                    } catch (IllegalArgumentException ignored) {}
                }
                if (m == null) {
                    try { m = Material.valueOf("STONE"); } catch (IllegalArgumentException ignored) { m = Material.AIR; }
                }
                fallback = true;
            }
            // This branch always builds a stack, so item is non-null from here on.
            item = new ItemStack(m, amount, dura);
        }
        
        // Las cabezas legacy SKULL_ITEM necesitan data 3 (cabeza de jugador)
        if (item != null && item.getType().name().equals("SKULL_ITEM")
                && (obj.has("skTex") || obj.has("skOwner"))) {
            // Old servers store player heads as SKULL_ITEM with data 3; without this a head with
            // owner or texture would render as the default skull.
            item.setDurability((short) 3);
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String displayName = obj.optString("d", null);
            List<String> lore = new ArrayList<>();
            JSONArray loreArr = obj.optJSONArray("l");
            if (loreArr != null) {
                for (int i = 0; i < loreArr.length(); i++) lore.add(loreArr.getString(i));
            }
            
            // A substituted item gets the configured name and a first lore line; for
            // NETHERITE_SWORD the name reads "NETHERITE SWORD" in the fallback format and the lore
            // keeps "NETHERITE_SWORD".
            if (fallback) {
                String matStr = matName.replace("_", " ");
                displayName = ColorUtils.colorize(fallbackDisplayName.replace("{material}", matStr));
                lore.add(0, ColorUtils.colorize(fallbackLore.replace("{material}", matName)));
            }

            // A received display name is applied as is; custom model data and item model go
            // through the parser so version differences stay inside it.
            if (displayName != null) meta.setDisplayName(displayName);
            if (!lore.isEmpty()) meta.setLore(lore);
            
            // Aplicar Custom Model Data y Item Model
            if (obj.has("cmd")) CustomItemParser.setCustomModelData(meta, obj.getInt("cmd"));
            if (obj.has("im")) CustomItemParser.applyItemModel(meta, obj.getString("im"));
            
            // 4. Flags
            JSONArray flagsArr = obj.optJSONArray("fl");
            if (flagsArr != null) {
                for (int i = 0; i < flagsArr.length(); i++) {
                    try {
                        ItemFlag fl = ItemFlag.valueOf(flagsArr.getString(i));
                        meta.addItemFlags(fl);
                    } catch (Throwable ignored) {}
                }
            }
            
            // 5. Unbreakable
            if (obj.optBoolean("ub", false)) CustomItemParser.setUnbreakable(meta, true);

            // 5.1 Color
            if (obj.has("tc") && meta instanceof org.bukkit.inventory.meta.LeatherArmorMeta) {
                try {
                    ((org.bukkit.inventory.meta.LeatherArmorMeta) meta).setColor(org.bukkit.Color.fromRGB(obj.getInt("tc")));
                } catch (Throwable ignored) {}
            }

            // 6. Enchantments
            JSONObject enchObj = obj.optJSONObject("e");
            if (enchObj != null) {
                // addEnchant with level restrictions ignored keeps levels above vanilla maxima;
                // enchantments unknown on this server are skipped.
                for (String enchName : enchObj.keySet()) {
                    int level = enchObj.getInt(enchName);
                    Enchantment e = getEnchantmentByName(enchName);
                    if (e != null) {
                        try {
                            meta.addEnchant(e, level, true);
                        } catch (Exception ignored) {}
                    }
                }
            }

            // 7. Skull
            if (meta instanceof SkullMeta) {
                // Applies the head in two steps: the texture through XSkull, falling back to
                // reflection, then the owner name if no texture was applied.
                SkullMeta skullMeta = (SkullMeta) meta;
                String owner = obj.optString("skOwner", null);
                String texture = obj.optString("skTex", null);
                String uuidStr = obj.optString("skId", null);

                boolean debug = plugin.getConfigManager().isDebugEnabled();
                if (debug) {
                    plugin.getLogger().info("[Quickchat Debug] Deserializando cabeza. Owner: " + owner + ", ID: " + uuidStr + ", ¿Tiene Textura Base64?: " + (texture != null));
                }

                // The debug flag only adds log lines; failures of the XSkull attempt, including
                // linkage errors, lead to the reflective fallback.
                boolean texApplied = false;

                // Intento 1: aplicar la textura base64 con XSkull; si falla, fallback por reflexión conservando el UUID original
                if (texture != null) {
                    try {
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Intentando aplicar textura base64 con XSkull...");
                        XSkull.of(skullMeta).profile(Profileable.detect(texture)).apply();
                        texApplied = true;
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Textura aplicada exitosamente con XSkull.");
                    } catch (Throwable e) {
                        // Capturamos Throwable para incluir Errors (como IncompatibleClassChangeError o NoSuchMethodError)
                        if (debug) plugin.getLogger().info("[Quickchat Debug] XSkull falló (" + e.getMessage() + "). Intentando fallback reflexivo...");
                        try {
                            if (applyCustomSkullTextureReflective(skullMeta, texture, uuidStr, owner)) {
                                texApplied = true;
                                if (debug) plugin.getLogger().info("[Quickchat Debug] Textura aplicada exitosamente con el fallback de reflexión.");
                            } else {
                                plugin.getLogger().warning("[Quickchat] Error al aplicar textura de cabeza con XSkull y reflexión.");
                            }
                        } catch (Throwable err) {
                            plugin.getLogger().warning("[Quickchat] Error crítico en fallback reflexivo: " + err.getMessage());
                        }
                    }
                }

                // Intento 2: Fallback a owner name si no se aplicó ninguna textura
                if (!texApplied && owner != null) {
                    // Tried only when no texture stuck, such as a serialized head that had just an
                    // owner name.
                    try {
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Intentando aplicar cabeza usando owner name: " + owner);
                        XSkull.of(skullMeta).profile(Profileable.detect(owner)).apply();
                    } catch (Throwable ignored) {}
                }
            }

            // getItemMeta returns a copy, so changes take effect only once the meta is set back.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds an authlib GameProfile carrying a "textures" property and writes it into the meta's
     * "profile" field; any failure gives false rather than an exception.
     */
    private boolean applyCustomSkullTextureReflective(SkullMeta skullMeta, String texture, String uuidStr, String owner) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");

            java.util.UUID uuid = null;
            if (uuidStr != null && !uuidStr.isEmpty()) {
                try { uuid = java.util.UUID.fromString(uuidStr); } catch (IllegalArgumentException ignore) {}
            }
            // A stored UUID is reused when it parses; otherwise a random one is generated, and the
            // name defaults to "SkullTexture" when no owner is known.
            if (uuid == null) uuid = java.util.UUID.randomUUID();

            String name = (owner != null && !owner.isEmpty()) ? owner : "SkullTexture";

            // Instantiate GameProfile
            java.lang.reflect.Constructor<?> profileConstructor = gameProfileClass.getConstructor(java.util.UUID.class, String.class);
            Object gameProfile = profileConstructor.newInstance(uuid, name);

            // Get properties map and put textures
            Method getPropertiesMethod = gameProfileClass.getMethod("getProperties");
            Object properties = getPropertiesMethod.invoke(gameProfile);

            Object property;
            // Prefers the three-argument property constructor with a null signature and drops to
            // the two-argument one when that constructor does not exist.
            try {
                java.lang.reflect.Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class, String.class);
                property = propertyConstructor.newInstance("textures", texture, null);
            } catch (NoSuchMethodException e) {
                java.lang.reflect.Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class);
                property = propertyConstructor.newInstance("textures", texture);
            }

            // The properties object is looked up by its runtime class so the multimap put works
            // without compiling against it.
            Method putMethod = properties.getClass().getMethod("put", Object.class, Object.class);
            putMethod.invoke(properties, "textures", property);

            // Set "profile" field recursively on the SkullMeta class
            Field profileField = getFieldRecursive(skullMeta.getClass(), "profile");
            // The field may be declared on a superclass of the runtime meta class, hence the
            // hierarchy search before making it accessible.
            profileField.setAccessible(true);
            profileField.set(skullMeta, gameProfile);

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Tries three lookups: the namespaced key, then the uppercase legacy name, then the legacy
     * name for a modern one. On an old server "sharpness" fails the first two and resolves through
     * "DAMAGE_ALL".
     */
    private Enchantment getEnchantmentByName(String name) {
        try {
            // 1. Try NamespacedKey via reflection
            Class<?> keyClass = Class.forName("org.bukkit.NamespacedKey");
            Method minecraftMethod = keyClass.getMethod("minecraft", String.class);
            Object key = minecraftMethod.invoke(null, name.toLowerCase());
            
            Method getByKeyMethod = Enchantment.class.getMethod("getByKey", keyClass);
            Enchantment e = (Enchantment) getByKeyMethod.invoke(null, key);
            if (e != null) return e;
        } catch (Throwable ignored) {}

        try {
            // 2. Try the name directly
            Enchantment e = Enchantment.getByName(name.toUpperCase());
            if (e != null) return e;
        } catch (Throwable ignored) {}

        // 3. Fallback modern name -> Legacy
        String legacy = getLegacyEnchantName(name.toUpperCase());
        if (legacy != null) {
            try { 
                return Enchantment.getByName(legacy); 
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Maps uppercase modern names to legacy constant names; unlisted names give null, and
     * getEnchantmentByName then returns null.
     */
    private String getLegacyEnchantName(String modern) {
        switch(modern) {
            case "SHARPNESS": return "DAMAGE_ALL";
            case "UNBREAKING": return "DURABILITY";
            case "EFFICIENCY": return "DIG_SPEED";
            case "PROTECTION": return "PROTECTION_ENVIRONMENTAL";
            case "FEATHER_FALLING": return "PROTECTION_FALL";
            case "FIRE_PROTECTION": return "PROTECTION_FIRE";
            case "BLAST_PROTECTION": return "PROTECTION_EXPLOSIONS";
            case "PROJECTILE_PROTECTION": return "PROTECTION_PROJECTILE";
            case "RESPIRATION": return "OXYGEN";
            case "AQUA_AFFINITY": return "WATER_WORKER";
            case "BANE_OF_ARTHROPODS": return "DAMAGE_ARTHROPODS";
            case "SMITE": return "DAMAGE_UNDEAD";
            case "LOOTING": return "LOOT_BONUS_MOBS";
            case "POWER": return "ARROW_DAMAGE";
            case "PUNCH": return "ARROW_KNOCKBACK";
            case "FLAME": return "ARROW_FIRE";
            case "INFINITY": return "ARROW_INFINITE";
            case "LUCK_OF_THE_SEA": return "LUCK";
            case "FORTUNE": return "LOOT_BONUS_BLOCKS";
            case "CURSE_OF_BINDING": return "BINDING_CURSE";
            case "CURSE_OF_VANISHING": return "VANISHING_CURSE";
        }
        return null;
    }


    /**
     * Checks declared fields from the given class up through its superclasses and throws
     * NoSuchFieldException if none declares the name.
     */
    private static Field getFieldRecursive(Class<?> clazz, String name) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in hierarchy of " + clazz.getName());
    }

    private static String getProfileName(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("name");
                return (String) m.invoke(profile);
            } catch (NoSuchMethodException ex) {
                Method m = profile.getClass().getMethod("getName");
                return (String) m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static java.util.UUID getProfileId(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("id");
                return (java.util.UUID) m.invoke(profile);
            } catch (NoSuchMethodException ex) {
                Method m = profile.getClass().getMethod("getId");
                return (java.util.UUID) m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object getProfileProperties(Object profile) {
        if (profile == null) return null;
        try {
            try {
                Method m = profile.getClass().getMethod("properties");
                return m.invoke(profile);
            } catch (NoSuchMethodException ex) {
                Method m = profile.getClass().getMethod("getProperties");
                return m.invoke(profile);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // --- Snapshot holder ---

    private static final class InventorySnapshot {
        /**
         * Immutable holder of cloned stacks; contents holds 36 inventory slots, the ender chest
         * slots, or one item, depending on the flags.
         */
        final String playerName;
        final ItemStack[] contents;
        final ItemStack[] armorContents;
        final ItemStack offHand;
        final boolean isEnderChest;
        final boolean isSingleItem;
        /**
         * Set at construction, on this server, for local and received snapshots alike; both expiry
         * and eviction order use it.
         */
        final long createdAt;

        InventorySnapshot(String playerName, ItemStack[] contents, ItemStack[] armorContents, ItemStack offHand, boolean isEnderChest, boolean isSingleItem) {
            this.playerName = playerName;
            this.contents = contents;
            this.armorContents = armorContents;
            this.offHand = offHand;
            this.isEnderChest = isEnderChest;
            this.isSingleItem = isSingleItem;
            this.createdAt = System.currentTimeMillis();
        }

        /**
         * Defaults isSingleItem to false, for inventory and ender chest snapshots.
         */
        InventorySnapshot(String playerName, ItemStack[] contents, ItemStack[] armorContents, ItemStack offHand, boolean isEnderChest) {
            this(playerName, contents, armorContents, offHand, isEnderChest, false);
        }

        /**
         * True only once more than SNAPSHOT_EXPIRY_MS has passed; openSnapshot and
         * cleanExpiredSnapshots remove such entries.
         */
        boolean isExpired() {
            return (System.currentTimeMillis() - createdAt) > SNAPSHOT_EXPIRY_MS;
        }
    }
}
