// Stand-in for the server API (Bukkit).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Registers listeners and fires events. */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers on the calling thread, LOWEST first. */
    void callEvent(Event event);
}
