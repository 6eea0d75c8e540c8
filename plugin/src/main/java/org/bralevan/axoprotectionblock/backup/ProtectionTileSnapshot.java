/*
 * Immutable tile data: a string key map, sign lines, slot-indexed encoded items and banner
 * patterns.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.List;
import java.util.Map;

public record ProtectionTileSnapshot(
        String stateType,
        Map<String, String> values,
        List<String> lines,
        List<InventoryItemSnapshot> inventory,
        List<BannerPatternSnapshot> bannerPatterns
) {
    /**
     * Null arguments become empty collections, and non-null ones are copied, so later changes to
     * the caller's collections do not reach the record. The copyOf methods throw on null elements,
     * keys or values.
     */
    public ProtectionTileSnapshot {
        values = values == null ? Map.of() : Map.copyOf(values);
        lines = lines == null ? List.of() : List.copyOf(lines);
        inventory = inventory == null ? List.of() : List.copyOf(inventory);
        bannerPatterns = bannerPatterns == null ? List.of() : List.copyOf(bannerPatterns);
    }

    /**
     * captureTile relies on this check to return null instead of storing a snapshot with nothing
     * in it.
     */
    public boolean empty() {
        return values.isEmpty() && lines.isEmpty() && inventory.isEmpty() && bannerPatterns.isEmpty();
    }

    public record InventoryItemSnapshot(int slot, String item) { }

    public record BannerPatternSnapshot(String color, String pattern) { }
}
