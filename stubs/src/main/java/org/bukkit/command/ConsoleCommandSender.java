// Stand-in for the server API (Bukkit).
package org.bukkit.command;

/** The server console; it holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
