/*
 * Builds one menu ItemStack by recording a display name and lore lines as Adventure components
 * from TextUtil and writing them into the item's meta in build, which also adds every ItemFlag.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuItemBuilder {
    private final ItemStack itemStack;
    private final List<Component> lore = new ArrayList<>();
    private Component name = Component.empty();

    private MenuItemBuilder(Material material) {
        this.itemStack = new ItemStack(material);
    }

    public static MenuItemBuilder item(Material material) {
        return new MenuItemBuilder(material);
    }

    /**
     * A gray pane with a text name, built without any menu configuration.
     */
    public static ItemStack filler() {
        return item(Material.GRAY_STAINED_GLASS_PANE).name("&7").build();
    }

    public MenuItemBuilder amount(int amount) {
        // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
        itemStack.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    public MenuItemBuilder name(String name) {
        this.name = TextUtil.component(name);
        return this;
    }

    /**
     * Each call appends to the lines already collected rather than replacing them.
     */
    public MenuItemBuilder lore(String... lines) {
        Arrays.stream(lines).map(TextUtil::component).forEach(lore::add);
        return this;
    }

    public MenuItemBuilder lore(List<String> lines) {
        lines.stream().map(TextUtil::component).forEach(lore::add);
        return this;
    }

    /**
     * Changes and returns the same ItemStack each time; if the material has no meta, the name and
     * lore are not applied.
     */
    public ItemStack build() {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }
        meta.displayName(name);
        // With no lore lines collected, the lore already in the meta is left as it is.
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        meta.addItemFlags(ItemFlag.values());
        itemStack.setItemMeta(meta);
        return itemStack;
    }
}
