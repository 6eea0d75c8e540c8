/*
 * Offers protection block types whose shop settings are enabled. availableEntries() wraps the
 * loaded types as entries sorted for display, and findEnabledType() performs an id lookup that
 * treats shop-disabled types as absent.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;

public final class ProtectionShopProvider {

    /**
     * Sorts by ascending priority, then by radius, then by id. Two types with priority 0 and radii
     * 10 and 5 list the radius-5 type first.
     */
    private static final Comparator<ShopProtectionEntry> ENTRY_ORDER =
            Comparator.comparingInt(ShopProtectionEntry::priority)
                    .thenComparingInt(entry -> entry.type().radius())
                    .thenComparing(entry -> entry.type().id());

    private final ProtectionBlockManager protectionBlockManager;

    public ProtectionShopProvider(ProtectionBlockManager protectionBlockManager) {
        this.protectionBlockManager = protectionBlockManager;
    }

    public List<ShopProtectionEntry> availableEntries() {
        return protectionBlockManager.loadedTypes().stream()
                .filter(type -> type.shop().enabled())
                .map(ShopProtectionEntry::new)
                .sorted(ENTRY_ORDER)
                .toList();
    }

    public Optional<ProtectionBlockType> findEnabledType(String typeId) {
        return protectionBlockManager.findTypeById(typeId)
                .filter(type -> type.shop().enabled());
    }

    record ShopProtectionEntry(ProtectionBlockType type) {

        /**
         * Null means the slot is chosen automatically; a fixed slot is returned only when autoSlot
         * is off.
         */
        Integer slot() {
            return type.shop().autoSlot() ? null : type.shop().slot();
        }

        int priority() {
            return type.shop().priority();
        }
    }
}
