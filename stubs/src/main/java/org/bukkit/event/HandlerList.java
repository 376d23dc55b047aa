// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the listeners of one event type, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : all()) {
            list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : all()) {
            list.unregister(listener);
        }
    }

    private static List<HandlerList> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already in its slot is added again and would run twice, where Bukkit throws
        // IllegalStateException for a duplicate.
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> slot : slots.values()) {
            if (slot.removeIf(l -> l.getPlugin().equals(plugin))) {
                baked = null;
            }
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> slot : slots.values()) {
            if (slot.removeIf(l -> l.getListener().equals(listener))) {
                baked = null;
            }
        }
    }

    /** The registered listeners, LOWEST first and MONITOR last. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> ordered = new ArrayList<>();
                for (List<RegisteredListener> slot : slots.values()) {
                    ordered.addAll(slot);
                }
                result = ordered.toArray(new RegisteredListener[0]);
                baked = result;
            }
        }
        return result;
    }
}
