/*
 * Bukkit event that lets other plug-ins watch auction actions and veto some of them.
 * AuctionModule's Server builds one per action and fires it through the plugin manager. For LIST,
 * PURCHASE and CANCEL, the caller reads isCancelled afterwards to decide whether to go on. An
 * EXPIRE event is fired afterwards on the server thread, and its result is ignored.
 */
package dev.zenvitro.auction;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before an item is listed, bought or cancelled, and after a listing expired. Cancelling
 * stops the first three; an expiry cannot be undone.
 */
public final class AuctionEvent extends Event implements Cancellable {

    public enum Kind {
        LIST,
        PURCHASE,
        CANCEL,
        EXPIRE
    }

    /**
     * Bukkit finds the handlers through the static getHandlerList, so that method and getHandlers
     * must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Kind kind;
    private final Listing listing;
    private final AuctionService.SellRequest request;
    private final UUID player;
    /**
     * Starts false; listeners set it, and the firing code reads it after all handlers have run.
     */
    private boolean cancelled;

    public AuctionEvent(Kind kind, Listing listing, AuctionService.SellRequest request, UUID player) {
        this.kind = kind;
        this.listing = listing;
        this.request = request;
        this.player = player;
    }

    public Kind kind() {
        return kind;
    }

    /** The listing, or null for {@link Kind#LIST}. */
    public Listing listing() {
        return listing;
    }

    /** The sell request, only for {@link Kind#LIST}. */
    public AuctionService.SellRequest request() {
        return request;
    }

    /** The seller, buyer or canceller; null for an expiry or a console cancel. */
    public UUID player() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
