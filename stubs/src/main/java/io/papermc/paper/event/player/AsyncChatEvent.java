// Stand-in for the Paper API (io.papermc.paper.event.player.AsyncChatEvent): a chat line as an Adventure component.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Set<Audience> viewers;
    /**
     * Unlike Paper's AsyncChatEvent, this stub keeps the message final with no message(Component)
     * setter and no renderer, so listeners cannot rewrite the line.
     */
    private final Component message;
    private boolean cancelled = false;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    /** The players and the console that will see the message; mutable. */
    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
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
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
