/*
 * Wraps an `ItemStack` and gathers a display name, lore lines, custom model data and a glow flag,
 * then writes them onto the item's meta in one `build` call. Text is turned into components
 * through `TextUtil`. Every built item then passes through `cleanTooltip`, which hides all tooltip
 * parts except the name and lore. The builder changes its own stack, so each instance should be
 * built only once.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuItemBuilder {

    private final ItemStack itemStack;
    private final List<Component> lore = new ArrayList<>();
    private Component name = null;
    private Integer customModelData;
    /**
     * `Boolean` rather than `boolean`, so "never set" (null) and `false` both leave the item
     * without glow.
     */
    private Boolean glow;

    private MenuItemBuilder(Material material) {
        this.itemStack = new ItemStack(material);
    }

    private MenuItemBuilder(ItemStack itemStack) {
        // A given stack is cloned so building never changes the caller's item. A null stack falls
        // back to plain paper.
        this.itemStack = itemStack == null ? new ItemStack(Material.PAPER) : itemStack.clone();
    }

    public static MenuItemBuilder item(Material material) {
        return new MenuItemBuilder(material);
    }

    public static MenuItemBuilder item(ItemStack itemStack) {
        return new MenuItemBuilder(itemStack);
    }

    /**
     * Air makes filler slots look empty while still giving the inventory a value to place.
     */
    public static ItemStack filler() {
        // Filler slots are left empty.
        return new ItemStack(Material.AIR);
    }

    public MenuItemBuilder amount(int amount) {
        // Out-of-range amounts are clamped to 1 to 64, e.g. 0 becomes 1 and 100 becomes 64.
        itemStack.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    /**
     * A null name keeps any name set before, and lore calls append lines rather than replace them.
     */
    public MenuItemBuilder name(String name) {
        if (name != null) {
            this.name = TextUtil.component(name);
        }
        return this;
    }

    public MenuItemBuilder lore(String... lines) {
        if (lines != null) {
            Arrays.stream(lines).map(TextUtil::component).forEach(lore::add);
        }
        return this;
    }

    public MenuItemBuilder lore(List<String> lines) {
        if (lines != null) {
            lines.stream().map(TextUtil::component).forEach(lore::add);
        }
        return this;
    }

    public MenuItemBuilder customModelData(Integer customModelData) {
        this.customModelData = customModelData;
        return this;
    }

    public MenuItemBuilder glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    public ItemStack build() {
        ItemMeta meta = itemStack.getItemMeta();
        // Items without meta, such as air, get no name, lore or glow and are returned as they are.
        if (meta == null) {
            return cleanTooltip(itemStack);
        }

        if (name != null) {
            TextUtil.setDisplayName(meta, name);
        }
        if (!lore.isEmpty()) {
            TextUtil.setLore(meta, lore);
        }
        // Negative custom model data is ignored, as is null.
        if (customModelData != null && customModelData >= 0) {
            meta.setCustomModelData(customModelData);
        }
        // The glow comes from a hidden level-1 enchantment. The `true` argument lets it bypass
        // enchantment level limits, and `HIDE_ENCHANTS` keeps it out of the tooltip.
        if (Boolean.TRUE.equals(glow)) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        itemStack.setItemMeta(meta);
        return cleanTooltip(itemStack);
    }

    public static ItemStack cleanTooltip(ItemStack itemStack) {
        // Null and air stacks come back unchanged, since they carry no tooltip to hide.
        if (itemStack == null || MaterialCompatibility.isAir(itemStack.getType())) {
            return itemStack;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            // Hide every tooltip part except the name, the lore and the tooltip itself.
            ItemFlag[] hiddenComponents = Arrays.stream(ItemFlag.values())
                    .filter(flag -> switch (flag.name()) {
                        // Flags are matched by their names as strings, so the switch works
                        // whatever set of `ItemFlag` constants the running server has; any of
                        // these five that are missing just never match.
                        case "HIDE_CUSTOM_NAME",
                                "HIDE_ITEM_NAME",
                                "HIDE_LORE",
                                "HIDE_TOOLTIP_DISPLAY",
                                "HIDE_TOOLTIP_STYLE" -> false;
                        default -> true;
                    })
                    .toArray(ItemFlag[]::new);

            // Every other flag, for example for enchantments and attributes, is added to the meta,
            // which leaves only the name and lore visible.
            meta.addItemFlags(hiddenComponents);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }
}
