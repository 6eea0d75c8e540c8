/*
 * Outcome of a region change: success flag, result code, message and the resulting region
 * snapshot.
 */
package org.bralevan.axoprotectionblock.api;

public record ProtectionMutationResult(
        boolean success,
        String code,
        String message,
        ProtectionRegionSnapshot region
) {
    /**
     * Null code or message becomes an empty string. region may stay null.
     */
    public ProtectionMutationResult {
        code = code == null ? "" : code;
        message = message == null ? "" : message;
    }

    public static ProtectionMutationResult success(String code, ProtectionRegionSnapshot region) {
        return new ProtectionMutationResult(true, code, "", region);
    }

    /**
     * Failures never carry a region, so callers must check success before reading it.
     */
    public static ProtectionMutationResult failure(String code, String message) {
        return new ProtectionMutationResult(false, code, message, null);
    }
}
