// Stand-in for the server API (Bukkit).
package org.bukkit.command;

/** Someone who can run commands: a player or the console. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
