/*
 * Holds the whole player file in one in-memory YAML tree that init loads, so reads never touch the
 * disk. Each save method changes a single key under the player's UUID section through set, which
 * then rewrites the full file. Every public method is synchronized, so edits to the tree and file
 * writes never interleave. init must run first, because dataFile and dataConfig stay null until it
 * does. A failed write is only logged, and the change remains in memory.
 */
package net.ixlanor.quickchat.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps all player data in storage/YML/playerdata.yml, one section per player UUID, beside
 * ChatManager's chat_settings.yml. Every change is written at once.
 */
public class YamlStorage implements StorageProvider {
    private final Quickchat plugin;
    private File dataFile;
    private FileConfiguration dataConfig;

    public YamlStorage(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public synchronized void init() {
        File storageDir = new File(plugin.getDataFolder(), "storage/YML");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        dataFile = new File(storageDir, "playerdata.yml");
        // A missing file yields an empty tree, so the first start begins with no players.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    @Override
    public synchronized void close() {
        // Nothing to do: every change is already on disk.
    }

    @Override
    public synchronized PlayerData loadAllPlayerData(UUID uuid) {
        String path = uuid.toString();
        List<UUID> ignored = new ArrayList<>();
        // A missing key gives an empty list, and a malformed entry makes UUID.fromString throw out
        // of this method.
        for (String id : dataConfig.getStringList(path + ".ignored")) {
            ignored.add(UUID.fromString(id));
        }
        // Missing keys read as null or false. The styles list is copied into a new HashSet, so
        // callers that change it leave the tree untouched.
        return new PlayerData(
                dataConfig.getString(path + ".color"),
                new HashSet<>(dataConfig.getStringList(path + ".styles")),
                ignored,
                dataConfig.getBoolean(path + ".chat-disabled"),
                dataConfig.getBoolean(path + ".pms-disabled"),
                dataConfig.getString(path + ".join-message"),
                dataConfig.getString(path + ".leave-message"));
    }

    @Override
    public synchronized void saveJoinMessage(UUID uuid, String theme) {
        set(uuid, "join-message", theme);
    }

    @Override
    public synchronized void saveLeaveMessage(UUID uuid, String theme) {
        set(uuid, "leave-message", theme);
    }

    @Override
    public synchronized void savePlayerColor(UUID uuid, String color) {
        set(uuid, "color", color);
    }

    /**
     * The set is stored as a YAML list, and its order follows the set's iteration.
     */
    @Override
    public synchronized void savePlayerStyles(UUID uuid, Set<String> styles) {
        set(uuid, "styles", new ArrayList<>(styles));
    }

    @Override
    public synchronized void resetPlayerData(UUID uuid) {
        // Setting null removes the key. Color is removed without a save, and the styles call below
        // writes both removals in one save.
        dataConfig.set(uuid + ".color", null);
        set(uuid, "styles", null);
    }

    @Override
    public synchronized void addIgnoredPlayer(UUID uuid, UUID ignored) {
        // The edit goes into a copy that is written back through set. The contains check keeps
        // entries unique and skips the write when nothing changes.
        List<String> list = new ArrayList<>(dataConfig.getStringList(uuid + ".ignored"));
        if (!list.contains(ignored.toString())) {
            list.add(ignored.toString());
            set(uuid, "ignored", list);
        }
    }

    @Override
    public synchronized void removeIgnoredPlayer(UUID uuid, UUID ignored) {
        List<String> list = new ArrayList<>(dataConfig.getStringList(uuid + ".ignored"));
        // remove returns false when the entry is absent, and then no write happens.
        if (list.remove(ignored.toString())) {
            set(uuid, "ignored", list);
        }
    }

    @Override
    public synchronized void saveChatDisabled(UUID uuid, boolean disabled) {
        set(uuid, "chat-disabled", disabled);
    }

    @Override
    public synchronized void savePmsDisabled(UUID uuid, boolean disabled) {
        set(uuid, "pms-disabled", disabled);
    }

    /**
     * The path joins the UUID and key with a dot, so "color" lands under the player's section.
     */
    private void set(UUID uuid, String key, Object value) {
        dataConfig.set(uuid + "." + key, value);
        save();
    }

    private void save() {
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save playerdata.yml", e);
        }
    }
}
