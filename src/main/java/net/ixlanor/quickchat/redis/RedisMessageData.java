/*
 * Builds and parses the JSON messages that servers exchange over Redis for cross-server chat:
 * private messages, join and quit notices, heartbeats, staff and public chat, broadcasts, item
 * snapshots, chat clears and player settings. A sender builds an instance with one static factory
 * per message kind and calls toJson. A receiver calls fromJson to get an instance back and reads
 * it through the getters. Both directions switch on the same short type code and use the same
 * short JSON keys, so a field added to one switch must be added to the other.
 */
package net.ixlanor.quickchat.redis;

import net.ixlanor.quickchat.json.JSONArray;
import net.ixlanor.quickchat.json.JSONObject;

public final class RedisMessageData {

    /**
     * Each code is sent as the "t" value. toJson and fromJson switch on it, and fromJson returns
     * null for any code not listed here.
     */
    public static final String TYPE_PM = "PM";
    public static final String TYPE_JOIN = "JOIN";
    public static final String TYPE_QUIT = "QUIT";
    public static final String TYPE_HEARTBEAT = "HB";
    public static final String TYPE_STAFFCHAT = "SC";
    public static final String TYPE_PUBLIC_CHAT = "PC";
    public static final String TYPE_BROADCAST = "BC";
    public static final String TYPE_SNAPSHOT = "SN";
    public static final String TYPE_CLEAR_CHAT = "CC";
    public static final String TYPE_PLAYER_SETTINGS = "PS";

    /**
     * type and serverId are fixed by the constructor. The other fields are filled only by the
     * matching factory or by fromJson; a field the type does not use stays null, false or zero.
     */
    private final String type;
    private final String serverId;
    private String senderName;
    private String senderUuid;
    private String targetName;
    private String message;
    private String playerName;
    private String[] players;
    private long timestamp;
    private String formattedMessage;
    private String rawMessage;
    private String snapshotId;
    private boolean enderChest;
    private String serializedItems;
    private boolean chatDisabled;
    private boolean pmsDisabled;

    /**
     * The constructor is private, so instances come only from the factories or from fromJson.
     */
    private RedisMessageData(String type, String serverId) {
        this.type = type;
        this.serverId = serverId;
    }

    public static RedisMessageData privateMessage(String serverId, String senderName, String senderUuid,
                                                   String targetName, String message) {
        RedisMessageData data = new RedisMessageData(TYPE_PM, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.targetName = targetName;
        data.message = message;
        return data;
    }

    public static RedisMessageData playerJoin(String serverId, String playerName, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_JOIN, serverId);
        data.playerName = playerName;
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData playerQuit(String serverId, String playerName, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_QUIT, serverId);
        data.playerName = playerName;
        data.formattedMessage = formattedMessage;
        return data;
    }

    /**
     * The timestamp comes from the sending server's clock at the moment the heartbeat is built.
     */
    public static RedisMessageData heartbeat(String serverId, String[] players) {
        RedisMessageData data = new RedisMessageData(TYPE_HEARTBEAT, serverId);
        data.players = players;
        data.timestamp = System.currentTimeMillis();
        return data;
    }

    public static RedisMessageData staffChat(String serverId, String senderName, String senderUuid, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_STAFFCHAT, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData publicChat(String serverId, String senderName, String senderUuid, String formattedMessage, String rawMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_PUBLIC_CHAT, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.formattedMessage = formattedMessage;
        data.rawMessage = rawMessage;
        return data;
    }

    public static final RedisMessageData broadcast(String serverId, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_BROADCAST, serverId);
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData snapshot(String serverId, String snapshotId, String playerName, boolean enderChest, String serializedItems) {
        RedisMessageData data = new RedisMessageData(TYPE_SNAPSHOT, serverId);
        data.snapshotId = snapshotId;
        data.playerName = playerName;
        data.enderChest = enderChest;
        data.serializedItems = serializedItems;
        return data;
    }

    /**
     * A clear-chat message carries only its type and server id; toJson has no branch for it, so it
     * serializes to just the "t" and "s" keys.
     */
    public static RedisMessageData clearChat(String serverId) {
        return new RedisMessageData(TYPE_CLEAR_CHAT, serverId);
    }

    /**
     * The player's UUID is stored in the senderUuid field and sent under the "su" key, so
     * receivers read it back with getSenderUuid.
     */
    public static RedisMessageData playerSettings(String serverId, String playerUuid, boolean chatDisabled, boolean pmsDisabled) {
        RedisMessageData data = new RedisMessageData(TYPE_PLAYER_SETTINGS, serverId);
        data.senderUuid = playerUuid;
        data.chatDisabled = chatDisabled;
        data.pmsDisabled = pmsDisabled;
        return data;
    }

    public String getFormattedMessage() { return formattedMessage; }
    public String getRawMessage() { return rawMessage; }

    public String getSnapshotId() { return snapshotId; }
    public boolean isEnderChest() { return enderChest; }
    public String getSerializedItems() { return serializedItems; }

    public boolean isChatDisabled() { return chatDisabled; }
    public boolean isPmsDisabled() { return pmsDisabled; }

    /**
     * Optional fields such as "su", "fm" on join and quit, and "rm" are written only when
     * non-null. For example, a join with a null formatted message produces only "t", "s" and "p",
     * and fromJson reads it back as a null formatted message.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("t", type);
        json.put("s", serverId);

        switch (type) {
            case TYPE_PM:
                json.put("sn", senderName);
                if (senderUuid != null) {
                    json.put("su", senderUuid);
                }
                json.put("tn", targetName);
                json.put("m", message);
                break;
            case TYPE_JOIN:
            case TYPE_QUIT:
                json.put("p", playerName);
                if (formattedMessage != null) {
                    json.put("fm", formattedMessage);
                }
                break;
            case TYPE_HEARTBEAT:
                // A null player list is sent as an empty array, so the receiver's
                // getJSONArray("ps") still finds an array under that key.
                json.put("ps", players != null ? players : new String[0]);
                json.put("ts", timestamp);
                break;
            case TYPE_STAFFCHAT:
                json.put("sn", senderName);
                if (senderUuid != null) {
                    json.put("su", senderUuid);
                }
                json.put("fm", formattedMessage);
                break;
            case TYPE_PUBLIC_CHAT:
                json.put("sn", senderName);
                if (senderUuid != null) {
                    json.put("su", senderUuid);
                }
                json.put("fm", formattedMessage);
                if (rawMessage != null) {
                    json.put("rm", rawMessage);
                }
                break;
            case TYPE_BROADCAST:
                json.put("fm", formattedMessage);
                break;
            case TYPE_SNAPSHOT:
                json.put("id", snapshotId);
                json.put("p", playerName);
                json.put("ec", enderChest);
                json.put("items", serializedItems);
                break;
            case TYPE_PLAYER_SETTINGS:
                if (senderUuid != null) {
                    json.put("su", senderUuid);
                }
                json.put("cd", chatDisabled);
                json.put("pd", pmsDisabled);
                break;
        }
        return json.toString();
    }

    /**
     * Required keys are read with the strict getters and optional ones with opt defaults. Any
     * exception thrown while parsing or reading, such as bad JSON or a missing required key, is
     * caught and turned into a null return. An unknown type code also returns null, so every
     * caller must check for null.
     */
    public static RedisMessageData fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String type = obj.getString("t");
            String serverId = obj.getString("s");

            RedisMessageData data = new RedisMessageData(type, serverId);

            switch (type) {
                case TYPE_PM:
                    data.senderName = obj.getString("sn");
                    data.senderUuid = obj.optString("su", null);
                    data.targetName = obj.getString("tn");
                    data.message = obj.getString("m");
                    break;
                case TYPE_JOIN:
                case TYPE_QUIT:
                    data.playerName = obj.getString("p");
                    data.formattedMessage = obj.optString("fm", null);
                    break;
                case TYPE_HEARTBEAT:
                    JSONArray arr = obj.getJSONArray("ps");
                    // The array is copied element by element into a new String array; an empty
                    // "ps" array gives a zero-length array, never null.
                    data.players = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        data.players[i] = arr.getString(i);
                    }
                    // If "ts" is absent, the receiver's current time is used, so the heartbeat is
                    // treated as fresh on arrival.
                    data.timestamp = obj.optLong("ts", System.currentTimeMillis());
                    break;
                case TYPE_STAFFCHAT:
                    data.senderName = obj.getString("sn");
                    data.senderUuid = obj.optString("su", null);
                    data.formattedMessage = obj.getString("fm");
                    break;
                case TYPE_PUBLIC_CHAT:
                    data.senderName = obj.getString("sn");
                    data.senderUuid = obj.optString("su", null);
                    data.formattedMessage = obj.getString("fm");
                    data.rawMessage = obj.optString("rm", null);
                    break;
                case TYPE_BROADCAST:
                    data.formattedMessage = obj.getString("fm");
                    break;
                case TYPE_SNAPSHOT:
                    data.snapshotId = obj.getString("id");
                    data.playerName = obj.getString("p");
                    data.enderChest = obj.getBoolean("ec");
                    data.serializedItems = obj.getString("items");
                    break;
                case TYPE_CLEAR_CHAT:
                    break;
                case TYPE_PLAYER_SETTINGS:
                    data.senderUuid = obj.optString("su", null);
                    // Missing "cd" or "pd" flags default to false, which reads as chat and private
                    // messages not disabled.
                    data.chatDisabled = obj.optBoolean("cd", false);
                    data.pmsDisabled = obj.optBoolean("pd", false);
                    break;
                default:
                    return null;
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public String getType() { return type; }
    public String getServerId() { return serverId; }
    public String getSenderName() { return senderName; }
    public String getSenderUuid() { return senderUuid; }
    public String getTargetName() { return targetName; }
    public String getMessage() { return message; }
    public String getPlayerName() { return playerName; }
    /**
     * Returns the internal array itself rather than a copy, so a caller that changes it changes
     * this message.
     */
    public String[] getPlayers() { return players; }
    public long getTimestamp() { return timestamp; }
}
