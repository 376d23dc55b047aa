package net.ixlanor.quickchat.redis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.jedis.jedis.DefaultJedisClientConfig;
import net.ixlanor.quickchat.jedis.jedis.HostAndPort;
import net.ixlanor.quickchat.jedis.jedis.Jedis;
import net.ixlanor.quickchat.jedis.jedis.JedisPool;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads redis.yml and, when enabled, connects to Redis: a RedisSubscriber listens on the channel
 * from a thread of its own, every publish goes out on a single sender thread so messages keep
 * their order, and a timer sends this server's player names as a heartbeat. The network player
 * list holds the players of the other servers, keyed by lower-case name.
 */
public class RedisManager {

    private final Quickchat plugin;
    private FileConfiguration config;

    private volatile boolean enabled;
    private volatile String serverId;
    private volatile String channel;
    private boolean showServerTag;
    private String serverTagFormat;
    private boolean crossServerChat;
    private boolean crossServerPm;
    private boolean crossServerStaffChat;
    private boolean crossServerTabComplete;
    private int heartbeatInterval;

    private volatile JedisPool pool;
    private volatile RedisSubscriber subscriber;
    /**
     * The thread that should be subscribed. A subscriber thread that is no longer this one stops.
     */
    private volatile Thread subscriberThread;
    private ExecutorService publisher;
    private FoliaUtils.WrappedTask heartbeatTask;

    /**
     * Lower-case player name to the id of the server the player is on. Only other servers' players
     * are kept, because RedisSubscriber drops this server's own messages.
     */
    private final Map<String, String> networkPlayers = new ConcurrentHashMap<>();
    /**
     * Server id to the timestamp of its last heartbeat, in milliseconds from the sender's clock.
     */
    private final Map<String, Long> serverHeartbeats = new ConcurrentHashMap<>();

    public RedisManager(Quickchat plugin) {
        this.plugin = plugin;
    }

    public void init() {
        loadConfig();
        if (!enabled) return;

        String host = config.getString("host", "127.0.0.1");
        int port = config.getInt("port", 6379);
        String password = config.getString("password", "");
        // An empty password means the server has no AUTH.
        if (password != null && password.isEmpty()) password = null;

        try {
            pool = new JedisPool(new HostAndPort(host, port),
                    DefaultJedisClientConfig.builder().password(password).timeoutMillis(5000).build());
            try (Jedis jedis = pool.getResource()) {
                jedis.ping();
            }
        } catch (Exception e) {
            // A failed connection leaves Redis off, so everything stays local.
            plugin.getLogger().severe("[Redis] Could not connect to " + host + ":" + port + ": " + e.getMessage());
            if (pool != null) {
                pool.close();
                pool = null;
            }
            enabled = false;
            return;
        }

        publisher = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Quickchat-Redis-Publisher");
            thread.setDaemon(true);
            return thread;
        });

        Thread thread = new Thread(this::subscribeLoop, "Quickchat-Redis-Subscriber");
        thread.setDaemon(true);
        subscriberThread = thread;
        thread.start();

        // Sent at once so the other servers learn this one without waiting a full interval.
        long periodTicks = heartbeatInterval * 20L;
        heartbeatTask = FoliaUtils.runTaskTimerAsync(plugin, this::heartbeat, 0L, periodTicks);

        plugin.getLogger().info("[Redis] Connected to " + host + ":" + port + " as server '" + serverId
                + "' on channel '" + channel + "'.");
    }

    private void loadConfig() {
        File configFile = new File(plugin.getDataFolder(), "redis.yml");
        if (!configFile.exists()) {
            plugin.saveResource("redis.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);

        enabled = config.getBoolean("enabled", false);
        serverId = config.getString("server-id", "server-1");
        channel = config.getString("channel", "quickchat");
        showServerTag = config.getBoolean("show-server-tag", true);
        serverTagFormat = config.getString("server-tag-format", "&8[&7{server}&8] ");
        crossServerChat = config.getBoolean("cross-server.chat", true);
        crossServerPm = config.getBoolean("cross-server.private-messages", true);
        crossServerStaffChat = config.getBoolean("cross-server.staff-chat", true);
        crossServerTabComplete = config.getBoolean("cross-server.tab-complete", true);
        heartbeatInterval = Math.max(1, config.getInt("heartbeat-interval", 10));
    }

    /**
     * Runs on the subscriber thread. subscribe blocks until unsubscribe is called or the
     * connection drops; after a drop it waits a few seconds and subscribes again.
     */
    private void subscribeLoop() {
        JedisPool jedisPool = pool;
        String subscribeChannel = channel;
        while (subscriberThread == Thread.currentThread()) {
            RedisSubscriber sub = new RedisSubscriber(plugin, this, serverId) {
                @Override
                public void onSubscribe(String channel, int subscribedChannels) {
                    // stop() may have run before the subscription was confirmed.
                    if (subscriberThread != Thread.currentThread()) unsubscribe();
                }
            };
            subscriber = sub;
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.subscribe(sub, subscribeChannel);
            } catch (Exception e) {
                if (subscriberThread != Thread.currentThread()) break;
                plugin.getLogger().warning("[Redis] Subscription lost, retrying in 5 seconds: " + e.getMessage());
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    private void heartbeat() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        publish(RedisMessageData.heartbeat(serverId, names.toArray(new String[0])));

        // Drops the servers that stopped sending heartbeats, and with them their players.
        long cutoff = System.currentTimeMillis() - heartbeatInterval * 3000L;
        serverHeartbeats.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        networkPlayers.values().removeIf(server -> !serverHeartbeats.containsKey(server));
    }

    public void reload() {
        stop();
        init();
    }

    public void shutdown() {
        stop();
        networkPlayers.clear();
        serverHeartbeats.clear();
    }

    private void stop() {
        enabled = false;
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        RedisSubscriber sub = subscriber;
        if (sub != null) {
            try {
                if (sub.isSubscribed()) sub.unsubscribe();
            } catch (Exception ignored) {
            }
            subscriber = null;
        }
        Thread thread = subscriberThread;
        subscriberThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000L);
            } catch (InterruptedException ignored) {
            }
        }
        if (publisher != null) {
            publisher.shutdown();
            try {
                // Lets the messages already queued go out before the pool closes.
                publisher.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            publisher = null;
        }
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    /**
     * Sends the message on the publisher thread. Does nothing while Redis is off.
     */
    private void publish(RedisMessageData data) {
        ExecutorService executor = publisher;
        JedisPool jedisPool = pool;
        if (!enabled || executor == null || jedisPool == null) return;
        String json = data.toJson();
        String targetChannel = channel;
        try {
            executor.execute(() -> {
                try (Jedis jedis = jedisPool.getResource()) {
                    jedis.publish(targetChannel, json);
                } catch (Exception e) {
                    plugin.getLogger().warning("[Redis] Could not publish " + data.getType() + ": " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Redis is shutting down.
        }
    }

    public void publishPrivateMessage(String senderName, String senderUuid, String targetName, String message) {
        publish(RedisMessageData.privateMessage(serverId, senderName, senderUuid, targetName, message));
    }

    public void publishStaffChat(String senderName, String senderUuid, String formattedMessage) {
        publish(RedisMessageData.staffChat(serverId, senderName, senderUuid, formattedMessage));
    }

    public void publishPublicChat(String senderName, String senderUuid, String formattedMessage, String rawMessage) {
        publish(RedisMessageData.publicChat(serverId, senderName, senderUuid, formattedMessage, rawMessage));
    }

    /**
     * Other servers drop this server's own messages, so the broadcast is also shown here, as
     * clear chat and staff chat do.
     */
    public void publishBroadcast(String formattedMessage) {
        Bukkit.broadcastMessage(ColorUtils.colorize(formattedMessage));
        publish(RedisMessageData.broadcast(serverId, formattedMessage));
    }

    public void publishSnapshot(String snapshotId, String playerName, boolean enderChest, String serializedItems) {
        publish(RedisMessageData.snapshot(serverId, snapshotId, playerName, enderChest, serializedItems));
    }

    public void publishClearChat() {
        publish(RedisMessageData.clearChat(serverId));
    }

    public void publishPlayerSettings(String playerUuid, boolean chatDisabled, boolean pmsDisabled) {
        publish(RedisMessageData.playerSettings(serverId, playerUuid, chatDisabled, pmsDisabled));
    }

    public void publishPlayerJoin(String playerName, String formattedMessage) {
        publish(RedisMessageData.playerJoin(serverId, playerName, formattedMessage));
    }

    public void publishPlayerQuit(String playerName, String formattedMessage) {
        publish(RedisMessageData.playerQuit(serverId, playerName, formattedMessage));
    }

    public void addNetworkPlayer(String playerName, String server) {
        networkPlayers.put(playerName.toLowerCase(), server);
        // A server heard from only by a join counts as alive until its heartbeats take over.
        serverHeartbeats.putIfAbsent(server, System.currentTimeMillis());
    }

    public void removeNetworkPlayer(String playerName) {
        networkPlayers.remove(playerName.toLowerCase());
    }

    /**
     * Replaces the player list of one server with the names from its heartbeat.
     */
    public void updateServerPlayers(String server, String[] players, long timestamp) {
        serverHeartbeats.put(server, timestamp);
        Set<String> names = new HashSet<>();
        for (String name : players) {
            names.add(name.toLowerCase());
        }
        networkPlayers.entrySet().removeIf(entry -> entry.getValue().equals(server) && !names.contains(entry.getKey()));
        for (String name : names) {
            networkPlayers.put(name, server);
        }
    }

    public boolean isPlayerOnlineNetwork(String playerName) {
        return networkPlayers.containsKey(playerName.toLowerCase());
    }

    public String getPlayerServer(String playerName) {
        return networkPlayers.get(playerName.toLowerCase());
    }

    /**
     * Lower-case names of the players on the other servers.
     */
    public Collection<String> getNetworkPlayerNames() {
        return new ArrayList<>(networkPlayers.keySet());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerId() {
        return serverId;
    }

    public FileConfiguration getRedisConfig() {
        return config;
    }

    public boolean isShowServerTag() {
        return showServerTag;
    }

    public String getServerTagFormat() {
        return serverTagFormat;
    }

    public boolean isCrossServerChat() {
        return crossServerChat;
    }

    public boolean isCrossServerPm() {
        return crossServerPm;
    }

    public boolean isCrossServerStaffChat() {
        return crossServerStaffChat;
    }

    public boolean isCrossServerTabComplete() {
        return crossServerTabComplete;
    }
}
