/*
 * A cancellable Bukkit event carrying a staff-chat sender and a message that listeners may
 * rewrite. The static HandlerList is returned both by getHandlers and by getHandlerList, which
 * Bukkit's event system needs to register listeners.
 */
package net.ixlanor.quickchat.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class StaffChatMessageEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private String message;
    private boolean cancelled;

    public StaffChatMessageEvent(Player sender, String message) {
        // The event marks itself asynchronous when it is built off the main thread. Bukkit rejects
        // firing an async event on the main thread, or a sync event off it, so the flag must match
        // the thread that calls the event.
        super(!org.bukkit.Bukkit.isPrimaryThread());
        this.sender = sender;
        this.message = message;
        this.cancelled = false;
    }

    public Player getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
