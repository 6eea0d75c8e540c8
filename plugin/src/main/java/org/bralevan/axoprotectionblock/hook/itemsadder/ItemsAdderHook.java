/*
 * Declares the ItemsAdder operations that the plugin calls, each with a default that reports
 * nothing found: false, null or an empty string. DISABLED overrides none of them and is the shared
 * no-op hook that disabled() returns. ItemsAdderApiHook overrides every method. Unlike the
 * CraftEngine interface, this one has no customItemId.
 */
package org.bralevan.axoprotectionblock.hook.itemsadder;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public interface ItemsAdderHook {
    ItemsAdderHook DISABLED = new ItemsAdderHook() {
    };

    default boolean available() {
        return false;
    }

    default ItemStack createItem(String itemId) {
        return null;
    }

    default boolean matchesCustomItem(ItemStack itemStack, String itemId) {
        return false;
    }

    default String customBlockId(ItemStack itemStack) {
        return "";
    }

    default boolean placeCustomBlock(Block block, String blockId) {
        return false;
    }

    default boolean removeCustomBlock(Block block, boolean dropItems) {
        return false;
    }

    default org.bukkit.Material resolveBlockMaterial(String blockId) {
        return null;
    }

    default org.bukkit.Material resolveBlockMaterial(org.bukkit.inventory.ItemStack itemStack) {
        return null;
    }

    static ItemsAdderHook disabled() {
        return DISABLED;
    }
}
