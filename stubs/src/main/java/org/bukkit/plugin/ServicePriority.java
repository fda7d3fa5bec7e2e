// Stand-in for the server API (Bukkit).
package org.bukkit.plugin;

/** Order of service providers; the highest comes first. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
