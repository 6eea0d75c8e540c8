// Stand-in for an economy plug-in behind Vault (the code names none): balances in memory.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * Registered by the stand-in server as the Economy service when Vault is enabled; its console gives money with give().
 */
public final class InMemoryEconomy implements Economy {
	private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

	@Override
	public double getBalance(OfflinePlayer player) {
		return balances.getOrDefault(player.getUniqueId(), 0.0D);
	}

	@Override
	public boolean has(OfflinePlayer player, double amount) {
		return getBalance(player) >= amount;
	}

	@Override
	public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		double balance = getBalance(player);
		if (amount < 0.0D) {
			return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE,
					"Cannot withdraw negative funds");
		}
		if (balance < amount) {
			return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
		}
		balances.put(player.getUniqueId(), balance - amount);
		return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
	}

	@Override
	public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		double balance = getBalance(player);
		if (amount < 0.0D) {
			return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE,
					"Cannot deposit negative funds");
		}
		balances.put(player.getUniqueId(), balance + amount);
		return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
	}

	/** Money from the console: adds the amount (negative takes it away) and returns the new balance. */
	public synchronized double give(UUID player, double amount) {
		return balances.merge(player, amount, Double::sum);
	}
}
