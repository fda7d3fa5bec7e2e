// Stand-in for the server API (Bukkit).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();
}
