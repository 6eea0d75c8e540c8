/*
 * Declares the hook for custom items and blocks. Every default returns false or null, so an
 * implementation overrides only what it supports. The shared DISABLED instance overrides nothing,
 * so it reports unavailable and fails every call.
 */
package org.bralevan.axoprotectionblock.hook.nexo;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public interface NexoHook {
    NexoHook DISABLED = new NexoHook() {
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

    default boolean placeCustomBlock(Block block, String blockId) {
        return false;
    }

    default boolean removeCustomBlock(Block block, boolean dropItems) {
        return false;
    }

    static NexoHook disabled() {
        return DISABLED;
    }
}
