// Stand-in for the server API (Bukkit).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** An online player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    /** The client's language, e.g. "en_us". */
    String getLocale();
}
