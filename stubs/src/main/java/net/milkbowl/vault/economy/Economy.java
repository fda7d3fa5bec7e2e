// Stand-in for Vault's API (Economy).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plug-in's balances, as offered through the services manager. */
public interface Economy {

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);
}
