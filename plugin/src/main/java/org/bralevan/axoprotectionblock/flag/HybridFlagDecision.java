/*
 * Merges an optional native verdict with an optional WorldGuard verdict into one allowed value and
 * a source label, according to a HybridFlagMode. The first-wins modes take the first present
 * verdict in their order. STRICT lets any explicit deny win. When neither verdict is present,
 * every mode allows with source "default-allow". Null mode or null Optionals are normalised before
 * use.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.Optional;

public record HybridFlagDecision(boolean allowed, String source) {

    public HybridFlagDecision {
        source = source == null || source.isBlank() ? "default" : source;
    }

    public static HybridFlagDecision resolve(
            HybridFlagMode mode,
            Optional<Boolean> nativeDecision,
            Optional<Boolean> worldGuardDecision
    ) {
        // A null mode falls back to STRICT, and a null Optional counts as no verdict.
        HybridFlagMode safeMode = mode == null ? HybridFlagMode.STRICT : mode;
        Optional<Boolean> safeNative = nativeDecision == null ? Optional.empty() : nativeDecision;
        Optional<Boolean> safeWorldGuard = worldGuardDecision == null ? Optional.empty() : worldGuardDecision;
        return switch (safeMode) {
            // NATIVE_ONLY passes an empty second verdict, so the WorldGuard result is never
            // consulted.
            case NATIVE_ONLY -> fromFirst(safeNative, "native", Optional.empty(), "worldguard");
            case NATIVE_FIRST -> fromFirst(safeNative, "native", safeWorldGuard, "worldguard");
            case WORLDGUARD_FIRST -> fromFirst(safeWorldGuard, "worldguard", safeNative, "native");
            case STRICT -> strict(safeNative, safeWorldGuard);
        };
    }

    private static HybridFlagDecision fromFirst(
            Optional<Boolean> first,
            String firstSource,
            Optional<Boolean> second,
            String secondSource
    ) {
        if (first.isPresent()) return new HybridFlagDecision(first.get(), firstSource);
        if (second.isPresent()) return new HybridFlagDecision(second.get(), secondSource);
        return new HybridFlagDecision(true, "default-allow");
    }

    /**
     * Native is checked first, so when both deny the source is "native". With native true and
     * WorldGuard false the result is false from "worldguard". With both true it is true from
     * "native+worldguard".
     */
    private static HybridFlagDecision strict(
            Optional<Boolean> nativeDecision,
            Optional<Boolean> worldGuardDecision
    ) {
        if (nativeDecision.isPresent() && !nativeDecision.get()) {
            return new HybridFlagDecision(false, "native");
        }
        if (worldGuardDecision.isPresent() && !worldGuardDecision.get()) {
            return new HybridFlagDecision(false, "worldguard");
        }
        if (nativeDecision.isPresent()) {
            return new HybridFlagDecision(true, worldGuardDecision.isPresent() ? "native+worldguard" : "native");
        }
        if (worldGuardDecision.isPresent()) {
            return new HybridFlagDecision(true, "worldguard");
        }
        return new HybridFlagDecision(true, "default-allow");
    }
}
