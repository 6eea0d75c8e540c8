/*
 * Bridges the plugin to the CraftEngine Bukkit API. It builds custom items, tests whether a stack
 * is a given custom item, places and removes custom blocks, and maps an item or block ID to the
 * vanilla Material behind the block. Caller IDs are trimmed and lowercased before they are parsed
 * into CraftEngine keys. Each API call sits in a try block, so runtime and linkage errors end as
 * null, false or an empty string and never reach the caller. Misses and read failures are logged
 * once per ID through two concurrent sets that live as long as the instance.
 */
package org.bralevan.axoprotectionblock.hook.craftengine;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

final class CraftEngineApiHook implements CraftEngineHook {

    private final JavaPlugin plugin;
    /**
     * Holds "item:<id>" keys that have already been logged. Missing and failing lookups share one
     * key, so an item first reported as missing is not reported again when a later lookup throws,
     * and the reverse.
     */
    private final Set<String> warnedItems = ConcurrentHashMap.newKeySet();
    /**
     * Same scheme with "block:<id>" keys, filled by placement misses and failures.
     */
    private final Set<String> warnedBlocks = ConcurrentHashMap.newKeySet();

    CraftEngineApiHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean available() {
        // Always true, which sets it apart from the disabled hook, whose default returns false.
        return true;
    }

    @Override
    public ItemStack createItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }

        // For example " MyPack:Shield " becomes "mypack:shield". Parsing runs inside the try, so
        // an exception thrown while parsing a malformed ID is caught and reported through
        // warnFailure.
        String normalized = normalize(itemId);
        try {
            BukkitItemDefinition definition = CraftEngineItems.byId(key(normalized));
            if (definition == null) {
                warnMissing(warnedItems, "item", normalized);
                return null;
            }
            return definition.buildBukkitItem();
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(warnedItems, "item", normalized, exception);
            return null;
        }
    }

    @Override
    public boolean matchesCustomItem(ItemStack itemStack, String itemId) {
        if (itemStack == null || itemStack.getType().isAir() || itemId == null || itemId.isBlank()) {
            return false;
        }

        try {
            Key actualId = CraftEngineItems.getCustomItemId(itemStack);
            // sameKey returns false when CraftEngine reports no ID for the stack.
            return sameKey(actualId, itemId);
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(warnedItems, "item", normalize(itemId), exception);
            return false;
        }
    }

    @Override
    public boolean placeCustomBlock(Block block, String blockId) {
        if (block == null || blockId == null || blockId.isBlank()) {
            return false;
        }

        String normalized = normalize(blockId);
        try {
            // The definition is checked first, so an unknown ID is logged once as missing and
            // returns false before place is reached.
            if (CraftEngineBlocks.byId(key(normalized)) == null) {
                warnMissing(warnedBlocks, "block", normalized);
                return false;
            }

            return CraftEngineBlocks.place(block.getLocation(), key(normalized), true);
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(warnedBlocks, "block", normalized, exception);
            return false;
        }
    }

    @Override
    public boolean removeCustomBlock(Block block, boolean dropItems) {
        if (block == null) {
            return false;
        }

        try {
            // Blocks that CraftEngine does not report as custom return false and are left
            // untouched. dropItems is passed straight to remove.
            if (!CraftEngineBlocks.isCustomBlock(block)) {
                return false;
            }

            return CraftEngineBlocks.remove(block, dropItems);
        } catch (RuntimeException | LinkageError exception) {
            // Removal failures skip the once-per-ID sets, so every failure logs a warning.
            this.plugin.getLogger().warning("No se pudo remover un bloque de CraftEngine: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns the CraftEngine namespaced item ID if the given {@link ItemStack} is
     * a custom item, otherwise an empty string.
     */
    @Override
    public String customItemId(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return "";
        }
        // This catches Throwable and logs nothing, so any failure, errors included, reads as "not
        // a custom item".
        try {
            Key key = CraftEngineItems.getCustomItemId(itemStack);
            if (key == null) return "";
            return key.asString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the CraftEngine ID of the given {@link ItemStack}, preferring an ID
     * registered as a custom block, otherwise an empty string if it is not a
     * custom item.
     *
     * Looks the stored key up first, then the same value without its namespace.
     */
    @Override
    public String customBlockId(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return "";
        }
        try {
            Key key = CraftEngineItems.getCustomItemId(itemStack);
            if (key == null) return "";

            // First try with the stored key.
            if (CraftEngineBlocks.byId(key) != null) {
                return key.asString();
            }

            // Fallback: try the key's value without its namespace.
            String simple = key.value();
            if (CraftEngineBlocks.byId(Key.of(simple)) != null) {
                // This returns the string form of the key parsed from the bare value, not of the
                // stored key.
                return Key.of(simple).asString();
            }

            // When neither lookup finds a block, the item's own ID is still returned. A custom
            // item therefore always yields a non-empty ID, and resolveBlockMaterial(String) then
            // gives null for it.
            return key.asString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Looks up the full ID first. If that misses and the ID has a colon, it retries with the part
     * after the first colon, so "mypack:shield" falls back to "shield". The default state is
     * converted to Bukkit block data, and its material is returned only if it is a block and not
     * air. Any other outcome, or any Throwable, gives null.
     */
    @Override
    public org.bukkit.Material resolveBlockMaterial(String blockId) {
        if (blockId == null || blockId.isBlank()) return null;

        String normalized = normalize(blockId);
        try {
            BlockDefinition def = CraftEngineBlocks.byId(key(normalized));
            if (def == null && normalized.contains(":")) {
                def = CraftEngineBlocks.byId(key(normalized.substring(normalized.indexOf(':') + 1)));
            }
            if (def == null) return null;

            ImmutableBlockState state = def.defaultState();
            if (state == null) return null;

            org.bukkit.block.data.BlockData data = CraftEngineBlocks.getBukkitBlockData(state);
            if (data == null || !data.getMaterial().isBlock() || data.getMaterial().isAir()) return null;

            return data.getMaterial();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public org.bukkit.Material resolveBlockMaterial(org.bukkit.inventory.ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) return null;
        if (itemStack.getType().isBlock()) return itemStack.getType();

        // customBlockId returns "" for a non-custom stack or on failure. That skips resolution,
        // and the method returns null.
        String id = customBlockId(itemStack);
        if (!id.isBlank()) {
            org.bukkit.Material resolved = resolveBlockMaterial(id);
            if (resolved != null && resolved.isBlock() && !resolved.isAir()) {
                return resolved;
            }
        }

        return null;
    }

    private Key key(String rawId) {
        return Key.of(rawId);
    }

    /**
     * The comparison uses parsed keys, so "MyPack:Shield" normalizes and equals the key for
     * "mypack:shield". If parsing the expected ID throws, the code falls back to a
     * case-insensitive match against the key's full and minimal string forms.
     */
    private boolean sameKey(Key actualId, String expectedId) {
        if (actualId == null) return false;

        String normalizedExpected = normalize(expectedId);
        try {
            return actualId.equals(key(normalizedExpected));
        } catch (RuntimeException ignored) {
            return actualId.asString().equalsIgnoreCase(normalizedExpected)
                    || actualId.asMinimalString().equalsIgnoreCase(normalizedExpected);
        }
    }

    private String normalize(String id) {
        // Null becomes "". Locale.ROOT makes lowercasing independent of the server's default
        // locale.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private void warnMissing(Set<String> warned, String type, String id) {
        // Set.add is true only on first insertion and keys are never removed, so each type and ID
        // pair is logged once for the life of the instance.
        if (warned.add(type + ":" + id)) {
            this.plugin.getLogger().warning("CraftEngine no encontró el " + type + " '" + id + "'.");
        }
    }

    private void warnFailure(Set<String> warned, String type, String id, Throwable exception) {
        if (warned.add(type + ":" + id)) {
            this.plugin.getLogger().warning("No se pudo leer el " + type + " de CraftEngine '" + id + "': " + exception.getMessage());
        }
    }
}
