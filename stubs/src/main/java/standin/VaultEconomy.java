// Stand-in for Vault's API: the other economy plug-in of the stand-in server ("vault" lines).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;

/** Balances held by the plug-in "OtherEconomy". */
final class VaultEconomy implements Economy {

    final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return balances.containsKey(player.getUniqueId());
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }
}
