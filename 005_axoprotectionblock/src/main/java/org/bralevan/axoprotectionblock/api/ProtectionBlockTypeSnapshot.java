package org.bralevan.axoprotectionblock.api;

import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;

/**
 * Snapshot of a configured protection block type.
 *
 * @param id configured type id
 * @param alias display alias
 * @param description item description
 * @param material block material
 * @param radius radius
 * @param xRadius X radius
 * @param yRadius Y radius
 * @param zRadius Z radius
 * @param flags configured flags of this type
 * @param restrictObtaining whether obtaining this type is restricted
 * @param preventBlockPlaceInRestrictedWorld whether placement is blocked in restricted worlds
 * @param allowPlacingInWild whether placement is allowed in the wild
 * @param worldListType world list type
 * @param worldList world names used by the restriction list
 * @param permission placement permission
 * @param shopEnabled whether the shop is enabled for this type
 * @param shopPrice configured shop price
 * @param refundEnabled whether refunds are enabled for this type
 * @param refundPercentage refund percentage
 * @param noDrop whether the no-drop option is set
 * @param craftEngineItem whether CraftEngine item conversion is enabled
 * @param craftEngineBlock whether CraftEngine block conversion is enabled
 * @param itemsAdderItem whether ItemsAdder item conversion is enabled for this type
 * @param itemsAdderBlock whether ItemsAdder custom block placement is enabled for this type
 * @param nexoItem whether Nexo item conversion is enabled for this type
 * @param nexoBlock whether Nexo custom block placement is enabled for this type
 * @param limit region limit of this type; -1 when not given
 */
public record ProtectionBlockTypeSnapshot(
        String id,
        String alias,
        String description,
        Material material,
        int radius,
        int xRadius,
        int yRadius,
        int zRadius,
        Map<ProtectionFlag, Boolean> flags,
        boolean restrictObtaining,
        boolean preventBlockPlaceInRestrictedWorld,
        boolean allowPlacingInWild,
        String worldListType,
        List<String> worldList,
        String permission,
        boolean shopEnabled,
        double shopPrice,
        boolean refundEnabled,
        double refundPercentage,
        boolean noDrop,
        boolean craftEngineItem,
        boolean craftEngineBlock,
        boolean itemsAdderItem,
        boolean itemsAdderBlock,
        boolean nexoItem,
        boolean nexoBlock,
        int limit) {

    /**
     * Shorter form for callers without a region limit. It delegates with limit -1, the value this
     * record uses for "not given".
     */
    public ProtectionBlockTypeSnapshot(
            String id,
            String alias,
            String description,
            Material material,
            int radius,
            int xRadius,
            int yRadius,
            int zRadius,
            Map<ProtectionFlag, Boolean> flags,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            String worldListType,
            List<String> worldList,
            String permission,
            boolean shopEnabled,
            double shopPrice,
            boolean refundEnabled,
            double refundPercentage,
            boolean noDrop,
            boolean craftEngineItem,
            boolean craftEngineBlock,
            boolean itemsAdderItem,
            boolean itemsAdderBlock,
            boolean nexoItem,
            boolean nexoBlock) {
        // The trailing -1 fills the limit component, so it must stay last. Every other argument
        // passes through unchanged in the canonical order.
        this(
                id,
                alias,
                description,
                material,
                radius,
                xRadius,
                yRadius,
                zRadius,
                flags,
                restrictObtaining,
                preventBlockPlaceInRestrictedWorld,
                allowPlacingInWild,
                worldListType,
                worldList,
                permission,
                shopEnabled,
                shopPrice,
                refundEnabled,
                refundPercentage,
                noDrop,
                craftEngineItem,
                craftEngineBlock,
                itemsAdderItem,
                itemsAdderBlock,
                nexoItem,
                nexoBlock,
                -1);
    }

    /**
     * Compact constructor: flags and worldList become immutable copies, so later changes to the
     * caller's collections do not reach the snapshot. Null becomes an empty map or list. A null
     * key, value or list element makes Map.copyOf or List.copyOf throw NullPointerException.
     * Duplicate world names are kept, because List.copyOf preserves both order and duplicates.
     */
    public ProtectionBlockTypeSnapshot {
        flags = flags == null ? Map.of() : Map.copyOf(flags);
        worldList = worldList == null ? List.of() : List.copyOf(worldList);
    }
}
