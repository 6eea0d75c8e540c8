/*
 * Holds the tax-system settings from the plugin configuration, converting hours and days into
 * milliseconds and clamping values into range. from reads the tax-system section, and the compact
 * constructor applies floors again to every instance, including ones built directly. baseTax looks
 * up per-protection-type base taxes by a trimmed, lower-cased key, so lookups ignore case and
 * surrounding spaces.
 */
package org.bralevan.axoprotectionblock.tax;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record TaxConfig(
    boolean enabled,
    long intervalMillis,
    long gracePeriodMillis,
    TaxAction actionOnUnpaid,
    boolean notifyPlayer,
    boolean notifyOnJoin,
    Map<String, Double> blockTaxes,
    boolean regionSizeMultiplierEnabled,
    double regionSizePerBlock,
    boolean protectionLevelMultiplierEnabled,
    double protectionLevelPerLevel,
    long maxDebtMillis,
    boolean allowManualPay
) {
    public TaxConfig {
        // The interval is floored at one hour, so a configured 30 minutes becomes 3,600,000 ms.
        intervalMillis = Math.max(TimeUnit.HOURS.toMillis(1), intervalMillis);
        gracePeriodMillis = Math.max(0, gracePeriodMillis);
        // A null map becomes empty, and Map.copyOf gives an unmodifiable copy that does not keep
        // the LinkedHashMap's insertion order.
        blockTaxes = blockTaxes == null ? Map.of() : Map.copyOf(blockTaxes);
        regionSizePerBlock = Math.max(0, regionSizePerBlock);
        protectionLevelPerLevel = Math.max(0, protectionLevelPerLevel);
        maxDebtMillis = Math.max(0, maxDebtMillis);
    }

    public static TaxConfig from(FileConfiguration config) {
        Map<String, Double> blockTaxes = new LinkedHashMap<>();
        ConfigurationSection blocks = config.getConfigurationSection("tax-system.blocks");
        if (blocks != null) {
            for (String key : blocks.getKeys(false)) {
                // Keys differing only in case or spaces collide, and the later one wins. A missing
                // or negative base-tax becomes 0.
                blockTaxes.put(normalizeKey(key), Math.max(0D, blocks.getDouble(key + ".base-tax", 0D)));
            }
        }
        long intervalHours = Math.max(1L, config.getLong("tax-system.interval-hours", 24L));
        long graceDays = Math.max(0L, config.getLong("tax-system.grace-period-days", 7L));
        // If max-debt-days is unset it defaults to the already clamped grace days, so grace 7
        // gives 604,800,000 ms for both.
        long maxDebtDays = Math.max(0L, config.getLong("tax-system.debt.max-debt-days", graceDays));
        // The tax system is off unless enabled is set, and the unpaid action defaults to the
        // string DISABLE parsed by TaxAction.from.
        return new TaxConfig(config.getBoolean("tax-system.enabled", false),
            TimeUnit.HOURS.toMillis(intervalHours),
            TimeUnit.DAYS.toMillis(graceDays),
            TaxAction.from(config.getString("tax-system.action-on-unpaid", "DISABLE")),
            config.getBoolean("tax-system.notify-player", true),
            config.getBoolean("tax-system.notify-on-join", true),
            blockTaxes,
            config.getBoolean("tax-system.multipliers.by-region-size.enabled", true),
            config.getDouble("tax-system.multipliers.by-region-size.per-block", 0.01D),
            config.getBoolean("tax-system.multipliers.by-protection-level.enabled", false),
            config.getDouble("tax-system.multipliers.by-protection-level.per-level", 0D),
            TimeUnit.DAYS.toMillis(maxDebtDays),
            config.getBoolean("tax-system.debt.allow-manual-pay", true));
    }

    public double baseTax(String protectionTypeId) {
        // Null or blank ids cost nothing, and so do ids with no configured entry.
        if (protectionTypeId == null || protectionTypeId.isBlank()) {
            return 0D;
        }
        return blockTaxes.getOrDefault(normalizeKey(protectionTypeId), 0D);
    }

    private static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }
}
