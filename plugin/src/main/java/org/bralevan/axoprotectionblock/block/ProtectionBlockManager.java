/*
 * Loads protection block type definitions from the YAML files in the plugin's blocks folder into
 * an immutable registry indexed by alias, id and material. Each load builds a new registry and
 * swaps it in with one write to a volatile field, so lookups see either the old set or the new
 * set. Items are built from a type and stamped with persistent-data tags and a SHA-256 signature
 * over a configured secret; getProtectionBlockData checks those tags and resolves the item back to
 * a type. World changes (placing, refreshing, restoring, clearing protector blocks) go through the
 * scheduler adapter and the custom-block hooks, and region events run configured actions. Loading
 * also moves legacy files, seeds bundled examples and rewrites definition files in place, backing
 * each one up first.
 */
package org.bralevan.axoprotectionblock.block;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHook;
import org.bralevan.axoprotectionblock.hook.nexo.NexoHook;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.HeadTexture;
import org.bralevan.axoprotectionblock.util.HeadUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

/**
 * One instance owns the blocks folder and the current registry snapshot. Public lookups read
 * typeRegistry at the moment of the call, so a concurrent reload never exposes a half-built map.
 * Every other method in this class gets its types from that snapshot, or from a fallback type
 * built on demand.
 */
public final class ProtectionBlockManager {
    /**
     * Id of the bundled example definition; the constants below derive from it. Example:
     * "beacon_64" gives the file name "beacon_64.yml" and the marker ".beacon_64.deleted".
     */
    public static final String DEFAULT_EXAMPLE_ID = "beacon_64";
    public static final String DEFAULT_EXAMPLE_FILE_NAME = DEFAULT_EXAMPLE_ID + ".yml";
    /**
     * If a file with this name exists in the blocks folder, createExampleBlockFileIfNeeded seeds
     * nothing, even when the folder holds no definitions.
     */
    public static final String DEFAULT_EXAMPLE_DELETE_MARKER = "." + DEFAULT_EXAMPLE_ID + ".deleted";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Used here only to back up a definition file before it is rewritten; each rewrite is skipped
     * when its backup fails.
     */
    private final YamlResourceUpdater resourceUpdater;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * The three hooks are never null after construction: a null argument is replaced by the hook's
     * disabled() instance, so later calls need no null checks.
     */
    private final CraftEngineHook craftEngineHook;
    private final ItemsAdderHook itemsAdderHook;
    private final NexoHook nexoHook;
    private final File blocksFolder;
    /**
     * Old location of definition files; migrateLegacyProtectionsFolderIfNeeded moves its YAML
     * files into blocksFolder on each load.
     */
    private final File legacyProtectionsFolder;

    /**
     * The four keys below are written by createProtectionBlock and read back by
     * getProtectionBlockData. An item is accepted only when the marker, radius and signature are
     * all present and valid.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey radiusKey;
    private final NamespacedKey typeKey;
    private final NamespacedKey signatureKey;

    /**
     * Three views of one load. byAlias and byId are keyed by lowercase strings and keep file-name
     * order. Each byMaterial list also keeps file-name order, so the first entry belongs to the
     * alphabetically first file with that material.
     */
    private record TypeRegistry(
        Map<String, ProtectionBlockType> byAlias,
        Map<String, ProtectionBlockType> byId,
        Map<Material, List<ProtectionBlockType>> byMaterial
    ) {
    }

    /**
     * Replaced as a whole and never mutated. It starts empty, so lookups made before a successful
     * load return empty results or fall back to generated types.
     */
    private volatile TypeRegistry typeRegistry = new TypeRegistry(Map.of(), Map.of(), Map.of());

    /**
     * Every field must be assigned before load() runs at the end of this constructor, because
     * loading uses the folders, keys and hooks. The startup load is lenient: an invalid file is
     * logged and skipped instead of aborting construction.
     */
    public ProtectionBlockManager(
        JavaPlugin plugin,
        ConfigManager configManager,
        SchedulerAdapter schedulerAdapter,
        CraftEngineHook craftEngineHook,
        ItemsAdderHook itemsAdderHook,
        NexoHook nexoHook
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.schedulerAdapter = schedulerAdapter;
        this.craftEngineHook = craftEngineHook == null ? CraftEngineHook.disabled() : craftEngineHook;
        this.itemsAdderHook = itemsAdderHook == null ? ItemsAdderHook.disabled() : itemsAdderHook;
        this.nexoHook = nexoHook == null ? NexoHook.disabled() : nexoHook;
        // Both folders are resolved under the plugin data folder; they are created or checked
        // later, during load.
        this.blocksFolder = new File(plugin.getDataFolder(), "blocks");
        this.legacyProtectionsFolder = new File(plugin.getDataFolder(), "protections");
        this.markerKey = new NamespacedKey(plugin, "protection_block");
        this.radiusKey = new NamespacedKey(plugin, "radius");
        this.typeKey = new NamespacedKey(plugin, "block_type");
        this.signatureKey = new NamespacedKey(plugin, "signature");
        // Non-strict load, so a broken definition at startup leaves the other types usable.
        load();
    }

    /**
     * Strict load: if any definition file fails, it throws IllegalStateException and keeps the
     * previous registry unchanged.
     */
    public void reload() {
        load(true);
    }

    /**
     * Lenient load: invalid files are only logged, and the registry is replaced with whatever
     * parsed.
     */
    public void load() {
        load(false);
    }

    /**
     * Prepares the folder, then parses every definition into local maps and publishes them only at
     * the end. A failure part way through therefore never leaves a partial registry visible.
     */
    private void load(boolean rejectInvalidDefinitions) {
        // When the folder cannot be created, a strict reload reports the problem by throwing,
        // while a lenient load returns quietly and keeps the current registry.
        if (!ensureBlocksFolder()) {
            if (rejectInvalidDefinitions) {
                throw new IllegalStateException("No se pudo acceder a la carpeta blocks. Se conservaron los tipos anteriores.");
            }
            return;
        }

        // Migration runs before seeding, so moved legacy files count as existing definitions and
        // stop the examples from being generated. Seeding runs before listing, so any newly
        // written example is loaded in this same pass.
        migrateLegacyProtectionsFolderIfNeeded();
        createExampleBlockFileIfNeeded();
        handleHeadExampleBlockFile();

        Map<String, ProtectionBlockType> loadedByAlias = new LinkedHashMap<>();
        Map<String, ProtectionBlockType> loadedById = new LinkedHashMap<>();
        Map<Material, List<ProtectionBlockType>> loadedByMaterial = new EnumMap<>(Material.class);
        List<String> errors = new ArrayList<>();
        // The extension match is case-insensitive, so "Iron.YML" is included. listFiles returns
        // null on an I/O error, and that case is reported below even in lenient mode.
        File[] files = blocksFolder.listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml")
        );
        if (files == null) {
            throw new IllegalStateException("No se pudo listar la carpeta blocks. Se conservaron los tipos anteriores.");
        }

        // Sorting case-insensitively by name makes duplicate handling deterministic: the
        // alphabetically first file keeps an id or alias, and later files reporting the same one
        // are recorded as errors. Example: "a.yml" and "b.yml" both with alias "64" means b.yml is
        // rejected.
        List<File> sortedFiles = new ArrayList<>(List.of(files));
        sortedFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File file : sortedFiles) {
            try {
                ProtectionBlockType type = readType(file);
                String normalizedAlias = type.normalizedAlias();
                // The id comes from the file name, and here it is compared in lowercase, so
                // "Iron.yml" and "iron.yaml" collide.
                String normalizedId = type.id().toLowerCase(Locale.ROOT);
                ProtectionBlockType duplicateId = loadedById.get(normalizedId);
                // The error message names the type that already holds the id. Because of the sort,
                // that type is always the one from an earlier file.
                if (duplicateId != null) {
                    throw new IllegalArgumentException("ID duplicado '" + type.id() + "' (también definido en " + duplicateId.id() + ")");
                }
                if (loadedByAlias.containsKey(normalizedAlias)) {
                    throw new IllegalArgumentException("alias duplicado '" + type.alias() + "' (también definido en " + loadedByAlias.get(normalizedAlias).id() + ")");
                }
                loadedByAlias.put(normalizedAlias, type);
                loadedById.put(normalizedId, type);
                // Types are grouped by block material so that findType(Material) can answer with
                // the first match.
                loadedByMaterial.computeIfAbsent(type.type(), ignored -> new ArrayList<>()).add(type);
            } catch (RuntimeException exception) {
                String error = file.getName() + ": " + exception.getMessage();
                errors.add(error);
                plugin.getLogger().warning("Bloque de protección inválido " + error);
            }
        }

        // In strict mode, even one failed file aborts the whole reload, and all error messages are
        // joined into the exception text.
        if (rejectInvalidDefinitions && !errors.isEmpty()) {
            throw new IllegalStateException("No se recargaron los bloques de protección. Se conservaron los tipos anteriores. "
                + String.join("; ", errors));
        }

        // Each material list is copied into an immutable list, and the maps into unmodifiable
        // copies, so callers of the registry cannot change it. Publishing happens in one
        // assignment to the volatile field.
        Map<Material, List<ProtectionBlockType>> immutableByMaterial = new EnumMap<>(Material.class);
        loadedByMaterial.forEach((material, types) -> immutableByMaterial.put(material, List.copyOf(types)));
        typeRegistry = new TypeRegistry(
            Collections.unmodifiableMap(new LinkedHashMap<>(loadedByAlias)),
            Collections.unmodifiableMap(new LinkedHashMap<>(loadedById)),
            Collections.unmodifiableMap(immutableByMaterial)
        );
        plugin.getLogger().info("Bloques de protección cargados: " + loadedByAlias.size());
    }

    /**
     * Picks the first loaded type, in file-name order, whose radius() equals the requested radius.
     * If none matches, it builds a "custom-<radius>" fallback with the configured default
     * material.
     */
    public ItemStack createProtectionBlock(String ownerName, int radius) {
        ProtectionBlockType type = findTypeByRadius(radius).orElseGet(() -> fallbackType(radius, configManager.protectionBlockMaterial()));
        return createProtectionBlock(ownerName, type);
    }

    /**
     * Builds the base item, fills the name and lore with owner and type placeholders, and applies
     * model data, glint and head data. The identifying tags are written last. If the item has no
     * meta, it is returned without tags or signature, so getProtectionBlockData will not recognise
     * it.
     */
    public ItemStack createProtectionBlock(String ownerName, ProtectionBlockType type) {
        ItemStack itemStack = createBaseItem(type);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        Map<String, String> placeholders = itemPlaceholders(ownerName, type);
        TextUtil.setDisplayName(meta, TextUtil.component(applyPlaceholders(type.blockData().displayName(), placeholders)));
        List<Component> lore = type.blockData()
            .lore()
            .stream()
            .map(line -> TextUtil.component(applyPlaceholders(line, placeholders)))
            .toList();
        TextUtil.setLore(meta, lore);
        // A value of -1, the parsed default, means "not set" and leaves the base item's model data
        // untouched.
        if (type.blockData().customModelData() >= 0) {
            meta.setCustomModelData(type.blockData().customModelData());
        }
        if (type.blockData().enchantedEffect()) {
            meta.setEnchantmentGlintOverride(true);
        }
        if (meta instanceof SkullMeta skullMeta) {
            applyHeadData(skullMeta, type, placeholders);
        }

        // The signature covers the alias, radius and material, but not the id, name or lore.
        // Editing display text in the YAML keeps existing items valid; changing the alias, radius
        // or material does not.
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        container.set(radiusKey, PersistentDataType.INTEGER, type.radius());
        container.set(typeKey, PersistentDataType.STRING, type.id());
        container.set(signatureKey, PersistentDataType.STRING, sign(type));
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Prefers the region's stored type id, then a material-and-radius match, and otherwise a
     * fallback built from the region's own radius and material.
     */
    public ItemStack createProtectionBlock(String ownerName, ProtectionRegion region) {
        ProtectionBlockType type = findType(region)
            .orElseGet(() -> fallbackType(region.getRadius(), region.getProtectionBlockMaterial()));
        return createProtectionBlock(ownerName, type);
    }

    /**
     * Devuelve un ItemStack visual para una zona: intenta mostrar el item
     * asociado al tipo de protección (si está disponible) y, si falla,
     * usa el material guardado en la región. Nunca retorna AIR.
     */
    public ItemStack createIconItem(ProtectionRegion region) {
        // A null region gets a fixed EMERALD_BLOCK icon, the same one used later when no usable
        // material exists.
        if (region == null) {
            return new ItemStack(Material.EMERALD_BLOCK);
        }
        // The icon is only decorated with model data, glint and head. It carries no name, lore or
        // signature, so it is never treated as a protection item.
        java.util.Optional<ProtectionBlockType> typeOpt = findType(region);
        if (typeOpt.isPresent()) {
            ProtectionBlockType type = typeOpt.get();
            ItemStack base = createBaseItem(type);
            if (base != null && !MaterialCompatibility.isAir(base.getType())) {
                ItemMeta meta = base.getItemMeta();
                if (meta != null) {
                    // Model data is set only when the base item, for example one from a hook or a
                    // template, does not already carry its own.
                    if (type.blockData().customModelData() >= 0 && !meta.hasCustomModelData()) {
                        meta.setCustomModelData(type.blockData().customModelData());
                    }
                    if (type.blockData().enchantedEffect()) {
                        meta.setEnchantmentGlintOverride(true);
                    }
                    if (meta instanceof SkullMeta skullMeta) {
                        applyHeadData(skullMeta, type, itemPlaceholders(region.getOwnerName(), type));
                    }
                    base.setItemMeta(meta);
                }
                return base;
            }
        }
        // Falls back to the region's stored material. PLAYER_WALL_HEAD is shown as PLAYER_HEAD,
        // and null, air or any non-item material becomes EMERALD_BLOCK.
        Material material = region.getProtectionBlockMaterial();
        if (material == Material.PLAYER_WALL_HEAD) {
            return new ItemStack(Material.PLAYER_HEAD);
        }
        if (material == null || MaterialCompatibility.isAir(material) || !material.isItem()) {
            return new ItemStack(Material.EMERALD_BLOCK);
        }
        return new ItemStack(material);
    }

    public boolean isProtectionItem(ItemStack itemStack) {
        return getProtectionBlockData(itemStack).isPresent();
    }

    /**
     * Devuelve true si el item tiene el marcador 'subzone_item'.
     */
    public boolean isSubzoneItem(ItemStack itemStack) {
        // Only checks that a STRING value is stored under the key; the value itself is ignored.
        // The key uses a fixed namespace string rather than the plugin instance.
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = itemStack.getItemMeta();
        PersistentDataContainer container = meta == null ? null : meta.getPersistentDataContainer();
        if (container == null) {
            return false;
        }
        NamespacedKey key = new NamespacedKey("axoprotectionblock", "subzone_item");
        return container.has(key, org.bukkit.persistence.PersistentDataType.STRING);
    }

    /**
     * Subzone items are excluded before any other check, so an item tagged both ways counts only
     * as a subzone item.
     */
    public Optional<ProtectionBlockData> getProtectionBlockData(ItemStack itemStack) {
        if (isSubzoneItem(itemStack)) {
            return Optional.empty();
        }
        if (itemStack == null || MaterialCompatibility.isAir(itemStack.getType())) {
            return Optional.empty();
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (container == null) {
            return Optional.empty();
        }

        Byte marker = container.get(markerKey, PersistentDataType.BYTE);
        Integer radius = container.get(radiusKey, PersistentDataType.INTEGER);
        String signature = container.get(signatureKey, PersistentDataType.STRING);
        // The tags must hold marker 1, a radius of at least 0 and a non-blank signature; otherwise
        // the item is not a protection item.
        if (marker == null || marker != 1 || radius == null || radius < 0 || signature == null || signature.isBlank()) {
            return Optional.empty();
        }

        // Items without a type id use the legacy format. They are accepted only if their material
        // equals the configured protection material and the signature equals legacySign(radius).
        // Example: radius 32 is checked against the hash of "<secret>:32:<MATERIAL>".
        String typeId = container.get(typeKey, PersistentDataType.STRING);
        if (typeId == null || typeId.isBlank()) {
            if (itemStack.getType() != configManager.protectionBlockMaterial()
                || !constantTimeEquals(signature, legacySign(radius))) {
                return Optional.empty();
            }
            // A legacy item maps to the first loaded type with that radius, or to a fallback using
            // the item's own material.
            ProtectionBlockType type = findTypeByRadius(radius).orElseGet(() -> fallbackType(radius, itemStack.getType()));
            return Optional.of(new ProtectionBlockData(type));
        }

        // Resolution order: exact id, then alias or id through findType, then a fallback. For a
        // "custom-<radius>" id the fallback gets a numeric alias; for any other id it keeps that
        // id as its alias. Example: "custom-16" with radius 16 gives alias "16".
        ProtectionBlockType type = findTypeById(typeId)
            .or(() -> findType(typeId))
            .orElseGet(() -> typeId.equals("custom-" + radius)
                ? fallbackType(radius, itemStack.getType())
                : fallbackType(radius, itemStack.getType(), typeId));
        // Both checks must pass: the item must match what the type would produce, and the stored
        // signature must equal one recomputed from the resolved type. The comparison runs in
        // constant time.
        if (!isExpectedProtectionItem(itemStack, type) || !constantTimeEquals(signature, sign(type))) {
            return Optional.empty();
        }
        return Optional.of(new ProtectionBlockData(type));
    }

    /**
     * Empty whenever getProtectionBlockData rejects the item; otherwise the resolved data's
     * radius.
     */
    public OptionalInt getRadius(ItemStack itemStack) {
        return getProtectionBlockData(itemStack)
            .map(data -> OptionalInt.of(data.radius()))
            .orElseGet(OptionalInt::empty);
    }

    /**
     * Input is trimmed and lowercased. Aliases are checked before ids, so an alias equal to
     * another type's id shadows that id. Example: type A with alias "iron" and type B with id
     * "iron" means "iron" resolves to A.
     */
    public Optional<ProtectionBlockType> findType(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        ProtectionBlockType byAlias = typeRegistry.byAlias().get(normalized);
        if (byAlias != null) {
            return Optional.of(byAlias);
        }
        return Optional.ofNullable(typeRegistry.byId().get(normalized));
    }

    /**
     * Matches ids only, trimmed and case-insensitively; aliases are ignored.
     */
    public Optional<ProtectionBlockType> findTypeById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(typeRegistry.byId().get(id.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns the first type for the material in file-name order. A head placed on a wall is the
     * PLAYER_WALL_HEAD block, so when that material has no types of its own, the PLAYER_HEAD types
     * are used.
     */
    public Optional<ProtectionBlockType> findType(Material material) {
        List<ProtectionBlockType> types = typeRegistry.byMaterial().get(material);
        if ((types == null || types.isEmpty()) && material == Material.PLAYER_WALL_HEAD) {
            types = typeRegistry.byMaterial().get(Material.PLAYER_HEAD);
        }
        if (types == null || types.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(types.get(0));
    }

    /**
     * Same wall-head fallback as above, then the first type in file order whose radius() equals
     * the given radius.
     */
    public Optional<ProtectionBlockType> findType(Material material, int radius) {
        List<ProtectionBlockType> types = typeRegistry.byMaterial().get(material);
        if ((types == null || types.isEmpty()) && material == Material.PLAYER_WALL_HEAD) {
            types = typeRegistry.byMaterial().get(Material.PLAYER_HEAD);
        }
        if (types == null) {
            return Optional.empty();
        }
        return types.stream()
            .filter(type -> type.radius() == radius)
            .findFirst();
    }

    /**
     * Chunk claims never map to a type. A stored type id wins, but if that id is no longer loaded,
     * the lookup falls back to a material-and-radius match so renamed files still resolve.
     */
    public Optional<ProtectionBlockType> findType(ProtectionRegion region) {
        if (region == null) {
            return Optional.empty();
        }
        if (region.isChunkClaim()) {
            return Optional.empty();
        }
        String typeId = region.getProtectionBlockTypeId();
        if (typeId != null && !typeId.isBlank()) {
            return findTypeById(typeId).or(() -> findType(region.getProtectionBlockMaterial(), region.getRadius()));
        }
        return findType(region.getProtectionBlockMaterial(), region.getRadius());
    }

    /**
     * isFlagAvailable accepts every non-null flag, so this returns all ProtectionFlag values in
     * declaration order; the region argument has no effect.
     */
    public List<ProtectionFlag> availableFlags(ProtectionRegion region) {
        return List.of(ProtectionFlag.values()).stream().filter(flag -> isFlagAvailable(region, flag)).toList();
    }

    public boolean isFlagAvailable(ProtectionRegion region, ProtectionFlag flag) {
        return flag != null;
    }

    /**
     * A copy in file-name order; later reloads do not change it.
     */
    public List<ProtectionBlockType> loadedTypes() {
        return List.copyOf(typeRegistry.byAlias().values());
    }

    public List<String> aliases() {
        return typeRegistry.byAlias().values().stream().map(ProtectionBlockType::alias).toList();
    }

    /**
     * Returns type ids, not aliases, in the same order as aliases().
     */
    public List<String> blockKeys() {
        return typeRegistry.byAlias().values().stream().map(ProtectionBlockType::id).toList();
    }

    public File definitionsFolder() {
        return blocksFolder;
    }

    /**
     * Synchronized so that two imports cannot both pass the existence checks. Null input or more
     * than 64 KB of UTF-8 (65536 bytes) is rejected. The id, alias and radii are validated,
     * duplicates in the registry and on disk are refused, and the text is parsed without touching
     * disk. Only then is the file written and a strict reload run.
     */
    public synchronized ProtectionBlockType importDefinition(String yaml) throws IOException {
        if (yaml == null || yaml.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
            throw new IllegalArgumentException("El YAML supera 64 KB.");
        }
        org.bukkit.configuration.file.YamlConfiguration configuration = new org.bukkit.configuration.file.YamlConfiguration();
        try {
            configuration.loadFromString(yaml);
        } catch (org.bukkit.configuration.InvalidConfigurationException exception) {
            throw new IllegalArgumentException("YAML inválido.", exception);
        }
        String id = configuration.getString("id", "");
        // The id must be 1 to 64 characters long and start with a lowercase letter or digit.
        // "iron_64" passes; "Iron" fails.
        if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            throw new IllegalArgumentException("ID de protección inválido.");
        }
        String alias = configuration.getString("alias", "").trim();
        if (alias.isBlank() || alias.length() > 64 || alias.contains("\n") || alias.contains("\r")) {
            throw new IllegalArgumentException("Alias de protección inválido.");
        }
        // Each axis needs an integral number between its minimum and 100000, and only y may be -1.
        // Example: 12.5 fails because intValue() gives 12, which differs from 12.5; a quoted "64"
        // fails because it is not a Number. Only the underscore keys are checked here, although
        // parseType also accepts hyphen forms.
        for (String axis : List.of("x", "y", "z")) {
            Object radius = configuration.get("region." + axis + "_radius");
            int minimum = axis.equals("y") ? -1 : 0;
            if (!(radius instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue() || number.intValue() < minimum
                || number.intValue() > 100_000) {
                throw new IllegalArgumentException("Radio " + axis + " inválido.");
            }
        }
        // Compared against the live registry. The alias was trimmed above and is lowercased here
        // to match the byAlias keys.
        if (findTypeById(id).isPresent() || typeRegistry.byAlias().containsKey(alias.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Ya existe una protección con ese ID o alias. Cambia el ID y alias en la web.");
        }
        Files.createDirectories(blocksFolder.toPath());
        // The disk check also catches a same-named file that failed to load and so is missing from
        // the registry.
        try (java.util.stream.Stream<Path> files = Files.list(blocksFolder.toPath())) {
            if (files.anyMatch(path -> path.getFileName().toString().equalsIgnoreCase(id + ".yml")
                || path.getFileName().toString().equalsIgnoreCase(id + ".yaml"))) {
                throw new IllegalArgumentException("Ya existe el archivo de esa protección.");
            }
        }
        File target = new File(blocksFolder, id + ".yml");
        // Parsed with updateFile false, so validation writes nothing. The id comes from the target
        // file name, which equals the validated id.
        parseType(target, configuration, false);
        // The original YAML text is written rather than the parsed configuration. CREATE_NEW fails
        // if the file appeared after the check above.
        Files.writeString(target.toPath(), yaml, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        try {
            // A strict reload fails if any definition file is invalid, not only the new one. In
            // that case the new file is deleted and the exception is rethrown, and the previous
            // registry stays in place.
            reload();
            return findTypeById(id).orElseThrow(() -> new IllegalStateException("La protección no se cargó."));
        } catch (RuntimeException exception) {
            Files.deleteIfExists(target.toPath());
            throw exception;
        }
    }

    /**
     * True for the configured default material, any loaded type's material, or PLAYER_WALL_HEAD
     * when a PLAYER_HEAD type exists.
     */
    public boolean isConfiguredProtectionMaterial(Material material) {
        return material == configManager.protectionBlockMaterial()
            || typeRegistry.byMaterial().containsKey(material)
            || (material == Material.PLAYER_WALL_HEAD && typeRegistry.byMaterial().containsKey(Material.PLAYER_HEAD));
    }

    /**
     * False when the region has no resolvable type, which includes every chunk claim.
     */
    public boolean isFlightAllowed(ProtectionRegion region) {
        ProtectionBlockType type = findType(region).orElse(null);
        if (type == null) {
            return false;
        }
        return type.player().flightFlagAvailable();
    }

    /**
     * Fallback types, which are absent from the registry and have ids starting with "custom-",
     * need no permission. The admin permission bypasses the check, and a blank type permission
     * lets everyone place.
     */
    public boolean canPlaceType(Player player, ProtectionBlockType type) {
        if (!typeRegistry.byAlias().containsKey(type.normalizedAlias())
                && type.id().startsWith("custom-")) {
            return true;
        }
        if (player.hasPermission("axoprotectionblock.admin")) {
            return true;
        }
        String permission = type.player().permission();
        return permission == null || permission.isBlank() || player.hasPermission(permission.trim());
    }

    /**
     * Every flag is reset to INHERIT, so any flag values the region held before are lost. The
     * messages, home location and flight state are then taken from the type.
     */
    public void applyTypeToRegion(ProtectionRegion region, ProtectionBlockType type, Block protectorBlock) {
        region.setProtectionBlockMaterial(type.type());
        region.setProtectionBlockTypeId(type.id());
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            region.setFlagState(flag, FlagState.INHERIT);
        }
        region.setEnterMessage(type.messages().enter());
        region.setLeaveMessage(type.messages().leave());
        region.setHomeLocation(type.createHomeLocation(protectorBlock));
        region.setFlightEnabled(type.player().allowFlight());
    }

    /**
     * Custom blocks are tried in the order Nexo, ItemsAdder, CraftEngine. The first hook that
     * places its block ends the method, and head data is skipped. Only a vanilla skull state gets
     * head data after that.
     */
    public void applyBlockDataToPlacedBlock(Block block, ProtectionBlockType type, String ownerName) {
        if (type.nexo().hasBlock() && nexoHook.placeCustomBlock(block, type.nexo().blockId())) {
            return;
        }
        if (type.itemsAdder().hasBlock() && itemsAdderHook.placeCustomBlock(block, type.itemsAdder().blockId())) {
            return;
        }
        if (type.craftEngine().hasBlock() && craftEngineHook.placeCustomBlock(block, type.craftEngine().blockId())) {
            return;
        }
        if (!(block.getState() instanceof Skull skull)) {
            return;
        }

        Map<String, String> placeholders = itemPlaceholders(ownerName, type);
        ItemStack headItem = createBaseItem(type);
        // A temporary item is built just to run the same applyHeadData path used for items. Its
        // profile, if any, is then copied onto the placed skull.
        if (headItem.getItemMeta() instanceof SkullMeta headMeta) {
            applyHeadData(headMeta, type, placeholders);
            if (headMeta.getOwnerProfile() != null) {
                skull.setOwnerProfile(headMeta.getOwnerProfile());
            }
            // Forces the state update without applying physics.
            skull.update(true, false);
        }
    }

    /**
     * Hidden regions are skipped. The work runs on the scheduler slot for the protector's
     * location, and an unloaded chunk is left alone rather than loaded. Chunk coordinates come
     * from a shift by 4, for example x = -17 gives chunk -2.
     */
    public void refreshPlacedRegionBlock(ProtectionRegion region, ProtectionBlockType type) {
        if (region == null || type == null || region.isHidden()) {
            return;
        }
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            if (!world.isChunkLoaded(region.getProtectorX() >> 4, region.getProtectorZ() >> 4)) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // The block is replaced, without physics, only when its material differs from the
            // type's, before the hook or head data is applied.
            if (block.getType() != type.type()) {
                block.setType(type.type(), false);
            }
            applyBlockDataToPlacedBlock(block, type, region.getOwnerName());
        });
    }

    /**
     * Runs on the calling thread, so the caller must already be on the thread that owns the block.
     * It places the material without physics and then applies custom or head data.
     */
    public void placeProtectionBlock(Block block, ProtectionBlockType type, String ownerName) {
        if (block == null || type == null) {
            return;
        }
        block.setType(type.type(), false);
        applyBlockDataToPlacedBlock(block, type, ownerName);
    }

    /**
     * Same scheduling and loaded-chunk rules as refreshPlacedRegionBlock. A region whose type no
     * longer resolves gets only its stored material back, with no custom block or head data.
     */
    public void restoreProtectorBlock(ProtectionRegion region) {
        if (region == null) {
            return;
        }
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            if (!world.isChunkLoaded(region.getProtectorX() >> 4, region.getProtectorZ() >> 4)) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            ProtectionBlockType type = findType(region).orElse(null);
            if (type == null) {
                block.setType(region.getProtectionBlockMaterial(), false);
                return;
            }
            placeProtectionBlock(block, type, region.getOwnerName());
        });
    }

    /**
     * Scheduled like the other protector updates; the actual removal rules are in
     * clearProtectionBlock.
     */
    public void clearProtectorBlock(ProtectionRegion region) {
        if (region == null) {
            return;
        }
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            if (!world.isChunkLoaded(region.getProtectorX() >> 4, region.getProtectorZ() >> 4)) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            clearProtectionBlock(block, region.getProtectionBlockMaterial());
        });
    }

    /**
     * Custom blocks are removed through the hooks first. A vanilla block is set to AIR only if its
     * material is a configured protection material or equals expectedMaterial, so a block replaced
     * by something unrelated is left in place and false is returned.
     */
    public boolean clearProtectionBlock(Block block, Material expectedMaterial) {
        if (block == null) {
            return false;
        }
        if (nexoHook.removeCustomBlock(block, false)
            || itemsAdderHook.removeCustomBlock(block, false)
            || craftEngineHook.removeCustomBlock(block, false)) {
            return true;
        }
        if (!isConfiguredProtectionMaterial(block.getType()) && block.getType() != expectedMaterial) {
            return false;
        }
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * Only tries the hooks, and returns false for a null block or when no hook removes anything.
     */
    public boolean removeCustomProtectionBlock(Block block) {
        return block != null && (nexoHook.removeCustomBlock(block, false)
            || itemsAdderHook.removeCustomBlock(block, false)
            || craftEngineHook.removeCustomBlock(block, false));
    }

    /**
     * Requires a non-null player, because its name is used as the actor.
     */
    public void executeRegionCreateEvents(Player player, ProtectionRegion region, ProtectionBlockType type) {
        executeEvents(type, type.event().onRegionCreate(), player, player.getName(), region);
    }

    /**
     * A null player becomes the actor name "unknown", and player-targeted messages are skipped.
     */
    public void executeRegionDestroyEvents(Player player, ProtectionRegion region) {
        executeRegionDestroyEvents(region, player == null ? "unknown" : player.getName(), player);
    }

    public void executeRegionDestroyEvents(ProtectionRegion region, String actorName) {
        executeRegionDestroyEvents(region, actorName, null);
    }

    /**
     * Nothing runs when the region has no resolvable type.
     */
    private void executeRegionDestroyEvents(ProtectionRegion region, String actorName, Player player) {
        findType(region).ifPresent(type -> executeEvents(type, type.event().onRegionDestroy(), player, actorName, region));
    }

    /**
     * I/O and YAML syntax errors are rethrown as IllegalArgumentException so that load records
     * them as one per-file error. Parsing here is allowed to rewrite the file.
     */
    private ProtectionBlockType readType(File file) {
        org.bukkit.configuration.file.YamlConfiguration configuration = new org.bukkit.configuration.file.YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalArgumentException("No se pudo leer el YAML: " + exception.getMessage(), exception);
        }
        return parseType(file, configuration, true);
    }

    /**
     * Turns one configuration into a type. With updateFile set, it first migrates and rewrites the
     * file on disk. The hook settings are read first because they decide the material when "type"
     * is missing or invalid.
     */
    private ProtectionBlockType parseType(File file, org.bukkit.configuration.file.YamlConfiguration configuration, boolean updateFile) {
        ProtectionBlockType.CraftEngineSettings craftEngineSettings = readCraftEngineSettings(configuration.get("craftengine"));
        ProtectionBlockType.ItemsAdderSettings itemsAdderSettings = readItemsAdderSettings(configuration.get("itemsadder"));
        ProtectionBlockType.NexoSettings nexoSettings = readNexoSettings(configuration.get("nexo"));

        // "type" must name a non-air block. Otherwise a configured custom block supplies the
        // material: the ItemsAdder or CraftEngine hook resolves it, or NOTE_BLOCK is used when the
        // hook gives nothing usable, and Nexo always uses NOTE_BLOCK. These are checked in the
        // order ItemsAdder, Nexo, CraftEngine.
        Material material = Material.matchMaterial(configuration.getString("type", ""));
        if (material == null || !material.isBlock() || MaterialCompatibility.isAir(material)) {
            if (itemsAdderSettings.hasBlock()) {
                Material resolved = itemsAdderHook.resolveBlockMaterial(itemsAdderSettings.blockId());
                material = resolved == null || !resolved.isBlock() || MaterialCompatibility.isAir(resolved) ? Material.NOTE_BLOCK : resolved;
            } else if (nexoSettings.hasBlock()) {
                material = Material.NOTE_BLOCK;
            } else if (craftEngineSettings.hasBlock()) {
                Material resolved = craftEngineHook.resolveBlockMaterial(craftEngineSettings.blockId());
                material = resolved == null || !resolved.isBlock() || MaterialCompatibility.isAir(resolved)
                    ? Material.NOTE_BLOCK
                    : resolved;
            } else {
                throw new IllegalArgumentException("type debe ser un material válido de bloque");
            }
        }

        // The legacy region.radius, default -1, is only the fallback for x, and z falls back to x.
        // Example: a file with only "region.radius: 20" gives x = 20, z = 20 and y = -1. A file
        // with no radius keys gives x = -1 and is rejected.
        int legacyRadius = configuration.getInt("region.radius", -1);
        int xRadius = readRegionAxisRadius(configuration, "region.x_radius", "region.x-radius", legacyRadius);
        if (xRadius < 0) {
            throw new IllegalArgumentException("region.x_radius no puede ser negativo");
        }
        int yRadius = readRegionYRadius(configuration);
        if (yRadius < -1) {
            throw new IllegalArgumentException("region.y_radius debe ser -1 o mayor");
        }
        int zRadius = readRegionAxisRadius(configuration, "region.z_radius", "region.z-radius", xRadius);
        if (zRadius < 0) {
            throw new IllegalArgumentException("region.z_radius no puede ser negativo");
        }
        // Larger of the x and z radii; used only as the shop default radius and for the appended
        // shop section.
        int radius = Math.max(xRadius, zRadius);
        // These migrations also change the in-memory configuration, so the reads below see the
        // added flags and fly settings even if saving to disk failed.
        if (updateFile) {
            ensureMissingBlockFlags(file, configuration);
            ensureMissingRegionFlySetting(file, configuration);
            removeDefaultDestroyMessage(file, configuration);
        }

        // The id is the file name with its extension removed, and the alias defaults to that id.
        String id = fileNameWithoutExtension(file);
        String alias = configuration.getString("alias", id);
        ProtectionBlockType.BlockData blockData = readBlockData(configuration.getConfigurationSection("block-data"));
        BlockFlagProfile flagProfile = readFlags(configuration.getConfigurationSection("region.flags"));
        // The legacy per-item price, clamped to at least 0, becomes the shop price when no shop
        // section exists.
        double legacyShopPrice = Math.max(0.0D, configuration.getDouble("block-data.price", 0.0D));
        if (updateFile) {
            appendMissingShopSection(file, configuration, material, radius, blockData, legacyShopPrice);
        }
        // Adds an in-memory shop section when the file has none, as happens on import or after an
        // append, so readShopSettings starts from enabled true and the legacy price.
        if (!configuration.contains("shop")) {
            ConfigurationSection shopSection = configuration.createSection("shop");
            shopSection.set("enabled", true);
            shopSection.set("price", legacyShopPrice);
        }
        // Runs after the legacy price has been captured above; removing the line earlier would
        // lose that price.
        if (updateFile) {
            removeLegacyBlockDataPrice(file);
        }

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
            flagProfile.values(),
            flagProfile.inheritedFlags(),
            readMessages(configuration.getConfigurationSection("region.messages")),
            blockData,
            craftEngineSettings,
            itemsAdderSettings,
            nexoSettings,
            readShopSettings(configuration.getConfigurationSection("shop"), material, radius, alias, blockData),
            readBehaviour(configuration.getConfigurationSection("behaviour")),
            readPlayerSettings(configuration),
            readEventSettings(configuration.getConfigurationSection("event")),
            readLimit(configuration),
            readWorldGuardSettings(configuration.getConfigurationSection("region.worldguard")),
            readHologramSettings(configuration.getConfigurationSection("hologram"))
        );
    }

    /**
     * A missing section means "inherit"; any present section marks an override through the first
     * argument. Lists stay null when their key is not a list, which keeps "not set" apart from an
     * empty list.
     */
    private ProtectionBlockType.HologramSettings readHologramSettings(ConfigurationSection section) {
        if (section == null) return ProtectionBlockType.HologramSettings.inherit();
        boolean enabled = section.getBoolean("enabled", true);
        double heightOffset = section.getDouble("height-offset", -1.0D);
        List<String> lines = section.isList("lines") ? section.getStringList("lines") : null;
        List<String> rentLines = section.isList("rent-lines") ? section.getStringList("rent-lines") : null;
        return new ProtectionBlockType.HologramSettings(true, enabled, heightOffset, lines, rentLines);
    }

    /**
     * The first key found wins, in the order limit, player.limit, region.limit; -1 when none
     * exists. A present but non-numeric value reads as 0, the Bukkit getInt default.
     */
    private int readLimit(org.bukkit.configuration.file.YamlConfiguration configuration) {
        if (configuration.contains("limit")) return configuration.getInt("limit");
        if (configuration.contains("player.limit")) return configuration.getInt("player.limit");
        if (configuration.contains("region.limit")) return configuration.getInt("region.limit");
        return -1;
    }

    /**
     * The underscore key wins over the hyphen key, and the fallback applies only when neither
     * exists.
     */
    private int readRegionAxisRadius(org.bukkit.configuration.file.YamlConfiguration configuration, String underscorePath, String hyphenPath, int fallback) {
        if (configuration.contains(underscorePath)) {
            return configuration.getInt(underscorePath);
        }
        if (configuration.contains(hyphenPath)) {
            return configuration.getInt(hyphenPath);
        }
        return fallback;
    }

    /**
     * Same key order as the x and z radii, but the default is -1 instead of a fallback value.
     */
    private int readRegionYRadius(org.bukkit.configuration.file.YamlConfiguration configuration) {
        if (configuration.contains("region.y_radius")) {
            return configuration.getInt("region.y_radius");
        }
        if (configuration.contains("region.y-radius")) {
            return configuration.getInt("region.y-radius");
        }
        return -1;
    }

    /**
     * Each flag missing from the file is added as INHERIT. The file is saved only when something
     * was added and the backup succeeded; the in-memory additions remain for this load either way.
     */
    private void ensureMissingBlockFlags(File file, org.bukkit.configuration.file.YamlConfiguration configuration) {
        boolean changed = false;
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            String path = "region.flags." + flag.name();
            if (!configuration.contains(path)) {
                configuration.set(path, FlagState.INHERIT.name());
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        if (!resourceUpdater.backup(file)) {
            plugin.getLogger().warning("Se canceló la actualización de flags en blocks/" + file.getName()
                + " porque no se pudo crear su respaldo.");
            return;
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudieron actualizar las flags de blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Runs only when region.fly-flag is absent. A legacy boolean region.fly moves into fly-flag
     * with enabled true, so "region.fly: true" becomes enabled true and fly true. Without it, both
     * values are false. Either way the file is saved, after a backup.
     */
    private void ensureMissingRegionFlySetting(File file, org.bukkit.configuration.file.YamlConfiguration configuration) {
        if (configuration.contains("region.fly-flag")) {
            return;
        }
        if (configuration.contains("region.fly")) {
            boolean oldValue = configuration.getBoolean("region.fly", false);
            configuration.set("region.fly-flag.enabled", true);
            configuration.set("region.fly-flag.fly", oldValue);
            configuration.set("region.fly", null);
        } else {
            configuration.set("region.fly-flag.enabled", false);
            configuration.set("region.fly-flag.fly", false);
        }
        if (!resourceUpdater.backup(file)) {
            plugin.getLogger().warning("Se canceló la migración de region.fly-flag en blocks/" + file.getName()
                + " porque no se pudo crear su respaldo.");
            return;
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo actualizar region.fly-flag en " + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Drops actions that isDefaultDestroyMessage recognises from event.on-region-destroy, and
     * saves only when at least one was removed.
     */
    private void removeDefaultDestroyMessage(File file, org.bukkit.configuration.file.YamlConfiguration configuration) {
        List<String> actions = configuration.getStringList("event.on-region-destroy");
        if (actions.isEmpty()) {
            return;
        }
        List<String> cleanedActions = actions.stream()
            .filter(action -> !isDefaultDestroyMessage(action))
            .toList();
        if (cleanedActions.size() == actions.size()) {
            return;
        }

        configuration.set("event.on-region-destroy", cleanedActions);
        if (!resourceUpdater.backup(file)) {
            plugin.getLogger().warning("Se canceló la limpieza de blocks/" + file.getName()
                + " porque no se pudo crear su respaldo.");
            return;
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo limpiar event.on-region-destroy en blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * The text is normalised by cleanText, lowercasing and trimming before it is compared, so
     * unaccented and uppercase spellings of the two exact default texts also match.
     */
    private boolean isDefaultDestroyMessage(String action) {
        String normalized = cleanText(action).toLowerCase(Locale.ROOT).trim();
        if (isLegacyDestroySayMessage(normalized)) {
            return true;
        }
        return normalized.equals("console_command: say %player% ha destruido su protección de radio %radius%!")
            || normalized.equals("console_command: say %player% ha destruido su protección con cabeza de radio %radius%!");
    }

    /**
     * Heuristic match: the action must start with "console_command: say ", contain %player% and
     * "ha destruido", and mention one of the listed words. Example: "console_command: say %player%
     * ha destruido su zona" matches.
     */
    private boolean isLegacyDestroySayMessage(String normalizedAction) {
        if (!normalizedAction.startsWith("console_command: say ")) {
            return false;
        }
        return normalizedAction.contains("%player%")
            && normalizedAction.contains("ha destruido")
            && (normalizedAction.contains("protección") || normalizedAction.contains("protección")
            || normalizedAction.contains("proteccion") || normalizedAction.contains("zona"));
    }

    /**
     * Without a worlds section the settings are empty; otherwise list-type defaults to
     * "blacklist".
     */
    private ProtectionBlockType.WorldSettings readWorldSettings(org.bukkit.configuration.file.YamlConfiguration configuration) {
        ConfigurationSection section = configuration.getConfigurationSection("worlds");
        if (section == null) {
            return ProtectionBlockType.WorldSettings.empty();
        }
        return new ProtectionBlockType.WorldSettings(section.getString("list-type", "blacklist"), section.getStringList("list"));
    }

    /**
     * Each missing key takes its default: x 0.5, y 1.0, z 0.5, yaw 0 and pitch 0.
     */
    private ProtectionBlockType.HomeOffset readHomeOffset(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.HomeOffset.defaultOffset();
        }
        return new ProtectionBlockType.HomeOffset(
            section.getDouble("x", 0.5D),
            section.getDouble("y", 1.0D),
            section.getDouble("z", 0.5D),
            (float) section.getDouble("yaw", 0.0D),
            (float) section.getDouble("pitch", 0.0D)
        );
    }

    /**
     * Starts from the configured default flags. An explicit state other than INHERIT overrides the
     * default, with ALLOW meaning true and any other state false. Missing keys, and values that
     * parseOrDefault turns into INHERIT, keep the default and are recorded in inheritedFlags.
     */
    private BlockFlagProfile readFlags(ConfigurationSection section) {
        EnumMap<ProtectionFlag, Boolean> values = new EnumMap<>(configManager.defaultFlags());
        EnumSet<ProtectionFlag> inheritedFlags = EnumSet.noneOf(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            FlagState state = section == null || !section.contains(flag.name())
                ? FlagState.INHERIT
                : FlagState.parseOrDefault(section.get(flag.name()), FlagState.INHERIT);
            if (state == FlagState.INHERIT) {
                inheritedFlags.add(flag);
                continue;
            }
            values.put(flag, state == FlagState.ALLOW);
        }
        return new BlockFlagProfile(values, inheritedFlags);
    }

    /**
     * A missing section gives the defaults. Flag keys are kept as written, nested sections become
     * plain maps, and null values are dropped. enabled defaults to true and priority to 0.
     */
    private ProtectionBlockType.WorldGuardSettings readWorldGuardSettings(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.WorldGuardSettings.defaults();
        }
        Map<String, Object> flags = new LinkedHashMap<>();
        ConfigurationSection flagsSection = section.getConfigurationSection("flags");
        if (flagsSection != null) {
            for (String key : flagsSection.getKeys(false)) {
                Object value = configurationValue(flagsSection.get(key));
                if (value != null) {
                    flags.put(key, value);
                }
            }
        }
        return new ProtectionBlockType.WorldGuardSettings(
            section.getBoolean("enabled", true),
            section.getInt("priority", 0),
            flags
        );
    }

    /**
     * Recursively turns a configuration section into a LinkedHashMap in key order; any other value
     * is returned unchanged.
     */
    private Object configurationValue(Object value) {
        if (value instanceof ConfigurationSection nested) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : nested.getKeys(false)) {
                Object nestedValue = configurationValue(nested.get(key));
                if (nestedValue != null) {
                    values.put(key, nestedValue);
                }
            }
            return values;
        }
        return value;
    }

    /**
     * The compact constructor stores immutable copies, so later changes to the EnumMap and EnumSet
     * built in readFlags cannot affect the profile.
     */
    private record BlockFlagProfile(Map<ProtectionFlag, Boolean> values, Set<ProtectionFlag> inheritedFlags) {
        private BlockFlagProfile {
            values = Map.copyOf(values);
            inheritedFlags = Set.copyOf(inheritedFlags);
        }
    }

    /**
     * Each message key missing from the section keeps its default text.
     */
    private ProtectionBlockType.RegionMessages readMessages(ConfigurationSection section) {
        ProtectionBlockType.RegionMessages defaults = ProtectionBlockType.RegionMessages.defaults();
        if (section == null) {
            return defaults;
        }
        return new ProtectionBlockType.RegionMessages(
            readMessageText(section, "enter", defaults.enter()),
            readMessageText(section, "leave", defaults.leave())
        );
    }

    /**
     * A missing key keeps the fallback. A value that MessageSilencer reports as disabled becomes
     * an empty string. Other strings are passed through cleanText, and values of any non-string
     * type also keep the fallback.
     */
    private String readMessageText(ConfigurationSection section, String key, String fallback) {
        if (!section.contains(key)) {
            return fallback;
        }
        Object value = section.get(key);
        if (org.bralevan.axoprotectionblock.util.MessageSilencer.isDisabledValue(value)) {
            return "";
        }
        return value instanceof String text ? cleanText(text) : fallback;
    }

    /**
     * The template item comes from a serialized "item-stack" first, then from the
     * "item-template-base64" text. A decoding failure is only logged and leaves the template null.
     * The price is clamped to at least 0, and custom model data defaults to -1.
     */
    private ProtectionBlockType.BlockData readBlockData(ConfigurationSection section) {
        ProtectionBlockType.BlockData defaults = ProtectionBlockType.BlockData.defaults();
        if (section == null) {
            return defaults;
        }
        ItemStack templateItem = section.getItemStack("item-stack");
        if (templateItem == null) {
            String encodedItem = section.getString("item-template-base64", "");
            if (!encodedItem.isBlank()) {
                try {
                    templateItem = org.bralevan.axoprotectionblock.util.ItemStackCodec.decode(encodedItem);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("No se pudo leer block-data.item-template-base64: " + exception.getMessage());
                }
            }
        }
        return new ProtectionBlockType.BlockData(
            cleanText(section.getString("display-name", defaults.displayName())),
            section.isList("lore") ? section.getStringList("lore").stream().map(this::cleanText).toList() : defaults.lore(),
            section.getBoolean("enchanted-effect", false),
            section.getInt("custom-model-data", -1),
            Math.max(0.0, section.getDouble("price", 0.0)),
            readHeadData(section.getConfigurationSection("head")),
            readRecipe(section.getConfigurationSection("recipe")),
            templateItem
        );
    }

    /**
     * A plain string sets both the item id and block id to the trimmed text; a blank string
     * disables the hook. In a section, keys are tried in the order shown, ending with "id" and
     * "name". When only one side is set it is copied to the other, so a section with just "block"
     * uses that value for both. Any other value disables the hook.
     */
    private ProtectionBlockType.CraftEngineSettings readCraftEngineSettings(Object raw) {
        if (raw == null) {
            return ProtectionBlockType.CraftEngineSettings.disabled();
        }
        if (raw instanceof String str) {
            String trimmed = str.trim();
            return trimmed.isBlank()
                ? ProtectionBlockType.CraftEngineSettings.disabled()
                : new ProtectionBlockType.CraftEngineSettings(trimmed, trimmed);
        }
        if (raw instanceof ConfigurationSection section) {
            String itemId = section.getString("item-id", section.getString("item_id", section.getString("item", section.getString("id", section.getString("name", "")))))
                .trim();
            String blockId = section.getString("block-id", section.getString("block_id", section.getString("block", section.getString("id", section.getString("name", "")))))
                .trim();
            if (itemId.isBlank() && !blockId.isBlank()) {
                itemId = blockId;
            }
            if (blockId.isBlank() && !itemId.isBlank()) {
                blockId = itemId;
            }
            return new ProtectionBlockType.CraftEngineSettings(itemId, blockId);
        }
        return ProtectionBlockType.CraftEngineSettings.disabled();
    }

    /**
     * Follows the same string and section rules as readCraftEngineSettings, including the key
     * order and the copying of one id to the other.
     */
    private ProtectionBlockType.ItemsAdderSettings readItemsAdderSettings(Object raw) {
        if (raw == null) {
            return ProtectionBlockType.ItemsAdderSettings.disabled();
        }
        if (raw instanceof String str) {
            String trimmed = str.trim();
            return trimmed.isBlank()
                ? ProtectionBlockType.ItemsAdderSettings.disabled()
                : new ProtectionBlockType.ItemsAdderSettings(trimmed, trimmed);
        }
        if (raw instanceof ConfigurationSection section) {
            String itemId = section.getString("item-id", section.getString("item_id", section.getString("item", section.getString("id", section.getString("name", "")))))
                .trim();
            String blockId = section.getString("block-id", section.getString("block_id", section.getString("block", section.getString("id", section.getString("name", "")))))
                .trim();
            if (itemId.isBlank() && !blockId.isBlank()) {
                itemId = blockId;
            }
            if (blockId.isBlank() && !itemId.isBlank()) {
                blockId = itemId;
            }
            return new ProtectionBlockType.ItemsAdderSettings(itemId, blockId);
        }
        return ProtectionBlockType.ItemsAdderSettings.disabled();
    }

    /**
     * Also follows the readCraftEngineSettings rules; only the resulting settings type differs.
     */
    private ProtectionBlockType.NexoSettings readNexoSettings(Object raw) {
        if (raw == null) {
            return ProtectionBlockType.NexoSettings.disabled();
        }
        if (raw instanceof String str) {
            String trimmed = str.trim();
            return trimmed.isBlank()
                ? ProtectionBlockType.NexoSettings.disabled()
                : new ProtectionBlockType.NexoSettings(trimmed, trimmed);
        }
        if (raw instanceof ConfigurationSection section) {
            String itemId = section.getString("item-id", section.getString("item_id", section.getString("item", section.getString("id", section.getString("name", "")))))
                .trim();
            String blockId = section.getString("block-id", section.getString("block_id", section.getString("block", section.getString("id", section.getString("name", "")))))
                .trim();
            if (itemId.isBlank() && !blockId.isBlank()) {
                itemId = blockId;
            }
            if (blockId.isBlank() && !itemId.isBlank()) {
                blockId = itemId;
            }
            return new ProtectionBlockType.NexoSettings(itemId, blockId);
        }
        return ProtectionBlockType.NexoSettings.disabled();
    }

    /**
     * The texture is validated only to log a warning. The data is returned unchanged even when the
     * texture is rejected.
     */
    private ProtectionBlockType.HeadData readHeadData(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.HeadData.defaults();
        }
        ProtectionBlockType.HeadData data = ProtectionBlockType.HeadData.fromConfig(section);
        if (data.enabled() && !data.texture().isBlank()) {
            try {
                HeadTexture.normalize(data.texture());
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("block-data.head.texture: " + exception.getMessage());
            }
        }
        return data;
    }

    /**
     * Rows that are not lists are skipped, and each cell is converted with String.valueOf, so
     * numbers become their text and a null cell becomes "null".
     */
    private ProtectionBlockType.Recipe readRecipe(ConfigurationSection section) {
        if (section == null) {
            return ProtectionBlockType.Recipe.disabled();
        }
        List<List<String>> shape = new ArrayList<>();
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

    /**
     * Defaults when a key is missing: piston push and explosion prevention on, all other flags
     * off, and a placement cost of 0.
     */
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
            section.getDouble("cost-to-place", 0.0D),
            section.getBoolean("allow-smelt-item", false),
            section.getBoolean("allow-use-in-crafting", false)
        );
    }

    /**
     * The fly values come from region.fly-flag when it exists. Without it, the fly flag is
     * unavailable and allowFlight falls back to the legacy region.fly boolean. The fixed values
     * used when there is no player section match the per-key defaults below.
     */
    private ProtectionBlockType.PlayerSettings readPlayerSettings(org.bukkit.configuration.file.YamlConfiguration configuration) {
        ConfigurationSection section = configuration.getConfigurationSection("player");
        boolean flyFlagAvailable = configuration.contains("region.fly-flag") ? configuration.getBoolean("region.fly-flag.enabled", false) : false;
        boolean allowFlight = configuration.contains("region.fly-flag")
            ? configuration.getBoolean("region.fly-flag.fly", false)
            : configuration.getBoolean("region.fly", false);
        if (section == null) {
            return new ProtectionBlockType.PlayerSettings("", false, false, true, 0, false, false, flyFlagAvailable, allowFlight);
        }
        return new ProtectionBlockType.PlayerSettings(
            section.getString("permission", ""),
            section.getBoolean("allow-shift-right-break", false),
            section.getBoolean("prevent-teleport-in", false),
            section.getBoolean("no-moving-when-tp-waiting", true),
            section.getInt("tp-waiting-seconds", 0),
            section.getBoolean("prevent-protection-get", false),
            section.getBoolean("prevent-protection-home", false),
            flyFlagAvailable,
            allowFlight
        );
    }

    /**
     * The switch key is "enable" and defaults to false, so event actions run only when it is
     * turned on.
     */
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

    /**
     * Every field defaults to ShopSettings.defaults built from the type. An unknown or air
     * material keeps the default material.
     */
    private ProtectionBlockType.ShopSettings readShopSettings(
        ConfigurationSection section,
        Material material,
        int radius,
        String alias,
        ProtectionBlockType.BlockData blockData
    ) {
        ProtectionBlockType.ShopSettings defaults = ProtectionBlockType.ShopSettings.defaults(material, radius, alias, "", blockData);
        if (section == null) {
            return defaults;
        }
        Material shopMaterial = Material.matchMaterial(section.getString("material", defaults.material().name()));
        if (shopMaterial == null || MaterialCompatibility.isAir(shopMaterial)) {
            shopMaterial = defaults.material();
        }

        // The slot may be a number, truncated by intValue, or numeric text. "auto", blank text or
        // unparsable text leaves it null. Examples: " 13 " gives 13, 13.7 gives 13, "auto" gives
        // null.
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

        List<String> lore = section.isList("lore")
            ? section.getStringList("lore").stream().map(this::cleanText).toList()
            : defaults.lore();

        // The refund settings inherit their defaults from the shop defaults, so a refund section
        // can set only some keys.
        ProtectionBlockType.RefundSettings refund = readRefundSettings(section.getConfigurationSection("refund"), defaults.refund());

        return new ProtectionBlockType.ShopSettings(
            section.getBoolean("enabled", defaults.enabled()),
            section.getDouble("price", defaults.price()),
            shopMaterial,
            section.getInt("custom-model-data", defaults.customModelData()),
            section.getBoolean("glow", defaults.glow()),
            slot,
            section.getInt("priority", defaults.priority()),
            cleanText(section.getString("name", defaults.name())),
            lore,
            refund
        );
    }

    /**
     * Lee la configuración de devolución del shop con defaults desde 'defaults'
     * (permite que un tipo de bloque override-eé sólo los campos que cambia).
     */
    private ProtectionBlockType.RefundSettings readRefundSettings(
        ConfigurationSection section,
        ProtectionBlockType.RefundSettings defaults
    ) {
        // Null defaults are replaced by RefundSettings.defaults(), so each getter below always has
        // a fallback.
        ProtectionBlockType.RefundSettings fallback = defaults == null
            ? ProtectionBlockType.RefundSettings.defaults()
            : defaults;
        if (section == null) {
            return fallback;
        }
        return new ProtectionBlockType.RefundSettings(
            section.getBoolean("enabled", fallback.enabled()),
            section.getDouble("percentage", fallback.percentage()),
            section.getBoolean("require-confirmation", fallback.requireConfirmation()),
            section.getBoolean("remove-protection-after-refund", fallback.removeProtectionAfterRefund()),
            section.getBoolean("give-block-back", fallback.giveBlockBack())
        );
    }

    /**
     * Linear scan in file-name order; the first type whose radius() matches wins.
     */
    private Optional<ProtectionBlockType> findTypeByRadius(int radius) {
        return typeRegistry.byAlias()
            .values()
            .stream()
            .filter(type -> type.radius() == radius)
            .findFirst();
    }

    /**
     * Uses the radius as text for the alias, for example radius 16 gives alias "16".
     */
    private ProtectionBlockType fallbackType(int radius, Material material) {
        return fallbackType(radius, material, Integer.toString(radius));
    }

    /**
     * The id is always "custom-<radius>" whatever the alias, and y radius is -1. A null or
     * non-block material is replaced by the configured protection material, but the shop defaults
     * receive the material argument as given. Name and lore come from the main config.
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
            -1,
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
            ProtectionBlockType.ItemsAdderSettings.disabled(),
            ProtectionBlockType.NexoSettings.disabled(),
            ProtectionBlockType.ShopSettings.defaults(material, radius, alias, "", blockData),
            ProtectionBlockType.Behaviour.defaults(),
            ProtectionBlockType.PlayerSettings.defaults(),
            ProtectionBlockType.EventSettings.defaults()
        );
    }

    /**
     * Tries, in order, the Nexo item and block ids, then ItemsAdder, then CraftEngine. Each hook
     * result is used only if it is non-null and not air. Next comes the configured template, and
     * last a plain item of the protection material. Every result holds exactly one item.
     */
    public ItemStack createBaseItem(ProtectionBlockType type) {
        if (type.nexo().hasItem()) {
            ItemStack nexoItem = nexoHook.createItem(type.nexo().itemId());
            if (nexoItem != null && !MaterialCompatibility.isAir(nexoItem.getType())) {
                return singleItem(nexoItem);
            }
        }
        if (type.nexo().hasBlock()) {
            ItemStack nexoItem = nexoHook.createItem(type.nexo().blockId());
            if (nexoItem != null && !MaterialCompatibility.isAir(nexoItem.getType())) {
                return singleItem(nexoItem);
            }
        }
        if (type.itemsAdder().hasItem()) {
            ItemStack itemsAdderItem = itemsAdderHook.createItem(type.itemsAdder().itemId());
            if (itemsAdderItem != null && !MaterialCompatibility.isAir(itemsAdderItem.getType())) {
                return singleItem(itemsAdderItem);
            }
        }
        if (type.itemsAdder().hasBlock()) {
            ItemStack itemsAdderItem = itemsAdderHook.createItem(type.itemsAdder().blockId());
            if (itemsAdderItem != null && !MaterialCompatibility.isAir(itemsAdderItem.getType())) {
                return singleItem(itemsAdderItem);
            }
        }
        if (type.craftEngine().hasItem()) {
            ItemStack craftEngineItem = craftEngineHook.createItem(type.craftEngine().itemId());
            if (craftEngineItem != null && !MaterialCompatibility.isAir(craftEngineItem.getType())) {
                return singleItem(craftEngineItem);
            }
        }
        if (type.craftEngine().hasBlock()) {
            ItemStack craftEngineItem = craftEngineHook.createItem(type.craftEngine().blockId());
            if (craftEngineItem != null && !MaterialCompatibility.isAir(craftEngineItem.getType())) {
                return singleItem(craftEngineItem);
            }
        }
        if (type.blockData().itemTemplate() != null) {
            ItemStack item = singleItem(type.blockData().itemTemplate());
            // When no hook is configured, the template is forced to the type's item material while
            // keeping its meta. Example: a DIAMOND template on a BEACON type yields a BEACON item.
            // With hooks configured but all failing, the template keeps its own material.
            if (!hasCustomItemDefinition(type) && item.getType() != protectionItemMaterial(type)) {
                item.setType(protectionItemMaterial(type));
            }
            return item;
        }
        return new ItemStack(protectionItemMaterial(type), 1);
    }

    /**
     * PLAYER_WALL_HEAD has no item form, so items use PLAYER_HEAD.
     */
    private static Material protectionItemMaterial(ProtectionBlockType type) {
        return type.type() == Material.PLAYER_WALL_HEAD ? Material.PLAYER_HEAD : type.type();
    }

    private static boolean hasCustomItemDefinition(ProtectionBlockType type) {
        return type.nexo().hasItem() || type.nexo().hasBlock()
            || type.itemsAdder().hasItem() || type.itemsAdder().hasBlock()
            || type.craftEngine().hasItem() || type.craftEngine().hasBlock();
    }

    /**
     * Works on a clone so the cached template or hook item is never changed by the amount or by
     * later meta edits.
     */
    private static ItemStack singleItem(ItemStack item) {
        ItemStack single = item.clone();
        single.setAmount(1);
        return single;
    }

    /**
     * Mirrors createBaseItem: a match through any configured hook id is accepted. Otherwise the
     * material must equal the template's, when a template and a hook are both configured, or else
     * the protection material, so a signed tag on an item of another material is rejected.
     */
    private boolean isExpectedProtectionItem(ItemStack itemStack, ProtectionBlockType type) {
        if (type.nexo().hasItem() && nexoHook.matchesCustomItem(itemStack, type.nexo().itemId())) {
            return true;
        }
        if (type.nexo().hasBlock() && nexoHook.matchesCustomItem(itemStack, type.nexo().blockId())) {
            return true;
        }
        if (type.itemsAdder().hasItem() && itemsAdderHook.matchesCustomItem(itemStack, type.itemsAdder().itemId())) {
            return true;
        }
        if (type.itemsAdder().hasBlock() && itemsAdderHook.matchesCustomItem(itemStack, type.itemsAdder().blockId())) {
            return true;
        }
        if (type.craftEngine().hasItem() && craftEngineHook.matchesCustomItem(itemStack, type.craftEngine().itemId())) {
            return true;
        }
        if (type.craftEngine().hasBlock() && craftEngineHook.matchesCustomItem(itemStack, type.craftEngine().blockId())) {
            return true;
        }
        ItemStack templateItem = type.blockData().itemTemplate();
        if (templateItem != null && hasCustomItemDefinition(type)) {
            return itemStack.getType() == templateItem.getType();
        }
        return itemStack.getType() == protectionItemMaterial(type);
    }

    /**
     * Appends raw YAML text instead of saving the parsed configuration, so the existing content of
     * the file is left as written. A null material is written as BEACON, and prices are written
     * through formatDecimal, for example 150.0 as "150" and 99.5 as "99.5".
     */
    private void appendMissingShopSection(
        File file,
        org.bukkit.configuration.file.YamlConfiguration configuration,
        Material material,
        int radius,
        ProtectionBlockType.BlockData blockData,
        double legacyPrice
    ) {
        if (configuration.contains("shop")) {
            return;
        }
        String lineSeparator = System.lineSeparator();
        StringBuilder builder = new StringBuilder();
        builder.append(lineSeparator);
        builder.append("shop:").append(lineSeparator);
        builder.append("  enabled: true").append(lineSeparator);
        builder.append("  material: ").append(material == null ? "BEACON" : material.name()).append(lineSeparator);
        builder.append("  price: ").append(formatDecimal(Math.max(0.0D, legacyPrice))).append(lineSeparator);
        builder.append("  custom-model-data: ").append(blockData == null ? -1 : blockData.customModelData()).append(lineSeparator);
        builder.append("  glow: ").append(blockData != null && blockData.enchantedEffect()).append(lineSeparator);
        builder.append("  slot: auto").append(lineSeparator);
        builder.append("  priority: 1").append(lineSeparator);
        // Devolución de bloques (desactivada por defecto).
        builder.append("  refund:").append(lineSeparator);
        builder.append("    enabled: false").append(lineSeparator);
        builder.append("    percentage: 50").append(lineSeparator);
        builder.append("    require-confirmation: true").append(lineSeparator);
        builder.append("    remove-protection-after-refund: true").append(lineSeparator);
        builder.append("    give-block-back: false").append(lineSeparator);
        builder.append("  name: ").append(quoted("&8&l🛡 Protección %protection_x_radius%x%protection_y_radius%x%protection_z_radius%")).append(lineSeparator);
        builder.append("  lore: [")
            .append(quoted("&7Bloque de protección para tu base.")).append(", ")
            .append(quoted("")).append(", ")
            .append(quoted("&8▪ &fTamaño: &7%protection_x_radius%x%protection_y_radius%x%protection_z_radius%")).append(", ")
            .append(quoted("&8▪ &fÁrea: &c%protection_area%")).append(", ")
            .append(quoted("&8▪ &fPrecio: &a$%protection_price%")).append(", ")
            .append(quoted("")).append(", ")
            .append(quoted("&8» &e¡Clic para comprar!")).append(']').append(lineSeparator);

        // The backup is taken before appending; if it fails, the file is left unchanged.
        if (!resourceUpdater.backup(file)) {
            plugin.getLogger().warning("Se canceló la actualización de shop en blocks/" + file.getName()
                + " porque no se pudo crear su respaldo.");
            return;
        }
        try {
            Files.writeString(file.toPath(), builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo agregar la seccion shop a blocks/" + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Line-based edit that removes a two-space-indented "price:" line under the top-level
     * block-data key, without parsing the YAML again.
     */
    private void removeLegacyBlockDataPrice(File file) {
        try {
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // The lookbehind split keeps each line's own line ending, and the -1 limit keeps a
            // trailing empty piece, so unchanged lines are written back exactly.
            String[] lines = content.split("(?<=\\n)", -1);
            StringBuilder updated = new StringBuilder(content.length());
            boolean inBlockData = false;
            boolean foundLegacyPrice = false;
            for (String line : lines) {
                String text = line.replaceFirst("[\\r\\n]+$", "");
                String trimmed = text.trim();
                int indentation = text.length() - text.stripLeading().length();
                // Only non-empty, non-comment lines at column 0 change the current top-level key,
                // so blank lines and comments inside block-data do not end it.
                if (!trimmed.isEmpty() && !trimmed.startsWith("#") && indentation == 0) {
                    inBlockData = trimmed.equals("block-data:");
                }
                // Only exactly two spaces of indentation match. Example: "  price: 100" under
                // block-data is dropped, while a four-space "price:" in a nested section is kept.
                // Tabs count as indentation characters.
                if (inBlockData && indentation == 2 && trimmed.matches("price\\s*:.*")) {
                    foundLegacyPrice = true;
                    continue;
                }
                updated.append(line);
            }
            // The file is rewritten only when such a line was found and its backup succeeded.
            if (!foundLegacyPrice) {
                return;
            }
            if (!resourceUpdater.backup(file)) {
                plugin.getLogger().warning("Se conservó block-data.price en " + file.getName()
                    + " porque no se pudo crear su respaldo.");
                return;
            }
            Files.writeString(file.toPath(), updated.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo quitar block-data.price de " + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Nothing happens when head data is disabled. A profile built from the texture wins. If a
     * texture is configured but no profile could be made, the owner name is not used. Otherwise
     * the owner text, after placeholders, is looked up as an offline player by name.
     */
    private void applyHeadData(SkullMeta skullMeta, ProtectionBlockType type, Map<String, String> placeholders) {
        ProtectionBlockType.HeadData headData = type.blockData().head();
        if (!headData.enabled()) {
            return;
        }

        PlayerProfile profile = createHeadProfile(headData, type, placeholders);
        if (profile != null) {
            skullMeta.setOwnerProfile(profile);
            return;
        }
        if (!headData.texture().isBlank()) {
            return;
        }

        String owner = applyPlaceholders(headData.owner(), placeholders).trim();
        if (!owner.isBlank()) {
            @SuppressWarnings("deprecation")
            var offlinePlayer = Bukkit.getOfflinePlayer(owner);
            skullMeta.setOwningPlayer(offlinePlayer);
        }
    }

    /**
     * HeadUtil builds the profile from the texture, with the type id and the placeholders as
     * further inputs.
     */
    private PlayerProfile createHeadProfile(ProtectionBlockType.HeadData headData, ProtectionBlockType type, Map<String, String> placeholders) {
        return HeadUtil.createProfile(headData.texture(), type.id(), placeholders);
    }

    /**
     * Runs nothing unless event.enable is true. Each action is "type: value", split at the first
     * colon so the value may contain colons. Example: "console_command: say a: b" gives type
     * "console_command" and value "say a: b". Blank actions and actions without a colon are
     * skipped silently.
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
            String[] parts = action.split(":", 2);
            if (parts.length != 2) {
                continue;
            }
            String actionType = parts[0].trim().toLowerCase(Locale.ROOT);
            // Placeholders are replaced before cleanText, so values inserted by placeholders are
            // cleaned too.
            String value = cleanText(applyPlaceholders(parts[1].trim(), placeholders));
            switch (actionType) {
                // Broadcasts to every online player and to the console on the global scheduler.
                case "global_message" -> schedulerAdapter.runGlobal(() -> {
                    Component component = TextUtil.component(value);
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        TextUtil.send(online, component);
                    }
                    Bukkit.getConsoleSender().sendMessage(TextUtil.legacy(component));
                });
                // Sent only when a player is known, on that player's entity scheduler; otherwise
                // skipped.
                case "message", "player_message" -> {
                    if (player != null) {
                        schedulerAdapter.runAtEntity(player, () -> TextUtil.send(player, TextUtil.component(value)));
                    }
                }
                // Dispatched as the console on the global scheduler, with the placeholders already
                // replaced.
                case "console_command" -> schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), value));
                default -> plugin.getLogger().warning("Acción de evento desconocida en blocks/" + type.id() + ": " + actionType);
            }
        }
    }

    /**
     * Keys are stored without percent signs. "player" and "owner" both hold the owner name, and a
     * null name becomes an empty string.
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

    /**
     * Plain substring replacements applied to names, lore, descriptions, messages and event
     * actions. The first group swaps fixed character sequences for accented letters; the second
     * adds accents to whole unaccented words, also when they appear inside longer words. A null
     * input becomes "".
     */
    private String cleanText(String text) {
        if (text == null) {
            return "";
        }
        return text
            .replace("\u00c3\u00a1", "á")
            .replace("\u00c3\u00a9", "é")
            .replace("\u00c3\u00ad", "í")
            .replace("\u00c3\u00b3", "ó")
            .replace("\u00c3\u00ba", "ú")
            .replace("\u00c3\u00b1", "ñ")
            .replace("\u00c3\u0081", "Á")
            .replace("\u00c3\u0089", "É")
            .replace("\u00c3\u008d", "Í")
            .replace("\u00c3\u0093", "Ó")
            .replace("\u00c3\u009a", "Ú")
            .replace("\u00c3\u0091", "Ñ")
            .replace("\u00c3\u201a\u00a1", "¡")
            .replace("\u00c3\u201a\u00bf", "¿")
            .replace("\u00c2\u00a1", "¡")
            .replace("\u00c2\u00bf", "¿")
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
     * Starts from the item placeholders with the actor as "player". It then sets "owner" to the
     * region's owner, replaces the radii with the region's own values, and adds the region name,
     * world and protector coordinates.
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
     * Each "%key%" is replaced in the map's iteration order; a null input becomes "".
     */
    private String applyPlaceholders(String input, Map<String, String> placeholders) {
        String text = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }

    /**
     * The payload is "secret:alias:radius:MATERIAL". Example: alias "64", radius 64 and BEACON
     * hash "<secret>:64:64:BEACON". Changing the item secret makes every previously signed item
     * fail verification.
     */
    private String sign(ProtectionBlockType type) {
        String payload = configManager.itemSecret() + ":" + type.normalizedAlias() + ":" + type.radius() + ":" + type.type().name();
        return sha256(payload);
    }

    /**
     * Legacy items sign only the radius and the configured material, not a type alias.
     */
    private String legacySign(int radius) {
        String payload = configManager.itemSecret() + ":" + radius + ":" + configManager.protectionBlockMaterial().name();
        return sha256(payload);
    }

    /**
     * Java SE platforms are required to provide SHA-256, so the exception branch is not expected
     * to run.
     */
    private String sha256(String payload) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(payload.getBytes(StandardCharsets.UTF_8));
            return toHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no esta disponible", exception);
        }
    }

    /**
     * MessageDigest.isEqual does not return early on the first differing byte; both signatures are
     * 64-character hex strings.
     */
    private boolean constantTimeEquals(String first, String second) {
        return MessageDigest.isEqual(first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned, so a
     * 32-byte hash gives 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    /**
     * Values within 0.000001 of a whole number are written without a fraction. Example:
     * 150.0000001 gives "150", 12.25 gives "12.25".
     */
    private String formatDecimal(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.000001D) {
            return Long.toString(Math.round(value));
        }
        return Double.toString(value);
    }

    /**
     * Backslashes are escaped before quotes, so a backslash added for a quote is not doubled.
     * Example: a"b becomes "a\"b".
     */
    private String quoted(String value) {
        String text = value == null ? "" : value;
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Creates the data folder and then blocks, returning false and logging if either cannot be
     * made.
     */
    private boolean ensureBlocksFolder() {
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
     * Seeds files only when no delete marker exists and the folder holds no YAML at all. Removing
     * every definition therefore re-seeds on the next load unless the marker file is present.
     */
    private void createExampleBlockFileIfNeeded() {
        if (new File(blocksFolder, DEFAULT_EXAMPLE_DELETE_MARKER).exists()) {
            return;
        }
        File[] files = blocksFolder.listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files != null && files.length > 0) {
            return;
        }

        // Each bundled file is copied only if it is absent; a missing bundled resource is just
        // logged.
        for (String fileName : List.of("carbon.yml", "diamond.yml", "iron.yml")) {
            copyBundledProtectionBlock(fileName);
        }

        File example = new File(blocksFolder, DEFAULT_EXAMPLE_FILE_NAME);
        // A bundled copy, or an existing file, means the generated fallback below is not needed.
        if (copyBundledProtectionBlock(DEFAULT_EXAMPLE_FILE_NAME)) {
            return;
        }
        // Builds the fallback example in memory with the keys parseType reads. Every flag is set
        // to INHERIT and fly is off, so loading it triggers no flag or fly migration.
        org.bukkit.configuration.file.YamlConfiguration configuration = new org.bukkit.configuration.file.YamlConfiguration();
        configuration.set("type", "BEACON");
        configuration.set("alias", "64");
        configuration.set("description", "Protección de radio 64 bloques.");
        configuration.set("limit", -1);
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
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            configuration.set("region.flags." + flag.name(), FlagState.INHERIT.name());
        }
        configuration.set("region.worldguard.enabled", true);
        configuration.set("region.worldguard.priority", 0);
        configuration.createSection("region.worldguard.flags");
        configuration.set("region.fly-flag.enabled", false);
        configuration.set("region.fly-flag.fly", false);
        configuration.set("region.messages.enter", "%prefix%&aEntrando a la protección de &f%owner%&a.");
        configuration.set("region.messages.leave", "%prefix%&eSaliendo de la protección de &f%owner%&e.");
        configuration.set("block-data.display-name", "&b&lProtección &d&l64x64");
        configuration.set("block-data.lore", List.of(
            "&7Coloca este bloque para crear una protección.",
            "&bTamaño: &f64x-1x64",
            "&7Dueño: &f%player%"
        ));
        configuration.set("block-data.enchanted-effect", true);
        configuration.set("block-data.custom-model-data", -1);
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
        configuration.set("behaviour.cost-to-place", 0.0D);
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
            "global_message: &b%player% ha creado una protección de radio &a%radius%&b!"
        ));
        configuration.set("event.on-region-destroy", List.of());

        // The new file is saved without a backup; a failed save is only logged, and the load
        // continues without the example.
        try {
            configuration.save(example);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear blocks/" + DEFAULT_EXAMPLE_FILE_NAME + ": " + exception.getMessage());
        }
    }

    /**
     * Does nothing if player_head_10.yml exists. It prefers the bundled copy and otherwise writes
     * a generated PLAYER_HEAD example whose head owner is the %player% placeholder.
     */
    private void createHeadExampleBlockFileIfMissing() {
        File example = new File(blocksFolder, "player_head_10.yml");
        if (example.exists()) {
            return;
        }
        if (copyBundledProtectionBlock(example.getName())) {
            return;
        }

        org.bukkit.configuration.file.YamlConfiguration configuration = new org.bukkit.configuration.file.YamlConfiguration();
        configuration.set("type", "PLAYER_HEAD");
        configuration.set("alias", "head_10");
        configuration.set("description", "Protección de radio 10 usando una cabeza personalizada.");
        configuration.set("limit", -1);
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
            configuration.set("region.flags." + flag.name(), FlagState.INHERIT.name());
        }
        configuration.set("region.worldguard.enabled", true);
        configuration.set("region.worldguard.priority", 0);
        configuration.createSection("region.worldguard.flags");
        configuration.set("region.fly-flag.enabled", false);
        configuration.set("region.fly-flag.fly", false);
        configuration.set("region.messages.enter", "%prefix%&aEntrando a la protección de &f%owner%&a.");
        configuration.set("region.messages.leave", "%prefix%&eSaliendo de la protección de &f%owner%&e.");
        configuration.set("block-data.display-name", "&c&lProtección de Cabeza &7(Radio 10)");
        configuration.set("block-data.lore", List.of(
            "&7Coloca esta cabeza para proteger una zona.",
            "&cTamaño: &f10x-1x10",
            "&7Dueño: &f%player%"
        ));
        configuration.set("block-data.enchanted-effect", true);
        configuration.set("block-data.custom-model-data", -1);
        configuration.set("block-data.head.enabled", true);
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
        configuration.set("behaviour.cost-to-place", 0.0D);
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
            "global_message: &c%player% &7ha creado una protección con cabeza de radio &f%radius%&7."
        ));
        configuration.set("event.on-region-destroy", List.of());

        // As with the beacon example, a failed save is only logged.
        try {
            configuration.save(example);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear blocks/player_head_10.yml: " + exception.getMessage());
        }
    }

    /**
     * An existing target counts as success and is never overwritten. Files.copy without options
     * fails if the file appears meanwhile, and that case is logged and returns false.
     */
    private boolean copyBundledProtectionBlock(String fileName) {
        File target = new File(blocksFolder, fileName);
        if (target.exists()) {
            return true;
        }
        try (InputStream resource = plugin.getResource("protection-blocks/" + fileName)) {
            if (resource == null) {
                plugin.getLogger().warning("No se encontró la plantilla protection-blocks/" + fileName + " dentro del plugin.");
                return false;
            }
            Files.copy(resource, target.toPath());
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear blocks/" + fileName + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * With generation enabled, the head example is created if missing. With generation disabled
     * and deletion enabled, an existing file is deleted on every load.
     */
    private void handleHeadExampleBlockFile() {
        File example = new File(blocksFolder, "player_head_10.yml");
        if (configManager.generatePlayerHeadExampleBlock()) {
            createHeadExampleBlockFileIfMissing();
            return;
        }
        if (!configManager.deletePlayerHeadExampleWhenDisabled() || !example.exists()) {
            return;
        }
        try {
            java.nio.file.Files.delete(example.toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo eliminar blocks/player_head_10.yml: " + exception.getMessage());
        }
    }

    /**
     * Moves each YAML file whose name is not already taken in blocks. Files whose target exists
     * stay in the legacy folder, and a failed move is logged and skipped.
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
                java.nio.file.Files.move(file.toPath(), target.toPath());
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo migrar " + file.getName() + " desde protections/ a blocks/: " + exception.getMessage());
            }
        }
    }

    /**
     * The extension is matched case-insensitively, but the rest of the name keeps its case.
     * Example: "Iron_64.YML" gives "Iron_64", which load then compares in lowercase.
     */
    private String fileNameWithoutExtension(File file) {
        String fileName = file.getName();
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yaml")) {
            return fileName.substring(0, fileName.length() - 5);
        }
        if (lower.endsWith(".yml")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }
}
