// Stand-in for the server API (Bukkit).
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null for a player the server never saw. */
    String getName();

    boolean isOnline();
}
