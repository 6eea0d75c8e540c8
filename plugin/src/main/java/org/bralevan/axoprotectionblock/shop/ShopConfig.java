/*
 * Holds the shop menu settings as immutable records whose compact constructors repair what the
 * loader passes in: null strings become empty, null lists become empty and null nested records get
 * their defaults. The top record fixes the size to whole chest rows. Decoration holds the filler
 * slots, Sounds names the open, success and error sounds, and each CustomItem carries its slot,
 * look, price, commands and actions. ItemType decides what a click does. defaults() returns one
 * instance built once from the template values.
 */
package org.bralevan.axoprotectionblock.shop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;

/**
 * Configuración del menú de la tienda (archivo {@code menu/shop.yml}), tal como la lee
 * {@link ShopConfigLoader}. Los valores de {@link #defaults()} son los de la plantilla por defecto.
 */
public record ShopConfig(
        String title,
        int size,
        long updateIntervalMillis,
        Decoration decoration,
        Sounds sounds,
        List<CustomItem> items
) {

    /**
     * Built once when the class initialises; defaults() returns this same object on every call.
     */
    private static final ShopConfig DEFAULTS = createDefaults();

    /**
     * Rounds the size up to whole rows and clamps it. A size of 0 or 9 gives 9, 20 gives ceil(20 /
     * 9.0) = 3 rows = 27, and 60 gives 7 rows = 63, which is capped at 54.
     */
    public ShopConfig {
        title = title == null ? "" : title;
        // Un inventario de cofre necesita filas completas: entre 1 y 6 filas.
        size = Math.max(9, Math.min(54, (int) Math.ceil(Math.max(size, 9) / 9.0D) * 9));
        decoration = decoration == null ? Decoration.disabled() : decoration;
        sounds = sounds == null ? new Sounds("", "", "") : sounds;
        // Null entries are filtered out, and Stream.toList builds a new unmodifiable list, so the
        // record does not share the caller's list.
        items = items == null ? List.of() : items.stream().filter(Objects::nonNull).toList();
    }

    public static ShopConfig defaults() {
        return DEFAULTS;
    }

    /**
     * Template values: a 54-slot menu refreshed every 1000 ms, glass panes on the listed slots,
     * and seven buttons. Slots left out of the decoration list, such as 12, 14, 19 and 21, stay
     * uncovered.
     */
    private static ShopConfig createDefaults() {
        return new ShopConfig(
                "&8&lTienda de Protecciones",
                54,
                1000L,
                new Decoration(
                        true,
                        Material.GRAY_STAINED_GLASS_PANE,
                        -1,
                        false,
                        "&r",
                        List.of(),
                        List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 15, 17, 18, 20, 22, 24, 26, 27, 29, 31, 33, 35,
                                36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53),
                        HeadData.defaults()),
                new Sounds("UI_BUTTON_CLICK", "ENTITY_PLAYER_LEVELUP", "ENTITY_VILLAGER_NO"),
                List.of(
                        item("info", ItemType.INFO, 10, Material.PAPER, false, "&b&lInformación",
                                List.of("&7Jugador: &f%player%", "&7Saldo: &a$%vault_eco_balance%", "&7Página: &f%page%/%pages%"),
                                "", "", List.of()),
                        item("vip-web", ItemType.VIP, 16, Material.NETHER_STAR, true, "&6&lProtección VIP",
                                List.of("&7Acceso a la versión web o premium.", "&eHaz clic para recibir el enlace."),
                                "ENTITY_PLAYER_LEVELUP", "",
                                List.of("message:&aVisita nuestra web VIP.", "open_url:https://example.com", "close_menu")),
                        item("refund", ItemType.REFUND, 46, Material.SUNFLOWER, false, "&e&lReembolsar",
                                List.of("&7Devuelve una protección colocada", "&7y recibe parte de su valor.", "&eHaz clic para elegir."),
                                "UI_BUTTON_CLICK", "axoprotectionblock.refund", List.of()),
                        item("previous-page", ItemType.PREVIOUS_PAGE, 48, Material.ARROW, false, "&e&lPágina anterior",
                                List.of("&7Haz clic para volver a la página anterior."), "", "", List.of()),
                        item("close", ItemType.CLOSE, 49, Material.BARRIER, false, "&c&lSalir",
                                List.of("&7Haz clic para cerrar el menú."), "", "", List.of()),
                        item("next-page", ItemType.NEXT_PAGE, 50, Material.ARROW, false, "&a&lPágina siguiente",
                                List.of("&7Haz clic para avanzar a la siguiente página."), "", "", List.of()),
                        item("reload", ItemType.RELOAD, 52, Material.REDSTONE_TORCH, false, "&c&lRecargar",
                                List.of("&7Recarga la configuración de la tienda."), "",
                                "axoprotectionblock.admin.shop.reload", List.of())));
    }

    /**
     * Builds each template button with only the given arguments varying. Every button is enabled,
     * has customModelData -1, price 0.0 and useVault false, and has no commands, messages,
     * placeholders or head.
     */
    private static CustomItem item(String id, ItemType type, int slot, Material material, boolean glow, String name,
            List<String> lore, String sound, String permission, List<String> actions) {
        return new CustomItem(id, true, type, slot, material, -1, glow, name, lore, sound, permission, 0.0D, false,
                List.of(), actions, List.of(), Map.of(), HeadData.defaults());
    }

    /**
     * Relleno decorativo del menú, puesto en {@code slots}; esos huecos no se usan para protecciones.
     */
    public record Decoration(
            boolean enabled,
            Material material,
            int customModelData,
            boolean glow,
            String name,
            List<String> lore,
            List<Integer> slots,
            HeadData head
    ) {
        /**
         * A missing material falls back to gray glass, and the lore is copied so later changes to
         * the caller's list do not reach the record. enabled, customModelData and glow are kept as
         * given.
         */
        public Decoration {
            material = material == null ? Material.GRAY_STAINED_GLASS_PANE : material;
            name = name == null ? "" : name;
            lore = lore == null ? List.of() : List.copyOf(lore);
            slots = slots == null ? List.of() : slots.stream().filter(Objects::nonNull).toList();
            head = head == null ? HeadData.defaults() : head;
        }

        /**
         * Replaces a null decoration: it has the same material and "&r" name as the template, but
         * enabled is false and there are no slots.
         */
        static Decoration disabled() {
            return new Decoration(false, Material.GRAY_STAINED_GLASS_PANE, -1, false, "&r", List.of(), List.of(), HeadData.defaults());
        }
    }

    /**
     * Nombres de sonido de Bukkit al abrir el menú, al comprar bien y al fallar. Vacío = sin sonido.
     */
    public record Sounds(String open, String success, String error) {
        /**
         * Each null sound name becomes empty, which stands for no sound.
         */
        public Sounds {
            open = open == null ? "" : open;
            success = success == null ? "" : success;
            error = error == null ? "" : error;
        }
    }

    /**
     * Cabeza de jugador para un item: por dueño o por textura base64.
     */
    public record HeadData(boolean enabled, String owner, String texture) {
        /**
         * The shared head with enabled false, no owner and no texture. It is used whenever a
         * Decoration or CustomItem gets a null head.
         */
        private static final HeadData DEFAULTS = new HeadData(false, "", "");

        public HeadData {
            owner = owner == null ? "" : owner;
            texture = texture == null ? "" : texture;
        }

        public static HeadData defaults() {
            return DEFAULTS;
        }
    }

    /**
     * Un item configurable del menú (sección {@code items.<id>}); su {@link ItemType} decide qué hace el clic.
     */
    public record CustomItem(
            String id,
            boolean enabled,
            ItemType type,
            int slot,
            Material material,
            int customModelData,
            boolean glow,
            String name,
            List<String> lore,
            String sound,
            String permission,
            double price,
            boolean useVault,
            List<String> commands,
            List<String> actions,
            List<String> messages,
            Map<String, String> placeholders,
            HeadData head
    ) {
        /**
         * An unknown type becomes CUSTOM and a missing material becomes STONE. The permission is
         * trimmed, so a value of only spaces becomes empty. Slot, price and useVault are kept as
         * given.
         */
        public CustomItem {
            id = id == null ? "" : id;
            type = type == null ? ItemType.CUSTOM : type;
            material = material == null ? Material.STONE : material;
            name = name == null ? "" : name;
            lore = lore == null ? List.of() : List.copyOf(lore);
            sound = sound == null ? "" : sound;
            permission = permission == null ? "" : permission.trim();
            commands = commands == null ? List.of() : List.copyOf(commands);
            actions = actions == null ? List.of() : List.copyOf(actions);
            messages = messages == null ? List.of() : List.copyOf(messages);
            // Copies the placeholders in their original order. Entries with a null key are
            // dropped, a null value becomes empty, and the copy is wrapped read-only so the record
            // never shares the caller's map.
            Map<String, String> copy = new LinkedHashMap<>();
            if (placeholders != null) {
                placeholders.forEach((key, value) -> {
                    if (key != null) {
                        copy.put(key, value == null ? "" : value);
                    }
                });
            }
            placeholders = Collections.unmodifiableMap(copy);
            head = head == null ? HeadData.defaults() : head;
        }
    }

    /**
     * Qué hace un item al hacer clic. En el archivo se escribe en minúsculas con guiones
     * ({@code previous-page}); un tipo desconocido es CUSTOM.
     */
    public enum ItemType {
        INFO,
        VIP,
        REFUND,
        PREVIOUS_PAGE,
        NEXT_PAGE,
        CLOSE,
        RELOAD,
        CUSTOM;

        /**
         * Matches without regard to case after turning dashes and spaces into underscores:
         * "previous-page" and "Next Page" become PREVIOUS_PAGE and NEXT_PAGE. Null, blank or
         * unknown text such as "shop" gives CUSTOM.
         */
        public static ItemType from(String value) {
            if (value == null || value.isBlank()) {
                return CUSTOM;
            }
            String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (ItemType type : values()) {
                if (type.name().equals(normalized)) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }
}
