// Stand-in for the Bukkit API (org.bukkit.NamespacedKey): a namespace:key pair, only the members Quickchat calls (by reflection).
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {

    private static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Lowercases both parts without checking them, while Bukkit's constructor throws
        // IllegalArgumentException for a namespace or key with characters it does not allow.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey && ((NamespacedKey) o).namespace.equals(namespace) && ((NamespacedKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
