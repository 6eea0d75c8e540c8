/*
 * Implements NexoHook on the Nexo API. It creates custom items by id, checks whether an item stack
 * carries a given id, and places or removes custom blocks. Every id is normalized to trimmed lower
 * case and may carry a namespace prefix, which resolveItemId and sameId strip when the full id
 * does not match. Runtime and linkage errors from the API become false or null, and warnMissing
 * and warnFailure log each type and id at most once.
 */
package org.bralevan.axoprotectionblock.hook.nexo;

import com.nexomc.nexo.api.NexoBlocks;
import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.items.ItemBuilder;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

final class NexoApiHook implements NexoHook {

    private final JavaPlugin plugin;
    /**
     * These are concurrent key sets, and add returns true only the first time a key is added,
     * which is what lets each warning through just once.
     */
    private final Set<String> warnedItems = ConcurrentHashMap.newKeySet();
    private final Set<String> warnedBlocks = ConcurrentHashMap.newKeySet();

    NexoApiHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public ItemStack createItem(String itemId) {
        String normalized = normalize(itemId);
        // A null or blank id gives null without any warning.
        if (normalized.isBlank()) {
            return null;
        }

        try {
            String resolved = resolveItemId(normalized);
            // An id that cannot be resolved and a null builder are both treated as missing and
            // warn once.
            ItemBuilder builder = resolved == null ? null : NexoItems.itemFromId(resolved);
            if (builder == null) {
                warnMissing(this.warnedItems, "item", normalized);
                return null;
            }
            return builder.build();
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedItems, "item", normalized, exception);
            return null;
        }
    }

    @Override
    public boolean matchesCustomItem(ItemStack itemStack, String itemId) {
        String expectedId = normalize(itemId);
        if (itemStack == null || itemStack.getType().isAir() || expectedId.isBlank()) {
            return false;
        }

        try {
            // An item with id "ruby" matches "nexo:ruby", but an item "nexo:ruby" does not match
            // "ruby".
            return sameId(NexoItems.idFromItem(itemStack), expectedId);
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedItems, "item", expectedId, exception);
            return false;
        }
    }

    @Override
    public boolean placeCustomBlock(Block block, String blockId) {
        String normalized = normalize(blockId);
        if (block == null || normalized.isBlank()) {
            return false;
        }

        try {
            String resolved = resolveItemId(normalized);
            // The resolved id must name a custom block, not just an item. Otherwise it is reported
            // as a missing block.
            if (resolved == null || !NexoBlocks.isCustomBlock(resolved)) {
                warnMissing(this.warnedBlocks, "block", normalized);
                return false;
            }
            NexoBlocks.place(resolved, block.getLocation());
            // Success is read back from the world: the result is true only if the target block is
            // a Nexo custom block after placing.
            return NexoBlocks.isCustomBlock(block);
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedBlocks, "block", normalized, exception);
            return false;
        }
    }

    @Override
    public boolean removeCustomBlock(Block block, boolean dropItems) {
        if (block == null) {
            return false;
        }

        try {
            // A block that is not a Nexo custom block is left untouched and gives false.
            if (!NexoBlocks.isCustomBlock(block)) {
                return false;
            }
            return NexoBlocks.remove(block.getLocation(), null, dropItems);
        } catch (RuntimeException | LinkageError exception) {
            // Unlike the other methods, this failure is logged every time instead of once per id.
            this.plugin.getLogger().warning("No se pudo remover un bloque de Nexo: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Nexo usa IDs sin namespace; acepta tambien "nexo:id" o "namespace:id".
     */
    private String resolveItemId(String normalized) {
        if (NexoItems.exists(normalized)) {
            return normalized;
        }
        // Only the first colon splits the id, so "nexo:ruby" falls back to "ruby" and "a:b:c"
        // falls back to "b:c".
        int colon = normalized.indexOf(':');
        if (colon != -1) {
            String simpleId = normalized.substring(colon + 1);
            if (NexoItems.exists(simpleId)) {
                return simpleId;
            }
        }
        return null;
    }

    static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    static boolean sameId(String actualId, String expectedId) {
        String actual = normalize(actualId);
        String expected = normalize(expectedId);
        if (actual.isBlank() || expected.isBlank()) {
            return false;
        }
        if (actual.equals(expected)) {
            return true;
        }
        int expectedColon = expected.indexOf(':');
        // Only the namespace of the expected id is dropped; the actual id is always compared
        // whole.
        return expectedColon != -1 && actual.equals(expected.substring(expectedColon + 1));
    }

    private void warnMissing(Set<String> warned, String type, String id) {
        // The key joins type, kind and id, as in "item:missing:ruby", so missing and failure
        // warnings for the same id are tracked separately.
        if (warned.add(type + ":missing:" + id)) {
            this.plugin.getLogger().warning("Nexo no encontró el " + type + " '" + id + "'.");
        }
    }

    private void warnFailure(Set<String> warned, String type, String id, Throwable exception) {
        if (warned.add(type + ":failure:" + id)) {
            this.plugin.getLogger().warning("No se pudo leer el " + type + " de Nexo '" + id + "': " + exception.getMessage());
        }
    }
}
