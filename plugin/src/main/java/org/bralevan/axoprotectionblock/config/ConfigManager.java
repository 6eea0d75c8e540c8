/*
 * Turns the plugin's config.yml into typed, range-checked values and keeps the file supplied with
 * every key those values need. Both load and reload run the same fixed sequence: hand the file to
 * YamlResourceUpdater, reload it from disk, then run migration and ensure-default steps that add
 * missing keys. Each step saves only when it changed something, and every save first asks the
 * updater for a backup. Most accessors read the live FileConfiguration on each call. World lists
 * and flag defaults are instead cached in fields that only load and reload refresh.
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
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.util.MessageSilencer;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads mutable settings from config.yml and exposes them through small typed
 * accessors so the rest of the plugin does not depend on raw configuration keys.
 *
 * <p>The manager also performs small migrations for newly added keys and keeps
 * defaults in one place.</p>
 */
public final class ConfigManager {
    /**
     * One shared generator, used only to produce the random bytes of a new item secret.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Used twice: as the value written when commands.aliases is absent, and as the list
     * commandAliases reads when that key does not exist.
     */
    private static final List<String> DEFAULT_COMMAND_ALIASES = List.of("axoprotectionblock", "ap", "p");
    /**
     * Names that shopSubcommand refuses to return, so a configured shop command cannot take a name
     * in this set; any such name falls back to "shop".
     */
    private static final Set<String> RESERVED_SHOP_SUBCOMMANDS = Set.of(
            "give", "blocks", "chunk", "create", "info", "remove", "edit",
            "addmember", "removemember", "addguest", "removeguest", "guest", "addowner", "removeowner", "kick", "ban", "unban",
            "hide", "flight", "leave", "members", "flag", "list", "view", "menu",
            "tax", "rent", "transfer", "logs", "backup", "backups", "restore", "confirm",
            "recipes", "recipe", "migrate", "admin", "homes", "sethome", "home", "version", "ver",
            "reload", "help"
    );

    private final JavaPlugin plugin;
    /**
     * Called before every save to make a backup, and once per load or reload to update the file on
     * disk from the bundled config.yml resource.
     */
    private final YamlResourceUpdater resourceUpdater;
    /**
     * Null until ensureItemSecret runs during load or reload; after that it holds either the
     * stored value or a newly generated one.
     */
    private String itemSecret;
    /**
     * Lower-cased, trimmed world names with blanks and "*" removed, replaced as a whole by
     * refreshWorldSettings. The empty default means no world is disabled before load.
     */
    private Set<String> cachedDisabledWorlds = Set.of();
    private Set<String> cachedEnabledWorlds = Set.of();
    /**
     * Starts with each flag's built-in allowed state, so flag lookups before load still give
     * sensible answers. refreshFlagSettings replaces the whole immutable map, and volatile lets
     * other threads see the new map at once.
     */
    private volatile Map<ProtectionFlag, FlagState> cachedDefaultFlagStates = builtInFlagStates();
    /**
     * Empty until refreshFlagSettings fills it from locked-flags. Like the flag states, it is
     * swapped in whole as an immutable set.
     */
    private volatile Set<ProtectionFlag> cachedGloballyLockedFlags = Set.of();

    /**
     * Builds the updater only; nothing is read from disk until load is called.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
    }

    /**
     * The order matters. The file is updated and re-read first, so every later step sees current
     * values. World caches are refreshed straight after the re-read. ensureDefaultFlags writes
     * missing default-flags entries before refreshFlagSettings caches them, so the cache matches
     * what was saved.
     */
    public void load() {
        updateConfigFile();
        // Replaces the plugin's in-memory FileConfiguration with the file's contents. Without
        // this, the ensure steps would work on the copy from before the update.
        plugin.reloadConfig();
        refreshWorldSettings();
        removeUnusedProtectionBlockSection();
        ensureCommandDefaults();
        ensureShopDefaults();
        ensureMejorasDefaults();
        ensureLanguageDefaults();
        ensureExampleDefaults();
        ensureRecipesDefaults();
        ensureSqlDefaults();
        ensureLogsDefaults();
        ensureBackupDefaults();
        ensureCleanupDefaults();
        ensureTaxRentMenuDefaults();
        ensureRegionFeatureDefaults();
        ensureChunkClaimDefaults();
        ensureDistanceHelperDefaults();
        ensureStarterBlockDefaults();
        // Runs on every load, but only creates a secret when settings.item-secret is missing or
        // blank. An existing secret is reused unchanged.
        ensureItemSecret();
        ensureDefaultFlags();
        refreshFlagSettings();
        ensureCombatDefaults();
        ensureDebugDefaults();
        removeDeprecatedMaxRadius();
    }

    /**
     * Runs exactly the same sequence as load, so a reload also migrates and fills in keys edited
     * or removed while the server was running.
     */
    public void reload() {
        updateConfigFile();
        plugin.reloadConfig();
        refreshWorldSettings();
        removeUnusedProtectionBlockSection();
        ensureCommandDefaults();
        ensureShopDefaults();
        ensureMejorasDefaults();
        ensureLanguageDefaults();
        ensureExampleDefaults();
        ensureRecipesDefaults();
        ensureSqlDefaults();
        ensureLogsDefaults();
        ensureBackupDefaults();
        ensureCleanupDefaults();
        ensureTaxRentMenuDefaults();
        ensureRegionFeatureDefaults();
        ensureChunkClaimDefaults();
        ensureDistanceHelperDefaults();
        ensureStarterBlockDefaults();
        ensureItemSecret();
        ensureDefaultFlags();
        refreshFlagSettings();
        ensureCombatDefaults();
        ensureDebugDefaults();
        removeDeprecatedMaxRadius();
    }

    /**
     * Falls back to BEACON when the key is missing, cannot be matched, or names an item that
     * cannot be placed as a block. For example, "DIAMOND" gives BEACON because it is not a block.
     */
    public Material protectionBlockMaterial() {
        String materialName = config().getString("protection-block.material", "BEACON");
        Material material = Material.matchMaterial(materialName == null ? "BEACON" : materialName);
        if (material == null || !material.isBlock()) {
            return Material.BEACON;
        }
        return material;
    }

    public String protectionBlockName() {
        return config().getString("protection-block.name", "&bAxo Protection Block");
    }

    public List<String> protectionBlockLore() {
        return config().getStringList("protection-block.lore");
    }

    /**
     * Negative values are raised to 0. The same Math.max(0, …) guard is used for
     * max-regions-per-player below.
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
     * Returns the cached set, so changes to the file show up only after load or reload.
     */
    public Set<String> disabledWorlds() {
        return cachedDisabledWorlds;
    }

    public Set<String> enabledWorlds() {
        return cachedEnabledWorlds;
    }

    /**
     * Resolve the static world policy. Explicit disabled-worlds always deny;
     * enabled-worlds is an allow-list only when it is configured.
     */
    public boolean isWorldDisabled(String worldName) {
        // Lower-cases the name so it matches the sets, which refreshWorldSettings normalized the
        // same way. "World_Nether" and "world_nether" are treated as the same world.
        String normalizedWorld = normalizeWorldName(worldName);
        // A null or blank world name is never treated as disabled.
        if (normalizedWorld.isBlank()) {
            return false;
        }

        // An entry in disabled-worlds wins even if the same world is also listed in
        // enabled-worlds.
        Set<String> disabledWorlds = disabledWorlds();
        if (disabledWorlds.contains(normalizedWorld)) {
            return true;
        }

        // An empty enabled-worlds set allows every world not already disabled. A list holding only
        // "*" also ends up empty, because "*" is dropped during normalization. With enabled-worlds
        // [world], "world_nether" is disabled and "world" is not.
        Set<String> enabledWorlds = enabledWorlds();
        return !enabledWorlds.isEmpty() && !enabledWorlds.contains(normalizedWorld);
    }

    /**
     * Gives a boolean for every flag in the enum. It resolves the cached FlagState through
     * FlagState.resolve and passes in the flag's built-in allowed value. A flag missing from the
     * cache uses a state built from that same built-in value.
     */
    public Map<ProtectionFlag, Boolean> defaultFlags() {
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            flags.put(flag, cachedDefaultFlagStates
                    .getOrDefault(flag, FlagState.fromBoolean(flag.defaultAllowed()))
                    .resolve(flag.defaultAllowed()));
        }
        return flags;
    }

    /**
     * Returns a new mutable EnumMap copied from the cache, so callers can change it without
     * touching the shared immutable map.
     */
    public Map<ProtectionFlag, FlagState> defaultFlagStates() {
        EnumMap<ProtectionFlag, FlagState> states = new EnumMap<>(ProtectionFlag.class);
        states.putAll(cachedDefaultFlagStates);
        return states;
    }

    /**
     * A null flag gives INHERIT. Any other flag gives its cached state, or the state built from
     * its built-in allowed value.
     */
    public FlagState defaultFlagState(ProtectionFlag flag) {
        if (flag == null) {
            return FlagState.INHERIT;
        }
        return cachedDefaultFlagStates.getOrDefault(flag, FlagState.fromBoolean(flag.defaultAllowed()));
    }

    /**
     * Reads the volatile set filled from locked-flags. A null flag is never locked.
     */
    public boolean isFlagGloballyLocked(ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        return cachedGloballyLockedFlags.contains(flag);
    }

    /**
     * Valid only after load; before that it returns null.
     */
    public String itemSecret() {
        return itemSecret;
    }

    public boolean mobSpawningBlocksAnimals() {
        return config().getBoolean("settings.mob-spawning-blocks-animals", false);
    }

    public boolean mobDamageProtectsBypassPlayers() {
        return config().getBoolean("settings.mob-damage-protects-bypass-players", true);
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
     * Derived from menuSize, which is always a multiple of 9 between 27 and 54, so the result is
     * always 3 to 6.
     */
    public int menuRows() {
        return menuSize() / 9;
    }

    public boolean isMenusEnabled() {
        return config().getBoolean("menus.enabled", true);
    }

    /**
     * menus.size wins when present. Otherwise rows times 9 is used, so rows 4 with no size gives
     * 36. Either way the value is clamped and rounded down to a multiple of 9.
     */
    public int menuSize() {
        // If menus.rows is missing, the fallback is 3 rows, which is 27 slots.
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
     * Returns true when the teleport should skip region protection. That happens for every cause
     * when the feature is disabled, or when the cause matches an entry in ignored-causes.
     */
    public boolean shouldIgnoreRegionTeleportProtection(PlayerTeleportEvent.TeleportCause cause) {
        if (!config().getBoolean("region-features.teleport-protection.enabled", true)) {
            return true;
        }

        // A null cause is compared as "UNKNOWN", so an ignored-causes entry of "unknown" also
        // matches null causes.
        String causeName = cause == null ? "UNKNOWN" : cause.name();
        // Entries are trimmed, upper-cased and have hyphens turned into underscores before the
        // exact comparison. So "ender-pearl" matches ENDER_PEARL. A missing list yields no
        // entries, so no cause is ignored.
        for (String configuredCause : config().getStringList("region-features.teleport-protection.ignored-causes")) {
            if (normalizeTeleportCause(configuredCause).equals(causeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same as the chat-channel check. The leave variant below delegates the same way.
     */
    public boolean enterMessagesEnabled() {
        return enterChatMessagesEnabled();
    }

    public boolean leaveMessagesEnabled() {
        return leaveChatMessagesEnabled();
    }

    /**
     * Combines the top-level enter.enabled key with enter.chat.enabled; see
     * chatMessageChannelEnabled for the rule.
     */
    public boolean enterChatMessagesEnabled() {
        return chatMessageChannelEnabled("enter", true);
    }

    public boolean leaveChatMessagesEnabled() {
        return chatMessageChannelEnabled("leave", true);
    }

    /**
     * Title, subtitle and actionbar channels are off unless their own enabled key is true. They do
     * not look at the top-level enabled key.
     */
    public boolean enterTitleMessagesEnabled() {
        return messageChannelEnabled("enter", "title", false);
    }

    public boolean leaveTitleMessagesEnabled() {
        return messageChannelEnabled("leave", "title", false);
    }

    public boolean enterSubtitleMessagesEnabled() {
        return messageChannelEnabled("enter", "subtitle", false);
    }

    public boolean leaveSubtitleMessagesEnabled() {
        return messageChannelEnabled("leave", "subtitle", false);
    }

    public boolean enterActionbarMessagesEnabled() {
        return messageChannelEnabled("enter", "actionbar", false);
    }

    public boolean leaveActionbarMessagesEnabled() {
        return messageChannelEnabled("leave", "actionbar", false);
    }

    /**
     * Each text accessor goes through messageText, so a silenced value gives an empty string and a
     * non-string value gives the default shown here.
     */
    public String enterTitleMessage() {
        return messageText("region-features.messages.enter.title.text", "&aEntrando");
    }

    public String leaveTitleMessage() {
        return messageText("region-features.messages.leave.title.text", "&eSaliendo");
    }

    public String enterSubtitleMessage() {
        return messageText("region-features.messages.enter.subtitle.text", "&f%region%");
    }

    public String leaveSubtitleMessage() {
        return messageText("region-features.messages.leave.subtitle.text", "&f%region%");
    }

    public String enterActionbarMessage() {
        return messageText("region-features.messages.enter.actionbar.text", "&aEntrando a &f%region%");
    }

    public String leaveActionbarMessage() {
        return messageText("region-features.messages.leave.actionbar.text", "&eSaliendo de &f%region%");
    }

    /**
     * Reads the raw object instead of a string, so MessageSilencer can inspect values that are not
     * strings as well.
     */
    private String messageText(String path, String fallback) {
        Object value = config().get(path);
        // When the raw value is one that MessageSilencer treats as disabled, an empty string is
        // returned instead of the default text.
        if (MessageSilencer.isDisabledValue(value)) {
            return "";
        }
        // A missing key, a number or a list falls back to the default. Only a real String value is
        // used as written.
        return value instanceof String text ? text : fallback;
    }

    /**
     * Fade-in and fade-out are kept between 0 and 200 ticks. A configured 500 becomes 200.
     */
    public int messageTitleFadeInTicks() {
        return Math.max(0, Math.min(200, config().getInt("region-features.messages.title-times.fade-in-ticks", 10)));
    }

    /**
     * Stay is kept between 1 and 400 ticks, so the title is never shown for zero ticks.
     */
    public int messageTitleStayTicks() {
        return Math.max(1, Math.min(400, config().getInt("region-features.messages.title-times.stay-ticks", 40)));
    }

    public int messageTitleFadeOutTicks() {
        return Math.max(0, Math.min(200, config().getInt("region-features.messages.title-times.fade-out-ticks", 10)));
    }

    public boolean combatEnabled() {
        return config().getBoolean("combat.enabled", true);
    }

    /**
     * At least one second, so a configured 0 or a negative value becomes 1.
     */
    public int combatTagSeconds() {
        return Math.max(1, config().getInt("combat.tag-seconds", 15));
    }

    public boolean combatBorderEnabled() {
        return config().getBoolean("combat.border.enabled", true);
    }

    /**
     * Seconds are kept between 1 and 300 and then turned into ticks at 20 per second. The default
     * 4 gives 80 ticks, and 1000 gives 6000.
     */
    public int combatBorderDurationTicks() {
        int seconds = Math.max(1, Math.min(300, config().getInt("combat.border.duration-seconds", 4)));
        return seconds * 20;
    }

    /**
     * Uses FLAME when the value is missing, blank or not a Particle constant; see particle.
     */
    public Particle combatBorderParticle() {
        return particle("combat.border.particle", Particle.FLAME);
    }

    public boolean flagDebugEnabled() {
        return config().getBoolean("debug.flag-checks", false);
    }

    public boolean regionFlightEnabled() {
        return config().getBoolean("region-features.flight.enabled", true);
    }

    public boolean regionFlightPriorityEnabled() {
        return config().getBoolean("region-features.flight.priority-over-other-plugins", true);
    }

    /**
     * Uses the same 1–300 second clamp and 20-ticks-per-second conversion as the combat border, so
     * the default 4 gives 80 ticks.
     */
    public int regionViewDurationTicks() {
        int seconds = Math.max(1, Math.min(300, config().getInt("region-features.view.duration-seconds", 4)));
        return seconds * 20;
    }

    public Particle regionViewParticle() {
        return particle("region-features.view.particle", Particle.END_ROD);
    }

    public boolean distanceHelperEnabled() {
        return config().getBoolean("distance-helper.enabled", true);
    }

    public boolean chunkClaimsEnabled() {
        return config().getBoolean("chunk-claims.enabled", false);
    }

    public int chunkClaimsDefaultLimit() {
        return Math.max(0, config().getInt("chunk-claims.default-limit", 1));
    }

    public String chunkClaimBlockBreakAction() {
        return config().getString("chunk-claims.claim-block-break-action", "CANCEL");
    }

    /**
     * Picks the material of the largest numeric key in claim-blocks that does not exceed the chunk
     * count and names a placeable, non-air block. With the seeded keys 1, 4, 9 and 16, a count of
     * 10 picks key 9 (GOLD_BLOCK), and a count of 0 is raised to 1.
     */
    public Material chunkClaimBlockMaterial(int chunkCount) {
        int count = Math.max(1, chunkCount);
        ConfigurationSection section = config().getConfigurationSection("chunk-claims.claim-blocks");
        // -1 means no threshold has been accepted yet. If none is ever accepted, COPPER_BLOCK is
        // returned.
        int bestThreshold = -1;
        Material bestMaterial = Material.COPPER_BLOCK;
        if (section == null) {
            return bestMaterial;
        }

        // Only direct child keys are read. Keys that are not integers, such as "ten", are skipped.
        for (String key : section.getKeys(false)) {
            int threshold;
            try {
                threshold = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Skips thresholds that are not positive, that are above the count, or that are below
            // the best one so far. An equal threshold is not skipped, so a later duplicate key can
            // replace the material.
            if (threshold <= 0 || threshold > count || threshold < bestThreshold) {
                continue;
            }

            // A key whose material is missing or invalid does not move bestThreshold, so a smaller
            // valid key can still win.
            Material material = Material.matchMaterial(section.getString(key + ".material", ""));
            if (material != null && material.isBlock() && !material.isAir()) {
                bestThreshold = threshold;
                bestMaterial = material;
            }
        }
        return bestMaterial;
    }

    // Claim planner settings.
    public boolean chunkClaimInteractiveEnabled() {
        return config().getBoolean("chunk-claims.interactive.enabled", true);
    }

    public boolean chunkClaimInteractiveStartOnCommand() {
        return config().getBoolean("chunk-claims.interactive.start-on-command", true);
    }

    public boolean chunkClaimInteractiveStartOnBlockPlace() {
        return config().getBoolean("chunk-claims.interactive.start-on-block-place", true);
    }

    public boolean chunkClaimInteractiveRequireSneakPlace() {
        return config().getBoolean("chunk-claims.interactive.require-sneak-place", true);
    }

    /**
     * Kept between 5 and 300 seconds before converting to ticks, so the default 60 gives 1200
     * ticks.
     */
    public int chunkClaimSelectionDurationTicks() {
        int seconds = Math.max(5, Math.min(300, config().getInt("chunk-claims.interactive.selection-timeout-seconds", 60)));
        return seconds * 20;
    }

    /**
     * Already in ticks, so it is only clamped to 5–100 with no conversion.
     */
    public int chunkClaimPreviewIntervalTicks() {
        return Math.max(5, Math.min(100, config().getInt("chunk-claims.interactive.preview-interval-ticks", 20)));
    }

    public Particle chunkClaimPreviewParticle() {
        return particle("chunk-claims.interactive.preview.particle", Particle.END_ROD);
    }

    public Particle chunkClaimPreviewCornerParticle() {
        return particle("chunk-claims.interactive.preview.corner-particle", Particle.FLAME);
    }

    public boolean chunkClaimPreviewShowSelectedChunks() {
        return config().getBoolean("chunk-claims.interactive.preview.show-selected-chunks", true);
    }

    public boolean chunkClaimPreviewShowCorners() {
        return config().getBoolean("chunk-claims.interactive.preview.show-corners", true);
    }

    /**
     * The fallback is the material for a single chunk from chunkClaimBlockMaterial(1). It is also
     * the default string for the key, so an invalid, non-block or air entry gives the tier-1
     * block.
     */
    public Material chunkClaimBaseBlockMaterial() {
        Material fallback = chunkClaimBlockMaterial(1);
        Material material = Material.matchMaterial(config().getString("chunk-claims.interactive.base-block.material", fallback.name()));
        return material != null && material.isBlock() && !material.isAir() ? material : fallback;
    }

    public boolean chunkClaimGiveBaseBlockOnClaimCommand() {
        return config().getBoolean("chunk-claims.interactive.base-block.give-on-claim-command", true);
    }

    /**
     * Unlike the block materials, any non-air material is accepted here, including items that are
     * not blocks. An unknown name gives STICK.
     */
    public Material chunkClaimSelectionToolMaterial() {
        Material material = Material.matchMaterial(config().getString("chunk-claims.interactive.selection-tool.material", "STICK"));
        return material != null && !material.isAir() ? material : Material.STICK;
    }

    public boolean chunkClaimSelectionAllowEmptyHand() {
        return config().getBoolean("chunk-claims.interactive.selection-tool.allow-empty-hand", true);
    }

    public boolean chunkClaimSelectionGiveTool() {
        return config().getBoolean("chunk-claims.interactive.selection-tool.give-temporary-tool", true);
    }

    // Optional economy settings for chunk claims.
    public boolean chunkClaimEconomyEnabled() {
        return config().getBoolean("chunk-claims.economy.enabled", false);
    }

    public boolean chunkClaimEconomyBypassAdmin() {
        return config().getBoolean("chunk-claims.economy.bypass-admin", true);
    }

    /**
     * Negative prices are raised to 0.0.
     */
    public double chunkClaimBasePrice() {
        return Math.max(0.0D, config().getDouble("chunk-claims.economy.base-price-per-chunk", 1000.0D));
    }

    public String chunkClaimPriceMode() {
        return config().getString("chunk-claims.economy.price-mode", "FIXED");
    }

    /**
     * Uses the same threshold search as chunkClaimBlockMaterial, but over economy.multipliers.
     * With the seeded 1, 4, 9 and 16, a count of 5 gives 1.5 and a count of 20 gives 3.0.
     */
    public double chunkClaimPriceMultiplier(int chunkCount) {
        int count = Math.max(1, chunkCount);
        ConfigurationSection section = config().getConfigurationSection("chunk-claims.economy.multipliers");
        int bestThreshold = -1;
        double bestMultiplier = 1.0D;
        if (section == null) {
            return bestMultiplier;
        }

        for (String key : section.getKeys(false)) {
            int threshold;
            try {
                threshold = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Equal thresholds pass this check, so a later key with the same number replaces the
            // multiplier.
            if (threshold <= 0 || threshold > count || threshold < bestThreshold) {
                continue;
            }

            // There is no validity test like the material lookup has. Every numeric key in range
            // is accepted, and a negative value is raised to 0.0.
            bestThreshold = threshold;
            bestMultiplier = Math.max(0.0D, section.getDouble(key, 1.0D));
        }
        return bestMultiplier;
    }

    /**
     * An empty or missing list gives four built-in names.
     */
    public List<String> distanceHelperCommandAliases() {
        List<String> aliases = config().getStringList("distance-helper.command-aliases");
        if (aliases.isEmpty()) {
            aliases = List.of("distance", "calc", "align", "preview");
        }
        // Each alias is trimmed and lower-cased, and every "/" is removed, not just a leading one.
        // Blank results are dropped and duplicates removed in first-seen order. So [" /Calc",
        // "calc"] gives [calc].
        return aliases.stream()
                .map(alias -> alias == null ? "" : alias.trim().toLowerCase(java.util.Locale.ROOT).replace("/", ""))
                .filter(alias -> !alias.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Seconds are kept between 1 and 120, so the default 15 gives 300 ticks.
     */
    public int distanceHelperDurationTicks() {
        int seconds = Math.max(1, Math.min(120, config().getInt("distance-helper.duration-seconds", 15)));
        return seconds * 20;
    }

    public Particle distanceHelperParticle() {
        return particle("distance-helper.particle", Particle.END_ROD);
    }

    public Particle distanceHelperNextParticle() {
        return particle("distance-helper.next-particle", Particle.HAPPY_VILLAGER);
    }

    public Particle distanceHelperCenterParticle() {
        return particle("distance-helper.center-particle", Particle.HAPPY_VILLAGER);
    }

    public Particle distanceHelperMarginParticle() {
        return particle("distance-helper.margin-particle", Particle.FLAME);
    }

    public boolean distanceHelperShowCurrentBorder() {
        return config().getBoolean("distance-helper.show-current-border", true);
    }

    public boolean distanceHelperShowNextBorder() {
        return config().getBoolean("distance-helper.show-next-border", true);
    }

    public boolean distanceHelperShowCenterPoint() {
        return config().getBoolean("distance-helper.show-center-point", true);
    }

    public boolean distanceHelperShowMargin() {
        return config().getBoolean("distance-helper.show-margin", true);
    }

    public boolean distanceHelperAllowOnlyOwner() {
        return config().getBoolean("distance-helper.allow-only-owner", true);
    }

    public boolean distanceHelperRequireProtectionBlockInHand() {
        return config().getBoolean("distance-helper.require-protection-block-in-hand", true);
    }

    /**
     * The gap is kept between 0 and 64 blocks and the search distance between 0 and 512.
     */
    public int distanceHelperMinimumGapBlocks() {
        return Math.max(0, Math.min(64, config().getInt("distance-helper.minimum-gap-blocks", 0)));
    }

    public int distanceHelperMaxSearchDistance() {
        return Math.max(0, Math.min(512, config().getInt("distance-helper.max-search-distance", 64)));
    }

    public boolean webImportEnabled() {
        return config().getBoolean("web-import.enabled", false);
    }

    public String webImportEndpoint() {
        return config().getString("web-import.endpoint", "");
    }

    public boolean starterBlockEnabled() {
        return config().getBoolean("starter-block.enabled", false);
    }

    public String starterBlockType() {
        return config().getString("starter-block.type", "beacon_64");
    }

    /**
     * The item stack size is kept between 1 and 64.
     */
    public int starterBlockAmount() {
        return Math.max(1, Math.min(64, config().getInt("starter-block.amount", 1)));
    }

    public boolean starterBlockOnlyFirstJoin() {
        return config().getBoolean("starter-block.only-first-join", true);
    }

    /**
     * At least one tick, so a configured 0 still waits one tick.
     */
    public long starterBlockDelayTicks() {
        return Math.max(1L, config().getLong("starter-block.delay-ticks", 20L));
    }

    /**
     * Builds a new CleanupConfig from the live configuration on every call.
     */
    public CleanupConfig cleanupConfig() {
        return CleanupConfig.from(config());
    }

    public boolean shopEnabled() {
        return config().getBoolean("shop.enabled", true);
    }

    /**
     * Accepts three shapes: a section, which uses mejoras.enabled and falls back to
     * mejoras.enable; a plain boolean; or a string parsed by parseConfigToggle. Anything else,
     * including a missing key, gives false.
     */
    public boolean mejorasEnabled() {
        FileConfiguration config = config();
        if (config.isConfigurationSection("mejoras")) {
            return config.getBoolean("mejoras.enabled", config.getBoolean("mejoras.enable", false));
        }

        Object rawValue = config.get("mejoras");
        if (rawValue instanceof Boolean enabled) {
            return enabled;
        }
        if (rawValue instanceof String text) {
            // Text such as "sí" or "on" counts as true. Unrecognized text gives false.
            return parseConfigToggle(text, false);
        }
        return false;
    }

    /**
     * A key that exists but holds an empty list gives no aliases at all. The defaults are used
     * only when commands.aliases is missing.
     */
    public List<String> commandAliases() {
        List<String> configured = config().contains("commands.aliases")
                ? config().getStringList("commands.aliases")
                : DEFAULT_COMMAND_ALIASES;
        Set<String> aliases = new LinkedHashSet<>();

        for (String configuredAlias : configured) {
            if (configuredAlias == null) {
                continue;
            }
            // " /AP " becomes "ap" after trimming, lower-casing and removing one leading slash.
            String alias = configuredAlias.trim().toLowerCase(java.util.Locale.ROOT);
            if (alias.startsWith("/")) {
                alias = alias.substring(1);
            }
            // Blank entries and the exact alias "apb" are always left out of the result.
            if (alias.isBlank() || "apb".equals(alias)) {
                continue;
            }
            // Only lower-case letters, digits, underscores and hyphens are allowed, so "my alias"
            // or "ap!" is dropped.
            if (!alias.matches("[a-z0-9_-]+")) {
                continue;
            }
            aliases.add(alias);
        }

        // The LinkedHashSet removes duplicates but keeps the configured order. The copy handed
        // back is immutable.
        return List.copyOf(aliases);
    }

    /**
     * Rebuilt from the live config on every call. Entries are trimmed and lower-cased, and blanks
     * are skipped.
     */
    public Set<String> disabledSubcommands() {
        java.util.List<String> list = config().getStringList("commands.disabled-subcommands");
        java.util.Set<String> set = new java.util.HashSet<>();
        for (String item : list) {
            if (item == null || item.isBlank()) {
                continue;
            }
            set.add(item.trim().toLowerCase(java.util.Locale.ROOT));
        }
        return java.util.Set.copyOf(set);
    }

    /**
     * Normalizes the name the same way as the configured entries, so "Kick " matches a configured
     * "kick". Null or blank names are never disabled.
     */
    public boolean isSubcommandDisabled(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        return disabledSubcommands().contains(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public String shopCommand() {
        return config().getString("shop.command", "apb shop");
    }

    /**
     * Takes the last word of the shop command. "apb shop" gives "shop", "apb tienda" gives
     * "tienda", and "apb" alone or "apb give" gives "shop".
     */
    public String shopSubcommand() {
        String command = shopCommand();
        if (command == null || command.isBlank()) {
            return "shop";
        }
        // Splits on any run of whitespace after trimming, so extra spaces between words do not
        // create empty parts.
        String[] parts = command.trim().split("\\s+");
        String candidate = parts[parts.length - 1].toLowerCase(java.util.Locale.ROOT);
        if (candidate.isBlank() || "apb".equals(candidate)) {
            return "shop";
        }
        // Names in the reserved set fall back to "shop" so the returned name is never one in that
        // set.
        if (RESERVED_SHOP_SUBCOMMANDS.contains(candidate)) {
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
     * The first entry of fallbackLanguages. That list is never empty, so orElse only guards the
     * stream call.
     */
    public String fallbackLanguage() {
        return fallbackLanguages().stream().findFirst().orElse("en_US");
    }

    /**
     * Uses the fallbacks list when it has entries. Otherwise it wraps the single fallback key, and
     * en_US is used when that is also missing.
     */
    public List<String> fallbackLanguages() {
        List<String> configured = config().getStringList("language.fallbacks");
        if (configured.isEmpty()) {
            configured = List.of(config().getString("language.fallback", "en_US"));
        }

        // Keeps the first occurrence of each entry in order, so [en_US, es_ES, en_US] becomes
        // [en_US, es_ES].
        java.util.LinkedHashSet<String> ordered = new java.util.LinkedHashSet<>();
        for (String value : configured) {
            if (value == null || value.isBlank()) {
                continue;
            }
            ordered.add(value);
        }
        // If every entry was blank, en_US is added so callers always get at least one language.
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

    /**
     * Each SQL accessor reads the live config with a floor. The port is at least 1, the pool size
     * at least 1 and minimum idle at least 0. The three pool timeouts have floors of 1 second, 10
     * seconds and 30 seconds in milliseconds.
     */
    public boolean sqlEnabled() { return config().getBoolean("sql.enabled", false); }
    public String sqlType() { return config().getString("sql.type", "sqlite"); }
    public String sqlHost() { return config().getString("sql.host", "localhost"); }
    public int sqlPort() { return Math.max(1, config().getInt("sql.port", 3306)); }
    public String sqlDatabase() { return config().getString("sql.database", "axoprotectionblock"); }
    public String sqlUsername() { return config().getString("sql.username", "root"); }
    public String sqlPassword() { return config().getString("sql.password", ""); }
    public int sqlMaximumPoolSize() { return Math.max(1, config().getInt("sql.pool.maximum-pool-size", 10)); }
    public int sqlMinimumIdle() { return Math.max(0, config().getInt("sql.pool.minimum-idle", 2)); }
    public long sqlConnectionTimeoutMs() { return Math.max(1000L, config().getLong("sql.pool.connection-timeout-ms", 30000L)); }
    public long sqlIdleTimeoutMs() { return Math.max(10000L, config().getLong("sql.pool.idle-timeout-ms", 600000L)); }
    public long sqlMaxLifetimeMs() { return Math.max(30000L, config().getLong("sql.pool.max-lifetime-ms", 1800000L)); }
    /**
     * The log and backup accessors below follow the same pattern: a default plus a floor. For
     * example, max-logs-per-protection 0 becomes 1, and the auto-backup interval is at least 5
     * minutes.
     */
    public boolean logsEnabled() { return config().getBoolean("logs.enabled", true); }
    public int logsMaxPerProtection() { return Math.max(1, config().getInt("logs.max-logs-per-protection", 500)); }
    public boolean logsSaveBlockBreak() { return config().getBoolean("logs.save-block-break", true); }
    public boolean logsSaveBlockPlace() { return config().getBoolean("logs.save-block-place", true); }
    public boolean logsSaveContainerTake() { return config().getBoolean("logs.save-container-take", true); }
    public boolean logsSaveContainerPut() { return config().getBoolean("logs.save-container-put", true); }
    public boolean logsSaveMemberChanges() { return config().getBoolean("logs.save-member-changes", true); }
    public boolean logsSaveOwnerTransfer() { return config().getBoolean("logs.save-owner-transfer", true); }
    public boolean logsSaveFlagChanges() { return config().getBoolean("logs.save-flag-changes", true); }
    public String logsDateFormat() { return config().getString("logs.date-format", "dd/MM/yyyy HH:mm"); }
    public boolean backupsEnabled() { return config().getBoolean("backups.enabled", true); }
    public int backupsMaxPerProtection() { return Math.max(1, config().getInt("backups.max-backups-per-protection", 3)); }
    public boolean backupsCreateOnClaim() { return config().getBoolean("backups.create-on-claim", true); }
    public boolean backupsAutoEnabled() { return config().getBoolean("backups.auto-backup.enabled", false); }
    public int backupsAutoIntervalMinutes() { return Math.max(5, config().getInt("backups.auto-backup.interval-minutes", 60)); }
    public boolean backupsRestoreBlocks() { return config().getBoolean("backups.restore.blocks", true); }
    public boolean backupsRestoreContainers() { return config().getBoolean("backups.restore.containers", true); }
    public boolean backupsRestoreEntities() { return config().getBoolean("backups.restore.entities", false); }
    public long backupsMaxZoneBlocks() { return Math.max(1L, config().getLong("backups.limits.max-zone-blocks", 500000L)); }
    /**
     * Batch sizes are clamped on both sides. Capture is kept between 128 and 20000, and restore
     * between 64 and 10000, so 50 becomes 128 for capture.
     */
    public int backupsCaptureBlocksPerBatch() { return Math.max(128, Math.min(20000, config().getInt("backups.performance.capture-blocks-per-batch", 2048))); }
    public int backupsRestoreBlocksPerBatch() { return Math.max(64, Math.min(10000, config().getInt("backups.performance.restore-blocks-per-batch", 2048))); }
    public long backupsTicksBetweenBatches() { return Math.max(1L, config().getLong("backups.performance.ticks-between-batches", 1L)); }
    /**
     * The restore confirmation window is kept between 15 and 600 seconds.
     */
    public int backupsConfirmTimeoutSeconds() { return Math.max(15, Math.min(600, config().getInt("backups.restore.confirm-timeout-seconds", 60))); }

    /**
     * Returns the plugin's current FileConfiguration. The reloadConfig call in load and reload
     * swaps that object, so accessors always see the latest one.
     */
    public FileConfiguration config() {
        return plugin.getConfig();
    }

    /**
     * Accepts case and hyphen variations. "happy-villager" becomes HAPPY_VILLAGER. A blank or
     * unknown name gives the fallback instead of throwing.
     */
    private Particle particle(String path, Particle fallback) {
        String configured = config().getString(path, fallback.name());
        if (configured == null || configured.isBlank()) {
            return fallback;
        }
        String particleName = configured.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        try {
            // valueOf throws IllegalArgumentException for names that are not constants. The catch
            // below turns that into the fallback.
            return Particle.valueOf(particleName);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Both the top-level enabled key and chat.enabled must be true. chat.enabled defaults to the
     * top-level value, so with only enabled: false set the result is false. With enabled: true and
     * chat.enabled: false it is also false.
     */
    private boolean chatMessageChannelEnabled(String transition, boolean fallback) {
        boolean legacyEnabled = config().getBoolean("region-features.messages." + transition + ".enabled", fallback);
        boolean channelEnabled = config().getBoolean("region-features.messages." + transition + ".chat.enabled", legacyEnabled);
        return legacyEnabled && channelEnabled;
    }

    /**
     * Reads transition.channel.enabled directly, with no link to the top-level enabled key.
     */
    private boolean messageChannelEnabled(String transition, String channel, boolean fallback) {
        return config().getBoolean("region-features.messages." + transition + "." + channel + ".enabled", fallback);
    }

    /**
     * Clamps to 27–54 and then rounds down to a whole row. 50 becomes 45, 10 becomes 27 and 100
     * becomes 54.
     */
    private int normalizeInventorySize(int size) {
        int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }

    /**
     * Called right after the config is re-read. The sets are copied into immutable sets before the
     * fields are replaced.
     */
    private void refreshWorldSettings() {
        cachedDisabledWorlds = Set.copyOf(normalizedWorldSet("settings.disabled-worlds"));
        cachedEnabledWorlds = Set.copyOf(normalizedWorldSet("settings.enabled-worlds"));
    }

    /**
     * A new map is built in full before the volatile fields are replaced, so readers see either
     * the old settings or the new ones, never a mix.
     */
    private void refreshFlagSettings() {
        EnumMap<ProtectionFlag, FlagState> states = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            // Raw values go to FlagState.parseOrDefault. When it cannot use a value, the result is
            // the state built from the flag's built-in allowed value.
            Object configured = config().get("default-flags." + flag.name());
            states.put(flag, FlagState.parseOrDefault(configured, FlagState.fromBoolean(flag.defaultAllowed())));
        }

        Set<ProtectionFlag> lockedFlags = new HashSet<>();
        // Unknown names are skipped silently because fromName returns an empty Optional for them.
        for (String configuredFlag : config().getStringList("locked-flags")) {
            ProtectionFlag.fromName(configuredFlag).ifPresent(lockedFlags::add);
        }

        cachedDefaultFlagStates = Map.copyOf(states);
        cachedGloballyLockedFlags = Set.copyOf(lockedFlags);
    }

    /**
     * Lower-cases and trims each entry. Blank entries and the wildcard "*" are dropped, so "*"
     * never becomes a world name.
     */
    private Set<String> normalizedWorldSet(String path) {
        Set<String> worlds = new HashSet<>();
        for (String world : config().getStringList(path)) {
            String normalizedWorld = normalizeWorldName(world);
            if (!normalizedWorld.isBlank() && !normalizedWorld.equals("*")) {
                worlds.add(normalizedWorld);
            }
        }
        return worlds;
    }

    /**
     * Null becomes an empty string, which every caller treats as "no world".
     */
    private String normalizeWorldName(String worldName) {
        return worldName == null ? "" : worldName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps any non-blank stored secret unchanged. Otherwise it creates one from a random UUID, a
     * hyphen and 64 hex characters made from 32 random bytes, and writes it to
     * settings.item-secret.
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
        // When the backup fails, saveConfig skips the write. The new secret then exists only in
        // memory, and the next load, finding the key still missing, creates a different one.
        saveConfig("settings.item-secret");
    }

    /**
     * Writes an empty locked-flags list when that key is missing. It also writes each missing
     * default-flags entry as the flag's built-in boolean. Flags already in the file are left as
     * they are.
     */
    private void ensureDefaultFlags() {
        FileConfiguration config = config();
        // The return value starts the change tracking, so adding only the locked-flags key still
        // leads to a save.
        boolean changed = ensureValue(config, "locked-flags", List.of());
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            String path = "default-flags." + flag.name();
            if (!config.contains(path)) {
                config.set(path, flag.defaultAllowed());
                changed = true;
            }
        }
        if (changed) {
            saveConfig("default-flags/locked-flags");
        }
    }

    /**
     * Used only to initialize the flag-state field, so flag lookups before load still answer.
     */
    private static Map<ProtectionFlag, FlagState> builtInFlagStates() {
        EnumMap<ProtectionFlag, FlagState> states = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            states.put(flag, FlagState.fromBoolean(flag.defaultAllowed()));
        }
        return Map.copyOf(states);
    }

    /**
     * Setting the key to null removes it from the file. The save happens only when the key was
     * present.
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
     * Each ensure method below works the same way: ensureValue writes only missing keys, `|=`
     * records whether any write happened, and a single save follows when something changed.
     */
    private void ensureCombatDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "combat.enabled", true);
        changed |= ensureValue(config, "combat.tag-seconds", 15);
        changed |= ensureValue(config, "combat.border.enabled", true);
        changed |= ensureValue(config, "combat.border.duration-seconds", 4);
        changed |= ensureValue(config, "combat.border.particle", "FLAME");
        if (changed) {
            saveConfig("combat");
        }
    }

    /**
     * Writes only the one key, and only when it is missing.
     */
    private void ensureDebugDefaults() {
        FileConfiguration config = config();
        if (config.contains("debug.flag-checks")) {
            return;
        }
        config.set("debug.flag-checks", false);
        saveConfig("debug.flag-checks");
    }

    /**
     * Seeds flight, view, teleport-protection and message settings with the same defaults the
     * accessors use.
     */
    private void ensureRegionFeatureDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "region-features.flight.enabled", true);
        changed |= ensureValue(config, "region-features.flight.priority-over-other-plugins", true);
        changed |= ensureValue(config, "region-features.view.duration-seconds", 4);
        changed |= ensureValue(config, "region-features.view.particle", "END_ROD");

        changed |= ensureValue(
                config,
                "region-features.teleport-protection.enabled",
                true
        );
        changed |= ensureValue(
                config,
                "region-features.teleport-protection.ignored-causes",
                List.of()
        );

        // The new chat.enabled keys are seeded from the existing top-level enabled values, so
        // adding them does not change whether chat messages are sent.
        boolean enterChatDefault = config.getBoolean("region-features.messages.enter.enabled", true);
        boolean leaveChatDefault = config.getBoolean("region-features.messages.leave.enabled", true);
        changed |= ensureValue(config, "region-features.messages.enter.chat.enabled", enterChatDefault);
        changed |= ensureValue(config, "region-features.messages.enter.title.enabled", false);
        changed |= ensureValue(config, "region-features.messages.enter.title.text", "&aEntrando");
        changed |= ensureValue(config, "region-features.messages.enter.subtitle.enabled", false);
        changed |= ensureValue(config, "region-features.messages.enter.subtitle.text", "&f%region%");
        changed |= ensureValue(config, "region-features.messages.enter.actionbar.enabled", false);
        changed |= ensureValue(config, "region-features.messages.enter.actionbar.text", "&aEntrando a &f%region%");
        changed |= ensureValue(config, "region-features.messages.leave.chat.enabled", leaveChatDefault);
        changed |= ensureValue(config, "region-features.messages.leave.title.enabled", false);
        changed |= ensureValue(config, "region-features.messages.leave.title.text", "&eSaliendo");
        changed |= ensureValue(config, "region-features.messages.leave.subtitle.enabled", false);
        changed |= ensureValue(config, "region-features.messages.leave.subtitle.text", "&f%region%");
        changed |= ensureValue(config, "region-features.messages.leave.actionbar.enabled", false);
        changed |= ensureValue(config, "region-features.messages.leave.actionbar.text", "&eSaliendo de &f%region%");
        changed |= ensureValue(config, "region-features.messages.title-times.fade-in-ticks", 10);
        changed |= ensureValue(config, "region-features.messages.title-times.stay-ticks", 40);
        changed |= ensureValue(config, "region-features.messages.title-times.fade-out-ticks", 10);

        if (changed) {
            saveConfig("region-features");
        }
    }

    /**
     * The seeded alias list matches the one distanceHelperCommandAliases uses when the list is
     * empty.
     */
    private void ensureDistanceHelperDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "distance-helper.enabled", true);
        changed |= ensureValue(config, "distance-helper.command-aliases", List.of("distance", "calc", "align", "preview"));
        changed |= ensureValue(config, "distance-helper.duration-seconds", 15);
        changed |= ensureValue(config, "distance-helper.particle", "END_ROD");
        changed |= ensureValue(config, "distance-helper.center-particle", "HAPPY_VILLAGER");
        changed |= ensureValue(config, "distance-helper.show-current-border", true);
        changed |= ensureValue(config, "distance-helper.show-next-border", true);
        changed |= ensureValue(config, "distance-helper.show-center-point", true);
        changed |= ensureValue(config, "distance-helper.allow-only-owner", true);
        changed |= ensureValue(config, "distance-helper.require-protection-block-in-hand", true);
        changed |= ensureValue(config, "distance-helper.minimum-gap-blocks", 0);
        changed |= ensureValue(config, "distance-helper.max-search-distance", 64);

        if (changed) {
            saveConfig("distance-helper");
        }
    }

    /**
     * Seeds all chunk-claim keys, including the threshold tiers that chunkClaimBlockMaterial and
     * chunkClaimPriceMultiplier search.
     */
    private void ensureChunkClaimDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "chunk-claims.enabled", false);
        changed |= ensureValue(config, "chunk-claims.default-limit", 1);
        changed |= ensureValue(config, "chunk-claims.claim-block-break-action", "CANCEL");
        // Because contains checks each tier path separately, a server that deleted a tier gets it
        // back on the next load. Tiers the server added are kept.
        changed |= ensureValue(config, "chunk-claims.claim-blocks.1.material", "COPPER_BLOCK");
        changed |= ensureValue(config, "chunk-claims.claim-blocks.4.material", "IRON_BLOCK");
        changed |= ensureValue(config, "chunk-claims.claim-blocks.9.material", "GOLD_BLOCK");
        changed |= ensureValue(config, "chunk-claims.claim-blocks.16.material", "DIAMOND_BLOCK");
        changed |= ensureValue(config, "chunk-claims.interactive.enabled", true);
        changed |= ensureValue(config, "chunk-claims.interactive.start-on-command", true);
        changed |= ensureValue(config, "chunk-claims.interactive.start-on-block-place", true);
        changed |= ensureValue(config, "chunk-claims.interactive.require-sneak-place", true);
        changed |= ensureValue(config, "chunk-claims.interactive.selection-timeout-seconds", 60);
        changed |= ensureValue(config, "chunk-claims.interactive.preview-interval-ticks", 20);
        changed |= ensureValue(config, "chunk-claims.interactive.preview.particle", "END_ROD");
        changed |= ensureValue(config, "chunk-claims.interactive.preview.corner-particle", "FLAME");
        changed |= ensureValue(config, "chunk-claims.interactive.preview.show-selected-chunks", true);
        changed |= ensureValue(config, "chunk-claims.interactive.preview.show-corners", true);
        changed |= ensureValue(config, "chunk-claims.interactive.base-block.material", "COPPER_BLOCK");
        changed |= ensureValue(config, "chunk-claims.interactive.base-block.give-on-claim-command", true);
        changed |= ensureValue(config, "chunk-claims.interactive.selection-tool.material", "STICK");
        changed |= ensureValue(config, "chunk-claims.interactive.selection-tool.allow-empty-hand", true);
        changed |= ensureValue(config, "chunk-claims.interactive.selection-tool.give-temporary-tool", true);
        changed |= ensureValue(config, "chunk-claims.economy.enabled", false);
        changed |= ensureValue(config, "chunk-claims.economy.bypass-admin", true);
        changed |= ensureValue(config, "chunk-claims.economy.base-price-per-chunk", 1000.0D);
        changed |= ensureValue(config, "chunk-claims.economy.price-mode", "FIXED");
        // The multiplier tiers use the same thresholds as the block tiers, 1, 4, 9 and 16.
        changed |= ensureValue(config, "chunk-claims.economy.multipliers.1", 1.0D);
        changed |= ensureValue(config, "chunk-claims.economy.multipliers.4", 1.5D);
        changed |= ensureValue(config, "chunk-claims.economy.multipliers.9", 2.0D);
        changed |= ensureValue(config, "chunk-claims.economy.multipliers.16", 3.0D);

        if (changed) {
            saveConfig("chunk-claims");
        }
    }

    /**
     * Seeds the starter-block keys with the same defaults as the accessors. The amount and delay
     * are stored as ints.
     */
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
     * Does nothing when protection-block is not a section.
     */
    private void removeUnusedProtectionBlockSection() {
        FileConfiguration config = config();
        if (!config.isConfigurationSection("protection-block")) {
            return;
        }

        // Only the exact legacy defaults are removed silently; customized
        // sections are kept.
        String material = config.getString("protection-block.material", "");
        String name = config.getString("protection-block.name", "");
        List<String> lore = config.getStringList("protection-block.lore");
        // Compares material without regard to case, but the name and the three lore lines must
        // match exactly. Any single difference leaves the section in place.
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

        // Once the section is removed, protectionBlockMaterial and protectionBlockName return
        // their built-in values and protectionBlockLore returns an empty list.
        config.set("protection-block", null);
        saveConfig("protection-block");
    }

    /**
     * Seeds cleanup keys; cleanupConfig reads them through CleanupConfig.from.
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
     * Seeds three sections at once. A change in any of them leads to one save covering all three.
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
        changed |= ensureValue(config, "tax-system.blocks.small_protection.base-tax", 100.0D);
        changed |= ensureValue(config, "tax-system.blocks.medium_protection.base-tax", 250.0D);
        changed |= ensureValue(config, "tax-system.blocks.large_protection.base-tax", 500.0D);
        changed |= ensureValue(config, "tax-system.multipliers.by-region-size.enabled", true);
        changed |= ensureValue(config, "tax-system.multipliers.by-region-size.per-block", 0.01D);
        changed |= ensureValue(config, "tax-system.multipliers.by-protection-level.enabled", false);
        changed |= ensureValue(config, "tax-system.multipliers.by-protection-level.per-level", 0.0D);
        changed |= ensureValue(config, "tax-system.debt.max-debt-days", 7);
        changed |= ensureValue(config, "tax-system.debt.allow-manual-pay", true);

        changed |= ensureValue(config, "rent-system.enabled", false);
        changed |= ensureValue(config, "rent-system.min-price", 100.0D);
        changed |= ensureValue(config, "rent-system.max-price", 100000.0D);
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
        changed |= ensureValue(config, "menu-system.main-menu.size", 45);
        changed |= ensureValue(config, "menu-system.tax-menu.size", 45);
        changed |= ensureValue(config, "menu-system.rent-menu.size", 45);
        changed |= ensureValue(config, "menu-system.admin-menu.size", 45);

        if (changed) {
            saveConfig("tax-system/rent-system/menu-system");
        }
    }

    /**
     * Both example toggles default to false.
     */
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
     * The seeded values match the defaults of the SQL accessors. The pool timeouts are written as
     * ints.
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
     * Seeds the log switches read by the log accessors, all on, plus the date format string.
     */
    private void ensureLogsDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "logs.enabled", true);
        changed |= ensureValue(config, "logs.max-logs-per-protection", 500);
        changed |= ensureValue(config, "logs.save-block-break", true);
        changed |= ensureValue(config, "logs.save-block-place", true);
        changed |= ensureValue(config, "logs.save-container-take", true);
        changed |= ensureValue(config, "logs.save-container-put", true);
        changed |= ensureValue(config, "logs.save-member-changes", true);
        changed |= ensureValue(config, "logs.save-owner-transfer", true);
        changed |= ensureValue(config, "logs.save-flag-changes", true);
        changed |= ensureValue(config, "logs.date-format", "dd/MM/yyyy HH:mm");

        if (changed) {
            saveConfig("logs");
        }
    }

    /**
     * The max-zone-blocks value is written as a long to match the getLong read in
     * backupsMaxZoneBlocks.
     */
    private void ensureBackupDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        changed |= ensureValue(config, "backups.enabled", true);
        changed |= ensureValue(config, "backups.max-backups-per-protection", 3);
        changed |= ensureValue(config, "backups.create-on-claim", true);
        changed |= ensureValue(config, "backups.auto-backup.enabled", false);
        changed |= ensureValue(config, "backups.auto-backup.interval-minutes", 60);
        changed |= ensureValue(config, "backups.restore.blocks", true);
        changed |= ensureValue(config, "backups.restore.containers", true);
        changed |= ensureValue(config, "backups.restore.entities", false);
        changed |= ensureValue(config, "backups.restore.confirm-timeout-seconds", 60);
        changed |= ensureValue(config, "backups.limits.max-zone-blocks", 500000L);
        changed |= ensureValue(config, "backups.performance.capture-blocks-per-batch", 2048);
        changed |= ensureValue(config, "backups.performance.restore-blocks-per-batch", 2048);
        changed |= ensureValue(config, "backups.performance.ticks-between-batches", 1);

        if (changed) {
            saveConfig("backups");
        }
    }

    /**
     * Seeds the fallbacks list from the single fallback key when the list is missing or empty, and
     * keeps that single key too. Both shapes therefore stay in the file.
     */
    private void ensureLanguageDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "language.default", "es_ES");
        changed |= ensureValue(config, "language.auto-detect-client", true);
        String legacyFallback = config.getString("language.fallback", "en_US");
        // Checks for an empty list, not a missing key, so an explicitly empty list is filled too.
        if (config.getStringList("language.fallbacks").isEmpty()) {
            config.set("language.fallbacks", List.of(legacyFallback));
            changed = true;
        }
        // Adds the single fallback key when it is missing, using the value read above, which is
        // en_US when it was absent.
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
     * Normalizes three shapes to a section with an enabled key. A section moves enable to enabled
     * and removes enable. A scalar is parsed into enabled. A missing key becomes enabled: false.
     */
    private void ensureMejorasDefaults() {
        FileConfiguration config = config();
        boolean changed = false;

        // When enabled already exists, enable is still removed, and enabled keeps its own value.
        if (config.isConfigurationSection("mejoras")) {
            boolean legacyEnabled = config.getBoolean("mejoras.enable", false);
            changed |= ensureValue(config, "mejoras.enabled", legacyEnabled);
            if (config.contains("mejoras.enable")) {
                config.set("mejoras.enable", null);
                changed = true;
            }
        } else if (config.contains("mejoras")) {
            // A scalar such as "yes" or true is converted before the key is replaced by a section.
            // Unparseable text becomes false.
            Object rawValue = config.get("mejoras");
            boolean enabled = rawValue instanceof Boolean bool
                    ? bool
                    : parseConfigToggle(String.valueOf(rawValue), false);
            // The scalar is cleared first so that writing mejoras.enabled can create a section in
            // its place.
            config.set("mejoras", null);
            config.set("mejoras.enabled", enabled);
            changed = true;
        } else {
            // Always marks a change here, so a config with no mejoras key at all gets one written.
            config.set("mejoras.enabled", false);
            changed = true;
        }

        if (changed) {
            saveConfig("mejoras");
        }
    }

    /**
     * Also seeds menus.enabled, which is saved under the commands reason.
     */
    private void ensureCommandDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        changed |= ensureValue(config, "commands.aliases", DEFAULT_COMMAND_ALIASES);
        changed |= ensureValue(config, "commands.disabled-subcommands", List.of());
        changed |= ensureValue(config, "menus.enabled", true);
        if (changed) {
            saveConfig("commands");
        }
    }

    /**
     * Returns true only when the key was missing and has just been written. This is what drives
     * the `changed |=` pattern in every ensure method.
     */
    private boolean ensureValue(FileConfiguration config, String path, Object value) {
        if (config.contains(path)) {
            return false;
        }
        config.set(path, value);
        return true;
    }

    /**
     * Turns a configured cause into the form of the enum constant names. Blank or null gives an
     * empty string, which matches no cause.
     */
    private String normalizeTeleportCause(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
    }

    /**
     * Matching is done after trimming and lower-casing, so " ON " counts as true. Both "si" and
     * "sí" are accepted.
     */
    private boolean parseConfigToggle(String value, boolean fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true", "on", "enable", "enabled", "si", "sí", "yes" -> true;
            case "false", "off", "disable", "disabled", "no" -> false;
            default -> fallback;
        };
    }

    /**
     * Writes the in-memory config to config.yml in the data folder. The reason text only appears
     * in warning messages.
     */
    private void saveConfig(String reason) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // When the backup fails, nothing is written and a warning is logged. The changes stay in
        // memory, so accessors still see them until the next reload.
        if (!resourceUpdater.backup(configFile)) {
            plugin.getLogger().warning(
                    "Se canceló la actualización de config.yml (" + reason
                            + ") porque no se pudo crear su respaldo."
            );
            return;
        }

        // A failed write is logged as a warning and not rethrown, so load and reload continue with
        // the next step.
        try {
            config().save(configFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar config.yml al actualizar " + reason + ": " + exception.getMessage());
        }
    }

    /**
     * Passes the bundled resource name and the on-disk file to the updater. It runs before
     * reloadConfig so the re-read picks up the result.
     */
    private void updateConfigFile() {
        resourceUpdater.update("config.yml", new File(plugin.getDataFolder(), "config.yml"));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Formatter treats a negative byte as unsigned for %x, so each byte becomes exactly
            // two lower-case hex digits. 32 bytes give 64 characters.
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

}
