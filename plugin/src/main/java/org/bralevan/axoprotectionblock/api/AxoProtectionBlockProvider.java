/*
 * Looks up the API in Bukkit's ServicesManager. get returns an empty Optional when nothing is
 * registered under AxoProtectionBlockApi.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class AxoProtectionBlockProvider {
    private AxoProtectionBlockProvider() {
    }

    public static Optional<AxoProtectionBlockApi> get() {
        RegisteredServiceProvider<AxoProtectionBlockApi> registration = Bukkit.getServicesManager()
                .getRegistration(AxoProtectionBlockApi.class);
        return registration == null ? Optional.empty() : Optional.of(registration.getProvider());
    }

    public static AxoProtectionBlockApi require() {
        // For callers that cannot continue without the API; an absent registration becomes an
        // IllegalStateException instead of an empty Optional.
        return get().orElseThrow(() -> new IllegalStateException("AxoProtectionBlock API is not registered."));
    }
}
