/*
 * Holds a protection block definition as flat, editable fields and converts it back to the nested
 * immutable form. fromType flattens a ProtectionBlockType's nested records into fields, code in
 * the same package edits those fields directly, and toProtectionType rebuilds a
 * ProtectionBlockType. On the way back it normalizes the id, fills nulls with defaults and
 * replaces unusable materials with BEACON. createNew and copyAsDuplicate both go through fromType
 * and then overwrite a few fields. Most lists and the item template are copied in both directions,
 * so edits to a draft do not reach the type it came from.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The fields have package-private access and no setters, so code in this package writes them
 * directly. No value is checked on assignment; toProtectionType does the clamping and null
 * handling when the draft is turned back into a type.
 */
public final class ProtectionDraft {
    /**
     * An empty or blank value marks a draft that was not loaded from an existing type (see
     * isExisting). createNew and copyAsDuplicate both clear it to "".
     */
    String originalId;
    /**
     * Raw user input that may contain spaces or capitals; normalizedId produces the cleaned form
     * that toProtectionType uses.
     */
    String id;
    Material type;
    String alias;
    String description;

    /**
     * A null or blank value becomes "blacklist" in toProtectionType.
     */
    String worldsListType;
    List<String> worlds;

    boolean restrictObtaining;
    boolean preventBlockPlaceInRestrictedWorld;
    boolean allowPlacingInWild;

    /**
     * fromType fills this from the type, but toProtectionType builds the region size only from
     * xRadius, yRadius and zRadius.
     */
    int radius;
    int xRadius;
    int yRadius;
    int zRadius;

    double homeX;
    double homeY;
    double homeZ;
    float homeYaw;
    float homePitch;

    /**
     * A null map is replaced by defaultFlags() when the type is rebuilt.
     */
    EnumMap<ProtectionFlag, Boolean> flags;

    boolean worldGuardEnabled;
    int worldGuardPriority;
    Map<String, Object> worldGuardFlags;

    String enterMessage;
    String leaveMessage;

    String blockDisplayName;
    List<String> blockLore;
    boolean blockGlow;
    int blockCustomModelData;
    double blockPrice;

    String craftEngineItemId;
    String craftEngineBlockId;

    String itemsAdderItemId;
    String itemsAdderBlockId;

    String nexoItemId;
    String nexoBlockId;

    boolean headEnabled;
    String headOwner;
    String headTexture;

    boolean recipeEnabled;
    int recipeAmount;
    List<List<String>> recipeShape;
    ItemStack itemTemplate;

    boolean shopEnabled;
    double shopPrice;
    Material shopMaterial;
    int shopCustomModelData;
    boolean shopGlow;
    /**
     * A boxed Integer, so it holds whatever the shop settings return and is passed back unchanged,
     * null included.
     */
    Integer shopSlot;
    int shopPriority;
    /**
     * Not read from the type: fromType always sets it to false, so copyAsDuplicate has to carry it
     * across by hand.
     */
    boolean shopVipItem;
    String shopName;
    List<String> shopLore;

    boolean noDrop;
    boolean preventPistonPush;
    boolean preventExplode;
    boolean destroyRegionWhenExplode;
    boolean preventSilkTouch;
    double costToPlace;
    boolean allowSmeltItem;
    boolean allowUseInCrafting;

    String permission;
    boolean allowShiftRightBreak;
    boolean preventTeleportIn;
    boolean noMovingWhenTpWaiting;
    int tpWaitingSeconds;
    boolean preventProtectionGet;
    boolean preventProtectionHome;
    boolean allowFlight;

    boolean eventEnabled;
    List<String> onRegionCreate;
    List<String> onRegionDestroy;

    /**
     * This field and the ones below it are not passed to the ProtectionBlockType in
     * toProtectionType. fromType resets them to fixed defaults, which is why copyAsDuplicate
     * copies each of them explicitly.
     */
    int maxMembers;
    int maxHomes;
    boolean hologramEnabled;
    List<String> hologramLines;
    boolean particlesEnabled;
    String particleType;
    boolean effectsEnabled;
    List<String> enterEffects;
    List<String> leaveEffects;

    /**
     * Builds a complete default type (BEACON, radius 16, default settings records) and flattens it
     * through fromType. It then overrides the identity and display text, so a new draft starts
     * with a full set of non-null fields.
     */
    public static ProtectionDraft createNew() {
        ProtectionBlockType defaults = new ProtectionBlockType(
                "new_protection",
                Material.BEACON,
                "new_protection",
                "",
                16,
                ProtectionBlockType.WorldSettings.empty(),
                true,
                true,
                true,
                ProtectionBlockType.HomeOffset.defaultOffset(),
                defaultFlags(),
                ProtectionBlockType.RegionMessages.defaults(),
                ProtectionBlockType.BlockData.defaults(),
                ProtectionBlockType.CraftEngineSettings.disabled(),
                ProtectionBlockType.ShopSettings.defaults(Material.BEACON, 16, "new_protection", "", ProtectionBlockType.BlockData.defaults()),
                ProtectionBlockType.Behaviour.defaults(),
                ProtectionBlockType.PlayerSettings.defaults(),
                ProtectionBlockType.EventSettings.defaults()
        );
        // fromType sets originalId to "new_protection". It is cleared next so that isExisting
        // reports this draft as new.
        ProtectionDraft draft = fromType(defaults);
        draft.originalId = "";
        draft.id = "new_protection";
        draft.alias = "new_protection";
        draft.description = "Protection created from the in-game editor.";
        draft.blockDisplayName = "&bProtection Block";
        draft.shopMaterial = Material.BEACON;
        // The %protection_...% tokens are kept literally in the name and lore text.
        draft.shopName = "&8&lProtection %protection_x_radius%x%protection_y_radius%x%protection_z_radius%";
        draft.shopLore = new ArrayList<>(List.of(
                "&7Protection block for your base.",
                "",
                "&8- &fSize: &7%protection_x_radius%x%protection_y_radius%x%protection_z_radius%",
                "&8- &fArea: &c%protection_area%",
                "&8- &fPrice: &a$%protection_price%",
                "",
                "&8> &eClick to buy"
        ));
        return draft;
    }

    /**
     * Copies every value out of the type's nested records into the matching fields. Lists and maps
     * go into fresh mutable collections, so the editor can add to or remove from them.
     */
    public static ProtectionDraft fromType(ProtectionBlockType type) {
        ProtectionDraft draft = new ProtectionDraft();
        draft.originalId = type.id();
        draft.id = type.id();
        draft.type = type.type();
        draft.alias = type.alias();
        draft.description = type.description();

        draft.worldsListType = type.worlds().listType();
        // A new ArrayList, so edits to the draft's worlds do not change the source type's list.
        draft.worlds = new ArrayList<>(type.worlds().list());

        draft.restrictObtaining = type.restrictObtaining();
        draft.preventBlockPlaceInRestrictedWorld = type.preventBlockPlaceInRestrictedWorld();
        draft.allowPlacingInWild = type.allowPlacingInWild();

        draft.radius = type.radius();
        draft.xRadius = type.xRadius();
        draft.yRadius = type.yRadius();
        draft.zRadius = type.zRadius();

        draft.homeX = type.homeOffset().x();
        draft.homeY = type.homeOffset().y();
        draft.homeZ = type.homeOffset().z();
        draft.homeYaw = type.homeOffset().yaw();
        draft.homePitch = type.homeOffset().pitch();

        draft.flags = new EnumMap<>(type.flags());

        draft.worldGuardEnabled = type.worldGuard().enabled();
        draft.worldGuardPriority = type.worldGuard().priority();
        draft.worldGuardFlags = new LinkedHashMap<>(type.worldGuard().flags());

        draft.enterMessage = type.messages().enter();
        draft.leaveMessage = type.messages().leave();

        draft.blockDisplayName = type.blockData().displayName();
        draft.blockLore = new ArrayList<>(type.blockData().lore());
        draft.blockGlow = type.blockData().enchantedEffect();
        draft.blockCustomModelData = type.blockData().customModelData();
        draft.blockPrice = type.blockData().price();

        draft.craftEngineItemId = type.craftEngine().itemId();
        draft.craftEngineBlockId = type.craftEngine().blockId();
        draft.itemsAdderItemId = type.itemsAdder().itemId();
        draft.itemsAdderBlockId = type.itemsAdder().blockId();
        draft.nexoItemId = type.nexo().itemId();
        draft.nexoBlockId = type.nexo().blockId();

        draft.headEnabled = type.blockData().head().enabled();
        draft.headOwner = type.blockData().head().owner();
        draft.headTexture = type.blockData().head().texture();

        draft.recipeEnabled = type.blockData().recipe().enabled();
        draft.recipeAmount = type.blockData().recipe().amount();
        draft.recipeShape = copyShape(type.blockData().recipe().shape());
        // ItemStack is mutable, so it is cloned here and again in toProtectionType, keeping the
        // draft and the type independent.
        draft.itemTemplate = type.blockData().itemTemplate() == null ? null : type.blockData().itemTemplate().clone();

        draft.shopEnabled = type.shop().enabled();
        draft.shopPrice = type.shop().price();
        draft.shopMaterial = type.shop().material();
        draft.shopCustomModelData = type.shop().customModelData();
        draft.shopGlow = type.shop().glow();
        draft.shopSlot = type.shop().slot();
        draft.shopPriority = type.shop().priority();
        draft.shopVipItem = false;
        draft.shopName = type.shop().name();
        draft.shopLore = new ArrayList<>(type.shop().lore());

        draft.noDrop = type.behaviour().noDrop();
        draft.preventPistonPush = type.behaviour().preventPistonPush();
        draft.preventExplode = type.behaviour().preventExplode();
        draft.destroyRegionWhenExplode = type.behaviour().destroyRegionWhenExplode();
        draft.preventSilkTouch = type.behaviour().preventSilkTouch();
        draft.costToPlace = type.behaviour().costToPlace();
        draft.allowSmeltItem = type.behaviour().allowSmeltItem();
        draft.allowUseInCrafting = type.behaviour().allowUseInCrafting();

        draft.permission = type.player().permission();
        draft.allowShiftRightBreak = type.player().allowShiftRightBreak();
        draft.preventTeleportIn = type.player().preventTeleportIn();
        draft.noMovingWhenTpWaiting = type.player().noMovingWhenTpWaiting();
        draft.tpWaitingSeconds = type.player().tpWaitingSeconds();
        draft.preventProtectionGet = type.player().preventProtectionGet();
        draft.preventProtectionHome = type.player().preventProtectionHome();
        draft.allowFlight = type.player().allowFlight();

        draft.eventEnabled = type.event().enabled();
        draft.onRegionCreate = new ArrayList<>(type.event().onRegionCreate());
        draft.onRegionDestroy = new ArrayList<>(type.event().onRegionDestroy());

        // Fields with no source in ProtectionBlockType get fixed starting values: zero limits,
        // features off, empty lists and END_ROD particles.
        draft.maxMembers = 0;
        draft.maxHomes = 0;
        draft.hologramEnabled = false;
        draft.hologramLines = new ArrayList<>();
        draft.particlesEnabled = false;
        draft.particleType = "END_ROD";
        draft.effectsEnabled = false;
        draft.enterEffects = new ArrayList<>();
        draft.leaveEffects = new ArrayList<>();

        return draft;
    }

    /**
     * Round-trips this draft through toProtectionType and fromType, so the copy gets the same
     * normalization (cleaned materials, null lists made empty). The copy's id is newId exactly as
     * given, not normalized. The alias becomes alias + "_copy", for example "spawn" becomes
     * "spawn_copy"; a blank or null alias becomes newId.
     */
    public ProtectionDraft copyAsDuplicate(String newId) {
        ProtectionDraft copy = fromType(toProtectionType());
        // Marks the copy as new, so isExisting is false even though the source may have been
        // existing.
        copy.originalId = "";
        copy.id = newId;
        copy.alias = alias == null || alias.isBlank() ? newId : alias + "_copy";
        copy.shopVipItem = shopVipItem;
        copy.maxMembers = maxMembers;
        copy.maxHomes = maxHomes;
        copy.hologramEnabled = hologramEnabled;
        // New lists, so the duplicate and the original can be edited separately.
        copy.hologramLines = new ArrayList<>(hologramLines);
        copy.particlesEnabled = particlesEnabled;
        copy.particleType = particleType;
        copy.effectsEnabled = effectsEnabled;
        copy.enterEffects = new ArrayList<>(enterEffects);
        copy.leaveEffects = new ArrayList<>(leaveEffects);
        return copy;
    }

    /**
     * Reassembles the nested records from the fields. The id always goes through normalizedId, a
     * blank alias falls back to that id, and materials that are not placeable blocks become
     * BEACON. X and Z radii are clamped to at least 0 and Y to at least -1; for example yRadius -5
     * becomes -1. Several arguments are fixed rather than taken from the draft: Set.of(), -1,
     * RefundSettings.defaults() and the true in PlayerSettings. Most lists are copied with
     * List.copyOf.
     */
    public ProtectionBlockType toProtectionType() {
        return new ProtectionBlockType(
                normalizedId(),
                validBlockMaterial(type),
                alias == null || alias.isBlank() ? normalizedId() : alias,
                description == null ? "" : description,
                Math.max(0, xRadius),
                Math.max(-1, yRadius),
                Math.max(0, zRadius),
                new ProtectionBlockType.WorldSettings(worldsListType == null || worldsListType.isBlank() ? "blacklist" : worldsListType, worlds == null ? List.of() : List.copyOf(worlds)),
                restrictObtaining,
                preventBlockPlaceInRestrictedWorld,
                allowPlacingInWild,
                new ProtectionBlockType.HomeOffset(homeX, homeY, homeZ, homeYaw, homePitch),
                flags == null ? defaultFlags() : new EnumMap<>(flags),
                Set.of(),
                new ProtectionBlockType.RegionMessages(
                        enterMessage == null ? ProtectionBlockType.RegionMessages.defaults().enter() : enterMessage,
                        leaveMessage == null ? ProtectionBlockType.RegionMessages.defaults().leave() : leaveMessage
                ),
                new ProtectionBlockType.BlockData(
                        blockDisplayName,
                        blockLore == null ? List.of() : List.copyOf(blockLore),
                        blockGlow,
                        blockCustomModelData,
                        blockPrice,
                        new ProtectionBlockType.HeadData(headEnabled, headOwner, headTexture),
                        new ProtectionBlockType.Recipe(recipeEnabled, recipeAmount, copyShape(recipeShape)),
                        itemTemplate == null ? null : itemTemplate.clone()
                ),
                new ProtectionBlockType.CraftEngineSettings(craftEngineItemId, craftEngineBlockId),
                new ProtectionBlockType.ItemsAdderSettings(itemsAdderItemId, itemsAdderBlockId),
                new ProtectionBlockType.NexoSettings(nexoItemId, nexoBlockId),
                new ProtectionBlockType.ShopSettings(
                        shopEnabled,
                        shopPrice,
                        validBlockMaterial(shopMaterial),
                        shopCustomModelData,
                        shopGlow,
                        shopSlot,
                        shopPriority,
                        shopName,
                        shopLore == null ? List.of() : List.copyOf(shopLore),
                        ProtectionBlockType.RefundSettings.defaults()
                ),
                new ProtectionBlockType.Behaviour(
                        noDrop,
                        preventPistonPush,
                        preventExplode,
                        destroyRegionWhenExplode,
                        preventSilkTouch,
                        costToPlace,
                        allowSmeltItem,
                        allowUseInCrafting
                ),
                new ProtectionBlockType.PlayerSettings(
                        permission,
                        allowShiftRightBreak,
                        preventTeleportIn,
                        noMovingWhenTpWaiting,
                        tpWaitingSeconds,
                        preventProtectionGet,
                        preventProtectionHome,
                        true,
                        allowFlight
                ),
                new ProtectionBlockType.EventSettings(eventEnabled, onRegionCreate == null ? List.of() : List.copyOf(onRegionCreate), onRegionDestroy == null ? List.of() : List.copyOf(onRegionDestroy)),
                -1,
                new ProtectionBlockType.WorldGuardSettings(worldGuardEnabled, worldGuardPriority, worldGuardFlags == null ? Map.of() : worldGuardFlags)
        );
    }

    /**
     * Trims and lower-cases the id, turns spaces into underscores, then drops every character
     * outside a-z, 0-9, '_' and '-'. For example, " My Base! " becomes "my base!", then
     * "my_base!", then "my_base". An id such as "!!!" reduces to "" and falls back to
     * "new_protection".
     */
    public String normalizedId() {
        String raw = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Spaces are replaced before the regex runs; otherwise the regex would delete them and
        // words would run together ("my base" would become "mybase").
        String normalized = raw.replace(' ', '_').replaceAll("[^a-z0-9_-]", "");
        return normalized.isBlank() ? "new_protection" : normalized;
    }

    /**
     * True only when the draft was loaded by fromType from a type with a non-blank id and
     * originalId has not been cleared since.
     */
    public boolean isExisting() {
        return originalId != null && !originalId.isBlank();
    }

    public String displayId() {
        return normalizedId();
    }

    /**
     * Applies the same fallback that toProtectionType uses for the alias, so the displayed alias
     * matches what will be saved.
     */
    public String displayAlias() {
        return alias == null || alias.isBlank() ? normalizedId() : alias;
    }

    /**
     * Returns BEACON for null, for materials that are not blocks (item-only materials), and for
     * air. Air is checked separately because air materials can still report isBlock() as true.
     */
    private static Material validBlockMaterial(Material material) {
        return material == null || !material.isBlock() || material.isAir() ? Material.BEACON : material;
    }

    /**
     * Builds one entry for each ProtectionFlag constant, using that flag's defaultAllowed() value.
     */
    private static EnumMap<ProtectionFlag, Boolean> defaultFlags() {
        EnumMap<ProtectionFlag, Boolean> values = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            values.put(flag, flag.defaultAllowed());
        }
        return values;
    }

    /**
     * Copies the shape as a mutable outer list of immutable rows, so rows can be added or replaced
     * but a row's cells cannot be edited in place. A null source gives an empty mutable list and a
     * null row becomes an empty row; for example, [["A","B"], null] becomes [["A","B"], []].
     */
    private static List<List<String>> copyShape(List<List<String>> source) {
        if (source == null) {
            return new ArrayList<>();
        }
        List<List<String>> shape = new ArrayList<>(source.size());
        for (List<String> row : source) {
            shape.add(row == null ? List.of() : List.copyOf(row));
        }
        return shape;
    }
}
