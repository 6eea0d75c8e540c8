/*
 * Holds the rent-system settings read from the plugin configuration and normalises them so the
 * bounds stay consistent. from reads each key with a default, and the compact constructor clamps
 * prices, durations, limits and the notification list. priceAllowed and durationAllowed then test
 * candidate values against the clamped inclusive ranges.
 */
package org.bralevan.axoprotectionblock.rent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;

public record RentConfig(
        boolean enabled,
        double minPrice,
        double maxPrice,
        long minDurationMillis,
        long maxDurationMillis,
        boolean allowAutoRenew,
        boolean allowOwnerCancel,
        boolean allowRenterCancel,
        boolean refundOnCancel,
        List<Integer> notifyBeforeHours,
        String actionOnExpire,
        boolean payOwnerOnRent,
        boolean taxRentedProtections,
        int maxRentsPerPlayer,
        int maxRentedProtectionsPerOwner) {

    public RentConfig {
        // Clamps run in order, so each bound uses the one already fixed: min -5 and max 10 give 0
        // and 10, while min 200 and max 100 give 200 and 200. Durations get a one-hour floor the
        // same way.
        minPrice = Math.max(0.0D, minPrice);
        maxPrice = Math.max(minPrice, maxPrice);
        minDurationMillis = Math.max(TimeUnit.HOURS.toMillis(1L), minDurationMillis);
        maxDurationMillis = Math.max(minDurationMillis, maxDurationMillis);
        // Drops nulls and non-positive hours, removes duplicates and sorts in descending order, so
        // [6, 24, 0, 24, 1] becomes [24, 6, 1].
        notifyBeforeHours = notifyBeforeHours == null ? List.of() : notifyBeforeHours.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .sorted((left, right) -> Integer.compare(right, left))
                .toList();
        actionOnExpire = actionOnExpire == null || actionOnExpire.isBlank() ? "REMOVE_RENTER_ACCESS" : actionOnExpire.trim();
        maxRentsPerPlayer = Math.max(0, maxRentsPerPlayer);
        maxRentedProtectionsPerOwner = Math.max(0, maxRentedProtectionsPerOwner);
    }

    public static RentConfig from(FileConfiguration config) {
        // Hours and days are floored at one before conversion, so max-duration-days 0 still yields
        // 86,400,000 ms. If the minimum exceeds the maximum, the constructor raises the maximum to
        // match.
        long minDurationHours = Math.max(1L, config.getLong("rent-system.min-duration-hours", 1L));
        long maxDurationDays = Math.max(1L, config.getLong("rent-system.max-duration-days", 30L));
        return new RentConfig(
                config.getBoolean("rent-system.enabled", false),
                config.getDouble("rent-system.min-price", 100.0D),
                config.getDouble("rent-system.max-price", 100000.0D),
                TimeUnit.HOURS.toMillis(minDurationHours),
                TimeUnit.DAYS.toMillis(maxDurationDays),
                config.getBoolean("rent-system.allow-auto-renew", true),
                config.getBoolean("rent-system.allow-owner-cancel", true),
                config.getBoolean("rent-system.allow-renter-cancel", true),
                config.getBoolean("rent-system.refund-on-cancel", false),
                config.getIntegerList("rent-system.expiration.notify-before-hours"),
                config.getString("rent-system.expiration.action-on-expire", "REMOVE_RENTER_ACCESS"),
                config.getBoolean("rent-system.economy.pay-owner-on-rent", true),
                config.getBoolean("rent-system.economy.tax-rented-protections", true),
                config.getInt("rent-system.limits.max-rents-per-player", 5),
                config.getInt("rent-system.limits.max-rented-protections-per-owner", 10));
    }

    /**
     * Both bounds are inclusive, so a price equal to minPrice or maxPrice passes.
     */
    public boolean priceAllowed(double price) {
        return price >= minPrice && price <= maxPrice;
    }

    public boolean durationAllowed(long durationMillis) {
        return durationMillis >= minDurationMillis && durationMillis <= maxDurationMillis;
    }
}
