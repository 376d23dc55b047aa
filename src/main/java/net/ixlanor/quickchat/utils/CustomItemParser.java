/*
 * Turns configured item strings into ItemStacks and reads or writes optional item metadata, using
 * reflection so the class loads whether or not the item plugins or newer ItemMeta methods exist.
 * parseItem sends a prefixed string to the Nexo, ItemsAdder or Oraxen resolver and falls back to
 * vanilla material matching, while the getNexoId, getItemsAdderId and getOraxenId methods do the
 * reverse lookup from a stack to an id. Each feature check stores a tri-state Boolean, and each
 * reflected Method is looked up on first use and then reused, all held in static fields shared by
 * every caller. resetCache clears every one of these fields so the next call probes again.
 */
package net.ixlanor.quickchat.utils;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;

import net.ixlanor.quickchat.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds no instance state; every member is static.
 */
public class CustomItemParser {
    /**
     * null means not yet probed; true or false is the cached answer until resetCache. volatile
     * makes a probed answer visible to other threads.
     */
    private static volatile Boolean nexoAvailable = null;
    private static volatile Boolean itemsAdderAvailable = null;
    private static volatile Boolean oraxenAvailable = null;
    /**
     * True only when ItemMeta exposes setItemModel taking a NamespacedKey.
     */
    private static volatile Boolean itemModelSupported = null;
    private static volatile Boolean customModelDataSupported = null;


    /**
     * Reflected Nexo API methods, filled lazily by resolveNexoItem and getNexoId; null means not
     * yet looked up.
     */
    private static Method nexoItemFromId = null;
    private static Method nexoBuild = null;
    private static Method nexoIdFromItem = null;

    /**
     * Reflected ItemsAdder CustomStack methods, filled lazily by resolveItemsAdderItem and
     * getItemsAdderId.
     */
    private static Method iaGetInstance = null;
    private static Method iaGetItemStack = null;
    private static Method iaByItemStack = null;
    private static Method iaGetNamespacedID = null;

    /**
     * Reflected Oraxen API methods, filled lazily by resolveOraxenItem and getOraxenId.
     */
    private static Method oraxenGetItemById = null;
    private static Method oraxenBuild = null;
    private static Method oraxenGetIdByItem = null;

    /**
     * The three custom-model-data methods below are filled together by isCustomModelDataSupported,
     * while the item-model getters are filled by getItemModel.
     */
    private static Method setItemModelMethod = null;
    private static Method hasItemModelMethod = null;
    private static Method getItemModelMethod = null;
    private static Method hasCustomModelDataMethod = null;
    private static Method getCustomModelDataMethod = null;
    private static Method setCustomModelDataMethod = null;

    /**
     * The direct unbreakable accessors are tried first; spigotMethod is shared by isUnbreakable
     * and setUnbreakable for the fallback route.
     */
    private static Method isUnbreakableMethod = null;
    private static Method setUnbreakableMethod = null;
    private static Method spigotMethod = null;
    private static Method spigotIsUnbreakableMethod = null;
    private static Method spigotSetUnbreakableMethod = null;

    /**
     * Parses an item string and returns the appropriate ItemStack.
     *
     * Supported formats:
     *   nexo:item_id
     *   itemsadder:namespace:item_id
     *   oraxen:item_id
     *   minecraft item names (e.g., APPLE, DIAMOND_SWORD, etc.)
     *
     * @param itemString The item identifier string
     * @return ItemStack of the resolved item, or null if not found
     */
    public static ItemStack parseItem(String itemString) {
        // Null or empty input returns null before any resolver runs; a string of only spaces gets
        // past this check and is trimmed to empty for the vanilla lookup.
        if (itemString == null || itemString.isEmpty()) {
            return null;
        }
        // Trimming first keeps leading spaces from hiding a prefix.
        String trimmed = itemString.trim();
        // The prefix match ignores case, so "NEXO:ruby" and "nexo:ruby" both pass "ruby" to Nexo
        // after the five-character prefix is cut.
        if (trimmed.toLowerCase().startsWith("nexo:")) {
            ItemStack result = resolveNexoItem(trimmed.substring(5));
            if (result != null) return result;
        } else if (trimmed.toLowerCase().startsWith("itemsadder:")) {
            // Cutting the 11-character prefix keeps the rest whole, so "itemsadder:myns:ruby"
            // passes "myns:ruby" as the namespaced id.
            ItemStack result = resolveItemsAdderItem(trimmed.substring(11));
            if (result != null) return result;
        } else if (trimmed.toLowerCase().startsWith("oraxen:")) {
            ItemStack result = resolveOraxenItem(trimmed.substring(7));
            if (result != null) return result;
        }
        // Reached when no prefix matched or the plugin lookup gave null; the whole trimmed string,
        // prefix included, is then tried as a vanilla name.
        return resolveVanillaItem(trimmed);
    }

    /**
     * Applies an item-model to the given ItemMeta.
     * @param meta The ItemMeta to modify
     * @param itemModel The item-model string (e.g., "namespace:model_name")
     */
    public static void applyItemModel(ItemMeta meta, String itemModel) {
        // Null meta or a null or empty model leaves the meta untouched.
        if (meta == null || itemModel == null || itemModel.isEmpty()) return;
        // On servers without setItemModel the call silently does nothing.
        if (!isItemModelSupported()) return;
        try {
            String namespace;
            String key;
            int colonIndex = itemModel.indexOf(':');
            // Using greater than zero means a leading colon is not read as an empty namespace:
            // "custom:ruby" gives namespace custom and key ruby, while "ruby" gives minecraft and
            // ruby, and ":ruby" gives minecraft and ":ruby".
            if (colonIndex > 0) {
                namespace = itemModel.substring(0, colonIndex);
                key = itemModel.substring(colonIndex + 1);
            } else {
                namespace = "minecraft";
                key = itemModel;
            }
            // NamespacedKey is loaded and built by reflection; a namespace or key it rejects shows
            // up as an exception caught below.
            Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
            Object namespacedKey = namespacedKeyClass.getConstructor(String.class, String.class).newInstance(namespace, key);
            if (setItemModelMethod == null) {
                setItemModelMethod = ItemMeta.class.getMethod("setItemModel", namespacedKeyClass);
            }
            setItemModelMethod.invoke(meta, namespacedKey);
        } catch (Exception e) {
            // Failures are logged at FINE only, so they stay out of normal server logs.
            Bukkit.getLogger().log(Level.FINE, "[Quickchat] Could not apply item-model '" + itemModel + "': " + e.getMessage());
        }
    }

    /**
     * A plugin counts only if it is both registered and enabled; any exception from the plugin
     * manager counts as unavailable.
     */
    public static boolean isPluginAvailable(String pluginName) {
        try {
            return Bukkit.getPluginManager().getPlugin(pluginName) != null &&
                   Bukkit.getPluginManager().isPluginEnabled(pluginName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forces every availability check and method lookup to run again on next use, for instance
     * once plugins have changed state since the last probe.
     */
    public static void resetCache() {
        nexoAvailable = null;
        itemsAdderAvailable = null;
        oraxenAvailable = null;
        itemModelSupported = null;
        customModelDataSupported = null;
        nexoItemFromId = null;
        nexoBuild = null;
        nexoIdFromItem = null;
        iaGetInstance = null;
        iaGetItemStack = null;
        iaByItemStack = null;
        iaGetNamespacedID = null;
        oraxenGetItemById = null;
        oraxenBuild = null;
        oraxenGetIdByItem = null;
        setItemModelMethod = null;
        hasItemModelMethod = null;
        getItemModelMethod = null;
        hasCustomModelDataMethod = null;
        getCustomModelDataMethod = null;
        setCustomModelDataMethod = null;
        isUnbreakableMethod = null;
        setUnbreakableMethod = null;
        spigotMethod = null;
        spigotIsUnbreakableMethod = null;
        spigotSetUnbreakableMethod = null;
    }


    /**
     * Needs both the API class on the classpath and the Nexo plugin enabled. The answer is cached,
     * so a plugin that enables after the first probe is missed until resetCache.
     */
    private static boolean isNexoAvailable() {
        if (nexoAvailable == null) {
            try {
                Class.forName("com.nexomc.nexo.api.NexoItems");
                nexoAvailable = isPluginAvailable("Nexo");
            } catch (ClassNotFoundException e) {
                nexoAvailable = false;
            }
        }
        return nexoAvailable;
    }

    private static ItemStack resolveNexoItem(String itemId) {
        if (!isNexoAvailable()) return null;
        try {
            // The class is loaded on each call, but itemFromId is looked up only once.
            Class<?> nexoItemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
            if (nexoItemFromId == null) {
                nexoItemFromId = nexoItemsClass.getMethod("itemFromId", String.class);
            }
            // A static call by id; null means an unknown id, and returning null lets parseItem
            // fall back to the vanilla lookup.
            Object builder = nexoItemFromId.invoke(null, itemId);
            if (builder == null) return null;

            if (nexoBuild == null) {
                // build is looked up on the builder's runtime class and then reused for later
                // builders.
                nexoBuild = builder.getClass().getMethod("build");
            }
            Object result = nexoBuild.invoke(builder);
            // A build result that is not an ItemStack counts as not found.
            if (result instanceof ItemStack) {
                return (ItemStack) result;
            }
            return null;
        } catch (Exception e) {
            // Reflection failures are logged at WARNING and reported as not found, so parseItem
            // still tries the vanilla lookup.
            Bukkit.getLogger().log(Level.WARNING, "[Quickchat] Failed to resolve Nexo item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Same rule as for Nexo: the CustomStack class must load and the ItemsAdder plugin must be
     * enabled, and the answer is cached.
     */
    private static boolean isItemsAdderAvailable() {
        if (itemsAdderAvailable == null) {
            try {
                Class.forName("dev.lone.itemsadder.api.CustomStack");
                itemsAdderAvailable = isPluginAvailable("ItemsAdder");
            } catch (ClassNotFoundException e) {
                itemsAdderAvailable = false;
            }
        }
        return itemsAdderAvailable;
    }

    private static ItemStack resolveItemsAdderItem(String itemId) {
        if (!isItemsAdderAvailable()) return null;
        try {
            Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            if (iaGetInstance == null) {
                iaGetInstance = customStackClass.getMethod("getInstance", String.class);
            }
            // getInstance is static and takes the namespaced id; null means no such item.
            Object customStack = iaGetInstance.invoke(null, itemId);
            if (customStack == null) return null;

            if (iaGetItemStack == null) {
                iaGetItemStack = customStackClass.getMethod("getItemStack");
            }
            // getItemStack is looked up on CustomStack itself, not on the runtime class of the
            // returned instance.
            Object result = iaGetItemStack.invoke(customStack);
            if (result instanceof ItemStack) {
                return (ItemStack) result;
            }
            return null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[Quickchat] Failed to resolve ItemsAdder item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }


    /**
     * Same rule as for Nexo: the OraxenItems class must load and the Oraxen plugin must be
     * enabled.
     */
    private static boolean isOraxenAvailable() {
        if (oraxenAvailable == null) {
            try {
                Class.forName("io.th_group.oraxen.api.OraxenItems");
                oraxenAvailable = isPluginAvailable("Oraxen");
            } catch (ClassNotFoundException e) {
                oraxenAvailable = false;
            }
        }
        return oraxenAvailable;
    }

    private static ItemStack resolveOraxenItem(String itemId) {
        if (!isOraxenAvailable()) return null;
        try {
            Class<?> oraxenItemsClass = Class.forName("io.th_group.oraxen.api.OraxenItems");
            if (oraxenGetItemById == null) {
                oraxenGetItemById = oraxenItemsClass.getMethod("getItemById", String.class);
            }
            // Like Nexo, Oraxen returns a builder by id, and build on that builder gives the
            // stack.
            Object builder = oraxenGetItemById.invoke(null, itemId);
            if (builder == null) return null;

            if (oraxenBuild == null) {
                oraxenBuild = builder.getClass().getMethod("build");
            }
            Object result = oraxenBuild.invoke(builder);
            if (result instanceof ItemStack) {
                return (ItemStack) result;
            }
            return null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "[Quickchat] Failed to resolve Oraxen item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * XMaterial is tried first; if it finds nothing or throws anything, Errors included, Bukkit's
     * Material.matchMaterial gets the same name. Null means neither matched.
     */
    private static ItemStack resolveVanillaItem(String itemName) {
        try {
            Optional<XMaterial> opt = XMaterial.matchXMaterial(itemName);
            if (opt.isPresent()) {
                ItemStack item = opt.get().parseItem();
                // A matched material whose parseItem gives null still falls through to the Bukkit
                // lookup.
                if (item != null) return item;
            }
        } catch (Throwable ignored) {
            // Fallback to Bukkit matching
        }
        try {
            Material mat = Material.matchMaterial(itemName);
            if (mat != null) {
                // A new stack with the default amount of one.
                return new ItemStack(mat);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Only probes for setItemModel without keeping the Method; applyItemModel looks it up and
     * stores it on its own.
     */
    private static boolean isItemModelSupported() {
        if (itemModelSupported == null) {
            try {
                Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
                ItemMeta.class.getMethod("setItemModel", namespacedKeyClass);
                itemModelSupported = true;
            } catch (Exception e) {
                itemModelSupported = false;
            }
        }
        return itemModelSupported;
    }

    /**
     * Reads the item-model string from an ItemMeta, if set.
     * @return the model key string, or null if not supported/not set
     */
    public static String getItemModel(ItemMeta meta) {
        if (meta == null || !isItemModelSupported()) return null;
        try {
            if (hasItemModelMethod == null) {
                hasItemModelMethod = ItemMeta.class.getMethod("hasItemModel");
            }
            if (getItemModelMethod == null) {
                getItemModelMethod = ItemMeta.class.getMethod("getItemModel");
            }
            // hasItemModel is checked first, so null means no model is set rather than a default.
            if (!(boolean) hasItemModelMethod.invoke(meta)) return null;
            Object key = getItemModelMethod.invoke(meta);
            // Returns the key's string form, not the NamespacedKey object, so callers need no
            // reflection.
            return key != null ? key.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Support needs hasCustomModelData, getCustomModelData and a setter. The setter is looked up
     * with an Integer parameter first, then with int; if either getter or both setters are
     * missing, support is false.
     */
    private static boolean isCustomModelDataSupported() {
        if (customModelDataSupported == null) {
            try {
                hasCustomModelDataMethod = ItemMeta.class.getMethod("hasCustomModelData");
                getCustomModelDataMethod = ItemMeta.class.getMethod("getCustomModelData");
                try {
                    setCustomModelDataMethod = ItemMeta.class.getMethod("setCustomModelData", Integer.class);
                } catch (NoSuchMethodException e) {
                    setCustomModelDataMethod = ItemMeta.class.getMethod("setCustomModelData", int.class);
                }
                customModelDataSupported = true;
            } catch (Throwable e) {
                customModelDataSupported = false;
            }
        }
        return customModelDataSupported;
    }

    /**
     * Reads the custom-model-data integer from an ItemMeta, if set.
     * @return the custom model data value, or null if not supported/not set
     */
    public static Integer getCustomModelData(ItemMeta meta) {
        if (meta == null || !isCustomModelDataSupported()) return null;
        try {
            // Checking hasCustomModelData first makes null mean not set rather than a value the
            // getter might return.
            if (!(boolean) hasCustomModelDataMethod.invoke(meta)) return null;
            return (Integer) getCustomModelDataMethod.invoke(meta);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sets the custom-model-data value on an ItemMeta.
     */
    public static void setCustomModelData(ItemMeta meta, int value) {
        // Does nothing when custom model data is unsupported or meta is null.
        if (meta == null || !isCustomModelDataSupported() || setCustomModelDataMethod == null) return;
        try {
            // The int is boxed for invoke, and reflection unboxes it again when the setter takes
            // int, so either setter found above works. Failures are dropped.
            setCustomModelDataMethod.invoke(meta, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Tries to identify which Nexo item ID an ItemStack represents.
     * Uses Nexo API's NexoItems.idFromItem() if the plugin is available.
     * @param itemStack The ItemStack to identify
     * @return The Nexo item ID, or null if not a Nexo item
     */
    public static String getNexoId(ItemStack itemStack) {
        // Null stacks and servers without Nexo give null without any reflection.
        if (itemStack == null || !isNexoAvailable()) return null;
        try {
            if (nexoIdFromItem == null) {
                Class<?> nexoItemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
                nexoIdFromItem = nexoItemsClass.getMethod("idFromItem", ItemStack.class);
            }
            // Only a String result is returned as an id; anything else, including null, means not
            // a Nexo item.
            Object result = nexoIdFromItem.invoke(null, itemStack);
            return result instanceof String ? (String) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries to identify which ItemsAdder item ID an ItemStack represents.
     * @return the namespaced ID, or null
     */
    public static String getItemsAdderId(ItemStack itemStack) {
        if (itemStack == null || !isItemsAdderAvailable()) return null;
        try {
            if (iaByItemStack == null) {
                Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
                iaByItemStack = customStackClass.getMethod("byItemStack", ItemStack.class);
            }
            // byItemStack returns null for a stack that is not an ItemsAdder item.
            Object customStack = iaByItemStack.invoke(null, itemStack);
            if (customStack == null) return null;
            if (iaGetNamespacedID == null) {
                // getNamespacedID is looked up on the instance's runtime class and cached for
                // later calls.
                iaGetNamespacedID = customStack.getClass().getMethod("getNamespacedID");
            }
            Object result = iaGetNamespacedID.invoke(customStack);
            return result instanceof String ? (String) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries to identify which Oraxen item ID an ItemStack represents.
     * @return The Oraxen item ID, or null if not an Oraxen item
     */
    public static String getOraxenId(ItemStack itemStack) {
        if (itemStack == null || !isOraxenAvailable()) return null;
        try {
            if (oraxenGetIdByItem == null) {
                Class<?> oraxenItemsClass = Class.forName("io.th_group.oraxen.api.OraxenItems");
                oraxenGetIdByItem = oraxenItemsClass.getMethod("getIdByItem", ItemStack.class);
            }
            // Only a String result is taken as the Oraxen id.
            Object result = oraxenGetIdByItem.invoke(null, itemStack);
            return result instanceof String ? (String) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks whether an ItemMeta has the "unbreakable" flag set.
     * Falls back to the spigot() accessor via reflection.
     * Returns false if the API is not available.
     */
    public static boolean isUnbreakable(ItemMeta meta) {
        // A null meta is reported as breakable.
        if (meta == null) return false;
        try {
            if (isUnbreakableMethod == null) {
                // Looked up on the meta's runtime class the first time and reused after that.
                isUnbreakableMethod = meta.getClass().getMethod("isUnbreakable");
            }
            // If the direct accessor is missing or throws, control falls through to the spigot()
            // route below.
            return (boolean) isUnbreakableMethod.invoke(meta);
        } catch (Throwable ignored) {}
        try {
            if (spigotMethod == null) {
                spigotMethod = meta.getClass().getMethod("spigot");
            }
            Object spigot = spigotMethod.invoke(meta);
            // A null spigot() accessor gives false.
            if (spigot == null) return false;
            if (spigotIsUnbreakableMethod == null) {
                spigotIsUnbreakableMethod = spigot.getClass().getMethod("isUnbreakable");
            }
            return (boolean) spigotIsUnbreakableMethod.invoke(spigot);
        } catch (Throwable ignored) {}
        // Both routes failed, so the item is reported as not unbreakable.
        return false;
    }

    /**
     * Sets the "unbreakable" flag on an ItemMeta.
     * Falls back to the spigot() accessor via reflection.
     * Silently ignored if the API is not available.
     */
    public static void setUnbreakable(ItemMeta meta, boolean unbreakable) {
        if (meta == null) return;
        try {
            if (setUnbreakableMethod == null) {
                setUnbreakableMethod = meta.getClass().getMethod("setUnbreakable", boolean.class);
            }
            setUnbreakableMethod.invoke(meta, unbreakable);
            // Returning here keeps the spigot() route from also running after the direct setter
            // succeeded.
            return;
        } catch (Throwable ignored) {}
        try {
            if (spigotMethod == null) {
                // Same shared spigot() Method that isUnbreakable may already have cached.
                spigotMethod = meta.getClass().getMethod("spigot");
            }
            Object spigot = spigotMethod.invoke(meta);
            // A null spigot() accessor leaves the flag unchanged.
            if (spigot == null) return;
            if (spigotSetUnbreakableMethod == null) {
                spigotSetUnbreakableMethod = spigot.getClass().getMethod("setUnbreakable", boolean.class);
            }
            spigotSetUnbreakableMethod.invoke(spigot, unbreakable);
        } catch (Throwable ignored) {}
    }
}
