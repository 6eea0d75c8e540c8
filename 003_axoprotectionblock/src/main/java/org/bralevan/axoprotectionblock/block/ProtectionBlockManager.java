/*
 * Loads protection-block type definitions from the YAML files in the plugin's blocks folder and
 * turns them into item stacks, region settings and placed-block appearance. load() first moves old
 * files over, writes example files and fills missing keys on disk, then parses each file and swaps
 * in three lookup maps (by alias, by id, by material) that every later lookup reads. Items carry
 * persistent-data tags plus a SHA-256 signature over the item secret, alias, radius and material,
 * and getProtectionBlockData recomputes it to accept an item. When no loaded type matches, a
 * synthetic "custom-<radius>" type built from the global config stands in. Region create and
 * destroy hooks run the type's configured actions through the scheduler adapter.
 */
package org.bralevan.axoprotectionblock.block;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.ItemStackCodec;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionBlockManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final SchedulerAdapter schedulerAdapter;
    private final CraftEngineHook craftEngineHook;
    /**
     * Folder of type definitions; each .yml or .yaml file becomes one type whose id is the file
     * name without its extension.
     */
    private final File blocksFolder;
    /**
     * Older definitions folder; on load its YAML files are moved into blocksFolder unless a file
     * with the same name is already there.
     */
    private final File legacyProtectionsFolder;
    /**
     * The four keys live in the plugin's namespace: a marker byte that must equal 1, the radius,
     * the type id and the hex signature that getProtectionBlockData checks.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey radiusKey;
    private final NamespacedKey typeKey;
    private final NamespacedKey signatureKey;

    /**
     * Each map is an unmodifiable snapshot that load() replaces whole, so a reader holding one
     * reference sees one consistent load. Iteration follows the sorted file order, which decides
     * which type findTypeByRadius and findType(Material) return first.
     */
    private volatile Map<String, ProtectionBlockType> typesByAlias = Map.of();
    private volatile Map<String, ProtectionBlockType> typesById = Map.of();
    /**
     * Types per block material, in file order; findType(Material) returns the list's first
     * element.
     */
    private volatile Map<Material, List<ProtectionBlockType>> typesByMaterial = Map.of();

    /**
     * A null hook is swapped for the disabled hook, so later calls to it need no null checks. The
     * constructor ends by calling load(), so building the manager reads and may write the blocks
     * folder.
     */
    public ProtectionBlockManager(JavaPlugin plugin, ConfigManager configManager, SchedulerAdapter schedulerAdapter, CraftEngineHook craftEngineHook) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.schedulerAdapter = schedulerAdapter;
        this.craftEngineHook = craftEngineHook == null ? CraftEngineHook.disabled() : craftEngineHook;
        this.blocksFolder = new File(plugin.getDataFolder(), "blocks");
        this.legacyProtectionsFolder = new File(plugin.getDataFolder(), "protections");
        this.markerKey = new NamespacedKey(plugin, "protection_block");
        this.radiusKey = new NamespacedKey(plugin, "radius");
        this.typeKey = new NamespacedKey(plugin, "block_type");
        this.signatureKey = new NamespacedKey(plugin, "signature");
        load();
    }

    public void reload() {
        load();
    }

    /**
     * If the data or blocks folder cannot be created, this returns before touching the maps, so
     * the previous snapshot (empty on the first load) stays in use.
     */
    public void load() {
        if (!ensureBlocksFolder()) {
            return;
        }

        // Migration runs before the example check, so moved legacy files count as existing
        // definitions and no beacon example is written next to them.
        migrateLegacyProtectionsFolderIfNeeded();
        createExampleBlockFileIfNeeded();
        handleHeadExampleBlockFile();

        Map<String, ProtectionBlockType> loadedByAlias = new LinkedHashMap<>();
        Map<String, ProtectionBlockType> loadedById = new LinkedHashMap<>();
        Map<Material, List<ProtectionBlockType>> loadedByMaterial = new EnumMap<>(Material.class);
        // The extension test is case-insensitive, so "Beacon.YML" is read too.
        File[] files = blocksFolder.listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));

        // listFiles returns null when the folder cannot be listed; an empty array then yields an
        // empty set of types.
        if (files == null) {
            files = new File[0];
        }

        List<File> sortedFiles = new ArrayList<>(List.of(files));
        // Sorting by name makes duplicate handling repeatable: for "a.yml" and "B.yml" with the
        // same alias, "a.yml" is read first and kept.
        sortedFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File file : sortedFiles) {
            try {
                ProtectionBlockType type = readType(file);
                String normalizedAlias = type.normalizedAlias();
                // A second file with an alias already taken is logged and skipped, and it is added
                // to none of the three maps.
                if (loadedByAlias.containsKey(normalizedAlias)) {
                    plugin.getLogger().warning("Bloque de protección ignorado por alias duplicado '" + type.alias() + "': " + file.getName());
                    continue;
                }

                loadedByAlias.put(normalizedAlias, type);
                loadedById.put(type.id().toLowerCase(Locale.ROOT), type);
                loadedByMaterial.computeIfAbsent(type.type(), ignored -> new ArrayList<>()).add(type);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Bloque de protección inválido " + file.getName() + ": " + exception.getMessage());
            }
        }

        Map<Material, List<ProtectionBlockType>> immutableByMaterial = new EnumMap<>(Material.class);
        // Each material's list is copied with List.copyOf, so the published lists cannot be
        // changed by callers.
        loadedByMaterial.forEach((material, types) -> immutableByMaterial.put(material, List.copyOf(types)));

        // The three fields are assigned one after another, only after every file has been
        // processed.
        this.typesByAlias = Collections.unmodifiableMap(new LinkedHashMap<>(loadedByAlias));
        this.typesById = Collections.unmodifiableMap(new LinkedHashMap<>(loadedById));
        this.typesByMaterial = Collections.unmodifiableMap(immutableByMaterial);

        plugin.getLogger().info("Bloques de protección cargados: " + typesByAlias.size());
    }

    /**
     * Uses the first loaded type whose larger horizontal radius equals the value. For example,
     * radius 64 with beacon_64.yml loaded picks that type. With no match, it builds a "custom-64"
     * fallback in the configured material.
     */
    public ItemStack createProtectionBlock(String ownerName, int radius) {
        ProtectionBlockType type = findTypeByRadius(radius)
            .orElseGet(() -> fallbackType(radius, configManager.protectionBlockMaterial()));
        return createProtectionBlock(ownerName, type);
    }

    /**
     * Builds the base item, fills name and lore with the owner placeholders, applies model data,
     * glint and head skin, then writes the four tags. If the item has no meta, it is returned
     * untagged, and getProtectionBlockData will not accept it.
     */
    public ItemStack createProtectionBlock(String ownerName, ProtectionBlockType type) {
        ItemStack itemStack = createBaseItem(type);
        ItemMeta meta = itemStack.getItemMeta();

        if (meta == null) {
            return itemStack;
        }

        Map<String, String> placeholders = itemPlaceholders(ownerName, type);
        meta.displayName(TextUtil.component(applyPlaceholders(type.blockData().displayName(), placeholders)));

        List<Component> lore = type.blockData().lore()
            .stream()
            .map(line -> TextUtil.component(applyPlaceholders(line, placeholders)))
            .toList();
        meta.lore(lore);

        // -1 is the unset value; any value of 0 or more, including 0, is written to the meta.
        if (type.blockData().customModelData() >= 0) {
            meta.setCustomModelData(type.blockData().customModelData());
        }

        // The glint override is set only when enabled; false leaves the item's default glint
        // alone.
        if (type.blockData().enchantedEffect()) {
            meta.setEnchantmentGlintOverride(true);
        }

        if (meta instanceof SkullMeta skullMeta) {
            applyHeadData(skullMeta, type, placeholders);
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        // The type key stores the id, not the alias; findType(String) later resolves it by trying
        // the alias map first and the id map second.
        container.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        container.set(radiusKey, PersistentDataType.INTEGER, type.radius());
        container.set(typeKey, PersistentDataType.STRING, type.id());
        // The signature binds alias, radius and material to the configured secret, so changing the
        // radius tag or the type id on a stored item makes verification fail.
        container.set(signatureKey, PersistentDataType.STRING, sign(type));
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Resolution order is the region's stored type id, then its material and radius, and finally a
     * fallback built from the region's own radius and material.
     */
    public ItemStack createProtectionBlock(String ownerName, ProtectionRegion region) {
        ProtectionBlockType type = findType(region)
            .orElseGet(() -> fallbackType(region.getRadius(), region.getProtectionBlockMaterial()));
        return createProtectionBlock(ownerName, type);
    }

    public boolean isProtectionItem(ItemStack itemStack) {
        return getProtectionBlockData(itemStack).isPresent();
    }

    /**
     * An item is accepted only if it carries the marker, a non-negative radius and a signature,
     * plus either a type tag that verifies against sign(type) or, with no type tag, the legacy
     * signature.
     */
    public Optional<ProtectionBlockData> getProtectionBlockData(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return Optional.empty();
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        Byte marker = container.get(markerKey, PersistentDataType.BYTE);
        Integer radius = container.get(radiusKey, PersistentDataType.INTEGER);
        String signature = container.get(signatureKey, PersistentDataType.STRING);

        // Any missing tag, a marker other than 1, a negative radius or a blank signature rejects
        // the item before any hashing.
        if (marker == null || marker != 1 || radius == null || radius < 0 || signature == null || signature.isBlank()) {
            return Optional.empty();
        }

        String alias = container.get(typeKey, PersistentDataType.STRING);
        if (alias != null && !alias.isBlank()) {
            // If the stored id no longer resolves, a fallback is rebuilt. A "custom-<radius>" id
            // gets the radius string as its alias, which is what createProtectionBlock(owner,
            // radius) used when signing. Any other id becomes the alias itself, so the check
            // passes only if that rebuilds the signed alias, radius and material.
            ProtectionBlockType type = findType(alias)
                .orElseGet(() -> alias.equals("custom-" + radius)
                    ? fallbackType(radius, itemStack.getType())
                    : fallbackType(radius, itemStack.getType(), alias));
            // The material or hook-item check comes first; the signature is then recomputed from
            // the resolved type and compared in constant time.
            if (!isExpectedProtectionItem(itemStack, type) || !constantTimeEquals(signature, sign(type))) {
                return Optional.empty();
            }

            return Optional.of(new ProtectionBlockData(type));
        }

        // Legacy items have no type tag. They must be the configured default material and carry a
        // signature over secret, radius and that material only.
        if (itemStack.getType() != configManager.protectionBlockMaterial() || !constantTimeEquals(signature, legacySign(radius))) {
            return Optional.empty();
        }

        // An accepted legacy item maps to the first loaded type with the same radius, or to a
        // fallback in the item's material.
        ProtectionBlockType type = findTypeByRadius(radius)
            .orElseGet(() -> fallbackType(radius, itemStack.getType()));
        return Optional.of(new ProtectionBlockData(type));
    }

    /**
     * Empty when the item fails validation, so a forged radius tag never yields a value.
     */
    public OptionalInt getRadius(ItemStack itemStack) {
        return getProtectionBlockData(itemStack)
            .map(data -> OptionalInt.of(data.radius()))
            .orElseGet(OptionalInt::empty);
    }

    public Optional<ProtectionBlockType> findType(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }

        // The key is trimmed and lowercased. Aliases are tried before ids, so " Beacon_64 " finds
        // beacon_64.yml by id unless some type's alias key is "beacon_64".
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        ProtectionBlockType byAlias = typesByAlias.get(normalized);
        if (byAlias != null) {
            return Optional.of(byAlias);
        }

        return Optional.ofNullable(typesById.get(normalized));
    }

    public Optional<ProtectionBlockType> findTypeById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        // Looks in the id map only and skips aliases, for callers such as
        // findType(ProtectionRegion) that hold a stored id.
        return Optional.ofNullable(typesById.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    public Optional<ProtectionBlockType> findType(Material material) {
        List<ProtectionBlockType> types = typesByMaterial.get(material);
        // A head placed on a wall has the material PLAYER_WALL_HEAD, so when no type declares that
        // material, the PLAYER_HEAD types are used instead.
        if ((types == null || types.isEmpty()) && material == Material.PLAYER_WALL_HEAD) {
            types = typesByMaterial.get(Material.PLAYER_HEAD);
        }

        if (types == null || types.isEmpty()) {
            return Optional.empty();
        }

        // Returns the first type in file order when several types share the material.
        return Optional.of(types.getFirst());
    }

    public Optional<ProtectionBlockType> findType(Material material, int radius) {
        List<ProtectionBlockType> types = typesByMaterial.get(material);
        // Uses the same wall-head fallback as findType(Material); an empty list simply yields no
        // match in the stream below.
        if ((types == null || types.isEmpty()) && material == Material.PLAYER_WALL_HEAD) {
            types = typesByMaterial.get(Material.PLAYER_HEAD);
        }

        if (types == null) {
            return Optional.empty();
        }

        return types.stream()
            .filter(type -> type.radius() == radius)
            .findFirst();
    }

    /**
     * A region whose stored id no longer exists, for example after a file was renamed, is matched
     * again by its material and radius.
     */
    public Optional<ProtectionBlockType> findType(ProtectionRegion region) {
        if (region == null) {
            return Optional.empty();
        }

        String typeId = region.getProtectionBlockTypeId();
        if (typeId != null && !typeId.isBlank()) {
            return findTypeById(typeId)
                .or(() -> findType(region.getProtectionBlockMaterial(), region.getRadius()));
        }

        return findType(region.getProtectionBlockMaterial(), region.getRadius());
    }

    /**
     * Every flag passes except INVINCIBLE, which isFlagAvailable allows only for types that turn
     * it on.
     */
    public List<ProtectionFlag> availableFlags(ProtectionRegion region) {
        return List.of(ProtectionFlag.values())
            .stream()
            .filter(flag -> isFlagAvailable(region, flag))
            .toList();
    }

    public boolean isFlagAvailable(ProtectionRegion region, ProtectionFlag flag) {
        if (flag != ProtectionFlag.INVINCIBLE) {
            return true;
        }

        // A region with no resolvable type, or a type whose flags leave INVINCIBLE out or false,
        // does not get INVINCIBLE.
        return findType(region)
            .map(type -> type.flags().getOrDefault(ProtectionFlag.INVINCIBLE, false))
            .orElse(false);
    }

    /**
     * The copy keeps file order, and later reloads do not change it.
     */
    public List<ProtectionBlockType> loadedTypes() {
        return List.copyOf(typesByAlias.values());
    }

    public List<String> aliases() {
        return typesByAlias.values().stream().map(ProtectionBlockType::alias).toList();
    }

    public List<String> blockKeys() {
        return typesByAlias.values().stream().map(ProtectionBlockType::id).toList();
    }

    public File definitionsFolder() {
        return blocksFolder;
    }

    /**
     * True for the global default material, for any loaded type's material, and for
     * PLAYER_WALL_HEAD when some type uses PLAYER_HEAD.
     */
    public boolean isConfiguredProtectionMaterial(Material material) {
        return material == configManager.protectionBlockMaterial()
            || typesByMaterial.containsKey(material)
            || (material == Material.PLAYER_WALL_HEAD && typesByMaterial.containsKey(Material.PLAYER_HEAD));
    }

    public boolean canPlaceType(Player player, ProtectionBlockType type) {
        // Synthetic fallback types (id starting "custom-" and no loaded alias) need no permission.
        // A loaded file named custom-x.yml is in the alias map, so it falls through to the checks
        // below.
        if (!typesByAlias.containsKey(type.normalizedAlias()) && type.id().startsWith("custom-")) {
            return true;
        }

        // The admin permission bypasses the per-type permission.
        if (player.hasPermission("axoprotectionblock.admin")) {
            return true;
        }

        // A blank or missing permission lets every player place the type; otherwise the trimmed
        // node is checked.
        String permission = type.player().permission();
        return permission == null || permission.isBlank() || player.hasPermission(permission.trim());
    }

    /**
     * Copies the type onto the region: its material and id, so findType(region) can find it later,
     * every flag in the type's map, the enter and leave messages, and a home location built from
     * the protector block.
     */
    public void applyTypeToRegion(ProtectionRegion region, ProtectionBlockType type, Block protectorBlock) {
        region.setProtectionBlockMaterial(type.type());
        region.setProtectionBlockTypeId(type.id());
        // readFlags starts from the global defaults, so this sets every default flag on the
        // region, not only the flags written in the file.
        type.flags().forEach(region::setFlag);
        region.setEnterMessage(type.messages().enter());
        region.setLeaveMessage(type.messages().leave());
        region.setHomeLocation(type.createHomeLocation(protectorBlock));
    }

    public void applyBlockDataToPlacedBlock(Block block, ProtectionBlockType type, String ownerName) {
        // When the type names a hook block, the hook places it first; the skull handling below
        // only applies if the block state is then a Skull.
        if (type.craftEngine().hasBlock()) {
            craftEngineHook.placeCustomBlock(block, type.craftEngine().blockId());
        }

        if (!(block.getState() instanceof Skull skull)) {
            return;
        }

        Map<String, String> placeholders = itemPlaceholders(ownerName, type);
        // A texture profile takes precedence; the owner name is used only when no texture is set
        // and head data is enabled. The item path in applyHeadData uses the owner even when head
        // data is disabled.
        PlayerProfile profile = createHeadProfile(type.blockData().head(), type, placeholders);
        if (profile != null) {
            skull.setPlayerProfile(profile);
            // update(true, false) forces the state onto the block without applying physics.
            skull.update(true, false);
            return;
        }

        String owner = applyPlaceholders(type.blockData().head().owner(), placeholders).trim();
        if (type.blockData().head().enabled() && !owner.isBlank()) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            skull.update(true, false);
        }
    }

    /**
     * Re-applies a type to the block already placed for a region. Hidden regions and null
     * arguments are ignored.
     */
    public void refreshPlacedRegionBlock(ProtectionRegion region, ProtectionBlockType type) {
        if (region == null || type == null || region.isHidden()) {
            return;
        }

        // The work is scheduled by world and x/z through the scheduler adapter, because the world
        // and block are read inside the task. A world that is not loaded at that time makes the
        // task do nothing.
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }

            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // The material is replaced without physics only when it differs, then name-based head
            // data and hook blocks are applied again.
            if (block.getType() != type.type()) {
                block.setType(type.type(), false);
            }

            applyBlockDataToPlacedBlock(block, type, region.getOwnerName());
        });
    }

    public void executeRegionCreateEvents(Player player, ProtectionRegion region, ProtectionBlockType type) {
        // The creating player is both the actor for placeholders and the receiver of
        // player_message actions.
        executeEvents(type, type.event().onRegionCreate(), player, player.getName(), region);
    }

    public void executeRegionDestroyEvents(Player player, ProtectionRegion region) {
        // With no player, the actor name becomes "unknown" and player_message actions are skipped.
        executeRegionDestroyEvents(region, player == null ? "unknown" : player.getName(), player);
    }

    public void executeRegionDestroyEvents(ProtectionRegion region, String actorName) {
        executeRegionDestroyEvents(region, actorName, null);
    }

    private void executeRegionDestroyEvents(ProtectionRegion region, String actorName, Player player) {
        // Nothing runs when the region's type cannot be resolved, since a fallback type has no
        // configured events.
        findType(region).ifPresent(type -> executeEvents(type, type.event().onRegionDestroy(), player, actorName, region));
    }

    /**
     * Parses one definition. It may rewrite the file on disk: missing flags are filled, default
     * destroy messages are removed, and a shop section is appended. It then builds the immutable
     * type.
     */
    private ProtectionBlockType readType(File file) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        Material material = Material.matchMaterial(configuration.getString("type", ""));
        // The material must be a non-air block; otherwise the IllegalArgumentException makes
        // load() skip this file.
        if (material == null || !material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException("type debe ser un material válido de bloque");
        }

        // Old files with a single "region.radius" key still work: it becomes the default for x,
        // and x becomes the default for z. For example, "radius: 20" alone gives x=20, y=-1, z=20.
        int legacyRadius = configuration.getInt("region.radius", -1);
        int xRadius = readRegionAxisRadius(configuration, "region.x_radius", "region.x-radius", legacyRadius);
        if (xRadius < 0) {
            throw new IllegalArgumentException("region.x_radius no puede ser negativo");
        }

        int yRadius = readRegionYRadius(configuration);
        // -1 is the default when no y radius is given, so -1 and any larger value are accepted.
        if (yRadius < -1) {
            throw new IllegalArgumentException("region.y_radius debe ser -1 o mayor");
        }

        int zRadius = readRegionAxisRadius(configuration, "region.z_radius", "region.z-radius", xRadius);
        if (zRadius < 0) {
            throw new IllegalArgumentException("region.z_radius no puede ser negativo");
        }
        // The combined radius is the larger horizontal axis: x=10 and z=30 give 30. This value is
        // signed into items and used by the radius lookups.
        int radius = Math.max(xRadius, zRadius);

        // Both steps save the file through the configuration object; the shop text is appended
        // afterwards, so those saves cannot overwrite it.
        ensureMissingBlockFlags(file, configuration);
        removeDefaultDestroyMessage(file, configuration);

        // The id keeps the file name's case; the id map stores it lowercased, and the alias
        // defaults to the raw id.
        String id = fileNameWithoutExtension(file);
        String alias = configuration.getString("alias", id);

        ProtectionBlockType.BlockData blockData = readBlockData(configuration.getConfigurationSection("block-data"));
        ProtectionBlockType.CraftEngineSettings craftEngineSettings =
            readCraftEngineSettings(configuration.getConfigurationSection("craftengine"));
        // The appended text is not in the in-memory configuration, so on this load
        // readShopSettings sees no section and uses defaults; the next load reads the written
        // values.
        appendMissingShopSection(file, configuration, material, radius, blockData);
        return new ProtectionBlockType(
            id,
            material,
            alias,
            cleanText(configuration.getString("description", "")),
            xRadius,
            yRadius,
            zRadius,
            readWorldSettings(configuration),
            configuration.getBoolean("restrict-obtaining", true),
            configuration.getBoolean("prevent-block-place-in-restricted-world", true),
            configuration.getBoolean("allow-placing-in-wild", true),
            readHomeOffset(configuration.getConfigurationSection("region.home-offset")),
            readFlags(configuration.getConfigurationSection("region.flags")),
            readMessages(configuration.getConfigurationSection("region.messages")),
            blockData,
            craftEngineSettings,
            readShopSettings(configuration.getConfigurationSection("shop"), material, radius, alias, blockData),
            readBehaviour(configuration.getConfigurationSection("behaviour")),
            readPlayerSettings(configuration.getConfigurationSection("player")),
            readEventSettings(configuration.getConfigurationSection("event"))
        );
    }

    /**
     * The underscore key wins when both spellings are present; the fallback is used only when
     * neither is.
     */
    private int readRegionAxisRadius(YamlConfiguration configuration, String underscorePath, String hyphenPath, int fallback) {
        if (configuration.contains(underscorePath)) {
            return configuration.getInt(underscorePath);
        }

        if (configuration.contains(hyphenPath)) {
            return configuration.getInt(hyphenPath);
        }

        return fallback;
    }

    /**
     * Like readRegionAxisRadius, but with no legacy key: the default is always -1.
     */
    private int readRegionYRadius(YamlConfiguration configuration) {
        if (configuration.contains("region.y_radius")) {
            return configuration.getInt("region.y_radius");
        }

        if (configuration.contains("region.y-radius")) {
            return configuration.getInt("region.y-radius");
        }

        return -1;
    }

    /**
     * Every flag without a key is written with the global default, or with the flag's own default
     * when the global map lacks it. The file is saved only if something was added.
     */
    private void ensureMissingBlockFlags(File file, YamlConfiguration configuration) {
        Map<ProtectionFlag, Boolean> defaultFlags = configManager.defaultFlags();
        boolean changed = false;
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            String path = "region.flags." + flag.name();
            if (!configuration.contains(path)) {
                configuration.set(path, defaultFlags.getOrDefault(flag, flag.defaultAllowed()));
                changed = true;
            }
        }

        if (!changed) {
            return;
        }

        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudieron actualizar las flags de blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Removes destroy actions that match the built-in default broadcast texts. The file is written
     * back only when at least one entry was dropped.
     */
    private void removeDefaultDestroyMessage(File file, YamlConfiguration configuration) {
        List<String> actions = configuration.getStringList("event.on-region-destroy");
        if (actions.isEmpty()) {
            return;
        }

        List<String> cleanedActions = actions.stream().filter(action -> !isDefaultDestroyMessage(action)).toList();
        if (cleanedActions.size() == actions.size()) {
            return;
        }

        configuration.set("event.on-region-destroy", cleanedActions);
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo limpiar event.on-region-destroy en blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    private boolean isDefaultDestroyMessage(String action) {
        // cleanText runs before lowercasing, so a text whose accents were damaged in decoding
        // still matches the accented forms below.
        String normalized = cleanText(action).toLowerCase(Locale.ROOT).trim();
        if (isLegacyDestroySayMessage(normalized)) {
            return true;
        }

        return normalized.equals("console_command: say %player% ha destruido su protecci\u00f3n de radio %radius%!")
            || normalized.equals("console_command: say %player% ha destruido su protecci\u00f3n con cabeza de radio %radius%!");
    }

    /**
     * Matches older generated destroy broadcasts by content rather than exact text: a console
     * "say" command that names %player% and contains "ha destruido" and one of the listed words.
     */
    private boolean isLegacyDestroySayMessage(String normalizedAction) {
        if (!normalizedAction.startsWith("console_command: say ")) {
            return false;
        }

        return normalizedAction.contains("%player%")
            && normalizedAction.contains("ha destruido")
            && (normalizedAction.contains("protecci\u00f3n")
            || normalizedAction.contains("protecci\u00f3n")
            || normalizedAction.contains("proteccion")
            || normalizedAction.contains("zona"));
    }

    private ProtectionBlockType.WorldSettings readWorldSettings(YamlConfiguration configuration) {
        ConfigurationSection section = configuration.getConfigurationSection("worlds");
        // With no worlds section, the type gets the empty world settings; a section without
        // "list-type" defaults to "blacklist".
        if (section == null) {
            return ProtectionBlockType.WorldSettings.empty();
        }

        return new ProtectionBlockType.WorldSettings(
            section.getString("list-type", "blacklist"),
            section.getStringList("list")
        );
    }

    /**
     * The default offset 0.5, 1.0, 0.5 puts the home at the centre of the block's top face.
     */
    private ProtectionBlockType.HomeOffset readHomeOffset(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.HomeOffset.defaultOffset();
        }

        return new ProtectionBlockType.HomeOffset(
            section.getDouble("x", 0.5),
            section.getDouble("y", 1.0),
            section.getDouble("z", 0.5),
            (float) section.getDouble("yaw", 0.0),
            (float) section.getDouble("pitch", 0.0)
        );
    }

    private Map<ProtectionFlag, Boolean> readFlags(ConfigurationSection section) {
        // Starts from a copy of the global default flags, so a file only needs to list the flags
        // it changes.
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(configManager.defaultFlags());
        if (section == null) {
            return flags;
        }

        for (ProtectionFlag flag : ProtectionFlag.values()) {
            if (section.contains(flag.name())) {
                flags.put(flag, section.getBoolean(flag.name()));
            }
        }

        return flags;
    }

    /**
     * A section with only "enter" keeps the default leave message, and the reverse.
     */
    private ProtectionBlockType.RegionMessages readMessages(ConfigurationSection section) {
        ProtectionBlockType.RegionMessages defaults = ProtectionBlockType.RegionMessages.defaults();
        if (section == null) {
            return defaults;
        }

        return new ProtectionBlockType.RegionMessages(
            cleanText(section.getString("enter", defaults.enter())),
            cleanText(section.getString("leave", defaults.leave()))
        );
    }

    private ProtectionBlockType.BlockData readBlockData(ConfigurationSection section) {
        ProtectionBlockType.BlockData defaults = ProtectionBlockType.BlockData.defaults();
        if (section == null) {
            return defaults;
        }

        // A natively serialized "item-stack" takes precedence. The base64 template is decoded only
        // when that is absent, and a decode failure is logged and leaves the template null, so the
        // plain material is used.
        ItemStack templateItem = section.getItemStack("item-stack");
        if (templateItem == null) {
            String encodedItem = section.getString("item-template-base64", "");
            if (!encodedItem.isBlank()) {
                try {
                    templateItem = ItemStackCodec.decode(encodedItem);
                } catch (IllegalStateException exception) {
                    plugin.getLogger().warning("No se pudo leer block-data.item-template-base64: " + exception.getMessage());
                }
            }
        }

        return new ProtectionBlockType.BlockData(
            cleanText(section.getString("display-name", defaults.displayName())),
            section.isList("lore") ? section.getStringList("lore").stream().map(this::cleanText).toList() : defaults.lore(),
            section.getBoolean("enchanted-effect", false),
            section.getInt("custom-model-data", -1),
            section.getDouble("price", 0.0),
            readHeadData(section.getConfigurationSection("head")),
            readRecipe(section.getConfigurationSection("recipe")),
            templateItem
        );
    }

    /**
     * When only one id is given it fills the other: "item-id: a:b" alone also sets block-id to
     * "a:b".
     */
    private ProtectionBlockType.CraftEngineSettings readCraftEngineSettings(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.CraftEngineSettings.disabled();
        }

        String itemId = section.getString("item-id", "").trim();
        String blockId = section.getString("block-id", "").trim();

        if (itemId.isBlank() && !blockId.isBlank()) {
            itemId = blockId;
        }

        if (blockId.isBlank() && !itemId.isBlank()) {
            blockId = itemId;
        }

        return new ProtectionBlockType.CraftEngineSettings(itemId, blockId);
    }

    private ProtectionBlockType.HeadData readHeadData(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.HeadData.defaults();
        }

        return new ProtectionBlockType.HeadData(
            section.getBoolean("enabled", false),
            cleanText(section.getString("owner", "")),
            section.getString("texture", "")
        );
    }

    private ProtectionBlockType.Recipe readRecipe(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.Recipe.disabled();
        }

        List<List<String>> shape = new ArrayList<>();
        // Rows that are not lists are dropped, and each cell becomes its string form, so a number
        // cell 5 becomes "5".
        for (Object rawRow : section.getList("shape", List.of())) {
            if (rawRow instanceof List<?> row) {
                shape.add(row.stream().map(String::valueOf).toList());
            }
        }

        return new ProtectionBlockType.Recipe(
            section.getBoolean("enabled", false),
            section.getInt("amount", 1),
            shape
        );
    }

    private ProtectionBlockType.Behaviour readBehaviour(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.Behaviour.defaults();
        }

        return new ProtectionBlockType.Behaviour(
            section.getBoolean("no-drop", false),
            section.getBoolean("prevent-piston-push", true),
            section.getBoolean("prevent-explode", true),
            section.getBoolean("destroy-region-when-explode", false),
            section.getBoolean("prevent-silk-touch", false),
            section.getDouble("cost-to-place", 0.0),
            section.getBoolean("allow-smelt-item", false),
            section.getBoolean("allow-use-in-crafting", false)
        );
    }

    private ProtectionBlockType.PlayerSettings readPlayerSettings(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.PlayerSettings.defaults();
        }

        return new ProtectionBlockType.PlayerSettings(
            section.getString("permission", ""),
            section.getBoolean("allow-shift-right-break", false),
            section.getBoolean("prevent-teleport-in", false),
            section.getBoolean("no-moving-when-tp-waiting", true),
            section.getInt("tp-waiting-seconds", 0),
            section.getBoolean("prevent-protection-get", false),
            section.getBoolean("prevent-protection-home", false)
        );
    }

    private ProtectionBlockType.EventSettings readEventSettings(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.EventSettings.defaults();
        }

        return new ProtectionBlockType.EventSettings(
            section.getBoolean("enable", false),
            section.getStringList("on-region-create").stream().map(this::cleanText).toList(),
            section.getStringList("on-region-destroy").stream().map(this::cleanText).toList()
        );
    }

    private ProtectionBlockType.ShopSettings readShopSettings(
        ConfigurationSection section,
        Material material,
        int radius,
        String alias,
        ProtectionBlockType.BlockData blockData
    ) {
        // The defaults are derived from the block's material, radius, alias and block data; each
        // key present in the section overrides its counterpart.
        ProtectionBlockType.ShopSettings defaults = ProtectionBlockType.ShopSettings.defaults(
            material,
            radius,
            alias,
            "",
            blockData
        );
        if (section == null) {
            return defaults;
        }

        // An unknown or air material keeps the default shop material.
        Material shopMaterial = Material.matchMaterial(section.getString("material", defaults.material().name()));
        if (shopMaterial == null || shopMaterial.isAir()) {
            shopMaterial = defaults.material();
        }

        // The slot stays null for "auto", blank text, unparsable text or a missing key; numbers
        // and numeric strings such as "13" are taken as ints.
        Integer slot = null;
        Object rawSlot = section.get("slot");
        if (rawSlot instanceof Number number) {
            slot = number.intValue();
        } else if (rawSlot instanceof String text) {
            String trimmed = text.trim();
            if (!trimmed.isEmpty() && !trimmed.equalsIgnoreCase("auto")) {
                try {
                    slot = Integer.parseInt(trimmed);
                } catch (NumberFormatException ignored) {
                    slot = null;
                }
            }
        }

        // As with block lore, only a list value replaces the default shop lore.
        List<String> lore = section.isList("lore")
            ? section.getStringList("lore").stream().map(this::cleanText).toList()
            : defaults.lore();

        return new ProtectionBlockType.ShopSettings(
            section.getBoolean("enabled", defaults.enabled()),
            section.getDouble("price", defaults.price()),
            shopMaterial,
            section.getInt("custom-model-data", defaults.customModelData()),
            section.getBoolean("glow", defaults.glow()),
            slot,
            section.getInt("priority", defaults.priority()),
            cleanText(section.getString("name", defaults.name())),
            lore
        );
    }

    /**
     * Searches types in file order, so when two files share a radius, the alphabetically earlier
     * one wins.
     */
    private Optional<ProtectionBlockType> findTypeByRadius(int radius) {
        return typesByAlias.values()
            .stream()
            .filter(type -> type.radius() == radius)
            .findFirst();
    }

    /**
     * The alias is the radius as text, so radius 30 gives id "custom-30" and alias "30", which
     * getProtectionBlockData rebuilds the same way.
     */
    private ProtectionBlockType fallbackType(int radius, Material material) {
        return fallbackType(radius, material, Integer.toString(radius));
    }

    /**
     * Builds a type from the global settings for items or regions that match no loaded file: the
     * configured name and lore, default flags, no recipe, no events and no hook settings.
     */
    private ProtectionBlockType fallbackType(int radius, Material material, String alias) {
        ProtectionBlockType.BlockData blockData = new ProtectionBlockType.BlockData(
            configManager.protectionBlockName(),
            configManager.protectionBlockLore(),
            false,
            -1,
            0.0,
            ProtectionBlockType.HeadData.defaults(),
            ProtectionBlockType.Recipe.disabled(),
            null
        );

        return new ProtectionBlockType(
            "custom-" + radius,
            material == null || !material.isBlock() ? configManager.protectionBlockMaterial() : material,
            alias,
            "Protección de radio " + radius + " bloques.",
            radius,
            ProtectionBlockType.WorldSettings.empty(),
            true,
            true,
            true,
            ProtectionBlockType.HomeOffset.defaultOffset(),
            configManager.defaultFlags(),
            ProtectionBlockType.RegionMessages.defaults(),
            blockData,
            ProtectionBlockType.CraftEngineSettings.disabled(),
            ProtectionBlockType.ShopSettings.defaults(material, radius, alias, "", blockData),
            ProtectionBlockType.Behaviour.defaults(),
            ProtectionBlockType.PlayerSettings.defaults(),
            ProtectionBlockType.EventSettings.defaults()
        );
    }

    /**
     * Chooses the base item in priority order: the hook's item, when it returns a non-air stack;
     * then a clone of the template; then a plain stack of the type's material. The first two are
     * reduced to amount 1.
     */
    private ItemStack createBaseItem(ProtectionBlockType type) {
        if (type.craftEngine().hasItem()) {
            ItemStack craftEngineItem = craftEngineHook.createItem(type.craftEngine().itemId());
            if (craftEngineItem != null && !craftEngineItem.getType().isAir()) {
                return craftEngineItem.asOne();
            }
        }

        if (type.blockData().itemTemplate() != null) {
            return type.blockData().itemTemplate().clone().asOne();
        }

        return new ItemStack(type.type(), 1);
    }

    /**
     * An item matches when the hook recognises it as the type's custom item. Otherwise its
     * material must equal the template's material when a template exists, or else the type's own
     * material.
     */
    private boolean isExpectedProtectionItem(ItemStack itemStack, ProtectionBlockType type) {
        if (type.craftEngine().hasItem()
            && craftEngineHook.matchesCustomItem(itemStack, type.craftEngine().itemId())) {
            return true;
        }

        ItemStack templateItem = type.blockData().itemTemplate();
        if (templateItem != null) {
            return itemStack.getType() == templateItem.getType();
        }

        return itemStack.getType() == type.type();
    }

    /**
     * Adds a default shop section as raw YAML text appended to the file, instead of saving the
     * configuration, so the existing content stays as written. Files that already have "shop" are
     * left alone.
     */
    private void appendMissingShopSection(File file, YamlConfiguration configuration, Material material, int radius, ProtectionBlockType.BlockData blockData) {
        if (configuration.contains("shop")) {
            return;
        }

        String lineSeparator = System.lineSeparator();
        StringBuilder builder = new StringBuilder();
        builder.append(lineSeparator);
        builder.append("shop:").append(lineSeparator);
        builder.append("  enabled: true").append(lineSeparator);
        // The price is written without a decimal when whole, for example 12.0 becomes "12".
        builder.append("  price: ").append(formatDecimal(blockData == null ? 0.0 : blockData.price())).append(lineSeparator);
        builder.append("  material: ").append(material == null ? "BEACON" : material.name()).append(lineSeparator);
        builder.append("  custom-model-data: ").append(blockData == null ? -1 : blockData.customModelData()).append(lineSeparator);
        builder.append("  glow: ").append(blockData != null && blockData.enchantedEffect()).append(lineSeparator);
        builder.append("  slot: auto").append(lineSeparator);
        builder.append("  priority: 1").append(lineSeparator);
        // Text values go through quoted(), so characters such as '&' and ':' stay inside a YAML
        // string.
        builder.append("  name: ").append(quoted("&8&l\ud83d\udee1 Protecci\u00f3n %protection_x_radius%x%protection_y_radius%x%protection_z_radius%")).append(lineSeparator);
        builder.append("  lore: [")
            .append(quoted("&7Bloque de protección para tu base."))
            .append(", ")
            .append(quoted(""))
            .append(", ")
            .append(quoted("&8▪ &fTamaño: &7%protection_x_radius%x%protection_y_radius%x%protection_z_radius%"))
            .append(", ")
            .append(quoted("&8▪ &fÁrea: &c%protection_area%"))
            .append(", ")
            .append(quoted("&8▪ &fPrecio: &a$%protection_price%"))
            .append(", ")
            .append(quoted(""))
            .append(", ")
            .append(quoted("&8» &e¡Clic para comprar!"))
            .append(']')
            .append(lineSeparator);

        try {
            // APPEND adds to the end of the existing file and does not rewrite it.
            Files.writeString(file.toPath(), builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo agregar la seccion shop a blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    private void applyHeadData(SkullMeta skullMeta, ProtectionBlockType type, Map<String, String> placeholders) {
        ProtectionBlockType.HeadData headData = type.blockData().head();
        // When head data is disabled and both owner and texture are blank, the skull meta is left
        // untouched.
        if (!headData.enabled() && headData.owner().isBlank() && headData.texture().isBlank()) {
            return;
        }

        PlayerProfile profile = createHeadProfile(headData, type, placeholders);
        if (profile != null) {
            skullMeta.setPlayerProfile(profile);
            return;
        }

        // The owner runs through the placeholders first, so "%player%" becomes the item owner's
        // name; a name that ends up blank sets nothing.
        String owner = applyPlaceholders(headData.owner(), placeholders).trim();
        if (!owner.isBlank()) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
        }
    }

    /**
     * Returns null when the texture is blank after placeholders; callers then fall back to the
     * owner name.
     */
    private PlayerProfile createHeadProfile(ProtectionBlockType.HeadData headData, ProtectionBlockType type, Map<String, String> placeholders) {
        String texture = applyPlaceholders(headData.texture(), placeholders).trim();
        if (texture.isBlank()) {
            return null;
        }

        // The UUID is a name-based UUID from the type id and texture, so the same type and texture
        // always produce the same profile id.
        UUID profileId = UUID.nameUUIDFromBytes(("axoprotectionblock:" + type.id() + ":" + texture).getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfile(profileId);
        profile.setProperty(new ProfileProperty("textures", texture));
        return profile;
    }

    /**
     * Runs the actions only when the type's events are enabled. Each entry is split at its first
     * colon into a kind and a value.
     */
    private void executeEvents(ProtectionBlockType type, List<String> actions, Player player, String actorName, ProtectionRegion region) {
        if (!type.event().enabled()) {
            return;
        }

        Map<String, String> placeholders = regionPlaceholders(actorName, region, type);
        for (String action : actions) {
            if (action == null || action.isBlank()) {
                continue;
            }

            // The limit of 2 keeps later colons in the value: "console_command: say a: b" runs
            // "say a: b". Entries with no colon are skipped.
            String[] parts = action.split(":", 2);
            if (parts.length != 2) {
                continue;
            }

            String actionType = parts[0].trim().toLowerCase(Locale.ROOT);
            // Placeholders are filled in before cleanText, so accent repair also applies to
            // inserted names.
            String value = cleanText(applyPlaceholders(parts[1].trim(), placeholders));
            switch (actionType) {
                // Broadcasts and console commands run on the global scheduler, and player messages
                // on the player's own entity scheduler.
                case "global_message" -> schedulerAdapter.runGlobal(() -> Bukkit.broadcast(TextUtil.component(value)));
                case "player_message" -> {
                    if (player != null) {
                        schedulerAdapter.runAtEntity(player, () -> player.sendMessage(TextUtil.component(value)));
                    }
                }
                case "console_command" -> schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), value));
                default -> plugin.getLogger().warning("Acción de evento desconocida en blocks/" + type.id() + ": " + actionType);
            }
        }
    }

    /**
     * Keys have no percent signs; applyPlaceholders adds them. "player" and "owner" both hold the
     * given name, and a null name becomes empty.
     */
    private Map<String, String> itemPlaceholders(String ownerName, ProtectionBlockType type) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", ownerName == null ? "" : ownerName);
        placeholders.put("owner", ownerName == null ? "" : ownerName);
        placeholders.put("radius", Integer.toString(type.radius()));
        placeholders.put("x_radius", Integer.toString(type.xRadius()));
        placeholders.put("y_radius", Integer.toString(type.yRadius()));
        placeholders.put("z_radius", Integer.toString(type.zRadius()));
        placeholders.put("alias", type.alias());
        placeholders.put("description", type.description());
        return placeholders;
    }

    // Repairs UTF-8 text that was decoded as Latin-1 and restores common missing accents.
    private String cleanText(String text) {
        // Null becomes an empty string, so callers can chain string calls on the result.
        if (text == null) {
            return "";
        }

        // The replacements run in order and are case-sensitive substring matches; only the listed
        // capitalisations change, so "PROTECCION" stays as it is.
        return text
            .replace("\u00c3\u00a1", "\u00e1")
            .replace("\u00c3\u00a9", "\u00e9")
            .replace("\u00c3\u00ad", "\u00ed")
            .replace("\u00c3\u00b3", "\u00f3")
            .replace("\u00c3\u00ba", "\u00fa")
            .replace("\u00c3\u00b1", "\u00f1")
            .replace("\u00c3\u0081", "\u00c1")
            .replace("\u00c3\u0089", "\u00c9")
            .replace("\u00c3\u008d", "\u00cd")
            .replace("\u00c3\u0093", "\u00d3")
            .replace("\u00c3\u009a", "\u00da")
            .replace("\u00c3\u0091", "\u00d1")
            .replace("\u00c3\u201a\u00a1", "\u00a1")
            .replace("\u00c3\u201a\u00bf", "\u00bf")
            .replace("\u00c2\u00a1", "\u00a1")
            .replace("\u00c2\u00bf", "\u00bf")
            .replace("proteccion", "protección")
            .replace("Proteccion", "Protección")
            .replace("dueno", "dueño")
            .replace("Dueno", "Dueño")
            .replace("anadir", "añadir")
            .replace("Anadir", "Añadir")
            .replace("accion", "acción")
            .replace("Accion", "Acción")
            .replace("busqueda", "búsqueda")
            .replace("Busqueda", "Búsqueda")
            .replace("eliminacion", "eliminación")
            .replace("Eliminacion", "Eliminación");
    }

    /**
     * Starts from the item placeholders for the actor, then sets "owner" to the region's owner and
     * the axis radii to the region's values, overriding those of the type.
     */
    private Map<String, String> regionPlaceholders(String actorName, ProtectionRegion region, ProtectionBlockType type) {
        Map<String, String> placeholders = itemPlaceholders(actorName, type);
        placeholders.put("owner", region.getOwnerName());
        placeholders.put("region", region.getName());
        placeholders.put("world", region.getWorldName());
        placeholders.put("x", Integer.toString(region.getProtectorX()));
        placeholders.put("y", Integer.toString(region.getProtectorY()));
        placeholders.put("z", Integer.toString(region.getProtectorZ()));
        placeholders.put("x_radius", Integer.toString(region.getXRadius()));
        placeholders.put("y_radius", Integer.toString(region.getYRadius()));
        placeholders.put("z_radius", Integer.toString(region.getZRadius()));
        return placeholders;
    }

    /**
     * Each "%key%" is replaced literally. Tokens that are not in the map, such as %prefix%, are
     * left for other code to handle.
     */
    private String applyPlaceholders(String input, Map<String, String> placeholders) {
        String text = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return text;
    }

    /**
     * Example payload shape: secret, then ":64:64:BEACON" for alias "64", radius 64 and material
     * BEACON. Changing the secret makes every item signed before the change fail.
     */
    private String sign(ProtectionBlockType type) {
        String payload = configManager.itemSecret()
            + ":" + type.normalizedAlias()
            + ":" + type.radius()
            + ":" + type.type().name();
        return sha256(payload);
    }

    /**
     * Legacy items are signed without an alias and always with the current global material, so
     * changing that setting rejects old legacy items.
     */
    private String legacySign(int radius) {
        String payload = configManager.itemSecret()
            + ":" + radius
            + ":" + configManager.protectionBlockMaterial().name();
        return sha256(payload);
    }

    private String sha256(String payload) {
        try {
            // Every Java platform must provide SHA-256, so the catch only wraps the checked
            // exception.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(payload.getBytes(StandardCharsets.UTF_8));
            return toHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no esta disponible", exception);
        }
    }

    private boolean constantTimeEquals(String first, String second) {
        // MessageDigest.isEqual takes the same time however early the strings differ.
        return MessageDigest.isEqual(first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8));
    }

    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // "%02x" writes each byte as two lowercase hex digits (a negative byte such as -1
            // becomes "ff"), so a 32-byte hash yields 64 characters.
            builder.append(String.format("%02x", value));
        }

        return builder.toString();
    }

    private String formatDecimal(double value) {
        // Values within one millionth of a whole number print as integers: 5.0 gives "5", 5.25
        // gives "5.25".
        if (Math.abs(value - Math.rint(value)) < 0.000001D) {
            return Long.toString(Math.round(value));
        }

        return Double.toString(value);
    }

    private String quoted(String value) {
        String text = value == null ? "" : value;
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled: a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private boolean ensureBlocksFolder() {
        // The data folder is created before blocks, since mkdirs on blocks alone would also do it
        // but the separate warning tells which step failed.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return false;
        }

        if (!blocksFolder.exists() && !blocksFolder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta blocks.");
            return false;
        }

        return true;
    }

    /**
     * Writes the beacon example only when the blocks folder has no YAML file at all, so deleting
     * it while other definitions exist does not bring it back.
     */
    private void createExampleBlockFileIfNeeded() {
        File[] files = blocksFolder.listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));

        if (files != null && files.length > 0) {
            return;
        }

        // This file name gives the example type the id "beacon_64"; its alias "64" is what
        // findType and commands match.
        File example = new File(blocksFolder, "beacon_64.yml");
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("type", "BEACON");
        configuration.set("alias", "64");
        configuration.set("description", "Protecci\u00f3n de radio 64 bloques.");
        configuration.set("restrict-obtaining", true);
        configuration.set("worlds.list-type", "blacklist");
        configuration.set("worlds.list", List.of("exampleworld1", "exampleworld2"));
        configuration.set("prevent-block-place-in-restricted-world", true);
        configuration.set("allow-placing-in-wild", true);
        configuration.set("region.x_radius", 64);
        configuration.set("region.y_radius", -1);
        configuration.set("region.z_radius", 64);
        configuration.set("region.home-offset.x", 0.5);
        configuration.set("region.home-offset.y", 1.0);
        configuration.set("region.home-offset.z", 0.5);
        configuration.set("region.home-offset.yaw", 0.0);
        configuration.set("region.home-offset.pitch", 0.0);

        // The example uses each flag's own default, not the global defaults that
        // ensureMissingBlockFlags uses for missing keys.
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            configuration.set("region.flags." + flag.name(), flag.defaultAllowed());
        }

        configuration.set("region.messages.enter", "%prefix%&aEntrando a la protecci\u00f3n de &f%owner%&a.");
        configuration.set("region.messages.leave", "%prefix%&eSaliendo de la protecci\u00f3n de &f%owner%&e.");
        configuration.set("block-data.display-name", "&b&lProtecci\u00f3n &d&l64x64");
        configuration.set("block-data.lore", List.of(
            "&7Coloca este bloque para crear una protecci\u00f3n.",
            "&bTama\u00f1o: &f64x-1x64",
            "&7Due\u00f1o: &f%player%"
        ));
        configuration.set("block-data.enchanted-effect", true);
        configuration.set("block-data.custom-model-data", -1);
        configuration.set("block-data.price", 0.0);
        configuration.set("block-data.recipe.enabled", false);
        configuration.set("block-data.recipe.amount", 1);
        configuration.set("block-data.recipe.shape", List.of(
            List.of("", "STONE", ""),
            List.of("STONE", "BEACON", "STONE"),
            List.of("", "STONE", "")
        ));
        configuration.set("behaviour.no-drop", false);
        configuration.set("behaviour.prevent-piston-push", true);
        configuration.set("behaviour.prevent-explode", true);
        configuration.set("behaviour.destroy-region-when-explode", false);
        configuration.set("behaviour.prevent-silk-touch", false);
        configuration.set("behaviour.cost-to-place", 0.0);
        configuration.set("behaviour.allow-smelt-item", false);
        configuration.set("behaviour.allow-use-in-crafting", false);
        configuration.set("player.permission", "");
        configuration.set("player.allow-shift-right-break", false);
        configuration.set("player.prevent-teleport-in", false);
        configuration.set("player.no-moving-when-tp-waiting", true);
        configuration.set("player.tp-waiting-seconds", 0);
        configuration.set("player.prevent-protection-get", false);
        configuration.set("player.prevent-protection-home", false);
        configuration.set("event.enable", true);
        configuration.set("event.on-region-create", List.of("global_message: &b%player% ha creado una protecci\u00f3n de radio &a%radius%&b!"));
        // An empty destroy list is written so removeDefaultDestroyMessage has nothing to strip.
        configuration.set("event.on-region-destroy", List.of());

        try {
            configuration.save(example);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear blocks/beacon_64.yml: " + exception.getMessage());
        }
    }

    /**
     * Unlike the beacon example, this file is recreated whenever it is missing and generation is
     * enabled, even if other definitions exist.
     */
    private void createHeadExampleBlockFileIfMissing() {
        File example = new File(blocksFolder, "player_head_10.yml");
        if (example.exists()) {
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("type", "PLAYER_HEAD");
        configuration.set("alias", "head_10");
        configuration.set("description", "Protecci\u00f3n de radio 10 usando una cabeza personalizada.");
        configuration.set("restrict-obtaining", true);
        configuration.set("worlds.list-type", "blacklist");
        configuration.set("worlds.list", List.of("exampleworld1", "exampleworld2"));
        configuration.set("prevent-block-place-in-restricted-world", true);
        configuration.set("allow-placing-in-wild", true);
        configuration.set("region.x_radius", 10);
        configuration.set("region.y_radius", -1);
        configuration.set("region.z_radius", 10);
        configuration.set("region.home-offset.x", 0.5);
        configuration.set("region.home-offset.y", 1.0);
        configuration.set("region.home-offset.z", 0.5);
        configuration.set("region.home-offset.yaw", 0.0);
        configuration.set("region.home-offset.pitch", 0.0);

        for (ProtectionFlag flag : ProtectionFlag.values()) {
            configuration.set("region.flags." + flag.name(), flag.defaultAllowed());
        }

        configuration.set("region.messages.enter", "%prefix%&aEntrando a la protecci\u00f3n de &f%owner%&a.");
        configuration.set("region.messages.leave", "%prefix%&eSaliendo de la protecci\u00f3n de &f%owner%&e.");
        configuration.set("block-data.display-name", "&c&lProtecci\u00f3n de Cabeza &7(Radio 10)");
        configuration.set("block-data.lore", List.of(
            "&7Coloca esta cabeza para proteger una zona.",
            "&cTama\u00f1o: &f10x-1x10",
            "&7Due\u00f1o: &f%player%"
        ));
        configuration.set("block-data.enchanted-effect", true);
        configuration.set("block-data.custom-model-data", -1);
        configuration.set("block-data.price", 0.0);
        configuration.set("block-data.head.enabled", true);
        // "%player%" is filled with the item owner's name when the item or the placed head is
        // built.
        configuration.set("block-data.head.owner", "%player%");
        configuration.set("block-data.head.texture", "");
        configuration.set("block-data.recipe.enabled", false);
        configuration.set("block-data.recipe.amount", 1);
        configuration.set("block-data.recipe.shape", List.of(
            List.of("", "GOLD_INGOT", ""),
            List.of("GOLD_INGOT", "PLAYER_HEAD", "GOLD_INGOT"),
            List.of("", "GOLD_INGOT", "")
        ));
        configuration.set("behaviour.no-drop", false);
        configuration.set("behaviour.prevent-piston-push", true);
        configuration.set("behaviour.prevent-explode", true);
        configuration.set("behaviour.destroy-region-when-explode", false);
        configuration.set("behaviour.prevent-silk-touch", false);
        configuration.set("behaviour.cost-to-place", 0.0);
        configuration.set("behaviour.allow-smelt-item", false);
        configuration.set("behaviour.allow-use-in-crafting", false);
        configuration.set("player.permission", "");
        configuration.set("player.allow-shift-right-break", false);
        configuration.set("player.prevent-teleport-in", false);
        configuration.set("player.no-moving-when-tp-waiting", true);
        configuration.set("player.tp-waiting-seconds", 0);
        configuration.set("player.prevent-protection-get", false);
        configuration.set("player.prevent-protection-home", false);
        configuration.set("event.enable", true);
        configuration.set("event.on-region-create", List.of(
            "global_message: &c%player% &7ha creado una protecci\u00f3n con cabeza de radio &f%radius%&7."
        ));
        configuration.set("event.on-region-destroy", List.of());

        try {
            configuration.save(example);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear blocks/player_head_10.yml: " + exception.getMessage());
        }
    }

    /**
     * When head-example generation is off and deletion is enabled, any file with this name is
     * deleted, including a copy the user has edited.
     */
    private void handleHeadExampleBlockFile() {
        File example = new File(blocksFolder, "player_head_10.yml");
        if (configManager.generatePlayerHeadExampleBlock()) {
            createHeadExampleBlockFileIfMissing();
            return;
        }

        if (configManager.deletePlayerHeadExampleWhenDisabled() && example.exists()) {
            try {
                Files.delete(example.toPath());
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo eliminar blocks/player_head_10.yml: " + exception.getMessage());
            }
        }
    }

    /**
     * A source whose name already exists in blocks is left in the old folder and keeps being
     * skipped on later loads.
     */
    private void migrateLegacyProtectionsFolderIfNeeded() {
        if (!legacyProtectionsFolder.exists() || !legacyProtectionsFolder.isDirectory()) {
            return;
        }

        File[] files = legacyProtectionsFolder.listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            File target = new File(blocksFolder, file.getName());
            if (target.exists()) {
                continue;
            }

            try {
                // Files.move without REPLACE_EXISTING fails if the target appears between the
                // exists check and the move; that failure is logged.
                Files.move(file.toPath(), target.toPath());
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo migrar " + file.getName() + " desde protections/ a blocks/: " + exception.getMessage());
            }
        }
    }

    private String fileNameWithoutExtension(File file) {
        String fileName = file.getName();
        String lower = fileName.toLowerCase(Locale.ROOT);
        // ".yaml" is checked before ".yml"; the case-insensitive test strips either extension
        // while keeping the name's case: "Beacon_64.YML" gives "Beacon_64".
        if (lower.endsWith(".yaml")) {
            return fileName.substring(0, fileName.length() - 5);
        }

        if (lower.endsWith(".yml")) {
            return fileName.substring(0, fileName.length() - 4);
        }

        return fileName;
    }
}
