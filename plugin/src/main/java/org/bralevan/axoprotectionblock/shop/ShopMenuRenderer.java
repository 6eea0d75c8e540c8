/*
 * Fills a shop inventory for one viewer: createContext paginates the available protection entries
 * and clamps the requested page, and resolveTitle and render then work from that context. render
 * clears old click actions and items, then draws decoration, protection icons and custom items in
 * that order, so a later layer overwrites an earlier one on a shared slot. Every item goes through
 * buildItem, which translates name and lore with placeholders and applies model data, glint and an
 * optional head. Click actions capture the rendered page so ShopManager can tell which page was
 * open.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.menu.MenuItemBuilder;
import org.bralevan.axoprotectionblock.util.HeadUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ShopMenuRenderer {
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionShopProvider protectionProvider;
    private final ShopPagination pagination;
    private final VaultHook vaultHook;
    private final ShopManager shopManager;
    private final LanguageManager languageManager;

    public ShopMenuRenderer(
        ProtectionBlockManager protectionBlockManager,
        ProtectionShopProvider protectionProvider,
        ShopPagination pagination,
        VaultHook vaultHook,
        ShopManager shopManager,
        LanguageManager languageManager
    ) {
        this.protectionBlockManager = protectionBlockManager;
        this.protectionProvider = protectionProvider;
        this.pagination = pagination;
        this.vaultHook = vaultHook;
        this.shopManager = shopManager;
        this.languageManager = languageManager;
    }

    public RenderContext createContext(Player player, int requestedPage, ShopConfig config) {
        ShopPagination.ShopPageLayout layout = pagination.paginate(config, protectionProvider.availableEntries());
        // Keeps the page inside the layout: with 3 pages, a request for 7 becomes 2 and a request
        // for -1 becomes 0.
        int page = Math.max(0, Math.min(requestedPage, layout.totalPages() - 1));
        return new RenderContext(layout, page);
    }

    public String resolveTitle(Player player, ShopConfig config, RenderContext context) {
        return languageManager.translateConfigString(player, config.title(), globalPlaceholders(player, context.page(), context.totalPages()));
    }

    public void render(MenuHolder holder, Inventory inventory, Player player, ShopConfig config, RenderContext context) {
        // Actions are cleared before redrawing so handlers left from a previous page cannot fire
        // on slots that now show something else.
        holder.clearActions();
        inventory.clear();
        renderDecoration(inventory, player, config.decoration());
        renderProtections(holder, inventory, player, context);
        renderCustomItems(holder, inventory, player, config, context);
    }

    private void renderDecoration(Inventory inventory, Player player, ShopConfig.Decoration decoration) {
        if (!decoration.enabled()) {
            return;
        }
        ItemStack item = buildItem(
            player,
            new ItemStack(decoration.material()),
            decoration.name(),
            decoration.lore(),
            decoration.customModelData(),
            decoration.glow(),
            Map.of(),
            decoration.head(),
            "shop.decoration"
        );
        // Null, negative or too-large slots from the config are skipped, so a bad slot list only
        // drops those entries.
        for (Integer slot : decoration.slots()) {
            if (slot != null && slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, item);
            }
        }
    }

    private void renderProtections(MenuHolder holder, Inventory inventory, Player player, RenderContext context) {
        // Slots here come from the pagination layout and are used without the range check that
        // decoration and custom items get.
        for (Map.Entry<Integer, ProtectionShopProvider.ShopProtectionEntry> entry : context.currentPage().entrySet()) {
            int slot = entry.getKey();
            ProtectionBlockType type = entry.getValue().type();
            Map<String, String> placeholders = protectionPlaceholders(player, type, context.page(), context.totalPages());
            ItemStack item = buildProtectionItem(player, type, placeholders);
            inventory.setItem(slot, item);
            // The lambda captures this type's id and the rendered page, so the click is handled
            // against what the viewer saw.
            holder.setAction(slot, (clicker, event) -> shopManager.handleProtectionClick(clicker, type.id(), context.page()));
        }
    }

    private void renderCustomItems(MenuHolder holder, Inventory inventory, Player player, ShopConfig config, RenderContext context) {
        for (ShopConfig.CustomItem item : config.items()) {
            // Disabled items and slots outside the inventory are skipped; a blank permission means
            // no permission is required.
            if (!item.enabled() || item.slot() < 0 || item.slot() >= inventory.getSize()) {
                continue;
            }
            if (!item.permission().isBlank() && !player.hasPermission(item.permission())) {
                continue;
            }
            // Page navigation is hidden where it has nowhere to go: previous on the first page,
            // next on the last, e.g. page index 2 of 3 hides next because 2 >= 3 - 1.
            if (item.type() == ShopConfig.ItemType.PREVIOUS_PAGE && context.page() <= 0) {
                continue;
            }
            if (item.type() == ShopConfig.ItemType.NEXT_PAGE && context.page() >= context.totalPages() - 1) {
                continue;
            }
            // Later puts win, so the item's own placeholders can override item_id and any global
            // key.
            Map<String, String> placeholders = new java.util.HashMap<>(globalPlaceholders(player, context.page(), context.totalPages()));
            placeholders.put("item_id", item.id());
            placeholders.putAll(item.placeholders());
            inventory.setItem(item.slot(), buildItem(
                player,
                new ItemStack(item.material()),
                item.name(),
                item.lore(),
                item.customModelData(),
                item.glow(),
                placeholders,
                item.head(),
                "shop." + item.id()
            ));
            holder.setAction(item.slot(), (clicker, event) -> shopManager.handleCustomItemClick(clicker, item, context.page()));
        }
    }

    private ItemStack buildProtectionItem(Player player, ProtectionBlockType type, Map<String, String> placeholders) {
        Material iconMaterial = type.shop().material();
        // When the shop icon uses the block's own material, the real protection block item for the
        // viewer is used as the base; otherwise a plain stack of the icon material.
        ItemStack baseItem = iconMaterial == type.type()
            ? protectionBlockManager.createProtectionBlock(player.getName(), type)
            : new ItemStack(iconMaterial);
        return buildItem(
            player,
            baseItem,
            type.shop().name(),
            type.shop().lore(),
            type.shop().customModelData(),
            type.shop().glow(),
            placeholders,
            ShopConfig.HeadData.defaults(),
            "shop.protection." + type.id()
        );
    }

    private ItemStack buildItem(
        Player player,
        ItemStack itemStack,
        String rawName,
        List<String> rawLore,
        int customModelData,
        boolean glow,
        Map<String, String> placeholders,
        ShopConfig.HeadData head,
        String profileKey
    ) {
        // Works on a clone so the passed stack is left unchanged.
        ItemStack clone = itemStack.clone();
        ItemMeta meta = clone.getItemMeta();
        // A stack with no meta is returned as is, without name, lore, model data or head.
        if (meta == null) {
            return clone;
        }
        TextUtil.setDisplayName(meta, TextUtil.component(languageManager.translateConfigString(player, rawName, placeholders)));
        java.util.List<Component> lore = languageManager.translateConfigLines(player, rawLore, placeholders).stream()
            .map(TextUtil::component)
            .toList();
        TextUtil.setLore(meta, lore);
        // A negative value leaves custom model data unset.
        if (customModelData >= 0) {
            meta.setCustomModelData(customModelData);
        }
        // Glow false is written as an explicit override rather than left unset.
        meta.setEnchantmentGlintOverride(glow);
        clone.setItemMeta(meta);
        return applyHead(clone, head, profileKey, placeholders);
    }

    private ItemStack applyHead(ItemStack itemStack, ShopConfig.HeadData head, String profileKey, Map<String, String> placeholders) {
        // A head is applied only when enabled and given an owner or a texture; the tooltip is
        // cleaned on both paths.
        if (head == null || !head.enabled() || (head.owner().isBlank() && head.texture().isBlank())) {
            return MenuItemBuilder.cleanTooltip(itemStack);
        }
        return MenuItemBuilder.cleanTooltip(HeadUtil.applyToItem(itemStack, head.owner(), head.texture(), profileKey, placeholders));
    }

    /**
     * player and viewer keys carry the same values; page is shown 1-based, so index 0 becomes "1",
     * and pages never shows less than 1.
     */
    private Map<String, String> globalPlaceholders(Player player, int page, int totalPages) {
        Map<String, String> placeholders = new java.util.HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("player_uuid", player.getUniqueId().toString());
        placeholders.put("viewer", player.getName());
        placeholders.put("viewer_uuid", player.getUniqueId().toString());
        placeholders.put("page", Integer.toString(page + 1));
        placeholders.put("pages", Integer.toString(Math.max(1, totalPages)));
        placeholders.put("vault_eco_balance", vaultHook.plain(vaultHook.balance(player)));
        return placeholders;
    }

    private Map<String, String> protectionPlaceholders(Player player, ProtectionBlockType type, int page, int totalPages) {
        // Each protection value is stored under a protection_ prefixed key and a bare key, both on
        // top of the global placeholders.
        Map<String, String> placeholders = new java.util.HashMap<>(globalPlaceholders(player, page, totalPages));
        long area = rectangleArea(type.xRadius(), type.zRadius());
        String price = vaultHook.plain(type.shop().price());
        placeholders.put("protection_id", type.id());
        placeholders.put("protection_name", type.alias());
        placeholders.put("protection_radius", Integer.toString(type.radius()));
        placeholders.put("protection_x_radius", Integer.toString(type.xRadius()));
        placeholders.put("protection_y_radius", Integer.toString(type.yRadius()));
        placeholders.put("protection_z_radius", Integer.toString(type.zRadius()));
        placeholders.put("protection_area", Long.toString(area));
        placeholders.put("protection_price", price);
        placeholders.put("id", type.id());
        placeholders.put("name", type.alias());
        placeholders.put("radius", Integer.toString(type.radius()));
        placeholders.put("x_radius", Integer.toString(type.xRadius()));
        placeholders.put("y_radius", Integer.toString(type.yRadius()));
        placeholders.put("z_radius", Integer.toString(type.zRadius()));
        placeholders.put("area", Long.toString(area));
        placeholders.put("price", price);
        return placeholders;
    }

    /**
     * Counts the blocks in the footprint including the centre column: xRadius 2 and zRadius 3 give
     * 5 by 7, so 35; negative radii count as 0. Long math keeps large radii from overflowing int.
     */
    private long rectangleArea(int xRadius, int zRadius) {
        long width = Math.max(0, xRadius) * 2L + 1L;
        long depth = Math.max(0, zRadius) * 2L + 1L;
        return width * depth;
    }

    /**
     * A null layout is replaced by one empty page, and the page is clamped so currentPage always
     * finds a map.
     */
    public record RenderContext(ShopPagination.ShopPageLayout layout, int page) {
        public RenderContext {
            layout = layout == null
                ? new ShopPagination.ShopPageLayout(java.util.List.of(Map.of()), java.util.List.of())
                : layout;
            page = Math.max(0, Math.min(page, layout.totalPages() - 1));
        }

        public int totalPages() {
            return layout.totalPages();
        }

        public Map<Integer, ProtectionShopProvider.ShopProtectionEntry> currentPage() {
            return layout.page(page);
        }
    }
}
