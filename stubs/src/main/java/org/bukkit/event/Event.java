// Stand-in for the server API (Bukkit).
package org.bukkit.event;

/** Something that happened; fired through the plug-in manager. */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
