// Stand-in for the server API (Bukkit).
package org.bukkit.event;

/** One per event class; the stand-in server keeps the handlers itself. */
public final class HandlerList {
}
