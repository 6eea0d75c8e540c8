/*
 * Builds the ItemStacks used in menus through a fluent chain. item(material) starts the chain,
 * name and lore convert raw strings with TextUtil.component, and build writes them into the item
 * meta before tidying the tooltip. cleanTooltip can also be applied to any stack: it sets Paper's
 * TOOLTIP_DISPLAY component so that the listed vanilla details are hidden while the tooltip itself
 * stays visible.
 */
package org.bralevan.axoprotectionblock.menu;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuItemBuilder {

    /**
     * Component types whose tooltip lines are hidden, so a menu item shows only the name and lore
     * set here.
     */
    private static final Set<DataComponentType> HIDDEN_TOOLTIP_COMPONENTS = Set.of(
            DataComponentTypes.ATTRIBUTE_MODIFIERS,
            DataComponentTypes.ENCHANTMENTS,
            DataComponentTypes.STORED_ENCHANTMENTS,
            DataComponentTypes.CAN_BREAK,
            DataComponentTypes.CAN_PLACE_ON,
            DataComponentTypes.UNBREAKABLE,
            DataComponentTypes.CUSTOM_MODEL_DATA,
            DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE,
            DataComponentTypes.DYED_COLOR,
            DataComponentTypes.TRIM,
            DataComponentTypes.POTION_CONTENTS,
            DataComponentTypes.POTION_DURATION_SCALE,
            DataComponentTypes.FIREWORK_EXPLOSION,
            DataComponentTypes.FIREWORKS,
            DataComponentTypes.PROFILE,
            DataComponentTypes.BANNER_PATTERNS,
            DataComponentTypes.BASE_COLOR,
            DataComponentTypes.MAP_ID,
            DataComponentTypes.MAP_DECORATIONS,
            DataComponentTypes.MAP_POST_PROCESSING,
            DataComponentTypes.BUNDLE_CONTENTS,
            DataComponentTypes.CONTAINER,
            DataComponentTypes.CONTAINER_LOOT,
            DataComponentTypes.BLOCK_DATA,
            DataComponentTypes.INSTRUMENT,
            DataComponentTypes.JUKEBOX_PLAYABLE,
            DataComponentTypes.LODESTONE_TRACKER
    );

    private final ItemStack itemStack;
    private final List<Component> lore = new ArrayList<>();
    /**
     * Starts empty, so build writes an empty display name if name was never called.
     */
    private Component name = Component.empty();

    private MenuItemBuilder(Material material) {
        this.itemStack = new ItemStack(material);
    }

    public static MenuItemBuilder item(Material material) {
        return new MenuItemBuilder(material);
    }

    public static ItemStack filler() {
        // Returns a new gray glass pane stack on each call.
        return item(Material.GRAY_STAINED_GLASS_PANE).name("&7").build();
    }

    public MenuItemBuilder amount(int amount) {
        // Clamped to 1..64; for example 0 becomes 1 and 100 becomes 64.
        itemStack.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    public MenuItemBuilder name(String rawName) {
        this.name = TextUtil.component(rawName);
        return this;
    }

    /**
     * Appends rather than replaces, so repeated calls add lines in call order.
     */
    public MenuItemBuilder lore(String... lines) {
        Arrays.stream(lines).map(TextUtil::component).forEach(lore::add);
        return this;
    }

    public MenuItemBuilder lore(List<String> lines) {
        lines.stream().map(TextUtil::component).forEach(lore::add);
        return this;
    }

    public ItemStack build() {
        ItemMeta meta = itemStack.getItemMeta();
        // Without meta the name and lore cannot be stored, so only the tooltip cleanup is applied.
        if (meta == null) {
            return cleanTooltip(itemStack);
        }
        meta.displayName(name);
        // Lore is written only when lines were added.
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        // Bukkit's getItemMeta returns a copy, so the edited meta must be set back on the stack to
        // take effect.
        itemStack.setItemMeta(meta);
        return cleanTooltip(itemStack);
    }

    public static ItemStack cleanTooltip(ItemStack itemStack) {
        // Null and air stacks are returned unchanged, since there is no tooltip to configure.
        if (itemStack == null || itemStack.getType().isAir()) {
            return itemStack;
        }
        // Mutates the given stack in place and returns that same instance.
        itemStack.setData(
                DataComponentTypes.TOOLTIP_DISPLAY,
                TooltipDisplay.tooltipDisplay()
                        .hideTooltip(false)
                        .hiddenComponents(HIDDEN_TOOLTIP_COMPONENTS)
                        .build()
        );
        return itemStack;
    }
}
