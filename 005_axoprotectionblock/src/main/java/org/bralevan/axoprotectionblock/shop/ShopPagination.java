/*
 * Wraps ShopPaginationLogic.paginate in an instance method and defines the immutable layout it
 * returns, a list of pages that each map inventory slots to shop entries, plus the content slots.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.List;
import java.util.Map;

public final class ShopPagination {
    public ShopPageLayout paginate(ShopConfig config, List<ProtectionShopProvider.ShopProtectionEntry> entries) {
        return ShopPaginationLogic.paginate(config, entries);
    }

    public record ShopPageLayout(List<Map<Integer, ProtectionShopProvider.ShopProtectionEntry>> pages, List<Integer> contentSlots) {
        public ShopPageLayout {
            // A null or empty page list becomes one empty page, so totalPages is at least 1 and
            // page(0) always has a map to return.
            pages = pages == null || pages.isEmpty() ? List.of(Map.of()) : List.copyOf(pages);
            contentSlots = contentSlots == null ? List.of() : List.copyOf(contentSlots);
        }

        public int totalPages() {
            return Math.max(1, pages.size());
        }

        public Map<Integer, ProtectionShopProvider.ShopProtectionEntry> page(int index) {
            if (pages.isEmpty()) {
                return Map.of();
            }
            // Out-of-range indexes are clamped: with 3 pages, index 5 returns page 2 and index -1
            // returns page 0.
            int normalized = Math.max(0, Math.min(index, pages.size() - 1));
            return pages.get(normalized);
        }
    }
}
