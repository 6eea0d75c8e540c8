/*
 * Reads and maintains the plugin's config.yml. Each load or reload first refreshes the file on
 * disk through the resource updater and re-reads it. It then runs a fixed series of steps that add
 * any missing default keys, drop a legacy section and an obsolete key, and create a persistent
 * random item secret. Every step that changes something writes the whole configuration back to
 * config.yml. The public getters read the live Bukkit configuration on every call, applying
 * defaults and clamping numbers to usable ranges, so values changed by a reload are seen at once;
 * the only cached value is the item secret.
 */
package org.bralevan.axoprotectionblock.config;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.cleanup.CleanupConfig;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {

    /**
     * Shared random source for the 32 bytes appended to a newly generated item secret.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Lowercase words that shopSubcommand refuses as the shop's subcommand; a configured last word
     * found here makes it fall back to "shop". Set.of gives an immutable set.
     */
    private static final Set<String> RESERVED_SHOP_SUBCOMMANDS = Set.of(
        "give",
        "blocks",
        "create",
        "info",
        "remove",
        "edit",
        "addmember",
        "removemember",
        "addowner",
        "removeowner",
        "kick",
        "ban",
        "unban",
        "hide",
        "flight",
        "leave",
        "members",
        "flag",
        "list",
        "view",
        "menu",
        "tax",
        "rent",
        "recipes",
        "recipe",
        "migrate",
        "admin",
        "homes",
        "sethome",
        "home",
        "version",
        "ver",
        "reload",
        "help"
    );

    private final JavaPlugin plugin;
    private final YamlResourceUpdater resourceUpdater;
    /**
     * Null until load or reload has run ensureItemSecret; afterwards holds the value stored under
     * settings.item-secret.
     */
    private String itemSecret;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
    }

    /**
     * Order matters: the file is refreshed before reloadConfig so the re-read picks up its
     * contents, and the legacy protection-block section is checked before any defaults are added.
     * ensureItemSecret must run here for itemSecret to be set. Each ensure step may save
     * config.yml on its own, so one load can write the file several times.
     */
    public void load() {
        updateConfigFile();
        plugin.reloadConfig();
        removeUnusedProtectionBlockSection();
        ensureShopDefaults();
        ensureLanguageDefaults();
        ensureExampleDefaults();
        ensureRecipesDefaults();
        ensureSqlDefaults();
        ensureCleanupDefaults();
        ensureTaxRentMenuDefaults();
        ensureRegionFeatureDefaults();
        ensureStarterBlockDefaults();
        ensureItemSecret();
        ensureDefaultFlags();
        ensureCombatDefaults();
        ensureDebugDefaults();
        removeDeprecatedMaxRadius();
    }

    /**
     * Runs exactly the same sequence as load, so a reload re-applies defaults and removals to
     * whatever was edited, and keeps an existing item secret.
     */
    public void reload() {
        updateConfigFile();
        plugin.reloadConfig();
        removeUnusedProtectionBlockSection();
        ensureShopDefaults();
        ensureLanguageDefaults();
        ensureExampleDefaults();
        ensureRecipesDefaults();
        ensureSqlDefaults();
        ensureCleanupDefaults();
        ensureTaxRentMenuDefaults();
        ensureRegionFeatureDefaults();
        ensureStarterBlockDefaults();
        ensureItemSecret();
        ensureDefaultFlags();
        ensureCombatDefaults();
        ensureDebugDefaults();
        removeDeprecatedMaxRadius();
    }

    /**
     * Falls back to BEACON when the key is missing, names no known material, or names one that is
     * not a block; e.g. "diamond" matches DIAMOND, which is not a block, so BEACON is returned.
     */
    public Material protectionBlockMaterial() {
        String materialName = config().getString("protection-block.material", "BEACON");
        Material material = Material.matchMaterial(materialName == null ? "BEACON" : materialName);
        return material == null || !material.isBlock() ? Material.BEACON : material;
    }

    public String protectionBlockName() {
        return config().getString("protection-block.name", "&bAxo Protection Block");
    }

    /**
     * Empty list when the key is absent, which is the case after
     * removeUnusedProtectionBlockSection has dropped the legacy section.
     */
    public List<String> protectionBlockLore() {
        return config().getStringList("protection-block.lore");
    }

    /**
     * Negative values are raised to 0; there is no upper bound.
     */
    public int defaultRadius() {
        return Math.max(0, config().getInt("settings.default-radius", 16));
    }

    public int maxRegionsPerPlayer() {
        return Math.max(0, config().getInt("settings.max-regions-per-player", 3));
    }

    public String regionShape() {
        return config().getString("settings.region-shape", "CUBE");
    }

    /**
     * Builds a fresh lowercase set on every call, so matching ignores the case of both the
     * configured names and the queried one.
     */
    public Set<String> disabledWorlds() {
        Set<String> worlds = new HashSet<>();
        for (String world : config().getStringList("settings.disabled-worlds")) {
            worlds.add(world.toLowerCase(Locale.ROOT));
        }
        return worlds;
    }

    /**
     * worldName must not be null. The set is rebuilt and the config read again on each call.
     */
    public boolean isWorldDisabled(String worldName) {
        return disabledWorlds().contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Holds an entry for every ProtectionFlag constant; a flag missing from default-flags takes
     * its own defaultAllowed value.
     */
    public Map<ProtectionFlag, Boolean> defaultFlags() {
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            flags.put(flag, config().getBoolean("default-flags." + flag.name(), flag.defaultAllowed()));
        }
        return flags;
    }

    public String itemSecret() {
        return itemSecret;
    }

    public String menuTitleMain() {
        return config().getString("menus.title-main", "&8AxoProtectionBlock");
    }

    public String menuTitleMembers() {
        return config().getString("menus.title-members", "&8Miembros de %region%");
    }

    public String menuTitleProtections() {
        return config().getString("menus.title-protections", "&8Mis protecciones");
    }

    public String menuTitleAdmin() {
        return config().getString("menus.title-admin", "&8Administrar protecciones");
    }

    public String menuTitleHomes() {
        return config().getString("menus.title-homes", "&8Homes");
    }

    /**
     * Always between 3 and 6, because menuSize is a multiple of 9 between 27 and 54.
     */
    public int menuRows() {
        return menuSize() / 9;
    }

    /**
     * menus.size wins over menus.rows, which only supplies the fallback. Either way the result is
     * clamped to 27..54 and rounded down to a multiple of 9: size 40 gives 36, rows 2 gives 18 and
     * then 27, and size 100 gives 54.
     */
    public int menuSize() {
        int fallbackSize = config().getInt("menus.rows", 3) * 9;
        return normalizeInventorySize(config().getInt("menus.size", fallbackSize));
    }

    public boolean homesEnabled() {
        return config().getBoolean("homes.enabled", true);
    }

    public boolean defaultHomeAtProtectionBlock() {
        return config().getBoolean("homes.default-home-at-protection-block", true);
    }

    public boolean allowMembersTeleport() {
        return config().getBoolean("homes.allow-members-teleport", true);
    }

    public boolean safeTeleport() {
        return config().getBoolean("homes.safe-teleport", true);
    }

    public int teleportDelaySeconds() {
        return Math.max(0, config().getInt("homes.teleport-delay", 3));
    }

    /**
     * At least one second, even if configured as 0 or negative.
     */
    public int combatTagSeconds() {
        return Math.max(1, config().getInt("combat.tag-seconds", 15));
    }

    public boolean flagDebugEnabled() {
        return config().getBoolean("debug.flag-checks", false);
    }

    public boolean regionFlightEnabled() {
        return config().getBoolean("region-features.flight.enabled", true);
    }

    public boolean starterBlockEnabled() {
        return config().getBoolean("starter-block.enabled", false);
    }

    public String starterBlockType() {
        return config().getString("starter-block.type", "beacon_64");
    }

    public int starterBlockAmount() {
        // Clamped to a single stack, 1 to 64; e.g. 0 gives 1 and 200 gives 64.
        return Math.max(1, Math.min(64, config().getInt("starter-block.amount", 1)));
    }

    public boolean starterBlockOnlyFirstJoin() {
        return config().getBoolean("starter-block.only-first-join", true);
    }

    /**
     * At least one tick, even if configured as 0 or negative.
     */
    public long starterBlockDelayTicks() {
        return Math.max(1L, config().getLong("starter-block.delay-ticks", 20L));
    }

    /**
     * Builds a new CleanupConfig from the current configuration on each call, so it reflects the
     * latest reload.
     */
    public CleanupConfig cleanupConfig() {
        return CleanupConfig.from(config());
    }

    public boolean shopEnabled() {
        return config().getBoolean("shop.enabled", true);
    }

    public String shopCommand() {
        return config().getString("shop.command", "apb shop");
    }

    /**
     * Uses the last whitespace-separated word of shop.command, lowercased. "apb shop" gives "shop"
     * and "apb Market" gives "market". "apb", a blank or missing command, and a reserved word as
     * in "apb give" all fall back to "shop".
     */
    public String shopSubcommand() {
        String command = shopCommand();
        if (command == null || command.isBlank()) {
            return "shop";
        }
        String[] parts = command.trim().split("\\s+");
        String candidate = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        if (candidate.isBlank() || "apb".equals(candidate) || RESERVED_SHOP_SUBCOMMANDS.contains(candidate)) {
            return "shop";
        }
        return candidate;
    }

    public String shopMenuFile() {
        return config().getString("shop.menu-file", "shop.yml");
    }

    public String defaultLanguage() {
        return config().getString("language.default", "es_ES");
    }

    public boolean autoDetectClientLanguage() {
        return config().getBoolean("language.auto-detect-client", true);
    }

    /**
     * First entry of fallbackLanguages, which is never empty, so the orElse branch is only a
     * guard.
     */
    public String fallbackLanguage() {
        return fallbackLanguages().stream().findFirst().orElse("en_US");
    }

    /**
     * The fallbacks list takes precedence over the single legacy fallback key. Blank entries are
     * dropped and duplicates removed, keeping each value's first position: [fr_FR, "", fr_FR,
     * en_US] gives [fr_FR, en_US]. An empty result becomes [en_US], and the returned list is
     * unmodifiable.
     */
    public List<String> fallbackLanguages() {
        List<String> configured = config().getStringList("language.fallbacks");
        if (configured.isEmpty()) {
            configured = List.of(config().getString("language.fallback", "en_US"));
        }
        Set<String> ordered = new LinkedHashSet<>();
        for (String value : configured) {
            if (value != null && !value.isBlank()) {
                ordered.add(value);
            }
        }
        if (ordered.isEmpty()) {
            ordered.add("en_US");
        }
        return List.copyOf(ordered);
    }

    public boolean generatePlayerHeadExampleBlock() {
        return config().getBoolean("examples.generate-player-head-example", false);
    }

    public boolean deletePlayerHeadExampleWhenDisabled() {
        return config().getBoolean("examples.delete-player-head-example-when-disabled", false);
    }

    public boolean recipesAutoRegister() {
        return config().getBoolean("recipes.auto-register", true);
    }

    public boolean sqlEnabled() {
        return config().getBoolean("sql.enabled", false);
    }

    public String sqlType() {
        return config().getString("sql.type", "sqlite");
    }

    public String sqlHost() {
        return config().getString("sql.host", "localhost");
    }

    /**
     * Ports below 1 become 1; no upper bound is applied.
     */
    public int sqlPort() {
        return Math.max(1, config().getInt("sql.port", 3306));
    }

    public String sqlDatabase() {
        return config().getString("sql.database", "axoprotectionblock");
    }

    public String sqlUsername() {
        return config().getString("sql.username", "root");
    }

    public String sqlPassword() {
        return config().getString("sql.password", "");
    }

    public int sqlMaximumPoolSize() {
        return Math.max(1, config().getInt("sql.pool.maximum-pool-size", 10));
    }

    public int sqlMinimumIdle() {
        return Math.max(0, config().getInt("sql.pool.minimum-idle", 2));
    }

    /**
     * This and the next two pool timings each have a floor in milliseconds: 1 second for the
     * connection timeout, 10 seconds for the idle timeout and 30 seconds for the maximum lifetime.
     * Larger values pass through unchanged.
     */
    public long sqlConnectionTimeoutMs() {
        return Math.max(1000L, config().getLong("sql.pool.connection-timeout-ms", 30000L));
    }

    public long sqlIdleTimeoutMs() {
        return Math.max(10000L, config().getLong("sql.pool.idle-timeout-ms", 600000L));
    }

    public long sqlMaxLifetimeMs() {
        return Math.max(30000L, config().getLong("sql.pool.max-lifetime-ms", 1800000L));
    }

    /**
     * Returns the plugin's live configuration, so every getter sees the state after the latest
     * reloadConfig and any set calls made in this class.
     */
    private FileConfiguration config() {
        return plugin.getConfig();
    }

    /**
     * Clamps first, then drops the remainder. Since 27 and 54 are themselves multiples of 9, the
     * result is always 27, 36, 45 or 54.
     */
    private int normalizeInventorySize(int size) {
        int clamped = Math.max(27, Math.min(54, size));
        return clamped - (clamped % 9);
    }

    /**
     * Keeps a non-blank stored value, so it stays the same across restarts and reloads. Otherwise
     * it builds a random UUID, a dash and 64 hex characters from 32 random bytes, then stores and
     * saves it at once so later runs read the same value.
     */
    private void ensureItemSecret() {
        FileConfiguration config = config();
        String current = config.getString("settings.item-secret");
        if (current != null && !current.isBlank()) {
            itemSecret = current;
            return;
        }

        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        itemSecret = UUID.randomUUID() + "-" + toHex(bytes);
        config.set("settings.item-secret", itemSecret);
        saveConfig("settings.item-secret");
    }

    /**
     * Only adds flags missing from default-flags, leaving edited values alone, and saves at most
     * once however many were added.
     */
    private void ensureDefaultFlags() {
        FileConfiguration config = config();
        boolean changed = false;
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            String path = "default-flags." + flag.name();
            if (!config.contains(path)) {
                config.set(path, flag.defaultAllowed());
                changed = true;
            }
        }
        if (changed) {
            saveConfig("default-flags");
        }
    }

    /**
     * Setting a path to null removes the key; the file is written only when the key was present.
     */
    private void removeDeprecatedMaxRadius() {
        FileConfiguration config = config();
        if (!config.contains("settings.max-radius")) {
            return;
        }

        config.set("settings.max-radius", null);
        saveConfig("settings.max-radius");
    }

    /**
     * Writes the default only when the key is absent, so any explicit value is kept, even one that
     * combatTagSeconds would clamp.
     */
    private void ensureCombatDefaults() {
        FileConfiguration config = config();
        if (config.contains("combat.tag-seconds")) {
            return;
        }

        config.set("combat.tag-seconds", 15);
        saveConfig("combat.tag-seconds");
    }

    private void ensureDebugDefaults() {
        FileConfiguration config = config();
        if (config.contains("debug.flag-checks")) {
            return;
        }

        config.set("debug.flag-checks", false);
        saveConfig("debug.flag-checks");
    }

    /**
     * Same pattern as the other ensure methods: record whether any ensureValue call added a key,
     * then save once.
     */
    private void ensureRegionFeatureDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "region-features.flight.enabled", true);
        if (changed) {
            saveConfig("region-features");
        }
    }

    private void ensureStarterBlockDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "starter-block.enabled", false);
        changed |= ensureValue(config, "starter-block.type", "beacon_64");
        changed |= ensureValue(config, "starter-block.amount", 1);
        changed |= ensureValue(config, "starter-block.only-first-join", true);
        changed |= ensureValue(config, "starter-block.delay-ticks", 20);
        if (changed) {
            saveConfig("starter-block");
        }
    }

    /**
     * Deletes the protection-block section only when material (ignoring case), name and lore all
     * equal the listed values exactly; any changed entry keeps the whole section. After deletion,
     * the protection-block getters fall back to their built-in material and name and return an
     * empty lore.
     */
    private void removeUnusedProtectionBlockSection() {
        FileConfiguration config = config();
        if (!config.isConfigurationSection("protection-block")) {
            return;
        }

        String material = config.getString("protection-block.material", "");
        String name = config.getString("protection-block.name", "");
        List<String> lore = config.getStringList("protection-block.lore");
        boolean matchesLegacyDefaults = "BEACON".equalsIgnoreCase(material)
            && "&bAxo Protection Block".equals(name)
            && lore.equals(List.of(
                "&7Coloca este bloque para proteger una zona.",
                "&7Radio: &f%radius%",
                "&7Dueño: &f%owner%"
            ));

        if (!matchesLegacyDefaults) {
            return;
        }

        config.set("protection-block", null);
        saveConfig("protection-block");
    }

    /**
     * These keys have no getter in this class; cleanupConfig hands the whole configuration to
     * CleanupConfig instead.
     */
    private void ensureCleanupDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "cleanup.enabled", false);
        changed |= ensureValue(config, "cleanup.inactive-days", 30);
        changed |= ensureValue(config, "cleanup.automatic.enabled", true);
        changed |= ensureValue(config, "cleanup.check-members-activity", true);
        changed |= ensureValue(config, "cleanup.delete-if-owner-inactive-only", false);
        changed |= ensureValue(config, "cleanup.unknown-player-inactive", true);
        changed |= ensureValue(config, "cleanup.save-preview-file", true);
        changed |= ensureValue(config, "cleanup.preview-folder", "cleanup-previews");
        if (changed) {
            saveConfig("cleanup");
        }
    }

    /**
     * Adds defaults for the tax, rent and menu-system sections, none of which are read by getters
     * in this class. All three share one save, labelled with the three section names in the
     * warning log. menu-system is a different section from the menus keys that menuSize and the
     * title getters read.
     */
    private void ensureTaxRentMenuDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "tax-system.enabled", false);
        changed |= ensureValue(config, "tax-system.interval-hours", 24);
        changed |= ensureValue(config, "tax-system.grace-period-days", 7);
        changed |= ensureValue(config, "tax-system.action-on-unpaid", "DISABLE");
        changed |= ensureValue(config, "tax-system.notify-player", true);
        changed |= ensureValue(config, "tax-system.notify-on-join", true);
        changed |= ensureValue(config, "tax-system.blocks.small_protection.base-tax", 100.0);
        changed |= ensureValue(config, "tax-system.blocks.medium_protection.base-tax", 250.0);
        changed |= ensureValue(config, "tax-system.blocks.large_protection.base-tax", 500.0);
        changed |= ensureValue(config, "tax-system.multipliers.by-region-size.enabled", true);
        changed |= ensureValue(config, "tax-system.multipliers.by-region-size.per-block", 0.01);
        changed |= ensureValue(config, "tax-system.multipliers.by-protection-level.enabled", false);
        changed |= ensureValue(config, "tax-system.multipliers.by-protection-level.per-level", 0.0);
        changed |= ensureValue(config, "tax-system.debt.max-debt-days", 7);
        changed |= ensureValue(config, "tax-system.debt.allow-manual-pay", true);

        changed |= ensureValue(config, "rent-system.enabled", false);
        changed |= ensureValue(config, "rent-system.min-price", 100.0);
        changed |= ensureValue(config, "rent-system.max-price", 100000.0);
        changed |= ensureValue(config, "rent-system.min-duration-hours", 1);
        changed |= ensureValue(config, "rent-system.max-duration-days", 30);
        changed |= ensureValue(config, "rent-system.allow-auto-renew", true);
        changed |= ensureValue(config, "rent-system.allow-owner-cancel", true);
        changed |= ensureValue(config, "rent-system.allow-renter-cancel", true);
        changed |= ensureValue(config, "rent-system.refund-on-cancel", false);
        changed |= ensureValue(config, "rent-system.expiration.notify-before-hours", List.of(24, 6, 1));
        changed |= ensureValue(config, "rent-system.expiration.action-on-expire", "REMOVE_RENTER_ACCESS");
        changed |= ensureValue(config, "rent-system.economy.provider", "VAULT");
        changed |= ensureValue(config, "rent-system.economy.pay-owner-on-rent", true);
        changed |= ensureValue(config, "rent-system.economy.tax-rented-protections", true);
        changed |= ensureValue(config, "rent-system.limits.max-rents-per-player", 5);
        changed |= ensureValue(config, "rent-system.limits.max-rented-protections-per-owner", 10);

        changed |= ensureValue(config, "menu-system.enabled", true);
        changed |= ensureValue(config, "menu-system.open-main-command", true);
        changed |= ensureValue(config, "menu-system.use-commands-as-actions", true);
        changed |= ensureValue(config, "menu-system.main-menu.title", "<gradient:#00ffff:#0066ff>AxoProtectionBlock</gradient>");
        changed |= ensureValue(config, "menu-system.main-menu.size", 45);
        changed |= ensureValue(config, "menu-system.tax-menu.title", "<#00ff88>Impuestos de protecciones");
        changed |= ensureValue(config, "menu-system.tax-menu.size", 45);
        changed |= ensureValue(config, "menu-system.rent-menu.title", "<#ffaa00>Renta de protecciones");
        changed |= ensureValue(config, "menu-system.rent-menu.size", 45);
        changed |= ensureValue(config, "menu-system.admin-menu.title", "<#ff5555>Panel administrativo");
        changed |= ensureValue(config, "menu-system.admin-menu.size", 45);

        if (changed) {
            saveConfig("tax-system/rent-system/menu-system");
        }
    }

    private void ensureExampleDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "examples.generate-player-head-example", false);
        changed |= ensureValue(config, "examples.delete-player-head-example-when-disabled", false);
        if (changed) {
            saveConfig("examples");
        }
    }

    private void ensureRecipesDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "recipes.auto-register", true);
        if (changed) {
            saveConfig("recipes");
        }
    }

    /**
     * These defaults equal the fallbacks in the sql getters, so the written file and the getter
     * defaults agree.
     */
    private void ensureSqlDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "sql.enabled", false);
        changed |= ensureValue(config, "sql.type", "sqlite");
        changed |= ensureValue(config, "sql.host", "localhost");
        changed |= ensureValue(config, "sql.port", 3306);
        changed |= ensureValue(config, "sql.database", "axoprotectionblock");
        changed |= ensureValue(config, "sql.username", "root");
        changed |= ensureValue(config, "sql.password", "");
        changed |= ensureValue(config, "sql.pool.maximum-pool-size", 10);
        changed |= ensureValue(config, "sql.pool.minimum-idle", 2);
        changed |= ensureValue(config, "sql.pool.connection-timeout-ms", 30000);
        changed |= ensureValue(config, "sql.pool.idle-timeout-ms", 600000);
        changed |= ensureValue(config, "sql.pool.max-lifetime-ms", 1800000);
        if (changed) {
            saveConfig("sql");
        }
    }

    /**
     * Copies the single language.fallback value into the language.fallbacks list when that list is
     * empty. The value is read before any write, so an existing one is carried over. The legacy
     * key is then kept, or created, holding that same value.
     */
    private void ensureLanguageDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "language.default", "es_ES");
        changed |= ensureValue(config, "language.auto-detect-client", true);
        String legacyFallback = config.getString("language.fallback", "en_US");
        if (config.getStringList("language.fallbacks").isEmpty()) {
            config.set("language.fallbacks", List.of(legacyFallback));
            changed = true;
        }
        changed |= ensureValue(config, "language.fallback", legacyFallback);
        if (changed) {
            saveConfig("language");
        }
    }

    private void ensureShopDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "shop.enabled", true);
        changed |= ensureValue(config, "shop.command", "apb shop");
        changed |= ensureValue(config, "shop.menu-file", "shop.yml");
        if (changed) {
            saveConfig("shop");
        }
    }

    /**
     * Writes the value only when the path is absent and reports whether it did. Callers combine
     * results with |=, which does not short-circuit, so every later call still runs and all
     * missing keys are filled in one pass.
     */
    private boolean ensureValue(FileConfiguration config, String path, Object value) {
        if (config.contains(path)) {
            return false;
        }

        config.set(path, value);
        return true;
    }

    /**
     * Writes the entire in-memory configuration, not just one section; reason only labels the
     * warning. An IOException is logged and not rethrown, so loading carries on and the in-memory
     * values still apply while the file stays as it was.
     */
    private void saveConfig(String reason) {
        try {
            config().save(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar config.yml al actualizar "
                + reason + ": " + exception.getMessage());
        }
    }

    /**
     * Passes the resource name and the config.yml file in the data folder to the resource updater;
     * runs before reloadConfig so the re-read sees the result.
     */
    private void updateConfigFile() {
        resourceUpdater.update("config.yml", new File(plugin.getDataFolder(), "config.yml"));
    }

    /**
     * Two lowercase hex digits per byte. %x prints a negative byte as its unsigned value, e.g. -1
     * gives ff, so 32 bytes always yield 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
