/*
 * Defines the event raised before a private message is delivered, carrying the sender, the
 * receiver and a text that listeners may replace. Bukkit reaches its listeners through the static
 * handler list shared by every instance.
 */
package net.ixlanor.quickchat.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event fired before a private message is delivered. Listeners may cancel it or
 * replace its text through setMessage.
 */
public class PrivateMessageEvent extends Event implements Cancellable {

    /**
     * One list for the whole class: Bukkit looks listeners up through getHandlerList, and
     * getHandlers must hand back that same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final Player receiver;
    /**
     * Not final, because setMessage lets a listener swap the text before delivery.
     */
    private String message;
    /**
     * Starts false, so the message goes through unless some listener cancels it.
     */
    private boolean cancelled;

    public PrivateMessageEvent(Player sender, Player receiver, String message) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.cancelled = false;
    }

    public Player getSender() {
        return sender;
    }

    public Player getReceiver() {
        return receiver;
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
