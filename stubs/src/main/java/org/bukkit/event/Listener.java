// Stand-in for the Bukkit API (org.bukkit.event.Listener): a marker for event listeners.
package org.bukkit.event;

public interface Listener {
}
