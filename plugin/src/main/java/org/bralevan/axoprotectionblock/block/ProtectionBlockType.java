/*
 * Holds the settings for one configured kind of protection block and derives the region's home
 * point from a placed block. A chain of overloaded constructors each fills in one more setting
 * with its default and passes everything on, until the last constructor normalizes every input
 * into final fields. Grouped settings live in nested records, and most of them trim, clamp or copy
 * their inputs in a compact constructor and offer a static factory for default values. Callers
 * read values through accessors. The flag accessors build new maps, so the type's own flag state
 * can't be changed through what they return.
 */
package org.bralevan.axoprotectionblock.block;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockType {

    private final String id;
    private final Material type;
    private final String alias;
    private final String description;
    /**
     * Derived, not passed in by the longer constructors: the larger of the clamped X and Z radii.
     */
    private final int radius;
    private final int xRadius;
    /**
     * Holds -1 when a negative value was given or when the single-radius constructor was used;
     * otherwise holds the value as given.
     */
    private final int yRadius;
    private final int zRadius;
    private final WorldSettings worlds;
    private final boolean restrictObtaining;
    private final boolean preventBlockPlaceInRestrictedWorld;
    private final boolean allowPlacingInWild;
    private final HomeOffset homeOffset;
    /**
     * After construction this has an entry for every ProtectionFlag constant, using the flag's own
     * default where the caller gave no value.
     */
    private final EnumMap<ProtectionFlag, Boolean> flags;
    /**
     * Flags listed here are reported as INHERIT by flagState, whatever boolean the flags map holds
     * for them.
     */
    private final EnumSet<ProtectionFlag> inheritedFlags;
    private final RegionMessages messages;
    private final BlockData blockData;
    private final CraftEngineSettings craftEngine;
    private final ItemsAdderSettings itemsAdder;
    private final NexoSettings nexo;
    private final ShopSettings shop;
    private final Behaviour behaviour;
    private final PlayerSettings player;
    private final EventSettings event;
    /**
     * Holds -1 when a constructor that takes no limit was used; the value is stored without
     * clamping.
     */
    private final int limit;
    private final WorldGuardSettings worldGuard;
    private final HologramSettings hologram;

    /**
     * Uses the single radius for both X and Z and passes -1 as the Y radius. ItemsAdder and Nexo
     * are both disabled.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int radius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event
    ) {
        this(id, type, alias, description, radius, -1, radius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, messages, blockData, craftEngine, ItemsAdderSettings.disabled(), NexoSettings.disabled(), shop, behaviour, player, event);
    }

    /**
     * Takes separate radii but no ItemsAdder or Nexo settings, so both fall back to their
     * disabled() values.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, messages, blockData, craftEngine, ItemsAdderSettings.disabled(), NexoSettings.disabled(), shop, behaviour, player, event);
    }

    /**
     * Same as the full form except that Nexo is disabled.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, messages, blockData, craftEngine, itemsAdder, NexoSettings.disabled(), shop, behaviour, player, event);
    }

    /**
     * Passes an empty set of inherited flags, so flagState never returns INHERIT for a non-null
     * flag created through this path.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            NexoSettings nexo,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, Set.of(), messages, blockData, craftEngine, itemsAdder, nexo, shop, behaviour, player, event);
    }

    /**
     * Fills in a limit of -1 before passing on.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            Set<ProtectionFlag> inheritedFlags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            NexoSettings nexo,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, inheritedFlags, messages, blockData, craftEngine, itemsAdder, nexo, shop, behaviour, player, event, -1);
    }

    /**
     * Fills in WorldGuardSettings.defaults(): enabled, priority 0 and no flags.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            Set<ProtectionFlag> inheritedFlags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            NexoSettings nexo,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event,
            int limit
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, inheritedFlags, messages, blockData, craftEngine, itemsAdder, nexo, shop, behaviour, player, event, limit, WorldGuardSettings.defaults());
    }

    /**
     * Fills in HologramSettings.inherit(), whose configured flag is false, so none of its custom
     * values apply.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            Set<ProtectionFlag> inheritedFlags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            NexoSettings nexo,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event,
            int limit,
            WorldGuardSettings worldGuard
    ) {
        this(id, type, alias, description, xRadius, yRadius, zRadius, worlds, restrictObtaining, preventBlockPlaceInRestrictedWorld, allowPlacingInWild, homeOffset, flags, inheritedFlags, messages, blockData, craftEngine, itemsAdder, nexo, shop, behaviour, player, event, limit, worldGuard, HologramSettings.inherit());
    }

    /**
     * The only constructor that assigns fields. Every nullable argument except type, and except
     * the itemTemplate handled in BlockData, is replaced by the matching default, so accessors
     * never return null for those settings.
     */
    public ProtectionBlockType(
            String id,
            Material type,
            String alias,
            String description,
            int xRadius,
            int yRadius,
            int zRadius,
            WorldSettings worlds,
            boolean restrictObtaining,
            boolean preventBlockPlaceInRestrictedWorld,
            boolean allowPlacingInWild,
            HomeOffset homeOffset,
            Map<ProtectionFlag, Boolean> flags,
            Set<ProtectionFlag> inheritedFlags,
            RegionMessages messages,
            BlockData blockData,
            CraftEngineSettings craftEngine,
            ItemsAdderSettings itemsAdder,
            NexoSettings nexo,
            ShopSettings shop,
            Behaviour behaviour,
            PlayerSettings player,
            EventSettings event,
            int limit,
            WorldGuardSettings worldGuard,
            HologramSettings hologram
    ) {
        // Trims and lowercases the id with the root locale. A null or blank id becomes "unknown",
        // so " Small " becomes "small".
        this.id = normalizeId(id);
        this.type = type;
        // Falls back to the already normalized id rather than the raw argument. With a null alias
        // and id " Small ", the alias is "small". A non-blank alias is only trimmed, so its case
        // is kept.
        this.alias = normalizeAlias(alias, this.id);
        this.description = description == null ? "" : description;
        // Negative X and Z radii are clamped to 0, so -5 is stored as 0.
        this.xRadius = Math.max(0, xRadius);
        this.yRadius = normalizeYRadius(yRadius);
        this.zRadius = Math.max(0, zRadius);
        // Computed from the clamped values. For example, X 10 and Z 15 give a radius of 15, and X
        // -3 and Z 2 give 2.
        this.radius = Math.max(this.xRadius, this.zRadius);
        this.worlds = worlds == null ? WorldSettings.empty() : worlds;
        this.restrictObtaining = restrictObtaining;
        this.preventBlockPlaceInRestrictedWorld = preventBlockPlaceInRestrictedWorld;
        this.allowPlacingInWild = allowPlacingInWild;
        this.homeOffset = homeOffset == null ? HomeOffset.defaultOffset() : homeOffset;
        // The caller's map is only read here and is not kept, so later changes to it do not reach
        // this type.
        Map<ProtectionFlag, Boolean> sourceFlags = flags == null ? Map.of() : flags;
        this.flags = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            // Flags missing from the source map get flag.defaultAllowed(). A flag explicitly
            // mapped to a value keeps that value.
            this.flags.put(flag, sourceFlags.getOrDefault(flag, flag.defaultAllowed()));
        }
        this.inheritedFlags = EnumSet.noneOf(ProtectionFlag.class);
        if (inheritedFlags != null) {
            // A null set means no flag is inherited. Null elements in a non-null set are skipped
            // instead of being added to the EnumSet.
            inheritedFlags.stream().filter(Objects::nonNull).forEach(this.inheritedFlags::add);
        }
        this.messages = messages == null ? RegionMessages.defaults() : messages;
        this.blockData = blockData == null ? BlockData.defaults() : blockData;
        this.craftEngine = craftEngine == null ? CraftEngineSettings.disabled() : craftEngine;
        this.itemsAdder = itemsAdder == null ? ItemsAdderSettings.disabled() : itemsAdder;
        this.nexo = nexo == null ? NexoSettings.disabled() : nexo;
        // Must come after blockData is assigned, because the default shop reads its price, glow
        // and custom model data from the normalized block data. The material is the raw type
        // argument.
        this.shop = shop == null ? ShopSettings.defaults(type, radius, alias, description, this.blockData) : shop;
        this.behaviour = behaviour == null ? Behaviour.defaults() : behaviour;
        this.player = player == null ? PlayerSettings.defaults() : player;
        this.event = event == null ? EventSettings.defaults() : event;
        this.limit = limit;
        this.worldGuard = worldGuard == null ? WorldGuardSettings.defaults() : worldGuard;
        this.hologram = hologram == null ? HologramSettings.inherit() : hologram;
    }

    public int limit() {
        return limit;
    }

    public WorldGuardSettings worldGuard() {
        return worldGuard;
    }

    public HologramSettings hologram() {
        return hologram;
    }

    public String id() {
        return id;
    }

    public Material type() {
        return type;
    }

    public String alias() {
        return alias;
    }

    /**
     * Lowercases with the root locale, so alias comparisons give the same result whatever the
     * server's default locale is.
     */
    public String normalizedAlias() {
        return alias.toLowerCase(Locale.ROOT);
    }

    public String description() {
        return description;
    }

    public int radius() {
        return radius;
    }

    public int xRadius() {
        return xRadius;
    }

    public int yRadius() {
        return yRadius;
    }

    public int zRadius() {
        return zRadius;
    }

    public WorldSettings worlds() {
        return worlds;
    }

    public boolean restrictObtaining() {
        return restrictObtaining;
    }

    public boolean preventBlockPlaceInRestrictedWorld() {
        return preventBlockPlaceInRestrictedWorld;
    }

    public boolean allowPlacingInWild() {
        return allowPlacingInWild;
    }

    public HomeOffset homeOffset() {
        return homeOffset;
    }

    /**
     * Returns a new EnumMap on each call. Changing the result does not affect this type.
     */
    public Map<ProtectionFlag, Boolean> flags() {
        return new EnumMap<>(flags);
    }

    /**
     * Inheritance takes precedence: a flag in inheritedFlags yields INHERIT even if the flags map
     * holds false for it, and a null flag also yields INHERIT. Otherwise the stored boolean is
     * turned into a FlagState. Since the map holds every flag, this is the configured or default
     * value.
     */
    public FlagState flagState(ProtectionFlag flag) {
        if (flag == null || inheritedFlags.contains(flag)) {
            return FlagState.INHERIT;
        }
        return FlagState.fromBoolean(flags.getOrDefault(flag, flag.defaultAllowed()));
    }

    /**
     * Calls flagState once per ProtectionFlag constant, so the returned map covers every flag and
     * uses the same INHERIT rules.
     */
    public Map<ProtectionFlag, FlagState> flagStates() {
        EnumMap<ProtectionFlag, FlagState> states = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            states.put(flag, flagState(flag));
        }
        return states;
    }

    public RegionMessages messages() {
        return messages;
    }

    public BlockData blockData() {
        return blockData;
    }

    public CraftEngineSettings craftEngine() {
        return craftEngine;
    }

    public ItemsAdderSettings itemsAdder() {
        return itemsAdder;
    }

    public NexoSettings nexo() {
        return nexo;
    }

    public ShopSettings shop() {
        return shop;
    }

    public Behaviour behaviour() {
        return behaviour;
    }

    public PlayerSettings player() {
        return player;
    }

    public EventSettings event() {
        return event;
    }

    /**
     * Delegates to the world list. A null world name, or an empty list, is never restricted.
     */
    public boolean isWorldRestricted(String worldName) {
        return worlds.isRestricted(worldName);
    }

    /**
     * Adds the offset to the block's integer coordinates. With the default offset (0.5, 1.0, 0.5),
     * a block at (10, 64, -3) gives (10.5, 65.0, -2.5), the block's horizontal centre one block
     * higher. Yaw and pitch come from the offset alone.
     */
    public RegionLocation createHomeLocation(Block block) {
        return new RegionLocation(
                block.getWorld().getName(),
                block.getX() + homeOffset.x(),
                block.getY() + homeOffset.y(),
                block.getZ() + homeOffset.z(),
                homeOffset.yaw(),
                homeOffset.pitch()
        );
    }

    private static String normalizeId(String id) {
        return id == null || id.isBlank() ? "unknown" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only trims a usable alias. The fallback is expected to be the normalized id.
     */
    private static String normalizeAlias(String alias, String fallback) {
        return alias == null || alias.isBlank() ? fallback : alias.trim();
    }

    // Any negative Y radius is stored as -1.
    private static int normalizeYRadius(int yRadius) {
        return yRadius < 0 ? -1 : yRadius;
    }

    /**
     * Lists world names together with how the list is read. The list type is trimmed and
     * lowercased, so " WhiteList " matches the whitelist case below. A null type becomes
     * "blacklist".
     */
    public record WorldSettings(String listType, List<String> list) {

        public WorldSettings {
            listType = listType == null ? "blacklist" : listType.trim().toLowerCase(Locale.ROOT);
            // The list is copied so later changes by the caller are not seen. List.copyOf throws
            // NullPointerException if the list contains a null element.
            list = list == null ? List.of() : List.copyOf(list);
        }

        public static WorldSettings empty() {
            return new WorldSettings("blacklist", List.of());
        }

        /**
         * Matching ignores case. "whitelist" and "allowlist" restrict every world that is not
         * listed, and any other type restricts only the listed worlds. An empty list restricts
         * nothing in either mode. For example, a whitelist of ["world"] restricts "world_nether"
         * but not "World".
         */
        public boolean isRestricted(String worldName) {
            if (worldName == null || list.isEmpty()) {
                return false;
            }

            String normalizedWorld = worldName.toLowerCase(Locale.ROOT);
            boolean listed = list.stream().anyMatch(world -> world.equalsIgnoreCase(normalizedWorld));
            return switch (listType) {
                case "whitelist", "allowlist" -> !listed;
                default -> listed;
            };
        }
    }

    /**
     * Carries WorldGuard settings as plain values: an enabled switch, a priority clamped to at
     * least 0, and flag values keyed by normalized name.
     */
    public record WorldGuardSettings(boolean enabled, int priority, Map<String, Object> flags) {

        public WorldGuardSettings {
            priority = Math.max(0, priority);
            Map<String, Object> normalizedFlags = new LinkedHashMap<>();
            if (flags != null) {
                for (var entry : flags.entrySet()) {
                    // Entries with a null or blank name, or a null value, are dropped instead of
                    // being stored.
                    if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                        continue;
                    }
                    // Trims, lowercases and swaps underscores for hyphens, so " Pvp_Mode " becomes
                    // "pvp-mode". When two keys normalize to the same name, the one reached later
                    // in iteration replaces the earlier one.
                    String name = entry.getKey().trim().toLowerCase(Locale.ROOT).replace('_', '-');
                    normalizedFlags.put(name, entry.getValue());
                }
            }
            // Map.copyOf returns an unmodifiable map whose iteration order is not guaranteed, so
            // the insertion order of the LinkedHashMap is not kept.
            flags = Map.copyOf(normalizedFlags);
        }

        public static WorldGuardSettings defaults() {
            return new WorldGuardSettings(true, 0, Map.of());
        }
    }

    /**
     * Offsets added to a placed block's coordinates to get the home point, plus the yaw and pitch
     * used there. The default is X and Z +0.5 and Y +1 with zero rotation.
     */
    public record HomeOffset(double x, double y, double z, float yaw, float pitch) {

        public static HomeOffset defaultOffset() {
            return new HomeOffset(0.5D, 1.0D, 0.5D, 0.0F, 0.0F);
        }
    }

    /**
     * Texts for entering and leaving a region. The defaults contain the %prefix% and %owner%
     * placeholders and &-prefixed colour codes, which are left for other code to replace.
     */
    public record RegionMessages(String enter, String leave) {

        public static RegionMessages defaults() {
            return new RegionMessages(
                    "%prefix%&aEntrando a la protección de &f%owner%&a.",
                    "%prefix%&eSaliendo de la protección de &f%owner%&e."
            );
        }
    }

    /**
     * Describes the item form of the block. The compact constructor replaces a blank display name,
     * copies the lore, and supplies disabled head and recipe data when they are missing.
     */
    public record BlockData(
            String displayName,
            List<String> lore,
            boolean enchantedEffect,
            int customModelData,
            double price,
            HeadData head,
            Recipe recipe,
            ItemStack itemTemplate
    ) {

        public BlockData {
            displayName = displayName == null || displayName.isBlank() ? "&bAxo Protection Block" : displayName;
            lore = lore == null ? List.of() : List.copyOf(lore);
            head = head == null ? HeadData.defaults() : head;
            recipe = recipe == null ? Recipe.disabled() : recipe;
            // Any item whose type is air is treated the same as none and becomes null. Any other
            // item is cloned, so later changes to the caller's ItemStack do not affect the stored
            // template.
            itemTemplate = itemTemplate == null || itemTemplate.getType().isAir() ? null : itemTemplate.clone();
        }

        /**
         * The default lore uses the %x_radius%, %y_radius% and %z_radius% placeholders. A custom
         * model data of -1 and a price of 0 are the values the default shop copies.
         */
        public static BlockData defaults() {
            return new BlockData(
                    "&bAxo Protection Block",
                    List.of(
                            "&7Coloca este bloque para proteger una zona.",
                            "&7Tamaño: &f%x_radius%x%y_radius%x%z_radius%"
                    ),
                    false,
                    -1,
                    0.0D,
                    HeadData.defaults(),
                    Recipe.disabled(),
                    null
            );
        }
    }

    /**
     * Both ids are trimmed and null becomes empty. An id counts as present only if it is non-blank
     * after trimming, so "   " gives hasItem() false.
     */
    public record CraftEngineSettings(String itemId, String blockId) {

        public CraftEngineSettings {
            itemId = itemId == null ? "" : itemId.trim();
            blockId = blockId == null ? "" : blockId.trim();
        }

        public static CraftEngineSettings disabled() {
            return new CraftEngineSettings("", "");
        }

        public boolean hasItem() {
            return !itemId.isBlank();
        }

        public boolean hasBlock() {
            return !blockId.isBlank();
        }
    }

    /**
     * Same rules as the CraftEngine settings: trimmed ids, null treated as empty, and presence
     * tested by a non-blank id.
     */
    public record ItemsAdderSettings(String itemId, String blockId) {

        public ItemsAdderSettings {
            itemId = itemId == null ? "" : itemId.trim();
            blockId = blockId == null ? "" : blockId.trim();
        }

        public static ItemsAdderSettings disabled() {
            return new ItemsAdderSettings("", "");
        }

        public boolean hasItem() {
            return !itemId.isBlank();
        }

        public boolean hasBlock() {
            return !blockId.isBlank();
        }
    }

    /**
     * Same rules as the other integration settings. disabled() produces both ids empty, so both
     * presence checks return false.
     */
    public record NexoSettings(String itemId, String blockId) {

        public NexoSettings {
            itemId = itemId == null ? "" : itemId.trim();
            blockId = blockId == null ? "" : blockId.trim();
        }

        public static NexoSettings disabled() {
            return new NexoSettings("", "");
        }

        public boolean hasItem() {
            return !itemId.isBlank();
        }

        public boolean hasBlock() {
            return !blockId.isBlank();
        }
    }

    /**
     * Settings for offering this block in a shop. The compact constructor clamps the numeric
     * values and fills in material, name, lore and refund settings, so none of these stay null.
     */
    public record ShopSettings(
            boolean enabled,
            double price,
            Material material,
            int customModelData,
            boolean glow,
            Integer slot,
            int priority,
            String name,
            List<String> lore,
            RefundSettings refund
    ) {

        public ShopSettings {
            price = Math.max(0.0D, price);
            // A null or air material becomes BEACON, so the shop always has an item type to show.
            material = isAir(material) ? Material.BEACON : material;
            // Any custom model data below -1 is raised to -1, so -7 becomes -1 while 0 and above
            // are kept.
            customModelData = Math.max(-1, customModelData);
            priority = Math.max(0, priority);
            name = name == null || name.isBlank() ? defaultName() : name;
            // An empty lore list is treated like null and replaced by the default lore, so a shop
            // entry can't be built with no lore lines.
            lore = lore == null || lore.isEmpty() ? defaultLore() : List.copyOf(lore);
            refund = refund == null ? RefundSettings.defaults() : refund;
        }

        /**
         * Checks the three air constants and null first, then asks the material itself. Any error
         * thrown by Material.isAir() is caught and the material is treated as not air.
         */
        private static boolean isAir(Material material) {
            if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
                return true;
            }
            try {
                return material.isAir();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Builds a shop entry from the block's own settings: its price, clamped to at least 0, its
         * enchanted effect as glow, and its custom model data. A null blockData gives price 0, no
         * glow and -1. The slot is null, so autoSlot() is true, and the priority is 1.
         */
        public static ShopSettings defaults(Material material, int radius, String alias, String description, BlockData blockData) {
            Material fallbackMaterial = isAir(material) ? Material.BEACON : material;
            double fallbackPrice = blockData == null ? 0.0D : Math.max(0.0D, blockData.price());
            boolean fallbackGlow = blockData != null && blockData.enchantedEffect();
            int fallbackModelData = blockData == null ? -1 : blockData.customModelData();
            return new ShopSettings(
                    true,
                    fallbackPrice,
                    fallbackMaterial,
                    fallbackModelData,
                    fallbackGlow,
                    null,
                    1,
                    "&8&l🛡 Protección %protection_x_radius%x%protection_y_radius%x%protection_z_radius%",
                    defaultLore(),
                    RefundSettings.defaults()
            );
        }

        /**
         * A null or negative slot means no fixed slot: -1 gives true, and 0 gives false because 0
         * is a real slot index.
         */
        public boolean autoSlot() {
            return slot == null || slot < 0;
        }

        private static String defaultName() {
            return "&8&l🛡 Protección %protection_x_radius%x%protection_y_radius%x%protection_z_radius%";
        }

        private static List<String> defaultLore() {
            return List.of(
                    "&7Bloque de protección para tu base.",
                    "",
                    "&8▪ &fTamaño: &7%protection_x_radius%x%protection_y_radius%x%protection_z_radius%",
                    "&8▪ &fÁrea: &c%protection_area%",
                    "&8▪ &fPrecio: &a$%protection_price%",
                    "",
                    "&8» &e¡Clic para comprar!"
            );
        }
    }

    /**
     * Refund options for a bought block. The percentage is clamped to the range 0 to 100, so 150
     * is stored as 100 and -5 as 0.
     */
    public record RefundSettings(
            boolean enabled,
            double percentage,
            boolean requireConfirmation,
            boolean removeProtectionAfterRefund,
            boolean giveBlockBack
    ) {

        public RefundSettings {
            percentage = Math.max(0.0D, Math.min(100.0D, percentage));
        }

        public static RefundSettings defaults() {
            return new RefundSettings(false, 50.0D, true, true, false);
        }
    }

    /**
     * Player-head appearance for the item. Owner and texture are trimmed and null becomes empty.
     * No check ties the enabled flag to either value being set.
     */
    public record HeadData(boolean enabled, String owner, String texture) {

        public HeadData {
            owner = owner == null ? "" : owner.trim();
            texture = texture == null ? "" : texture.trim();
        }

        /**
         * A null section gives the disabled defaults.
         */
        public static HeadData fromConfig(ConfigurationSection section) {
            if (section == null) {
                return defaults();
            }

            String owner = section.getString("owner", "");
            String texture = "";
            // The first key with a non-blank value wins, tried in the order texture, base64,
            // value. If all three are blank, the texture stays empty.
            for (String key : List.of("texture", "base64", "value")) {
                String candidate = section.getString(key, "");
                if (!candidate.isBlank()) {
                    texture = candidate;
                    break;
                }
            }
            // Without an explicit "enabled" key, the head is enabled only when an owner or a
            // texture was found. An explicit value overrides this either way.
            return new HeadData(section.getBoolean("enabled", !owner.isBlank() || !texture.isBlank()), owner, texture);
        }

        public static HeadData defaults() {
            return new HeadData(false, "", "");
        }
    }

    /**
     * Crafting recipe data. The amount is raised to at least 1, and each shape row is copied into
     * an unmodifiable list. A null row, or a null cell in a row, makes List.copyOf throw.
     */
    public record Recipe(boolean enabled, int amount, List<List<String>> shape) {

        public Recipe {
            amount = Math.max(1, amount);
            shape = shape == null ? List.of() : shape.stream().map(List::copyOf).toList();
        }

        public static Recipe disabled() {
            return new Recipe(false, 1, List.of());
        }
    }

    /**
     * Boolean switches and a placement cost for how the placed block behaves. The record does not
     * validate them, so a negative cost is kept as given.
     */
    public record Behaviour(
            boolean noDrop,
            boolean preventPistonPush,
            boolean preventExplode,
            boolean destroyRegionWhenExplode,
            boolean preventSilkTouch,
            double costToPlace,
            boolean allowSmeltItem,
            boolean allowUseInCrafting
    ) {

        public static Behaviour defaults() {
            return new Behaviour(false, true, true, false, false, 0.0D, false, false);
        }
    }

    /**
     * Player-facing options. The permission is trimmed and null becomes empty. A negative teleport
     * wait is raised to 0.
     */
    public record PlayerSettings(
            String permission,
            boolean allowShiftRightBreak,
            boolean preventTeleportIn,
            boolean noMovingWhenTpWaiting,
            int tpWaitingSeconds,
            boolean preventProtectionGet,
            boolean preventProtectionHome,
            boolean flightFlagAvailable,
            boolean allowFlight
    ) {

        public PlayerSettings {
            permission = permission == null ? "" : permission.trim();
            tpWaitingSeconds = Math.max(0, tpWaitingSeconds);
        }

        public static PlayerSettings defaults() {
            return new PlayerSettings("", false, false, true, 0, false, false, false, false);
        }
    }

    /**
     * Lists run when a region is created or destroyed. Both lists are copied and null becomes
     * empty, so callers can iterate them without null checks.
     */
    public record EventSettings(boolean enabled, List<String> onRegionCreate, List<String> onRegionDestroy) {

        public EventSettings {
            onRegionCreate = onRegionCreate == null ? List.of() : List.copyOf(onRegionCreate);
            onRegionDestroy = onRegionDestroy == null ? List.of() : List.copyOf(onRegionDestroy);
        }

        public static EventSettings defaults() {
            return new EventSettings(false, List.of(), List.of());
        }
    }

    /**
     * Per-type hologram overrides. There is no compact constructor, so the line lists are stored
     * as given and may be null. When configured is false, all three hasCustom checks return false,
     * whatever the other fields hold.
     */
    public record HologramSettings(
            boolean configured,
            boolean enabled,
            double heightOffset,
            List<String> lines,
            List<String> rentLines
    ) {

        /**
         * Marks the type as not overriding anything. Enabled is true, the height offset is -1, and
         * both line lists are null.
         */
        public static HologramSettings inherit() {
            return new HologramSettings(false, true, -1.0D, null, null);
        }

        public boolean hasCustomLines() {
            return configured && lines != null && !lines.isEmpty();
        }

        public boolean hasCustomRentLines() {
            return configured && rentLines != null && !rentLines.isEmpty();
        }

        /**
         * Only a positive offset counts as custom, so the -1 from inherit() and an explicit 0 both
         * return false.
         */
        public boolean hasCustomHeightOffset() {
            return configured && heightOffset > 0.0D;
        }
    }
}
