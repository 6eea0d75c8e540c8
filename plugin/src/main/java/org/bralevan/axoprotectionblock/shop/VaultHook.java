/*
 * Adapts the Vault economy service for the shop. `reload` must run to resolve the provider, and
 * until then, or whenever Vault is disabled or no economy is registered, the economy is null. In
 * that state `balance` returns 0, while `has`, `withdraw` and `deposit` return false for any
 * positive amount. Each operation reads the volatile field once into a local, so a concurrent
 * `reload` cannot swap the economy out in the middle of a call.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultHook {
    private final JavaPlugin plugin;
    /**
     * Volatile so a value written by `reload` is visible to callers on other threads.
     */
    private volatile Economy economy;

    public VaultHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears the economy when Vault is not enabled. Otherwise it takes the registered provider, or
     * null if none is registered.
     */
    public void reload() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            this.economy = null;
            return;
        }

        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        this.economy = provider == null ? null : provider.getProvider();
    }

    public boolean isAvailable() {
        return this.economy != null;
    }

    public double balance(Player player) {
        return balance((OfflinePlayer) player);
    }

    public double balance(OfflinePlayer player) {
        Economy current = this.economy;
        if (current == null || player == null) {
            return 0.0D;
        }
        return current.getBalance(player);
    }

    public boolean has(Player player, double amount) {
        return has((OfflinePlayer) player, amount);
    }

    public boolean has(OfflinePlayer player, double amount) {
        // Zero and negative amounts count as affordable even when no economy is loaded.
        if (amount <= 0.0D) {
            return true;
        }
        Economy current = this.economy;
        return current != null && player != null && current.has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        return withdraw((OfflinePlayer) player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // Zero or negative withdrawals succeed without touching the economy.
        if (amount <= 0.0D) {
            return true;
        }
        Economy current = this.economy;
        if (current == null || player == null) {
            return false;
        }

        EconomyResponse response = current.withdrawPlayer(player, amount);
        // A failed transaction logs the amount, the player and Vault's error message, then returns
        // false.
        if (!response.transactionSuccess()) {
            this.plugin.getLogger().warning("Vault no pudo retirar " + amount + " a " + playerName(player) + ": " + response.errorMessage);
        }
        return response.transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        // Zero or negative deposits succeed without touching the economy.
        if (amount <= 0.0D) {
            return true;
        }
        Economy current = this.economy;
        if (current == null || player == null) {
            return false;
        }

        EconomyResponse response = current.depositPlayer(player, amount);
        if (!response.transactionSuccess()) {
            this.plugin.getLogger().warning("Vault no pudo depositar " + amount + " a " + playerName(player) + ": " + response.errorMessage);
        }
        return response.transactionSuccess();
    }

    public String plain(double value) {
        // Values within 0.000001 of a whole number print without decimals, so 150.0 gives "150".
        // Other values get two decimals with a US locale, so 12.5 gives "12.50" with a dot
        // separator.
        if (Math.abs(value - Math.rint(value)) < 0.000001D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Uses the UUID when the name is null or blank, and "unknown" when the player is null.
     */
    private String playerName(OfflinePlayer player) {
        String name = player == null ? null : player.getName();
        return name == null || name.isBlank() ? String.valueOf(player == null ? "unknown" : player.getUniqueId()) : name;
    }
}
