/*
 * Copies a configured ProtectionBlockType into a flat, immutable record for API callers. It pulls
 * values out of the type's nested worlds, player, shop, refund, behaviour, CraftEngine, ItemsAdder
 * and Nexo settings. The compact constructor makes immutable copies of the flag map and the world
 * list. The shorter constructor fills limit with -1 when the caller leaves it out, and from is the
 * factory that builds a snapshot from a live type.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;

/** Read-only view of a configured protection block. */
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
        int limit
) {
    /**
     * Takes every component except limit and delegates to the canonical constructor with limit set
     * to -1, so the compact constructor's copying still runs.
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
            boolean nexoBlock
    ) {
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
                -1
        );
    }

    /**
     * Runs for every way of building the record. A null flags map or world list becomes an empty
     * one. Otherwise Map.copyOf and List.copyOf make unmodifiable copies, so later changes to the
     * caller's collections do not show through. A null key, value or list element makes them throw
     * NullPointerException, and Map.copyOf does not keep the source map's iteration order.
     */
    public ProtectionBlockTypeSnapshot {
        flags = flags == null ? Map.of() : Map.copyOf(flags);
        worldList = worldList == null ? List.of() : List.copyOf(worldList);
    }

    /**
     * Reads type.type() as the material, and copies type.flags() into a new EnumMap, which the
     * compact constructor copies again; the EnumMap constructor throws on a null map. Nested
     * settings are flattened, for example shop().refund().percentage() becomes refundPercentage.
     */
    public static ProtectionBlockTypeSnapshot from(ProtectionBlockType type) {
        return new ProtectionBlockTypeSnapshot(
                type.id(),
                type.alias(),
                type.description(),
                type.type(),
                type.radius(),
                type.xRadius(),
                type.yRadius(),
                type.zRadius(),
                new EnumMap<>(type.flags()),
                type.restrictObtaining(),
                type.preventBlockPlaceInRestrictedWorld(),
                type.allowPlacingInWild(),
                type.worlds().listType(),
                type.worlds().list(),
                type.player().permission(),
                type.shop().enabled(),
                type.shop().price(),
                type.shop().refund().enabled(),
                type.shop().refund().percentage(),
                type.behaviour().noDrop(),
                type.craftEngine().hasItem(),
                type.craftEngine().hasBlock(),
                type.itemsAdder().hasItem(),
                type.itemsAdder().hasBlock(),
                type.nexo().hasItem(),
                type.nexo().hasBlock(),
                type.limit()
        );
    }
}
