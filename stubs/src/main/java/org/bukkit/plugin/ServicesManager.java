// Stand-in for the server API (Bukkit).
package org.bukkit.plugin;

import java.util.Collection;

/** Services that plug-ins offer each other, e.g. Vault's Economy. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The providers of a service, highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
