// Stand-in for the server API (Bukkit).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired on the server thread when a player leaves. */
public class PlayerQuitEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    /**
     * Unlike Bukkit's event, keeps no quit message.
     */
    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
