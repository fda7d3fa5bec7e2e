// Stand-in for the server API (Bukkit).
package org.bukkit.command;

import java.util.List;

/** Suggests the last argument of a command being typed. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
