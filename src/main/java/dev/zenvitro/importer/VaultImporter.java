/*
 * Collects a balance for each given player from an economy reached through Vault, skipping players
 * without an account. Each player is read separately, so a failing or unusable balance costs only
 * that entry plus a warning.
 */
package dev.zenvitro.importer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

/** Reads balances from another economy plug-in registered with Vault. */
public final class VaultImporter {

    private final Economy economy;
    private final Logger logger;

    public VaultImporter(Economy economy, Logger logger) {
        this.economy = economy;
        this.logger = logger;
    }

    /** An entry for each player the economy has an account for; unreadable balances are left out. */
    public List<ImportEntry> read(OfflinePlayer[] players) {
        List<ImportEntry> entries = new ArrayList<>();
        for (OfflinePlayer player : players) {
            try {
                if (!economy.hasAccount(player)) {
                    continue;
                }
                double balance = economy.getBalance(player);
                // NaN, infinite and negative balances are left out with a warning rather than
                // imported.
                if (Double.isNaN(balance) || Double.isInfinite(balance) || balance < 0) {
                    logger.warning("Skipped the balance of " + player.getUniqueId() + ": " + balance);
                    continue;
                }
                // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes 12.5 rather
                // than the double's full binary expansion.
                entries.add(new ImportEntry(player.getUniqueId(), player.getName(), BigDecimal.valueOf(balance)));
            } catch (RuntimeException failure) {
                logger.warning("Could not read the balance of " + player.getUniqueId() + ": " + failure);
            }
        }
        return entries;
    }
}
