/*
 * Spreads protection entries over shop pages. The content slots are every inventory slot except
 * enabled decoration slots and the slots of enabled, in-range custom items. Entries with a fixed
 * content slot are placed first, each on the earliest page where that slot is free. All other
 * entries then fill the first free content slot, in slot order, on the earliest page that has
 * room. New pages are opened whenever nothing fits, and the finished pages are returned as
 * unmodifiable maps keyed by slot.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bralevan.axoprotectionblock.shop.ProtectionShopProvider.ShopProtectionEntry;

public final class ShopPagination {

    public ShopPageLayout paginate(ShopConfig config, List<ShopProtectionEntry> entries) {
        List<Integer> contentSlots = resolveContentSlots(config);
        // With no content slots, the layout is a single empty page and every entry is dropped.
        if (contentSlots.isEmpty()) {
            return new ShopPageLayout(List.of(Map.of()), List.of());
        }

        List<Map<Integer, ShopProtectionEntry>> pages = new ArrayList<>();
        pages.add(new LinkedHashMap<>());

        List<ShopProtectionEntry> automaticEntries = new ArrayList<>();
        // An entry whose slot is missing, reserved or out of range is placed automatically
        // instead. Two entries fixed to the same slot go onto page 0 and page 1.
        Set<Integer> allowedSlots = Set.copyOf(contentSlots);

        for (ShopProtectionEntry entry : entries) {
            Integer slot = entry.slot();
            if (slot == null || !allowedSlots.contains(slot)) {
                automaticEntries.add(entry);
                continue;
            }

            boolean placed = false;
            for (Map<Integer, ShopProtectionEntry> page : pages) {
                if (!page.containsKey(slot)) {
                    page.put(slot, entry);
                    placed = true;
                    break;
                }
            }

            if (!placed) {
                Map<Integer, ShopProtectionEntry> page = new LinkedHashMap<>();
                page.put(slot, entry);
                pages.add(page);
            }
        }

        // Automatic entries run after every fixed entry, so they fill the gaps around fixed ones.
        // With content slots [0, 1, 2] and a fixed entry at 1, the next automatic entries take
        // slot 0 and slot 2, and the one after that opens page 1 at slot 0.
        for (ShopProtectionEntry entry : automaticEntries) {
            boolean placed = false;
            for (Map<Integer, ShopProtectionEntry> page : pages) {
                Integer freeSlot = firstFreeSlot(contentSlots, page);
                if (freeSlot != null) {
                    page.put(freeSlot, entry);
                    placed = true;
                    break;
                }
            }

            if (!placed) {
                Map<Integer, ShopProtectionEntry> page = new LinkedHashMap<>();
                // A new page starts at the lowest content slot.
                page.put(contentSlots.getFirst(), entry);
                pages.add(page);
            }
        }

        // `Map.copyOf` does not keep insertion order, so consumers must read each page by its slot
        // keys and not by iteration order.
        List<Map<Integer, ShopProtectionEntry>> immutablePages = pages.stream()
                .map(page -> Map.copyOf(new LinkedHashMap<>(page)))
                .toList();

        return new ShopPageLayout(immutablePages, List.copyOf(contentSlots));
    }

    /**
     * Custom items are reserved regardless of permission or page-button visibility, because the
     * layout is built without knowing which items a viewer will see.
     */
    private List<Integer> resolveContentSlots(ShopConfig config) {
        LinkedHashSet<Integer> reservedSlots = new LinkedHashSet<>();

        if (config.decoration().enabled()) {
            reservedSlots.addAll(validSlots(config.decoration().slots(), config.size()));
        }

        for (ShopConfig.CustomItem item : config.items()) {
            if (!item.enabled()) {
                continue;
            }
            if (item.slot() < 0 || item.slot() >= config.size()) {
                continue;
            }
            reservedSlots.add(item.slot());
        }

        List<Integer> contentSlots = new ArrayList<>();
        for (int slot = 0; slot < config.size(); slot++) {
            if (!reservedSlots.contains(slot)) {
                contentSlots.add(slot);
            }
        }

        return contentSlots;
    }

    private List<Integer> validSlots(List<Integer> slots, int size) {
        List<Integer> valid = new ArrayList<>();
        for (Integer slot : slots) {
            if (slot == null || slot < 0 || slot >= size) {
                continue;
            }
            valid.add(slot);
        }
        return valid;
    }

    /**
     * Returns null when every content slot on the page is taken.
     */
    private Integer firstFreeSlot(List<Integer> orderedSlots, Map<Integer, ShopProtectionEntry> page) {
        for (int slot : orderedSlots) {
            if (!page.containsKey(slot)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The constructor turns null or empty pages into one empty page, so `totalPages` is at least
     * 1.
     */
    public record ShopPageLayout(List<Map<Integer, ShopProtectionEntry>> pages, List<Integer> contentSlots) {
        public ShopPageLayout {
            pages = pages == null || pages.isEmpty() ? List.of(Map.of()) : List.copyOf(pages);
            contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        public int totalPages() {
            return Math.max(1, this.pages.size());
        }

        public Map<Integer, ShopProtectionEntry> page(int index) {
            if (this.pages.isEmpty()) {
                return Map.of();
            }
            // Out-of-range indexes are clamped: index 7 with 2 pages returns page 1, and a
            // negative index returns page 0.
            int normalized = Math.max(0, Math.min(index, this.pages.size() - 1));
            return this.pages.get(normalized);
        }
    }
}
