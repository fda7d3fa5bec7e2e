// Stand-in for the server API (Bukkit).
package org.bukkit.event;

/** Something that happened; fired through the plug-in manager. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();
}
