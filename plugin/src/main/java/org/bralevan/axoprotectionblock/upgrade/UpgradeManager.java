/*
 * Gates the protective value of each flag behind a per-region unlock that may cost money. load
 * reads each flag's enabled switch, cost and locked-allowed value from mejoras.yml, using the
 * built-in defaults for any missing key, and replaces the whole table in the volatile field, so a
 * reader sees either the old table or the new one. A flag counts as locked only when the global
 * system switch and the flag's own switch are on and the region has not unlocked it. While a flag
 * is locked, effectiveFlagAllowed ignores the region's stored value and returns the configured
 * locked value. unlockFlag holds the region's monitor while it charges through the Vault hook and
 * records the unlock on the region.
 */
package org.bralevan.axoprotectionblock.upgrade;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.shop.VaultHook;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpgradeManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final YamlResourceUpdater resourceUpdater;
    private final VaultHook vaultHook;
    /**
     * Filled with defaults so that queries made before load() still get answers; it is only ever
     * swapped for a new immutable map, never changed in place.
     */
    private volatile Map<ProtectionFlag, FlagUpgrade> flagUpgrades = defaultUpgrades();

    public UpgradeManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.vaultHook = new VaultHook(plugin);
    }

    public void load() {
        YamlConfiguration config = resourceUpdater.update("mejoras.yml", new File(plugin.getDataFolder(), "mejoras.yml"));
        EnumMap<ProtectionFlag, FlagUpgrade> loaded = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            FlagUpgrade defaults = defaultUpgrade(flag);
            String path = "flags." + flag.name();
            boolean enabled = config.getBoolean(path + ".enabled", defaults.enabled());
            // A negative configured cost is clamped to 0.0, for example -50 becomes 0.0, and
            // unlockFlagOnce treats a zero cost as a free unlock that makes no Vault calls.
            double cost = Math.max(0.0D, config.getDouble(path + ".cost", defaults.cost()));
            boolean lockedAllowed = config.getBoolean(path + ".locked-allowed", defaults.lockedAllowed());
            loaded.put(flag, new FlagUpgrade(enabled, cost, lockedAllowed));
        }
        // Copying into an immutable map and publishing it with one volatile write keeps other
        // threads from seeing a half-built table.
        flagUpgrades = Map.copyOf(loaded);
        vaultHook.reload();
    }

    public void reload() {
        load();
    }

    public boolean isSystemEnabled() {
        return configManager.mejorasEnabled();
    }

    public boolean isFlagUpgradeEnabled(ProtectionFlag flag) {
        return isSystemEnabled() && upgrade(flag).enabled();
    }

    /**
     * A null region or flag is never locked, so callers can pass unresolved values without a
     * separate check.
     */
    public boolean isFlagLocked(ProtectionRegion region, ProtectionFlag flag) {
        return region != null && flag != null && isFlagUpgradeEnabled(flag) && !region.isFlagUpgradeUnlocked(flag);
    }

    /**
     * Only a request to set the flag to its protective value can need an unlock; setting the
     * opposite value never does.
     */
    public boolean needsUnlockForValue(ProtectionRegion region, ProtectionFlag flag, boolean value) {
        return flag != null && value == flag.protectiveValue() && isFlagLocked(region, flag);
    }

    /**
     * Null arguments count as allowed. With the EXPLOSIONS defaults (enabled, locked-allowed
     * true), a locked region reports the flag as allowed whatever value the region has stored.
     */
    public boolean effectiveFlagAllowed(ProtectionRegion region, ProtectionFlag flag) {
        if (region == null || flag == null) {
            return true;
        }
        if (isFlagLocked(region, flag)) {
            return upgrade(flag).lockedAllowed();
        }
        return region.isFlagAllowed(flag);
    }

    public UnlockResult unlockFlag(Player player, ProtectionRegion region, ProtectionFlag flag) {
        if (region == null || flag == null) {
            return UnlockResult.NOT_REQUIRED;
        }
        // Holding the region's monitor makes the locked check, the withdrawal and the unlock run
        // as one step, so two concurrent attempts on the same region cannot both pay.
        synchronized (region) {
            return unlockFlagOnce(player, region, flag);
        }
    }

    private UnlockResult unlockFlagOnce(Player player, ProtectionRegion region, ProtectionFlag flag) {
        if (!isFlagLocked(region, flag)) {
            return UnlockResult.NOT_REQUIRED;
        }
        // Holders of the admin permission unlock without any charge; a null player skips this
        // branch and goes on to the cost checks.
        if (player != null && player.hasPermission("axoprotectionblock.admin")) {
            region.unlockFlagUpgrade(flag);
            return UnlockResult.UNLOCKED;
        }

        // The checks run in order: Vault availability, then balance, then withdrawal. A withdrawal
        // that fails after the balance check passed is also reported as VAULT_UNAVAILABLE.
        double cost = cost(flag);
        if (cost > 0.0D && !vaultHook.isAvailable()) {
            return UnlockResult.VAULT_UNAVAILABLE;
        }
        if (cost > 0.0D && !vaultHook.has(player, cost)) {
            return UnlockResult.INSUFFICIENT_FUNDS;
        }
        if (cost > 0.0D && !vaultHook.withdraw(player, cost)) {
            return UnlockResult.VAULT_UNAVAILABLE;
        }
        region.unlockFlagUpgrade(flag);
        return UnlockResult.UNLOCKED;
    }

    public double cost(ProtectionFlag flag) {
        return upgrade(flag).cost();
    }

    public String formattedCost(ProtectionFlag flag) {
        return vaultHook.plain(cost(flag));
    }

    public String formattedBalance(Player player) {
        return vaultHook.plain(vaultHook.balance(player));
    }

    /**
     * A null flag gets a disabled, free and allowed entry, so it never locks anything;
     * getOrDefault covers any flag that is missing from the loaded map.
     */
    private FlagUpgrade upgrade(ProtectionFlag flag) {
        if (flag == null) {
            return new FlagUpgrade(false, 0.0D, true);
        }
        return flagUpgrades.getOrDefault(flag, defaultUpgrade(flag));
    }

    private static Map<ProtectionFlag, FlagUpgrade> defaultUpgrades() {
        EnumMap<ProtectionFlag, FlagUpgrade> defaults = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            defaults.put(flag, defaultUpgrade(flag));
        }
        return Map.copyOf(defaults);
    }

    /**
     * Only the four explosion-related flags are enabled by default, with costs of 500, 250 and
     * 350. INVINCIBLE is disabled and its locked value is false; every other flag is disabled at a
     * cost of 100.
     */
    private static FlagUpgrade defaultUpgrade(ProtectionFlag flag) {
        return switch (flag) {
            case EXPLOSIONS -> new FlagUpgrade(true, 500.0D, true);
            case CREEPER_EXPLOSION -> new FlagUpgrade(true, 250.0D, true);
            case WITHER_DAMAGE, GHAST_FIREBALL -> new FlagUpgrade(true, 350.0D, true);
            case INVINCIBLE -> new FlagUpgrade(false, 100.0D, false);
            default -> new FlagUpgrade(false, 100.0D, true);
        };
    }

    /**
     * enabled turns the lock on for this flag, cost is the price of an unlock, and lockedAllowed
     * is the flag value reported while the flag stays locked.
     */
    private record FlagUpgrade(boolean enabled, double cost, boolean lockedAllowed) {
    }

    /**
     * NOT_REQUIRED is also returned for null arguments and for flags the region has already
     * unlocked.
     */
    public enum UnlockResult {
        NOT_REQUIRED,
        UNLOCKED,
        INSUFFICIENT_FUNDS,
        VAULT_UNAVAILABLE
    }
}
