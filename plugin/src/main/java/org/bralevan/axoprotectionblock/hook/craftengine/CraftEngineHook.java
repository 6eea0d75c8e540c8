/*
 * Declares the CraftEngine operations that the plugin calls, each with a default that reports
 * nothing found: false, null or an empty string. DISABLED overrides none of them and so acts as a
 * no-op hook, and disabled() returns that one shared instance. CraftEngineApiHook overrides every
 * one.
 */
package org.bralevan.axoprotectionblock.hook.craftengine;

import org.bukkit.block.Block;

public interface CraftEngineHook {

    CraftEngineHook DISABLED = new CraftEngineHook() {};

    default boolean available() {
        return false;
    }

    default org.bukkit.inventory.ItemStack createItem(String itemId) {
        return null;
    }

    default boolean matchesCustomItem(org.bukkit.inventory.ItemStack itemStack, String itemId) {
        return false;
    }

    default boolean placeCustomBlock(Block block, String blockId) {
        return false;
    }

    default boolean removeCustomBlock(Block block, boolean dropItems) {
        return false;
    }

    default String customBlockId(org.bukkit.inventory.ItemStack itemStack) {
        return "";
    }

    default String customItemId(org.bukkit.inventory.ItemStack itemStack) {
        return "";
    }

    default org.bukkit.Material resolveBlockMaterial(String blockId) {
        return null;
    }

    default org.bukkit.Material resolveBlockMaterial(org.bukkit.inventory.ItemStack itemStack) {
        return null;
    }

    static CraftEngineHook disabled() {
        return DISABLED;
    }
}
