/*
 * Parses and dispatches the subcommands of the protection command. For each one it checks
 * permissions, argument counts and the region the player stands in, then hands the work to the
 * region, block, menu, log, backup and other managers given at construction. Player calls are
 * first queued on the player's entity scheduler and console calls run at once; both then pass
 * disabled-subcommand, syntax and alias checks before a switch picks a handler. Most
 * region-changing handlers follow the same order: change the region, start an async save, refresh
 * flight or sync membership, write a log entry, then reply. Two maps keep per-player state between
 * calls: pending ownership transfers keyed by the target, which expire after two minutes, and
 * distance-helper previews keyed by the player, redrawn every ten ticks until replaced or expired.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.stream.IntStream;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockData;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.chunk.ChunkClaimManager;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.creator.CreatorManager;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hologram.HologramManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateParser;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateRange;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilter;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilterType;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.menu.ConfirmMenu;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.merge.ProtectionMergeManager;
import org.bralevan.axoprotectionblock.migration.ProtectionMigrationManager;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.purge.PurgeCommand;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionVisualizer;
import org.bralevan.axoprotectionblock.rent.RentCommand;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.ShopManager;
import org.bralevan.axoprotectionblock.systems.SystemMenuManager;
import org.bralevan.axoprotectionblock.tax.TaxCommand;
import org.bralevan.axoprotectionblock.tax.TaxManager;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.CommandHelpUtil;
import org.bralevan.axoprotectionblock.util.KnownPlayerResolver;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bralevan.axoprotectionblock.util.TeleportUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ProtectionCommand {
    /**
     * How long a pending transfer stays valid: 120000 ms, two minutes. It is checked only when the
     * target accepts or denies. An expired entry stays in the map until then, or until a new
     * request to the same target replaces it.
     */
    private static final long TRANSFER_REQUEST_TIMEOUT_MILLIS = 120_000L;

    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final RegionLimitManager regionLimitManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionTabCompleter tabCompleter;
    private final CleanupCommand cleanupCommand;
    private final MenuManager menuManager;
    private final RegionVisualizer regionVisualizer;
    private final SchedulerAdapter schedulerAdapter;
    private final ShopManager shopManager;
    private final CreatorManager creatorManager;
    private final ProtectionRecipeManager recipeManager;
    private final ProtectionMigrationManager migrationManager;
    private final DiscordHook discordHook;
    private final FlightManager flightManager;
    private final TaxManager taxManager;
    private final RentManager rentManager;
    private final SystemMenuManager systemMenuManager;
    private final TaxCommand taxCommand;
    private final RentCommand rentCommand;
    private final ProtectionLogManager logManager;
    private final UpgradeManager upgradeManager;
    private final ProtectionBackupManager backupManager;
    private final ChunkClaimManager chunkClaimManager;
    private final HologramManager hologramManager;
    /**
     * Not final and not a constructor parameter; it is filled in later by setMergeManager. While
     * it is null, the merge subcommand returns without a reply and reload skips repairing merge
     * groups.
     */
    private ProtectionMergeManager mergeManager;
    /**
     * Pending transfer requests keyed by the target player's UUID, so each target holds at most
     * one. A new request to the same target overwrites the older one, and accept or deny removes
     * the entry.
     */
    private final ConcurrentMap<UUID, TransferRequest> pendingTransfers = new ConcurrentHashMap<>();
    /**
     * The active distance-helper preview for each player. The redraw loop compares the stored
     * value by reference with the preview it was started for. Putting a new preview, or removing
     * the entry, ends the older loop on its next run.
     */
    private final ConcurrentMap<UUID, DistancePreview> distancePreviews = new ConcurrentHashMap<>();
    private final String pluginVersion;
    private final WebProtectionImporter webImporter;

    /**
     * Stores the collaborators and builds the tax, rent and web-import handlers from them.
     * hologramManager may be null; handleHologram and handleReload check for that before using it.
     * chunkClaimManager and upgradeManager are also null-checked where they are used.
     */
    public ProtectionCommand(ConfigManager configManager,
                             MessagesManager messagesManager,
                             RegionManager regionManager,
                             RegionLimitManager regionLimitManager,
                             ProtectionBlockManager protectionBlockManager,
                             ProtectionTabCompleter tabCompleter,
                             CleanupCommand cleanupCommand,
                             MenuManager menuManager,
                             RegionVisualizer regionVisualizer,
                             SchedulerAdapter schedulerAdapter,
                             ShopManager shopManager,
                             CreatorManager creatorManager,
                             ProtectionRecipeManager recipeManager,
                             ProtectionMigrationManager migrationManager,
                             DiscordHook discordHook,
                             FlightManager flightManager,
                             TaxManager taxManager,
                             RentManager rentManager,
                             SystemMenuManager systemMenuManager,
                             ProtectionLogManager logManager,
                             UpgradeManager upgradeManager,
                             ProtectionBackupManager backupManager,
                             ChunkClaimManager chunkClaimManager,
                             HologramManager hologramManager,
                             String pluginVersion) {
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.regionLimitManager = regionLimitManager;
        this.protectionBlockManager = protectionBlockManager;
        this.tabCompleter = tabCompleter;
        this.cleanupCommand = cleanupCommand;
        this.menuManager = menuManager;
        this.regionVisualizer = regionVisualizer;
        this.schedulerAdapter = schedulerAdapter;
        this.shopManager = shopManager;
        this.creatorManager = creatorManager;
        this.recipeManager = recipeManager;
        this.migrationManager = migrationManager;
        this.discordHook = discordHook;
        this.flightManager = flightManager;
        this.taxManager = taxManager;
        this.rentManager = rentManager;
        this.systemMenuManager = systemMenuManager;
        this.taxCommand = new TaxCommand(messagesManager, taxManager, systemMenuManager);
        this.rentCommand = new RentCommand(messagesManager, rentManager, systemMenuManager);
        this.logManager = logManager;
        this.upgradeManager = upgradeManager;
        this.backupManager = backupManager;
        this.chunkClaimManager = chunkClaimManager;
        this.hologramManager = hologramManager;
        this.pluginVersion = pluginVersion;
        this.webImporter = new WebProtectionImporter(
                configManager,
                messagesManager,
                protectionBlockManager,
                schedulerAdapter,
                recipeManager,
                shopManager
        );
    }

    /**
     * Same as the full constructor but without a hologram manager. It passes null, so the hologram
     * subcommand reports holograms as disabled and reload skips the hologram reload.
     */
    public ProtectionCommand(ConfigManager configManager,
                             MessagesManager messagesManager,
                             RegionManager regionManager,
                             RegionLimitManager regionLimitManager,
                             ProtectionBlockManager protectionBlockManager,
                             ProtectionTabCompleter tabCompleter,
                             CleanupCommand cleanupCommand,
                             MenuManager menuManager,
                             RegionVisualizer regionVisualizer,
                             SchedulerAdapter schedulerAdapter,
                             ShopManager shopManager,
                             CreatorManager creatorManager,
                             ProtectionRecipeManager recipeManager,
                             ProtectionMigrationManager migrationManager,
                             DiscordHook discordHook,
                             FlightManager flightManager,
                             TaxManager taxManager,
                             RentManager rentManager,
                             SystemMenuManager systemMenuManager,
                             ProtectionLogManager logManager,
                             UpgradeManager upgradeManager,
                             ProtectionBackupManager backupManager,
                             ChunkClaimManager chunkClaimManager,
                             String pluginVersion) {
        this(configManager, messagesManager, regionManager, regionLimitManager, protectionBlockManager, tabCompleter, cleanupCommand, menuManager, regionVisualizer, schedulerAdapter, shopManager, creatorManager, recipeManager, migrationManager, discordHook, flightManager, taxManager, rentManager, systemMenuManager, logManager, upgradeManager, backupManager, chunkClaimManager, null, pluginVersion);
    }

    /**
     * Must be called before merge commands or a reload can use merging. Until then both treat
     * merging as absent.
     */
    public void setMergeManager(ProtectionMergeManager mergeManager) {
        this.mergeManager = mergeManager;
    }

    /**
     * Uses the label apb when the caller gives none. The label is passed on to the syntax
     * validation and usage replies.
     */
    public void execute(CommandSender sender, String[] args) {
        execute(sender, "apb", args);
    }

    public void execute(CommandSender sender, String commandLabel, String[] args) {
        // Player commands are queued on the player's entity scheduler through the adapter, so the
        // handlers run later rather than inside this call. Other senders, such as the console, run
        // at once on the calling thread.
        if (sender instanceof Player player) {
            schedulerAdapter.runAtEntity(player, () -> executeScheduled(sender, commandLabel, args));
            return;
        }
        executeScheduled(sender, commandLabel, args);
    }

    /**
     * The order of checks matters. First the no-argument case, then the disabled check on the
     * lowercased first word, then syntax validation. Only after that come the special words that
     * are not in the switch: help, the configurable shop word, the distance-helper aliases and
     * language.
     */
    private void executeScheduled(CommandSender sender, String commandLabel, String[] args) {
        // With no arguments, a player who passes both menu toggles and has the menu permission
        // gets the main menu. Everyone else, including the console, gets the help text.
        if (args.length == 0) {
            if (sender instanceof Player player && configManager.isMenusEnabled() && menuManager.isMenuEnabled("main") && has(sender, "axoprotectionblock.menu")) {
                menuManager.openMainMenu(player);
                messagesManager.send(sender, "menu-opened");
                return;
            }
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Disabling is checked against the first word exactly as typed, lowercased. The shop and
        // distance branches below also check their canonical names, so disabling either form
        // blocks them.
        if (configManager.isSubcommandDisabled(sub)) {
            messagesManager.send(sender, "command-disabled");
            return;
        }
        // A false result from CommandSyntax ends the command here; this method sends no further
        // reply.
        if (!CommandSyntax.validate(messagesManager, sender, commandLabel, args, configManager)) {
            return;
        }

        if (args[0].equalsIgnoreCase("help")) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }
        // The shop word comes from config, so it cannot be a switch case and is matched before the
        // switch. It is blocked if either the generic name shop or the configured word is
        // disabled.
        if (args[0].equalsIgnoreCase(configManager.shopSubcommand())) {
            if (configManager.isSubcommandDisabled("shop") || configManager.isSubcommandDisabled(configManager.shopSubcommand())) {
                messagesManager.send(sender, "command-disabled");
            } else {
                handleShop(sender);
            }
            return;
        }
        // The aliases are compared with the lowercased word. As with the shop, disabling either
        // distance or distance-helper blocks every alias.
        if (configManager.distanceHelperCommandAliases().contains(sub)) {
            if (configManager.isSubcommandDisabled("distance") || configManager.isSubcommandDisabled("distance-helper")) {
                messagesManager.send(sender, "command-disabled");
            } else {
                handleDistanceHelper(sender);
            }
            return;
        }
        if (args[0].equalsIgnoreCase("language")) {
            handleLanguage(sender, args);
            return;
        }

        // Dispatch on the first word; several cases accept aliases. The plain create word is
        // refused here with no-permission. Command-driven creation goes through admin create,
        // which rewrites the arguments before calling handleCreate.
        switch (args[0].toLowerCase()) {
            // Subzone commands get the full argument array and are handled entirely by the menu
            // manager.
            case "subzone", "subzones" -> menuManager.handleSubzoneCommand(sender, args);
            case "import" -> {
                if (!has(sender, "axoprotectionblock.admin.import")) {
                    messagesManager.send(sender, "no-permission");
                } else {
                    // Import needs its own admin permission, which the has helper also grants to
                    // holders of the general admin permission.
                    webImporter.handle(sender, args);
                }
            }
            case "give" -> handleGive(sender, args, commandLabel);
            case "get" -> handleGet(sender, args, commandLabel);
            case "blocks" -> handleBlocks(sender);
            case "create" -> messagesManager.send(sender, "no-permission");
            case "info" -> handleInfo(sender);
            case "remove" -> handleRemove(sender);
            case "edit" -> handleEdit(sender, args, commandLabel);
            case "addmember" -> handleAddMember(sender, args, commandLabel);
            case "removemember" -> handleRemoveMember(sender, args, commandLabel);
            case "addguest" -> handleAddGuest(sender, args);
            case "removeguest" -> handleRemoveGuest(sender, args);
            case "guest" -> handleGuest(sender, args, commandLabel);
            case "addowner", "addcoowner" -> handleAddOwner(sender, args, commandLabel);
            case "removeowner", "removecoowner" -> handleRemoveOwner(sender, args, commandLabel);
            case "kick" -> handleKick(sender, args, commandLabel);
            case "ban" -> handleBan(sender, args, commandLabel);
            case "unban" -> handleUnban(sender, args, commandLabel);
            case "hide" -> handleHide(sender, args);
            case "flight", "fly" -> handleFlight(sender, args);
            case "leave" -> handleLeave(sender);
            case "transfer" -> handleTransfer(sender, args, commandLabel);
            case "logs" -> handleLogs(sender, args);
            case "backup" -> handleBackup(sender, args);
            case "backups" -> handleBackups(sender, args);
            case "restore" -> handleRestore(sender, args);
            case "confirm" -> handleConfirm(sender);
            case "chunk", "chunks" -> handleChunk(sender, args);
            case "members" -> handleMembers(sender);
            case "flag" -> handleFlag(sender, args, commandLabel);
            case "flags" -> handleFlags(sender, args, commandLabel);
            case "list" -> handleList(sender);
            case "view" -> handleView(sender);
            case "menu" -> handleMenu(sender);
            case "tax" -> taxCommand.handle(sender, args);
            case "rent" -> rentCommand.handle(sender, args);
            case "recipes", "recipe" -> handleRecipes(sender, args, commandLabel);
            case "admin" -> handleAdmin(sender, args, commandLabel);
            case "homes" -> handleHomes(sender);
            case "sethome" -> handleSetHome(sender);
            case "home" -> handleHome(sender, args);
            case "hologram", "holo" -> handleHologram(sender, args);
            case "version", "ver" -> handleVersion(sender);
            case "reload" -> handleReload(sender);
            case "migrate" -> handleMigrate(sender, args);
            case "merge" -> handleMerge(sender, args);
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Once past the first word, subzone arguments are completed by the menu manager, which also
     * executes subzone commands. Everything else, including the first word itself, goes to the tab
     * completer.
     */
    public List<String> suggest(CommandSender sender, String[] args) {
        if (args.length > 1 && (args[0].equalsIgnoreCase("subzone") || args[0].equalsIgnoreCase("subzones"))) {
            return menuManager.completeSubzoneCommand(sender, args);
        }
        return tabCompleter.complete(sender, args);
    }

    /**
     * Gives an online player protection block items. The form is give <player> <type> [amount].
     * The amount defaults to 1 and is capped at 64, so 100 becomes 64, while 0, -3 or a non-number
     * is rejected as an invalid value.
     */
    private void handleGive(CommandSender sender, String[] args, String commandLabel) {
        if (!has(sender, "axoprotectionblock.give")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3 || args.length > 4) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        // getPlayerExact finds only online players with the exact name, so offline players cannot
        // be given blocks.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        Optional<ProtectionBlockType> optionalBlockType = protectionBlockManager.findTypeById(args[2]);
        if (optionalBlockType.isEmpty()) {
            messagesManager.send(sender, "invalid-block-type", placeholders("alias", args[2]));
            return;
        }
        ProtectionBlockType blockType = optionalBlockType.get();
        int radius = blockType.radius();
        int amount = 1;
        if (args.length >= 4) {
            Optional<Integer> parsedAmount = parsePositiveInteger(args[3]);
            if (parsedAmount.isEmpty()) {
                messagesManager.send(sender, "invalid-value");
                CommandSyntax.send(messagesManager, sender, commandLabel, args);
                return;
            }
            amount = Math.min(64, parsedAmount.get());
        }
        int finalAmount = amount;
        // The inventory change runs on the target's scheduler. The target may log out before it
        // runs, so online status is checked again inside.
        schedulerAdapter.runAtEntity(target, () -> {
            if (!target.isOnline()) {
                sendToSender(sender, "player-not-found", placeholders("player", args[1]));
                return;
            }
            ItemStack itemStack = protectionBlockManager.createProtectionBlock(target.getName(), blockType);
            itemStack.setAmount(finalAmount);
            // addItem returns the stacks that did not fit. Those are dropped at the target's feet,
            // so a full inventory does not lose items.
            Map<Integer, ItemStack> leftovers = target.getInventory().addItem(itemStack);
            leftovers.values().forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));
            // The reply goes through sendToSender because this lambda runs on the target's
            // scheduler, not the sender's.
            sendToSender(sender, "protection-block-given", placeholders("player", target.getName(), "radius", Integer.toString(radius), "x_radius", Integer.toString(blockType.xRadius()), "y_radius", Integer.toString(blockType.yRadius()), "z_radius", Integer.toString(blockType.zRadius()), "alias", blockType.alias(), "block", blockType.id()));
        });
    }

    /**
     * Buys a block by id through the shop. It takes exactly one word after get; price and delivery
     * are handled by the shop manager.
     */
    private void handleGet(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.get")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        shopManager.purchaseProtectionBlock(player, args[1]);
    }

    /**
     * Creates a region around the block under the player's feet without using an item. args[1] is
     * either a block type id, whose radii are used, or radius numbers read by
     * parseRadiusArguments. With numbers, an optional material may follow, and any words after
     * that become the name. Example: create 10 5 10 STONE Home gives radii 10/5/10, material STONE
     * and name Home.
     */
    private void handleCreate(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.create")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        ProtectionBlockType blockType = protectionBlockManager.findTypeById(args[1]).orElse(null);
        // For a type id, the name starts at index 2, right after the id. For numbers, nextIndex
        // from the parser marks where a material or name may begin.
        Optional<RadiusInput> parsedRadii = blockType == null ? parseRadiusArguments(args, 1) : Optional.of(new RadiusInput(blockType.xRadius(), blockType.yRadius(), blockType.zRadius(), 2));
        // If neither a known type nor valid numbers match, the reply names the first argument as
        // an invalid block type.
        if (parsedRadii.isEmpty()) {
            messagesManager.send(sender, "invalid-block-type", placeholders("alias", args[1]));
            return;
        }
        RadiusInput radii = parsedRadii.get();
        if (configManager.isWorldDisabled(player.getWorld().getName())) {
            messagesManager.send(sender, "world-disabled");
            return;
        }
        // The count and limit are read here only to fill the reply; the check itself is
        // canCreateMoreRegions. A limit of -1 is shown with the unlimited text.
        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int limit = regionLimitManager.getPlayerRegionLimit(player);
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            messagesManager.send(player, "region-limit-reached", placeholders("current", Integer.toString(currentRegions), "limit", limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit)));
            return;
        }
        // The protector is the block directly below the player. The candidate region is built
        // around it before being tested against other regions.
        Block protectorBlock = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
        ProtectionRegion candidate = regionManager.createCandidate(player, protectorBlock, radii.xRadius(), radii.yRadius(), radii.zRadius());
        int nameStart = radii.nextIndex();
        if (blockType != null) {
            if (!protectionBlockManager.canPlaceType(player, blockType)) {
                messagesManager.send(player, "no-permission");
                return;
            }
            int blockLimit = regionLimitManager.getPlayerBlockLimit(player, blockType);
            int currentBlockRegions = regionManager.countOwnedRegions(player.getUniqueId(), blockType);
            // Per-type limit, where -1 means no limit and the bypass permission skips the check.
            // With a limit of 3 and 3 owned regions of this type, creation stops.
            if (blockLimit != -1 && currentBlockRegions >= blockLimit && !PermissionUtil.hasBypass(player)) {
                messagesManager.send(player, "block-limit-reached", placeholders("current", Integer.toString(currentBlockRegions), "limit", Integer.toString(blockLimit), "block", blockType.alias()));
                return;
            }
            if (blockType.preventBlockPlaceInRestrictedWorld() && blockType.isWorldRestricted(player.getWorld().getName())) {
                messagesManager.send(player, "world-disabled");
                return;
            }
            protectionBlockManager.applyTypeToRegion(candidate, blockType, protectorBlock);
        } else {
            Material material = configManager.protectionBlockMaterial();
            // A word is taken as the material only if it names a non-air block. Otherwise it stays
            // the start of the name, so create 10 Home names the region Home and uses the
            // configured material.
            if (args.length > radii.nextIndex()) {
                Material parsedMaterial = Material.matchMaterial(args[radii.nextIndex()]);
                if (parsedMaterial != null && parsedMaterial.isBlock() && !MaterialCompatibility.isAir(parsedMaterial)) {
                    material = parsedMaterial;
                    nameStart = radii.nextIndex() + 1;
                }
            }
            candidate.setProtectionBlockMaterial(material);
        }
        if (args.length > nameStart) {
            candidate.setName(joinArguments(args, nameStart));
        }
        // A false result is reported as an overlap. The protector block has not been placed yet at
        // this point, so a refused region leaves the world unchanged.
        if (!regionManager.addRegion(candidate)) {
            messagesManager.send(sender, "region-overlap");
            return;
        }
        // The block is placed only after the region was accepted. Typed blocks go through the
        // block manager; untyped ones set the material directly, with physics off (the false
        // argument).
        if (blockType != null) {
            protectionBlockManager.placeProtectionBlock(protectorBlock, blockType, player.getName());
        } else {
            protectorBlock.setType(candidate.getProtectionBlockMaterial(), false);
        }
        // The save is started before the follow-up steps. Those are create events (typed blocks
        // only), the log entry, the claim backup, the hook notice and the reply with the radii.
        regionManager.saveAsync();
        if (blockType != null) {
            protectionBlockManager.executeRegionCreateEvents(player, candidate, blockType);
        }
        logManager.log(player, candidate, ProtectionLogAction.REGION_CREATE, protectorBlock.getLocation(), candidate.getProtectionBlockMaterial(), 1, "Protección creada");
        backupManager.createOnClaim(candidate);
        discordHook.regionCreated(player.getName(), candidate);
        messagesManager.send(sender, "region-created", radiusPlaceholders(radii));
    }

    /**
     * Lists the loaded block types with material, radii and description. It uses the info
     * permission, and an empty list gets its own reply.
     */
    private void handleBlocks(CommandSender sender) {
        if (!has(sender, "axoprotectionblock.info")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        List<ProtectionBlockType> types = protectionBlockManager.loadedTypes();
        if (types.isEmpty()) {
            messagesManager.send(sender, "blocks-list-empty");
            return;
        }
        messagesManager.send(sender, "blocks-list-header", placeholders("current", Integer.toString(types.size())));
        for (ProtectionBlockType type : types) {
            messagesManager.send(sender, "blocks-list-entry", placeholders("alias", type.alias(), "block", type.id(), "material", type.type().name(), "radius", Integer.toString(type.radius()), "x_radius", Integer.toString(type.xRadius()), "y_radius", Integer.toString(type.yRadius()), "z_radius", Integer.toString(type.zRadius()), "description", type.description()));
        }
    }

    /**
     * Chunk claiming is optional. Without a manager the command reports it disabled; otherwise all
     * arguments go to the manager unchanged.
     */
    private void handleChunk(CommandSender sender, String[] args) {
        if (chunkClaimManager == null) {
            messagesManager.send(sender, "chunk-claim-disabled");
            return;
        }
        chunkClaimManager.handleCommand(sender, args);
    }

    /**
     * Shows details of the region at the player's position. Only the info permission is needed,
     * with no ownership check, and the member and guest counts are the sizes of those sets.
     */
    private void handleInfo(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.info")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = region.get();
        Map<String, String> placeholders = placeholders("region", protectionRegion.getName(), "owner", protectionRegion.getOwnerName(), "radius", Integer.toString(protectionRegion.getRadius()), "x_radius", Integer.toString(protectionRegion.getXRadius()), "y_radius", Integer.toString(protectionRegion.getYRadius()), "z_radius", Integer.toString(protectionRegion.getZRadius()), "members", Integer.toString(protectionRegion.getMembers().size()), "guests", Integer.toString(protectionRegion.getGuests().size()));
        messagesManager.send(sender, "region-info", placeholders);
    }

    /**
     * Only the owner (not co-owners or members) or an admin may remove a region. The order is:
     * schedule the block removal and item return, fire destroy events, notify the hook, log, then
     * unregister and save. The events and log run while the region is still registered.
     */
    private void handleRemove(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = region.get();
        if (!protectionRegion.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(sender, "not-owner");
            return;
        }
        // Removal is queued on the block position's scheduler, so it happens after this method
        // returns. The region object is captured in the task, so unregistering it below does not
        // stop the task.
        removeProtectorBlock(player, protectionRegion, true);
        protectionBlockManager.executeRegionDestroyEvents(player, protectionRegion);
        discordHook.regionRemoved(player.getName(), protectionRegion);
        logManager.log(player, protectionRegion, ProtectionLogAction.REGION_REMOVE, player.getLocation(), protectionRegion.getProtectionBlockMaterial(), 1, "Protección eliminada con comando");
        regionManager.removeRegion(protectionRegion);
        regionManager.saveAsync();
        messagesManager.send(sender, "region-removed");
    }

    /**
     * The form is edit <type> <value...>. Message edits skip the edit permission, but every type
     * still requires manager rights or admin through editableRegionAt.
     */
    private void handleEdit(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 3) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        String editType = args[1].toLowerCase();
        boolean messageEdit = editType.equals("message") || editType.equals("messages");
        if (!messageEdit && !has(sender, "axoprotectionblock.edit")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        switch (editType) {
            case "size", "radius" -> handleEditSize(sender, region.get(), args, commandLabel);
            case "message", "messages" -> handleEditMessage(sender, region.get(), args, commandLabel);
            case "block", "material" -> handleEditBlock(sender, region.get(), args, commandLabel);
            default -> CommandSyntax.send(messagesManager, sender, commandLabel, args);
        }
    }

    /**
     * The radii start at index 2 and must use up every remaining word. edit size 8 and edit size 8
     * 4 8 work. edit size 8 4 fails: the parser reads only 8, and nextIndex 3 differs from the
     * length 4.
     */
    private void handleEditSize(CommandSender sender, ProtectionRegion region, String[] args, String commandLabel) {
        Optional<RadiusInput> parsedRadii = parseRadiusArguments(args, 2);
        if (parsedRadii.isEmpty() || parsedRadii.get().nextIndex() != args.length) {
            messagesManager.send(sender, "invalid-radius");
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        RadiusInput radii = parsedRadii.get();
        // A false result from resizeRegion is reported as an overlap, and nothing is saved.
        if (!regionManager.resizeRegion(region, radii.xRadius(), radii.yRadius(), radii.zRadius())) {
            messagesManager.send(sender, "region-overlap");
            return;
        }
        regionManager.saveAsync();
        if (sender instanceof Player player) {
            logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Tamaño actualizado: " + radii.xRadius() + "x" + radii.yRadius() + "x" + radii.zRadius());
        }
        messagesManager.send(sender, "region-size-updated", radiusPlaceholders(radii));
    }

    /**
     * Two forms. edit message enter|leave <text...> sets the text; edit message enter|leave
     * enabled <on|off> switches the display. The Spanish words entrada and salida also choose the
     * side.
     */
    private void handleEditMessage(CommandSender sender, ProtectionRegion region, String[] args, String commandLabel) {
        if (args.length < 4) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Boolean enterMessageChoice = switch (args[2].toLowerCase()) {
            case "enter", "entrada" -> true;
            case "leave", "salida" -> false;
            default -> null;
        };
        Boolean enterMessage = enterMessageChoice;
        if (enterMessage == null) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        // The toggle form needs exactly five words with a keyword as the fourth. edit message
        // enter enabled yes switches it. edit message enter enabled, with four words, stores the
        // word enabled as the message text.
        if (args.length == 5 && isMessageEnabledKeyword(args[3])) {
            Optional<Boolean> parsedValue = parseBooleanToggle(args[4]);
            if (parsedValue.isEmpty()) {
                messagesManager.send(sender, "invalid-value");
                return;
            }
            boolean enabled = parsedValue.get();
            if (enterMessage) {
                region.setEnterMessageEnabled(enabled);
            } else {
                region.setLeaveMessageEnabled(enabled);
            }
            regionManager.saveAsync();
            if (sender instanceof Player player) {
                logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Mensaje " + args[2].toLowerCase() + " " + (enabled ? "activado" : "desactivado"));
            }
            // The reply labels the side and the new state from message keys in the sender's
            // language.
            messagesManager.send(sender, "region-message-toggle-updated", placeholders("type", messagesManager.plain(sender, enterMessage ? "message-type.enter" : "message-type.leave"), "value", messagesManager.plain(sender, enabled ? "common.enabled" : "common.disabled")));
            return;
        }
        // Every word from the fourth on, joined with single spaces, becomes the message.
        String message = joinArguments(args, 3);
        if (enterMessage) {
            region.setEnterMessage(message);
        } else {
            region.setLeaveMessage(message);
        }
        regionManager.saveAsync();
        if (sender instanceof Player player) {
            logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Mensaje " + args[2].toLowerCase() + " actualizado");
        }
        messagesManager.send(sender, "region-message-updated");
    }

    /**
     * Changes the protector material; the third word must name a non-air block. The true argument
     * is passed to the region manager unchanged, and a false result is reported as region not
     * found.
     */
    private void handleEditBlock(CommandSender sender, ProtectionRegion region, String[] args, String commandLabel) {
        Material material = Material.matchMaterial(args[2]);
        if (material == null || !material.isBlock() || MaterialCompatibility.isAir(material)) {
            messagesManager.send(sender, "invalid-material");
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        if (!regionManager.setProtectionBlockMaterial(region, material, true)) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        regionManager.saveAsync();
        if (sender instanceof Player player) {
            logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), material, 1, "Bloque protector actualizado");
        }
        messagesManager.send(sender, "region-block-updated", placeholders("material", material.name()));
    }

    /**
     * Members may be added by anyone isManager accepts, or by an admin. Names are resolved by the
     * known-player resolver, so offline players work. If the resolved player has no stored name,
     * the typed name is used.
     */
    private void handleAddMember(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.member.add")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        // False from addMember means the player was already a member, going by the reply sent.
        if (!region.get().addMember(target.getUniqueId(), targetName)) {
            messagesManager.send(sender, "member-already-added", placeholders("player", targetName));
            return;
        }
        // After a change, the region is saved, flight is refreshed through refreshAll and
        // membership is pushed through the region manager's membership sync, before the log entry
        // and reply.
        regionManager.saveAsync();
        flightManager.refreshAll();
        regionManager.syncWorldGuardMembers(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.MEMBER_ADD, player.getLocation(), null, 0, "Miembro agregado: " + targetName);
        messagesManager.send(sender, "member-added", placeholders("player", targetName));
    }

    /**
     * Mirror of handleAddMember. False from removeMember means the player was not a member. The
     * same save, flight refresh and sync follow a successful removal.
     */
    private void handleRemoveMember(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.member.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        if (!region.get().removeMember(target.getUniqueId())) {
            messagesManager.send(sender, "member-not-found", placeholders("player", targetName));
            return;
        }
        regionManager.saveAsync();
        flightManager.refreshAll();
        regionManager.syncWorldGuardMembers(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.MEMBER_REMOVE, player.getLocation(), null, 0, "Miembro eliminado: " + targetName);
        messagesManager.send(sender, "member-removed", placeholders("player", targetName));
    }

    /**
     * The guest role is switched off. Both add and remove guest send the same fixed reply,
     * whatever words follow.
     */
    private void handleAddGuest(CommandSender sender, String[] args) {
        messagesManager.send(sender, "guests-role-disabled");
    }

    private void handleRemoveGuest(CommandSender sender, String[] args) {
        messagesManager.send(sender, "guests-role-disabled");
    }

    /**
     * Only the public-guest permission form does any work. guest add and guest remove give the
     * same disabled reply as addguest.
     */
    private void handleGuest(CommandSender sender, String[] args, String commandLabel) {
        if (args.length < 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        switch (args[1].toLowerCase()) {
            case "add", "remove" -> messagesManager.send(sender, "guests-role-disabled");
            case "flag", "permission", "perm" -> handleGuestFlag(sender, args, commandLabel);
            default -> CommandSyntax.send(messagesManager, sender, commandLabel, args);
        }
    }

    /**
     * Sets what public guests may do: guest flag <permission> <value>. Flight takes a plain
     * boolean and requires the region's block type to allow flight. Other names must be
     * public-guest flags that the region offers and that are not globally locked, and they take a
     * FlagState word.
     */
    private void handleGuestFlag(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.guest.flag")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 4) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }

        String rawPermission = args[2];
        boolean value;
        String labelKey;
        FlagState flagState = null;
        // Flight is handled apart from ProtectionFlag. It is stored through its own boolean setter
        // on the region and refreshes flight afterwards.
        if (rawPermission.equalsIgnoreCase("flight") || rawPermission.equalsIgnoreCase("fly")) {
            Optional<Boolean> parsedValue = parseBooleanValue(args[3]);
            if (parsedValue.isEmpty()) {
                messagesManager.send(sender, "invalid-value");
                return;
            }
            value = parsedValue.get();
            if (!protectionBlockManager.isFlightAllowed(region.get())) {
                messagesManager.send(sender, "flight-not-allowed");
                return;
            }
            region.get().setPublicGuestFlightAllowed(value);
            flightManager.refreshAll();
            labelKey = "flag-label.FLIGHT";
        } else {
            Optional<ProtectionFlag> flag = ProtectionFlag.fromName(rawPermission);
            if (flag.isEmpty() || !ProtectionFlag.isPublicGuestPermissionFlag(flag.get()) || !protectionBlockManager.isFlagAvailable(region.get(), flag.get())) {
                messagesManager.send(sender, "invalid-flag");
                return;
            }
            if (configManager.isFlagGloballyLocked(flag.get())) {
                messagesManager.send(sender, "flag-globally-locked");
                return;
            }
            Optional<FlagState> parsedState = FlagState.parse(args[3]);
            if (parsedState.isEmpty()) {
                messagesManager.send(sender, "invalid-value");
                return;
            }
            flagState = parsedState.get();
            region.get().setPublicGuestFlagState(flag.get(), flagState);
            // After the state is set, value is read back through isPublicGuestFlagAllowed. It
            // picks between the enabled and disabled reply keys.
            value = region.get().isPublicGuestFlagAllowed(flag.get());
            labelKey = "flag-label." + flag.get().name();
        }

        regionManager.saveAsync();
        String label = messagesManager.plain(sender, labelKey);
        // Flight has no FlagState, so its text is enabled or disabled. Flags use the three-way
        // label from flagStateLabel.
        String stateText = flagState == null ? messagesManager.plain(sender, value ? "common.enabled" : "common.disabled") : flagStateLabel(sender, flagState);
        logManager.log(player, region.get(), ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Permiso público de invitados: " + rawPermission + " = " + (flagState == null ? value : flagState));
        messagesManager.send(sender, value ? "guests-permission-enabled" : "guests-permission-disabled", placeholders("permission", label, "flag", label, "value", stateText));
    }

    /**
     * Uses ownerEditableRegionAt, so only the owner (isOwner) or an admin may add co-owners.
     * Member changes, by contrast, are open to any manager.
     */
    private void handleAddOwner(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.owner.add")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = ownerEditableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        if (!region.get().addCoOwner(target.getUniqueId(), targetName)) {
            messagesManager.send(sender, "owner-already-added", placeholders("player", targetName));
            return;
        }
        regionManager.saveAsync();
        flightManager.refreshAll();
        regionManager.syncWorldGuardMembers(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.OWNER_ADD, player.getLocation(), null, 0, "Co-dueño agregado: " + targetName);
        messagesManager.send(sender, "owner-added", placeholders("player", targetName));
    }

    /**
     * Same owner-only gate as adding. False from removeCoOwner means the player was not a
     * co-owner.
     */
    private void handleRemoveOwner(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.owner.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = ownerEditableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        if (!region.get().removeCoOwner(target.getUniqueId())) {
            messagesManager.send(sender, "owner-not-found", placeholders("player", targetName));
            return;
        }
        regionManager.saveAsync();
        flightManager.refreshAll();
        regionManager.syncWorldGuardMembers(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.OWNER_REMOVE, player.getLocation(), null, 0, "Co-dueño eliminado: " + targetName);
        messagesManager.send(sender, "owner-removed", placeholders("player", targetName));
    }

    /**
     * Kick needs the target online (exact name) and standing inside the region. canAffect stops
     * anyone from kicking the owner. It also stops actors who are neither owner nor admin from
     * kicking co-owners.
     */
    private void handleKick(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.kick")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        // Containment is tested with the target's world name and block coordinates.
        if (!region.get().contains(target.getWorld().getName(), target.getLocation().getBlockX(), target.getLocation().getBlockY(), target.getLocation().getBlockZ())) {
            messagesManager.send(sender, "player-not-in-region", placeholders("player", target.getName()));
            return;
        }
        if (!canAffect(player, region.get(), target.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        kickFromRegion(target, region.get());
        discordHook.playerKicked(player.getName(), target.getName(), region.get());
        logManager.log(player, region.get(), ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Jugador expulsado: " + target.getName());
        messagesManager.send(sender, "player-kicked", placeholders("player", target.getName()));
        messagesManager.send(target, "player-kicked-target", placeholders("region", region.get().getName()));
    }

    /**
     * Ban also works on offline players through the resolver. The ban is recorded first. Only a
     * target who is online and inside the region is moved out and told.
     */
    private void handleBan(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.ban")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        if (!canAffect(player, region.get(), target.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        if (!region.get().addBan(target.getUniqueId(), targetName)) {
            messagesManager.send(sender, "player-already-banned", placeholders("player", targetName));
            return;
        }
        // getPlayer returns null for an offline target, so such a target is banned but not moved.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && region.get().contains(onlineTarget.getWorld().getName(), onlineTarget.getLocation().getBlockX(), onlineTarget.getLocation().getBlockY(), onlineTarget.getLocation().getBlockZ())) {
            kickFromRegion(onlineTarget, region.get());
            messagesManager.send(onlineTarget, "player-banned-target", placeholders("region", region.get().getName()));
        }
        regionManager.saveAsync();
        flightManager.refreshAll();
        discordHook.playerBanned(player.getName(), targetName, region.get());
        logManager.log(player, region.get(), ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Jugador baneado: " + targetName);
        messagesManager.send(sender, "player-banned", placeholders("player", targetName));
    }

    /**
     * Uses the same ban permission as banning. There is no canAffect check here, so any manager
     * can lift any ban in the region.
     */
    private void handleUnban(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.ban")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        if (!region.get().removeBan(target.getUniqueId())) {
            messagesManager.send(sender, "player-not-banned", placeholders("player", targetName));
            return;
        }
        regionManager.saveAsync();
        discordHook.playerUnbanned(player.getName(), targetName, region.get());
        logManager.log(player, region.get(), ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Jugador desbaneado: " + targetName);
        messagesManager.send(sender, "player-unbanned", placeholders("player", targetName));
    }

    /**
     * Hides or shows the protector block. An optional word sets the state. An unknown word or no
     * word both flip it, so hide maybe flips the current state.
     */
    private void handleHide(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.hide")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        boolean hidden = args.length >= 2 ? parseToggle(args[1], !region.get().isHidden()) : !region.get().isHidden();
        // A false result from setProtectionBlockHidden is reported as region not found.
        if (!regionManager.setProtectionBlockHidden(region.get(), hidden, protectionBlockManager)) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        regionManager.saveAsync();
        logManager.log(player, region.get(), ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Bloque protector " + (hidden ? "oculto" : "visible"));
        messagesManager.send(sender, hidden ? "protection-hidden" : "protection-shown");
    }

    /**
     * Turns flight on or off for the region, with the same word rules as hide. The region's block
     * type must allow flight first.
     */
    private void handleFlight(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.flight")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region.get())) {
            messagesManager.send(sender, "flight-not-allowed");
            return;
        }
        boolean enabled = args.length >= 2 ? parseToggle(args[1], !region.get().isFlightEnabled()) : !region.get().isFlightEnabled();
        region.get().setFlightEnabled(enabled);
        regionManager.saveAsync();
        flightManager.refreshAll();
        logManager.log(player, region.get(), ProtectionLogAction.FLAG_CHANGE, player.getLocation(), null, 0, "Vuelo = " + enabled);
        messagesManager.send(sender, enabled ? "flight-enabled" : "flight-disabled");
    }

    /**
     * hologram reload needs the admin permission and no region. Other forms pick a target region
     * and an optional explicit state: no word (region here, flip), one toggle word (region here),
     * one region name, or two words as state then region or region then state.
     */
    private void handleHologram(CommandSender sender, String[] args) {
        if (hologramManager == null || !hologramManager.isEnabled()) {
            messagesManager.send(sender, "hologram-disabled-server");
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!has(sender, "axoprotectionblock.admin")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            hologramManager.reload();
            messagesManager.send(sender, "hologram-reloaded");
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.hologram")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> target;
        Boolean explicitToggle = null;
        // Example: hologram off Spawn_Base sets Spawn_Base, or Spawn Base, to off through the
        // state-then-region branch. hologram Spawn_Base off does the same through the
        // region-then-state branch.
        if (args.length == 1) {
            target = regionManager.getRegionAt(player.getLocation());
            if (target.isEmpty()) {
                messagesManager.send(player, "hologram-not-in-region");
                return;
            }
            ProtectionRegion region = target.get();
            if (!region.isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
                messagesManager.send(player, "not-owner");
                return;
            }
        } else if (args.length == 2) {
            Optional<Boolean> parsedToggle = parseBooleanToggle(args[1]);
            // The word toggle counts as a toggle word but gives no explicit state, so the current
            // state is flipped.
            if (parsedToggle.isPresent() || args[1].equalsIgnoreCase("toggle")) {
                target = regionManager.getRegionAt(player.getLocation());
                if (target.isEmpty()) {
                    messagesManager.send(player, "hologram-not-in-region");
                    return;
                }
                ProtectionRegion region = target.get();
                if (!region.isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
                    messagesManager.send(player, "not-owner");
                    return;
                }
                if (parsedToggle.isPresent()) {
                    explicitToggle = parsedToggle.get();
                }
            } else {
                // A word that is neither a state nor toggle is taken as a region name.
                // resolveRegionArgument sends its own not-found reply.
                target = resolveRegionArgument(sender, args[1]);
                if (target.isEmpty()) {
                    return;
                }
                ProtectionRegion region = target.get();
                if (!region.isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
                    messagesManager.send(player, "not-owner");
                    return;
                }
            }
        } else {
            Optional<Boolean> parsedToggle = parseBooleanToggle(args[1]);
            if (parsedToggle.isPresent() || args[1].equalsIgnoreCase("toggle")) {
                target = resolveRegionArgument(sender, args[2]);
                if (target.isEmpty()) {
                    return;
                }
                ProtectionRegion region = target.get();
                if (!region.isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
                    messagesManager.send(player, "not-owner");
                    return;
                }
                if (parsedToggle.isPresent()) {
                    explicitToggle = parsedToggle.get();
                }
            } else {
                target = resolveRegionArgument(sender, args[1]);
                if (target.isEmpty()) {
                    return;
                }
                ProtectionRegion region = target.get();
                // In region-then-state order, a second word that is not a state leaves
                // explicitToggle null, so hologram Base maybe flips Base.
                explicitToggle = parseBooleanToggle(args[2]).orElse(null);
                if (!region.isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
                    messagesManager.send(player, "not-owner");
                    return;
                }
            }
        }
        ProtectionRegion targetRegion = target.get();
        // No explicit state means flip: a region with its hologram on is turned off.
        boolean newState = explicitToggle != null ? explicitToggle : !targetRegion.isHologramEnabled();
        targetRegion.setHologramEnabled(newState);
        regionManager.saveAsync();
        // toggleHologram is called after the flag has been set, with the region already carrying
        // the new state.
        hologramManager.toggleHologram(targetRegion);
        logManager.log(player, targetRegion, ProtectionLogAction.FLAG_CHANGE, player.getLocation(), null, 0, "Holograma = " + newState);
        messagesManager.send(player, newState ? "hologram-enabled" : "hologram-disabled", placeholders("region", targetRegion.getName()));
    }

    /**
     * Lets a co-owner or member leave the region they stand in; the owner is refused. Co-owner
     * removal is tried first and the || stops there. A player holding both roles therefore loses
     * only the co-owner role on one call.
     */
    private void handleLeave(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.leave")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        if (region.get().isOwner(player.getUniqueId())) {
            messagesManager.send(sender, "owner-cannot-leave");
            return;
        }
        boolean removed = region.get().removeCoOwner(player.getUniqueId()) || region.get().removeMember(player.getUniqueId());
        if (!removed) {
            messagesManager.send(sender, "not-member");
            return;
        }
        regionManager.saveAsync();
        // Only the leaving player's flight is refreshed here, through refresh rather than
        // refreshAll.
        flightManager.refresh(player);
        regionManager.syncWorldGuardMembers(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.MEMBER_REMOVE, player.getLocation(), null, 0, "Jugador abandonó la protección");
        messagesManager.send(sender, "region-left", placeholders("region", region.get().getName()));
    }

    /**
     * transfer <player> starts a transfer; transfer accept or deny (with aceptar, denegar and
     * reject) answers one. Answers need no permission and act only on the request addressed to the
     * caller.
     */
    private void handleTransfer(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length != 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        if (args[1].equalsIgnoreCase("accept") || args[1].equalsIgnoreCase("aceptar")) {
            handleTransferAccept(player);
            return;
        }
        if (args[1].equalsIgnoreCase("deny") || args[1].equalsIgnoreCase("denegar") || args[1].equalsIgnoreCase("reject")) {
            handleTransferDeny(player);
            return;
        }
        // Either transfer permission lets a player start a transfer. Only the admin transfer
        // permission lets a non-owner transfer a region they do not own.
        if (!has(sender, "axoprotectionblock.transfer") && !has(sender, "axoprotectionblock.admin.transfer")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = region.get();
        if (!protectionRegion.isOwner(player.getUniqueId()) && !has(sender, "axoprotectionblock.admin.transfer")) {
            messagesManager.send(sender, "not-owner");
            return;
        }
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "transfer-player-not-found", placeholders("player", args[1]));
            return;
        }
        // A transfer to the current owner is refused; the check compares UUIDs.
        if (target.getUniqueId().equals(protectionRegion.getOwnerUuid())) {
            messagesManager.send(sender, "transfer-same-owner", placeholders("player", target.getName() == null ? args[1] : target.getName()));
            return;
        }
        // The target must be online. The request is answered through a confirm menu opened for
        // them.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget == null || !onlineTarget.isOnline()) {
            messagesManager.send(sender, "transfer-target-offline", placeholders("player", target.getName() == null ? args[1] : target.getName()));
            return;
        }
        String targetName = target.getName() == null ? args[1] : target.getName();
        // Nothing is stored until the sender confirms. The confirm action passes the region id and
        // the owner seen now to sendTransferRequest, which re-checks everything against the region
        // as it stands then.
        new ConfirmMenu(
                menuManager.menuText(player, "confirm", "transfer.send-title", "&8Enviar transferencia"),
                () -> sendTransferRequest(player, protectionRegion.getId(), onlineTarget.getUniqueId(), targetName, protectionRegion.getOwnerUuid(), protectionRegion.getOwnerName()),
                () -> {
                    player.closeInventory();
                    messagesManager.send(player, "transfer-request-cancelled", placeholders("player", targetName, "region", protectionRegion.getName()));
                }
        ).open(menuManager, player);
    }

    /**
     * Runs from the sender's confirm menu. It re-reads the region by id and refuses if the owner
     * changed since the command, if the requester lost owner or admin rights, if the target became
     * owner, or if the target went offline. It then stores the request under the target's UUID and
     * opens a confirm menu whose buttons call accept and deny.
     */
    private void sendTransferRequest(Player requester, UUID regionId, UUID targetUuid, String targetName, UUID previousOwnerUuid, String previousOwnerName) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(requester, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = optionalRegion.get();
        if (!protectionRegion.getOwnerUuid().equals(previousOwnerUuid)) {
            messagesManager.send(requester, "transfer-request-invalid");
            return;
        }
        if (!protectionRegion.isOwner(requester.getUniqueId()) && !has(requester, "axoprotectionblock.admin.transfer")) {
            messagesManager.send(requester, "not-owner");
            return;
        }
        if (targetUuid.equals(protectionRegion.getOwnerUuid())) {
            messagesManager.send(requester, "transfer-same-owner", placeholders("player", targetName));
            return;
        }
        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        if (onlineTarget == null || !onlineTarget.isOnline()) {
            messagesManager.send(requester, "transfer-target-offline", placeholders("player", targetName));
            return;
        }
        TransferRequest request = new TransferRequest(
                protectionRegion.getId(),
                requester.getUniqueId(),
                requester.getName(),
                onlineTarget.getUniqueId(),
                targetName,
                previousOwnerUuid,
                previousOwnerName,
                System.currentTimeMillis()
        );
        // Keyed by target, so a second request to the same player replaces the first without
        // telling its sender.
        pendingTransfers.put(onlineTarget.getUniqueId(), request);
        requester.closeInventory();
        messagesManager.send(
                requester,
                "transfer-request-sent",
                placeholders(
                        "player",
                        targetName,
                        "new_owner",
                        targetName,
                        "region",
                        protectionRegion.getName()
                )
        );
        messagesManager.send(
                onlineTarget,
                "transfer-request-received",
                placeholders(
                        "player",
                        requester.getName(),
                        "old_owner",
                        previousOwnerName,
                        "region",
                        protectionRegion.getName()
                )
        );
        new ConfirmMenu(
                menuManager.menuText(onlineTarget, "confirm", "transfer.title", "&8Confirmar transferencia"),
                () -> handleTransferAccept(onlineTarget),
                () -> handleTransferDeny(onlineTarget)
        ).open(menuManager, onlineTarget);
    }

    /**
     * The request is removed before any check. A failed accept (expired, region gone, owner
     * changed, transfer error) still uses it up, and the sender must send a new one.
     */
    private void handleTransferAccept(Player player) {
        TransferRequest request = pendingTransfers.remove(player.getUniqueId());
        if (request == null || transferExpired(request)) {
            messagesManager.send(player, "transfer-request-missing");
            return;
        }
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(request.regionId());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = optionalRegion.get();
        // Compares the current owner with the owner recorded when the request was made. If
        // ownership moved in between, the request is void.
        if (!protectionRegion.getOwnerUuid().equals(request.previousOwnerUuid())) {
            messagesManager.send(player, "transfer-request-invalid");
            return;
        }
        if (!regionManager.transferRegionOwner(protectionRegion, request.targetUuid(), request.targetName())) {
            messagesManager.send(player, "transfer-error", placeholders("player", request.targetName()));
            return;
        }
        regionManager.saveAsync();
        flightManager.refreshAll();
        // The log entry is written under the requester's identity, with an empty material text and
        // the old and new owner names.
        logManager.log(request.requesterUuid(), request.requesterName(), protectionRegion, ProtectionLogAction.OWNER_TRANSFER, player.getLocation(), "", 0, request.previousOwnerName() + " -> " + request.targetName());
        messagesManager.send(
                player,
                "transfer-received",
                placeholders(
                        "player",
                        request.requesterName(),
                        "old_owner",
                        request.previousOwnerName(),
                        "new_owner",
                        request.targetName(),
                        "region",
                        protectionRegion.getName()
                )
        );
        // The requester is told only if online; an offline requester gets no notice, though the
        // transfer stands.
        Player requester = Bukkit.getPlayer(request.requesterUuid());
        if (requester != null && requester.isOnline()) {
            messagesManager.send(
                    requester,
                    "transfer-success",
                    placeholders(
                            "player",
                            player.getName(),
                            "old_owner",
                            request.previousOwnerName(),
                            "new_owner",
                            request.targetName(),
                            "region",
                            protectionRegion.getName()
                    )
            );
        }
        // Closes the inventory last, which shuts the confirm menu when accept came from it.
        player.closeInventory();
    }

    /**
     * Also removes the request first. An expired request gets the missing-request reply rather
     * than a denial. If the region was deleted meanwhile, its UUID text is shown in place of a
     * name.
     */
    private void handleTransferDeny(Player player) {
        TransferRequest request = pendingTransfers.remove(player.getUniqueId());
        if (request == null || transferExpired(request)) {
            messagesManager.send(player, "transfer-request-missing");
            return;
        }
        String regionName = regionManager.getRegionById(request.regionId()).map(ProtectionRegion::getName).orElse(request.regionId().toString());
        messagesManager.send(player, "transfer-request-denied", placeholders("player", request.requesterName(), "region", regionName));
        Player requester = Bukkit.getPlayer(request.requesterUuid());
        if (requester != null && requester.isOnline()) {
            messagesManager.send(requester, "transfer-request-denied-sender", placeholders("player", player.getName(), "region", regionName));
        }
        player.closeInventory();
    }

    /**
     * Strictly greater than: a request exactly 120000 ms old is still valid, and at 120001 ms it
     * has expired.
     */
    private boolean transferExpired(TransferRequest request) {
        return System.currentTimeMillis() - request.createdAtMillis() > TRANSFER_REQUEST_TIMEOUT_MILLIS;
    }

    /**
     * Viewing needs a logs permission, logs enabled in config, a region at the player's position,
     * and either the admin logs permission or manager or member standing in that region. Any extra
     * words form a filter and need a filter permission.
     */
    private void handleLogs(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.logs") && !has(sender, "axoprotectionblock.admin.logs")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (!configManager.logsEnabled()) {
            messagesManager.send(sender, "logs-disabled");
            return;
        }

        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        ProtectionRegion protectionRegion = region.get();
        if (!has(sender, "axoprotectionblock.admin.logs")
                && !protectionRegion.isManager(player.getUniqueId())
                && !protectionRegion.isMember(player.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        ProtectionLogFilter filter = ProtectionLogFilter.empty();
        if (args.length > 1) {
            if (!has(sender, "axoprotectionblock.logs.filter") && !has(sender, "axoprotectionblock.admin.logs.filter")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            Optional<ProtectionLogFilter> parsedFilter = parseLogsFilter(sender, args);
            if (parsedFilter.isEmpty()) {
                return;
            }
            filter = parsedFilter.get();
        }
        // Opens the first page (0) of the logs menu for the region id, with the parsed or empty
        // filter.
        menuManager.openLogsMenu(player, protectionRegion.getId(), false, 0, filter);
    }

    /**
     * backup restore all restores every region. backup <region> makes a manual backup of the named
     * region. The restore-all check runs before the length check.
     */
    private void handleBackup(CommandSender sender, String[] args) {
        if (!backupManager.enabled()) {
            messagesManager.send(sender, "backups-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.backup")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("restore") && args[2].equalsIgnoreCase("all")) {
            backupManager.restoreAll(sender);
            return;
        }
        if (args.length < 2) {
            messagesManager.send(sender, "backup-usage");
            return;
        }
        // Region names go through resolveRegionArgument, so underscores may stand for spaces; a
        // miss sends the not-found reply and stops.
        resolveRegionArgument(sender, args[1]).ifPresent(region -> backupManager.createManualBackup(sender, region));
    }

    /**
     * Lists the backups of the region named by the second word, under the same enable and
     * permission gates as backup.
     */
    private void handleBackups(CommandSender sender, String[] args) {
        if (!backupManager.enabled()) {
            messagesManager.send(sender, "backups-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.backup")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            messagesManager.send(sender, "backups-usage");
            return;
        }
        resolveRegionArgument(sender, args[1]).ifPresent(region -> backupManager.listBackups(sender, region));
    }

    /**
     * Restoring is two steps: restore <region> <id> prepares, then the confirm subcommand runs it.
     * restore all goes straight to restoreAll.
     */
    private void handleRestore(CommandSender sender, String[] args) {
        if (!backupManager.enabled()) {
            messagesManager.send(sender, "backups-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.backup")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
            backupManager.restoreAll(sender);
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "backup-restore-usage");
            return;
        }
        resolveRegionArgument(sender, args[1]).ifPresent(region -> backupManager.prepareRestore(sender, region, args[2]));
    }

    /**
     * Second step of a prepared restore. confirmRestore receives only the sender, so the backup
     * manager must already hold what that sender prepared.
     */
    private void handleConfirm(CommandSender sender) {
        if (!backupManager.enabled()) {
            messagesManager.send(sender, "backups-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.backup")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        backupManager.confirmRestore(sender);
    }

    /**
     * Reads key-value pairs from index 1, each with call's result replacing the filter. A later
     * key of the same kind is applied after the earlier one. Example: logs player <name> type
     * <type> uses indexes 1 to 4 as two pairs.
     */
    private Optional<ProtectionLogFilter> parseLogsFilter(CommandSender sender, String[] args) {
        ProtectionLogFilter filter = ProtectionLogFilter.empty();
        for (int index = 1; index < args.length; index++) {
            String key = args[index].toLowerCase(Locale.ROOT);
            switch (key) {
                case "player", "jugador", "user", "usuario" -> {
                    // A key as the last word has no value and ends parsing with the usage reply.
                    if (index + 1 >= args.length) {
                        messagesManager.send(sender, "logs-filter-usage");
                        return Optional.empty();
                    }
                    // ++index consumes the value, so the loop resumes at the word after it.
                    String value = args[++index];
                    OfflinePlayer target = resolveOfflinePlayer(value);
                    if (target == null) {
                        messagesManager.send(sender, "player-not-found", placeholders("player", value));
                        return Optional.empty();
                    }
                    filter = filter.withPlayer(target.getUniqueId(), target.getName() == null ? value : target.getName());
                }
                case "action", "accion", "acción", "type", "tipo" -> {
                    if (index + 1 >= args.length) {
                        messagesManager.send(sender, "logs-filter-usage");
                        return Optional.empty();
                    }
                    String value = args[++index];
                    Optional<ProtectionLogFilterType> type = ProtectionLogFilterType.parse(value);
                    if (type.isEmpty()) {
                        messagesManager.send(sender, "logs-filter-action-invalid");
                        return Optional.empty();
                    }
                    filter = filter.withType(type.get());
                }
                case "date", "fecha" -> {
                    if (index + 1 >= args.length) {
                        messagesManager.send(sender, "logs-filter-usage");
                        return Optional.empty();
                    }
                    String value = args[++index];
                    Optional<ProtectionLogDateRange> range = ProtectionLogDateParser.parse(value, configManager.logsDateFormat());
                    if (range.isEmpty()) {
                        messagesManager.send(sender, "logs-filter-date-invalid");
                        return Optional.empty();
                    }
                    ProtectionLogDateRange dateRange = range.get();
                    // The date word is parsed with the configured format into a from-to range in
                    // epoch milliseconds.
                    filter = filter.withDateRange(dateRange.fromEpochMillis(), dateRange.toEpochMillis());
                }
                default -> {
                    // A bare action name is accepted as an action filter
                    Optional<ProtectionLogFilterType> shorthandType = ProtectionLogFilterType.parse(key);
                    if (shorthandType.isPresent()) {
                        filter = filter.withType(shorthandType.get());
                    } else {
                        // Any other word that does not parse as an action stops parsing with the
                        // usage reply.
                        messagesManager.send(sender, "logs-filter-usage");
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.of(filter);
    }

    /**
     * Opens page 0 of the members menu for the region here. This method checks no ownership; the
     * menu receives only the region id.
     */
    private void handleMembers(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!configManager.isMenusEnabled() || !menuManager.isMenuEnabled("members")) {
            messagesManager.send(sender, "menu-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.menu.members")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        menuManager.openMembersMenu(player, region.get().getId(), false, 0);
    }

    /**
     * flag <name> <state>. Checks run in this order: permission, word count, flag name, state
     * word, manager rights, no active purge, flag offered by the region's type, not globally
     * locked, and for allow or deny an upgrade unlock that may charge the player. Then the state
     * is stored, saved, synced and logged.
     */
    private void handleFlag(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.flag")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 3) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionFlag> flag = ProtectionFlag.fromName(args[1]);
        if (flag.isEmpty()) {
            messagesManager.send(sender, "invalid-flag");
            return;
        }
        Optional<FlagState> parsedState = FlagState.parse(args[2]);
        if (parsedState.isEmpty()) {
            messagesManager.send(sender, "invalid-value");
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        // The plugin singleton may be null or have no purge manager; either case means no purge
        // lock.
        AxoProtectionBlock axo = AxoProtectionBlock.getInstance();
        if (axo != null && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(sender, "purge-active-locked");
            return;
        }
        if (!protectionBlockManager.isFlagAvailable(region.get(), flag.get())) {
            messagesManager.send(sender, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag.get())) {
            messagesManager.send(sender, "flag-globally-locked");
            return;
        }
        FlagState state = parsedState.get();
        // INHERIT never asks for an unlock. For ALLOW or DENY, the boolean passed is whether the
        // state is ALLOW.
        if (state != FlagState.INHERIT && !ensureFlagUpgradeUnlocked(player, region.get(), flag.get(), state == FlagState.ALLOW)) {
            return;
        }
        region.get().setFlagState(flag.get(), state);
        regionManager.saveAsync();
        regionManager.syncWorldGuard(region.get());
        logManager.log(player, region.get(), ProtectionLogAction.FLAG_CHANGE, player.getLocation(), null, 0, flag.get().name() + " = " + state);
        messagesManager.send(sender, "flag-updated", placeholders("flag", messagesManager.plain(sender, "flag-label." + flag.get().name()), "value", flagStateLabel(sender, state)));
    }

    /**
     * A null state is shown with the inherited label.
     */
    private String flagStateLabel(CommandSender sender, FlagState state) {
        return switch (state == null ? FlagState.INHERIT : state) {
            case ALLOW -> messagesManager.plain(sender, "common.enabled");
            case DENY -> messagesManager.plain(sender, "common.disabled");
            case INHERIT -> messagesManager.plain(sender, "common.inherited");
        };
    }

    /**
     * Only flags gui is accepted. It opens page 0 of the flags menu for a region the player
     * manages.
     */
    private void handleFlags(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!configManager.isMenusEnabled() || !menuManager.isMenuEnabled("flags")) {
            messagesManager.send(sender, "menu-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.flag")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length != 2 || !args[1].equalsIgnoreCase("gui")) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        menuManager.openFlagsMenu(player, region.get().getId(), false, 0);
    }

    /**
     * Returns true when the change may go ahead. Without an upgrade manager, or when the value
     * needs no unlock, nothing is charged. Otherwise unlockFlag is tried at once: UNLOCKED and
     * NOT_REQUIRED allow it; INSUFFICIENT_FUNDS and any other result refuse it.
     */
    private boolean ensureFlagUpgradeUnlocked(Player player, ProtectionRegion region, ProtectionFlag flag, boolean value) {
        if (upgradeManager == null || !upgradeManager.needsUnlockForValue(region, flag, value)) {
            return true;
        }
        UpgradeManager.UnlockResult result = upgradeManager.unlockFlag(player, region, flag);
        // The placeholders are built after the unlock attempt, so the balance is read after any
        // charge just made.
        Map<String, String> placeholders = upgradePlaceholders(player, region, flag);
        if (result == UpgradeManager.UnlockResult.NOT_REQUIRED) {
            return true;
        }
        if (result == UpgradeManager.UnlockResult.UNLOCKED) {
            messagesManager.send(player, "mejora-unlocked", placeholders);
            return true;
        }
        if (result == UpgradeManager.UnlockResult.INSUFFICIENT_FUNDS) {
            messagesManager.send(player, "mejora-insufficient-money", placeholders);
            return false;
        }
        // Every result other than the three handled above ends here with the economy-unavailable
        // reply.
        messagesManager.send(player, "mejora-vault-unavailable", placeholders);
        return false;
    }

    /**
     * Lists regions the player can access, not only owned ones. The header shows that count next
     * to the player's region limit.
     */
    private void handleList(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.info")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        List<ProtectionRegion> regions = regionManager.getRegionsAccessibleBy(player.getUniqueId());
        if (regions.isEmpty()) {
            messagesManager.send(sender, "list-empty");
            return;
        }
        int limit = regionLimitManager.getPlayerRegionLimit(player);
        messagesManager.send(sender, "list-header", placeholders("current", Integer.toString(regions.size()), "limit", limitToText(limit)));
        for (ProtectionRegion region : regions) {
            messagesManager.send(sender, "list-entry", placeholders("region", region.getName(), "world", region.getWorldName(), "x", Integer.toString(region.getProtectorX()), "y", Integer.toString(region.getProtectorY()), "z", Integer.toString(region.getProtectorZ()), "radius", Integer.toString(region.getRadius()), "x_radius", Integer.toString(region.getXRadius()), "y_radius", Integer.toString(region.getYRadius()), "z_radius", Integer.toString(region.getZRadius())));
        }
    }

    /**
     * Replies at once, then runs the whole reload on the global scheduler. Config and messages
     * load first. Regions are loaded after block types, so syncRegionsWithBlockTypes compares them
     * with the freshly loaded types. Hidden blocks, flight, cleanup, holograms and purge are
     * refreshed after that.
     */
    private void handleReload(CommandSender sender) {
        if (!has(sender, "axoprotectionblock.reload")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        messagesManager.send(sender, "reload-started");
        schedulerAdapter.runGlobal(() -> {
            try {
                configManager.reload();
                messagesManager.reload();
                protectionBlockManager.reload();
                recipeManager.reload();
                creatorManager.reloadMenuTexts();
                menuManager.reload();
                if (upgradeManager != null) {
                    upgradeManager.reload();
                }
                systemMenuManager.reload();
                shopManager.reload();
                backupManager.reload();
                if (chunkClaimManager != null) {
                    chunkClaimManager.reload();
                }
                discordHook.reload();
                AxoProtectionBlock axo = AxoProtectionBlock.getInstance();
                if (axo != null && axo.worldGuardService() != null) {
                    axo.worldGuardService().reload();
                }
                regionManager.load();
                taxManager.reload();
                rentManager.reload();
                if (mergeManager != null) {
                    mergeManager.repairLoadedGroups();
                }
                // The sync reports whether any region changed, which triggers a save, and how many
                // resizes it skipped because of overlaps. Skipped resizes add an extra reply with
                // the count.
                RegionManager.ProtectionTypeSyncResult syncResult = regionManager.syncRegionsWithBlockTypes(protectionBlockManager);
                if (syncResult.changed()) {
                    regionManager.saveAsync();
                }
                regionManager.syncHiddenProtectionBlocks();
                flightManager.refreshAll();
                cleanupCommand.reloadAfterConfigReload();
                if (hologramManager != null) {
                    hologramManager.reload();
                }
                if (axo != null && axo.purgeManager() != null) {
                    axo.purgeManager().reload();
                }
                if (syncResult.resizeSkipped() > 0) {
                    schedulerAdapter.runAtSender(sender, () -> messagesManager.sendRaw(sender, "%prefix%&eAlgunas protecciones no cambiaron de tamaño porque se solapan con otras: &f%count%&e.", placeholders("count", Integer.toString(syncResult.resizeSkipped()))));
                }
                sendToSender(sender, "reload", Map.of());
            } catch (RuntimeException exception) {
                Bukkit.getLogger().log(Level.SEVERE, "[AxoProtectionBlock] Error al recargar la configuración", exception);
                sendToSender(sender, "reload-failed", Map.of());
            }
        });
    }

    /**
     * Shows the version string given at construction; admin only.
     */
    private void handleVersion(CommandSender sender) {
        if (!has(sender, "axoprotectionblock.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        messagesManager.send(sender, "version", placeholders("version", pluginVersion));
    }

    /**
     * Flips the border display of the region here. The placeholders are built before canView is
     * checked. toggle returns the new state, which picks the reply.
     */
    private void handleView(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.view")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        ProtectionRegion currentRegion = region.get();
        Map<String, String> viewPlaceholders = placeholders("region", currentRegion.getName(), "radius", Integer.toString(currentRegion.getRadius()), "x_radius", Integer.toString(currentRegion.getXRadius()), "y_radius", Integer.toString(currentRegion.getYRadius()), "z_radius", Integer.toString(currentRegion.getZRadius()));
        if (!regionVisualizer.canView(player, currentRegion)) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        boolean enabled = regionVisualizer.toggle(player, currentRegion);
        messagesManager.send(sender, enabled ? "region-view" : "region-view-disabled", viewPlaceholders);
    }

    /**
     * Finds a spot for the next protection beside the current or nearest region, keeping a
     * configured gap, and shows it with particles. Any older preview is removed first, so its
     * redraw loop ends even if this call fails.
     */
    private void handleDistanceHelper(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        distancePreviews.remove(player.getUniqueId());
        // Needs the distance permission plus create or admin. The admin shortcut in has covers
        // only the first part, so the second lists admin itself.
        if (!has(sender, "axoprotectionblock.distance")
                || (!player.hasPermission("axoprotectionblock.create") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (!configManager.distanceHelperEnabled()) {
            messagesManager.send(sender, "distance-helper-disabled");
            return;
        }
        if (configManager.isWorldDisabled(player.getWorld().getName())) {
            messagesManager.send(sender, "world-disabled");
            return;
        }
        // Same region-limit check as creation, so a player at the limit gets no preview.
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
            int limit = regionLimitManager.getPlayerRegionLimit(player);
            messagesManager.send(player, "region-limit-reached", placeholders("current", Integer.toString(currentRegions), "limit", limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit)));
            return;
        }
        // A null result means no usable region was found at the player's position or within the
        // search distance.
        ProtectionRegion current = currentOrNearestRegion(player).orElse(null);
        if (current == null) {
            messagesManager.send(sender, "distance-helper-no-region");
            return;
        }
        if (configManager.distanceHelperAllowOnlyOwner() && !current.isManager(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "not-owner");
            return;
        }
        // The next type comes from a protection block in the main hand. Otherwise it is the
        // current region's type, unless config requires a block in hand.
        ProtectionBlockType nextType = nextDistanceBlockType(player, current).orElse(null);
        if (nextType == null && configManager.distanceHelperRequireProtectionBlockInHand()) {
            messagesManager.send(sender, "distance-helper-require-block");
            return;
        }
        // The type-specific rules match handleCreate: placement permission (admins pass here), the
        // per-type limit and restricted worlds.
        if (nextType != null) {
            if (!protectionBlockManager.canPlaceType(player, nextType) && !player.hasPermission("axoprotectionblock.admin")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            int blockLimit = regionLimitManager.getPlayerBlockLimit(player, nextType);
            int currentBlockRegions = regionManager.countOwnedRegions(player.getUniqueId(), nextType);
            if (blockLimit != -1 && currentBlockRegions >= blockLimit && !PermissionUtil.hasBypass(player)) {
                messagesManager.send(player, "block-limit-reached", placeholders("current", Integer.toString(currentBlockRegions), "limit", Integer.toString(blockLimit), "block", nextType.alias()));
                return;
            }
            if (nextType.preventBlockPlaceInRestrictedWorld() && nextType.isWorldRestricted(player.getWorld().getName())) {
                messagesManager.send(sender, "world-disabled");
                return;
            }
        }
        DistancePreview preview = buildDistancePreview(player, current, nextType).orElse(null);
        if (preview == null) {
            messagesManager.send(sender, "distance-helper-no-valid-zone");
            return;
        }
        // The chosen spot is tested once more against a fresh full region list before the preview
        // is stored.
        if (!DistancePlacementPlanner.isClear(preview.nextRegion(), regionManager.getAllRegions(), preview.gap())) {
            messagesManager.send(sender, "distance-helper-no-valid-zone");
            return;
        }
        messagesManager.send(sender, "distance-helper-started");
        messagesManager.send(sender, "distance-helper-center", placeholders("x", Integer.toString(preview.centerX()), "y", Integer.toString(preview.centerY()), "z", Integer.toString(preview.centerZ())));
        messagesManager.send(sender, "distance-helper-margin", placeholders("gap", Integer.toString(preview.gap())));
        // Stored before the first draw, which compares this entry by reference.
        distancePreviews.put(player.getUniqueId(), preview);
        showDistancePreview(player, preview, configManager.distanceHelperDurationTicks());
    }

    /**
     * Prefers the region at the player's position. Otherwise it picks the active region in the
     * same world with the smallest distance to the player, within the configured maximum; a
     * maximum of 0 or less turns the search off. When only owners may use the helper, regions the
     * player does not manage are skipped unless the player is admin.
     */
    private Optional<ProtectionRegion> currentOrNearestRegion(Player player) {
        Optional<ProtectionRegion> current = regionManager.getRegionAt(player.getLocation());
        if (current.isPresent()) {
            return current;
        }
        int maxDistance = configManager.distanceHelperMaxSearchDistance();
        if (maxDistance <= 0) {
            return Optional.empty();
        }
        String worldName = player.getWorld().getName();
        int x = player.getLocation().getBlockX();
        int y = player.getLocation().getBlockY();
        int z = player.getLocation().getBlockZ();
        return regionManager.getAllRegions().stream().filter(ProtectionRegion::isActive).filter(region -> region.getWorldName().equals(worldName)).filter(region -> !configManager.distanceHelperAllowOnlyOwner() || region.isManager(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin")).map(region -> new RegionDistance(region, distanceToRegion(region, x, y, z))).filter(distance -> distance.distance() <= maxDistance).min((left, right) -> Double.compare(left.distance(), right.distance())).map(RegionDistance::region);
    }

    /**
     * A protection block in the main hand decides the type. The region's own type is the fallback
     * only when config does not require the block in hand.
     */
    private Optional<ProtectionBlockType> nextDistanceBlockType(Player player, ProtectionRegion current) {
        ItemStack itemStack = player.getInventory().getItemInMainHand();
        Optional<ProtectionBlockData> blockData = protectionBlockManager.getProtectionBlockData(itemStack);
        if (blockData.isPresent()) {
            return Optional.of(blockData.get().type());
        }
        if (configManager.distanceHelperRequireProtectionBlockInHand()) {
            return Optional.empty();
        }
        return protectionBlockManager.findType(current);
    }

    /**
     * Tries the planner's directions in order, then its candidate centres, then up to two heights.
     * It returns the first spot where the block is free and the candidate region is clear of every
     * region by the gap. Radii come from the next type or are copied from the current region.
     */
    private Optional<DistancePreview> buildDistancePreview(Player player, ProtectionRegion current, ProtectionBlockType nextType) {
        World world = player.getWorld();
        if (!world.getName().equals(current.getWorldName())) {
            return Optional.empty();
        }
        int xRadius = nextType == null ? current.getXRadius() : nextType.xRadius();
        int yRadius = nextType == null ? current.getYRadius() : nextType.yRadius();
        int zRadius = nextType == null ? current.getZRadius() : nextType.zRadius();
        int gap = configManager.distanceHelperMinimumGapBlocks();
        List<ProtectionRegion> regions = regionManager.getAllRegions();
        Location location = player.getLocation();
        // The heights are the player's feet and the current protector's y; distinct keeps one when
        // they match, so 64 and 64 give just [64].
        int[] heights = IntStream.of(location.getBlockY(), current.getProtectorY()).distinct().toArray();
        for (BlockFace direction : DistancePlacementPlanner.directions(current, location)) {
            for (DistancePlacementPlanner.Center center : DistancePlacementPlanner.centers(current, location, xRadius, zRadius, gap, direction, regions)) {
                for (int centerY : heights) {
                    // Heights outside the build range are skipped; the maximum height is
                    // exclusive.
                    if (centerY < world.getMinHeight() || centerY >= world.getMaxHeight()) {
                        continue;
                    }
                    Block centerBlock = world.getBlockAt(center.x(), centerY, center.z());
                    if (!isDistanceCenterAvailable(centerBlock)) {
                        continue;
                    }
                    // The candidate is only tested here; nothing in this method adds it to the
                    // region manager.
                    ProtectionRegion nextRegion = regionManager.createCandidate(player, centerBlock, xRadius, yRadius, zRadius);
                    if (nextType != null) {
                        protectionBlockManager.applyTypeToRegion(nextRegion, nextType, centerBlock);
                    } else {
                        // Without a type, the candidate copies the current region's protector
                        // material.
                        nextRegion.setProtectionBlockMaterial(current.getProtectionBlockMaterial());
                    }
                    if (DistancePlacementPlanner.isClear(nextRegion, regions, gap)) {
                        return Optional.of(new DistancePreview(current, nextRegion, center.x(), centerY, center.z(), gap, direction));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A centre is usable when the block is empty and not liquid, stands on a solid block, and lies
     * inside the world border.
     */
    private boolean isDistanceCenterAvailable(Block block) {
        return block.isEmpty() && !block.isLiquid() && block.getRelative(BlockFace.DOWN).getType().isSolid() && block.getWorld().getWorldBorder().isInside(block.getLocation());
    }

    /**
     * Distance from a point to the region's box. On each axis it is 0 inside the range, else the
     * gap to the nearer face. Example: x 13 and z 14 outside a 0..10 box with y inside give dx 3,
     * dz 4, and distance sqrt(9 + 16) = 5.
     */
    private double distanceToRegion(ProtectionRegion region, int x, int y, int z) {
        int dx = x < region.getMinX() ? region.getMinX() - x : Math.max(0, x - region.getMaxX());
        int dy = y < region.getMinY() ? region.getMinY() - y : Math.max(0, y - region.getMaxY());
        int dz = z < region.getMinZ() ? region.getMinZ() - z : Math.max(0, z - region.getMaxZ());
        return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
    }

    /**
     * A loop that reschedules itself. Every 10 ticks it redraws and calls itself with 10 fewer
     * ticks left. A duration of 100 draws at 100, 90, down to 10, then stops at 0, for ten draws.
     */
    private void showDistancePreview(Player player, DistancePreview preview, int remainingTicks) {
        // A newer preview replaced this one
        if (distancePreviews.get(player.getUniqueId()) != preview) {
            return;
        }
        // remove(key, value) removes only this preview and leaves a newer one in place.
        if (remainingTicks <= 0 || !player.isOnline() || !player.getWorld().getName().equals(preview.nextRegion().getWorldName())) {
            distancePreviews.remove(player.getUniqueId(), preview);
            return;
        }
        // The spot is re-tested on each pass. If the current region is inactive, another region
        // now blocks the spot, or the centre block changed, the preview ends with a reply.
        if (!preview.currentRegion().isActive()
                || !DistancePlacementPlanner.isClear(preview.nextRegion(), regionManager.getAllRegions(), preview.gap())
                || !isDistanceCenterAvailable(player.getWorld().getBlockAt(preview.centerX(), preview.centerY(), preview.centerZ()))) {
            distancePreviews.remove(player.getUniqueId(), preview);
            messagesManager.send(player, "distance-helper-no-valid-zone");
            return;
        }
        if (configManager.distanceHelperShowCurrentBorder()) {
            drawHorizontalBorder(player, preview.currentRegion(), configManager.distanceHelperParticle());
        }
        if (configManager.distanceHelperShowNextBorder()) {
            drawHorizontalBorder(player, preview.nextRegion(), configManager.distanceHelperNextParticle());
        }
        if (configManager.distanceHelperShowMargin()) {
            drawDistanceMargin(player, preview);
        }
        if (configManager.distanceHelperShowCenterPoint()) {
            drawCenterMarker(player, preview, configManager.distanceHelperCenterParticle());
        }
        // Ticks between redraws; also the amount taken off the remaining duration.
        int interval = 10;
        schedulerAdapter.runDelayedAtEntity(player, () -> showDistancePreview(player, preview, remainingTicks - interval), interval);
    }

    /**
     * Draws a vertical column, a plus sign and a square outline at the centre block, seen only by
     * this player. The base y is clamped between just above the minimum height and 2.5 below the
     * maximum.
     */
    private void drawCenterMarker(Player player, DistancePreview preview, Particle particle) {
        World world = player.getWorld();
        if (!world.getName().equals(preview.nextRegion().getWorldName())) {
            return;
        }
        double centerX = preview.centerX() + 0.5D;
        double baseY = Math.max(world.getMinHeight() + 0.2D, Math.min(world.getMaxHeight() - 2.5D, preview.centerY() + 0.08D));
        double centerZ = preview.centerZ() + 0.5D;
        // Column heights run from 0 in steps of 0.28 while at most 2.2, which is 0 to 1.96, with
        // two particles at each.
        for (double yOffset = 0.0D; yOffset <= 2.2D; yOffset += 0.28D) {
            player.spawnParticle(particle, centerX, baseY + yOffset, centerZ, 2, 0.03D, 0.03D, 0.03D, 0.0D);
        }
        // Plus sign of half-width 0.85 around the block centre, in steps of 0.17 along x and z.
        for (double offset = -0.85D; offset <= 0.85D; offset += 0.17D) {
            player.spawnParticle(particle, centerX + offset, baseY + 0.04D, centerZ, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            player.spawnParticle(particle, centerX, baseY + 0.04D, centerZ + offset, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // Square on the block's own edges, from the integer corner to corner plus one, not around
        // its centre.
        for (double offset = 0.0D; offset <= 1.0D; offset += 0.2D) {
            player.spawnParticle(particle, preview.centerX() + offset, baseY, preview.centerZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            player.spawnParticle(particle, preview.centerX() + offset, baseY, preview.centerZ() + 1.0D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            player.spawnParticle(particle, preview.centerX(), baseY, preview.centerZ() + offset, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            player.spawnParticle(particle, preview.centerX() + 1.0D, baseY, preview.centerZ() + offset, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Line height follows the player's y clamped into the region's vertical range, then into the
     * world's range. Each planner footprint is drawn as a rectangle. The max edges get +1, so the
     * line runs along the outer face of the last block.
     */
    private void drawHorizontalBorder(Player player, ProtectionRegion region, Particle particle) {
        World world = player.getWorld();
        if (!world.getName().equals(region.getWorldName())) {
            return;
        }
        double y = Math.max(world.getMinHeight() + 0.15D, Math.min(world.getMaxHeight() - 3, Math.max(region.getMinY(), Math.min(region.getMaxY(), player.getLocation().getY())) + 0.15D));
        for (DistancePlacementPlanner.Footprint bounds : DistancePlacementPlanner.footprints(region)) {
            drawPreviewRectangle(player, particle, bounds.minX(), bounds.maxX() + 1.0D, bounds.minZ(), bounds.maxZ() + 1.0D, y);
        }
    }

    /**
     * Draws the strip between the current region and the next. On the direction's axis, the strip
     * runs from just past the current edge to the next region's near edge. On the other axis it
     * covers the overlap of both regions. EAST with current maxX 10 and next minX 16 spans x 11 to
     * 16.
     */
    private void drawDistanceMargin(Player player, DistancePreview preview) {
        ProtectionRegion current = preview.currentRegion();
        ProtectionRegion next = preview.nextRegion();
        double minX = Math.max(current.getMinX(), next.getMinX());
        double maxX = Math.min(current.getMaxX(), next.getMaxX()) + 1.0D;
        double minZ = Math.max(current.getMinZ(), next.getMinZ());
        double maxZ = Math.min(current.getMaxZ(), next.getMaxZ()) + 1.0D;
        switch (preview.direction()) {
            case EAST -> {
                minX = current.getMaxX() + 1.0D;
                maxX = next.getMinX();
            }
            case WEST -> {
                minX = next.getMaxX() + 1.0D;
                maxX = current.getMinX();
            }
            case SOUTH -> {
                minZ = current.getMaxZ() + 1.0D;
                maxZ = next.getMinZ();
            }
            case NORTH -> {
                minZ = next.getMaxZ() + 1.0D;
                maxZ = current.getMinZ();
            }
            // Any direction other than the four cardinal ones draws no margin.
            default -> {
                return;
            }
        }
        double y = Math.max(player.getWorld().getMinHeight() + 0.15D, Math.min(player.getWorld().getMaxHeight() - 3, preview.centerY() + 0.15D));
        drawPreviewRectangle(player, configManager.distanceHelperMarginParticle(), minX, maxX, minZ, maxZ, y);
    }

    /**
     * Spreads points along all four edges at three heights. The segment count is the longer side
     * rounded up, between 1 and 80. A 30 by 12 rectangle uses 30 segments, so 31 points per edge;
     * a 200-block side still uses 80. x and z share the loop index, so opposite edges get the same
     * spacing.
     */
    private void drawPreviewRectangle(Player player, Particle particle, double minX, double maxX, double minZ, double maxZ, double y) {
        int points = Math.max(1, Math.min(80, (int) Math.ceil(Math.max(maxX - minX, maxZ - minZ))));
        for (int i = 0; i <= points; i++) {
            double x = minX + ((maxX - minX) * i / points);
            double z = minZ + ((maxZ - minZ) * i / points);
            for (int height = 0; height <= 2; height++) {
                spawnPreviewParticle(player, particle, x, y + height, minZ);
                spawnPreviewParticle(player, particle, x, y + height, maxZ);
                spawnPreviewParticle(player, particle, minX, y + height, z);
                spawnPreviewParticle(player, particle, maxX, y + height, z);
            }
        }
    }

    /**
     * Player.spawnParticle shows the particle only to that player: one particle, no spread, no
     * speed.
     */
    private void spawnPreviewParticle(Player player, Particle particle, double x, double y, double z) {
        player.spawnParticle(particle, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Same path as the no-argument command for players, but a switched-off menu gives
     * menu-disabled instead of falling back to help.
     */
    private void handleMenu(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!configManager.isMenusEnabled() || !menuManager.isMenuEnabled("main")) {
            messagesManager.send(sender, "menu-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.menu")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        menuManager.openMainMenu(player);
        messagesManager.send(sender, "menu-opened");
    }

    /**
     * This method adds no permission or menu check of its own; the shop manager gets the sender as
     * is.
     */
    private void handleShop(CommandSender sender) {
        shopManager.openForSelf(sender);
    }

    /**
     * Opens the recipe viewer for the id in the second word; further words are not read.
     */
    private void handleRecipes(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.recipes")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        recipeManager.openViewer(player, args[1]);
    }

    /**
     * Admin subcommands that do their own permission checks are routed by the second word before
     * the admin check below. For example, admin cleanup is not gated by the admin permission in
     * this method. With no second word, a player with admin or admin-menu permission gets the
     * admin menu, or help if that menu is off.
     */
    private void handleAdmin(CommandSender sender, String[] args, String commandLabel) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("create")) {
            handleCreate(sender, adminCreateArgs(args), commandLabel);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("cleanup")) {
            // The cleanup handler gets the words after admin cleanup. Purge below keeps purge as
            // its first word.
            cleanupCommand.handle(sender, Arrays.copyOfRange(args, 2, args.length));
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("shop")) {
            handleAdminShop(sender, args, commandLabel);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("lang")) {
            handleAdminLanguage(sender, args, commandLabel);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("creator")) {
            handleAdminCreator(sender, args, commandLabel);
            return;
        }
        if (args.length >= 2 && (args[1].equalsIgnoreCase("recipes") || args[1].equalsIgnoreCase("recipe"))) {
            handleAdminRecipes(sender, args, commandLabel);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("protection")) {
            handleAdminProtection(sender, args, commandLabel);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("purge")) {
            AxoProtectionBlock axo = AxoProtectionBlock.getInstance();
            if (axo == null || axo.purgeManager() == null) {
                messagesManager.send(sender, "purge-disabled");
            } else {
                // A new PurgeCommand is built on each call and gets the words from purge onward.
                new PurgeCommand(messagesManager, axo.purgeManager()).handle(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            return;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!sender.hasPermission("axoprotectionblock.admin") && !sender.hasPermission("axoprotectionblock.menu.admin")) {
            messagesManager.send(sender, "admin-only");
            return;
        }
        if (args.length > 1) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        if (!configManager.isMenusEnabled() || !menuManager.isMenuEnabled("admin")) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }
        menuManager.openAdminMenu(player, 0, null);
        messagesManager.send(sender, "menu-opened");
    }

    /**
     * Subcommands reload, generate and open <player>. Each accepts its own permission or the admin
     * permission, and a refusal uses the shop-specific reply.
     */
    private void handleAdminShop(CommandSender sender, String[] args, String commandLabel) {
        if (args.length < 3) {
            CommandSyntax.send(messagesManager, sender, commandLabel, args);
            return;
        }
        switch (args[2].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("axoprotectionblock.admin.shop.reload") && !sender.hasPermission("axoprotectionblock.admin")) {
                    messagesManager.send(sender, "shop-no-permission");
                    return;
                }
                // Reload and generate are handed to async shop methods that take the sender.
                shopManager.reloadAsync(sender);
            }
            case "generate" -> {
                if (!sender.hasPermission("axoprotectionblock.admin.shop.generate") && !sender.hasPermission("axoprotectionblock.admin")) {
                    messagesManager.send(sender, "shop-no-permission");
                    return;
                }
                shopManager.generateAsync(sender);
            }
            case "open" -> {
                if (!sender.hasPermission("axoprotectionblock.admin.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
                    messagesManager.send(sender, "shop-no-permission");
                    return;
                }
                if (args.length < 4) {
                    CommandSyntax.send(messagesManager, sender, commandLabel, args);
                    return;
                }
                Player target = Bukkit.getPlayerExact(args[3]);
                if (target == null) {
                    messagesManager.send(sender, "player-not-found", placeholders("player", args[3]));
                    return;
                }
                shopManager.openForOther(sender, target);
            }
            default -> CommandSyntax.send(messagesManager, sender, commandLabel, args);
        }
    }

    /**
     * Without a word, shows the player's resolved language. auto clears the personal choice. Any
     * other word is set only if the language manager accepts it. The reply shows the language
     * resolved after the change, not the word typed.
     */
    private void handleLanguage(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.language.change")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            messagesManager.send(sender, "language-current", placeholders("language", messagesManager.languageManager().resolveLocale(player)));
            return;
        }
        if (args[1].equalsIgnoreCase("auto")) {
            messagesManager.languageManager().clearPlayerLanguage(player);
            messagesManager.send(sender, "language-changed", placeholders("language", messagesManager.languageManager().resolveLocale(player)));
            return;
        }
        if (!messagesManager.languageManager().setPlayerLanguage(player, args[1])) {
            messagesManager.send(sender, "language-invalid", placeholders("language", args[1]));
            return;
        }
        messagesManager.send(sender, "language-changed", placeholders("language", messagesManager.languageManager().resolveLocale(player)));
    }

    /**
     * Only admin lang reload does anything. The message reload runs on the global scheduler, and
     * the reply returns on the sender's scheduler.
     */
    private void handleAdminLanguage(CommandSender sender, String[] args, String commandLabel) {
        if (args.length >= 3 && args[2].equalsIgnoreCase("reload")) {
            if (!has(sender, "axoprotectionblock.admin.language.reload")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            schedulerAdapter.runGlobal(() -> {
                messagesManager.reload();
                sendToSender(sender, "language-reload", Map.of());
            });
            return;
        }
        CommandSyntax.send(messagesManager, sender, commandLabel, args);
    }

    /**
     * Entry needs any creator permission or admin. reload works from the console; the other forms
     * need a player. No third word opens the browser; open <id> and delete <id> need their own
     * permissions.
     */
    private void handleAdminCreator(CommandSender sender, String[] args, String commandLabel) {
        if (!sender.hasPermission("axoprotectionblock.admin.creator")
                && !sender.hasPermission("axoprotectionblock.admin.creator.edit")
                && !sender.hasPermission("axoprotectionblock.admin.creator.delete")
                && !sender.hasPermission("axoprotectionblock.admin.creator.reload")
                && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length >= 3 && args[2].equalsIgnoreCase("reload")) {
            if (!has(sender, "axoprotectionblock.admin.creator.reload")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            creatorManager.reloadProtections(sender);
            return;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length == 2) {
            creatorManager.openBrowser(player, 0);
            return;
        }
        switch (args[2].toLowerCase()) {
            case "open" -> {
                if (!has(sender, "axoprotectionblock.admin.creator.edit") && !has(sender, "axoprotectionblock.admin.creator")) {
                    messagesManager.send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    CommandSyntax.send(messagesManager, sender, commandLabel, args);
                    return;
                }
                creatorManager.openExisting(player, args[3]);
            }
            case "delete" -> {
                if (!has(sender, "axoprotectionblock.admin.creator.delete")) {
                    messagesManager.send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    CommandSyntax.send(messagesManager, sender, commandLabel, args);
                    return;
                }
                creatorManager.delete(args[3], player, 0);
            }
            default -> CommandSyntax.send(messagesManager, sender, commandLabel, args);
        }
    }

    /**
     * reload has its own permission and is checked before the general recipe permissions, so a
     * sender holding only the reload permission can still reload.
     */
    private void handleAdminRecipes(CommandSender sender, String[] args, String commandLabel) {
        if (args.length >= 3 && args[2].equalsIgnoreCase("reload")) {
            if (!has(sender, "axoprotectionblock.admin.recipes.reload")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            recipeManager.reloadFromCommand(sender);
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.recipes") && !has(sender, "axoprotectionblock.admin.recipes.edit") && !has(sender, "axoprotectionblock.admin.recipes.create")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length == 2) {
            recipeManager.openBrowser(player, 0);
            return;
        }
        // open needs at least four words and the edit permission; anything else ends with the
        // usage reply.
        if (args.length >= 4 && args[2].equalsIgnoreCase("open")) {
            if (!has(sender, "axoprotectionblock.admin.recipes.edit")) {
                messagesManager.send(sender, "no-permission");
                return;
            }
            recipeManager.openEditor(player, args[3], 0);
            return;
        }
        CommandSyntax.send(messagesManager, sender, commandLabel, args);
    }

    /**
     * Only admin protection create is handled. It opens the same creator browser as admin creator.
     */
    private void handleAdminProtection(CommandSender sender, String[] args, String commandLabel) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.admin.creator") && !has(sender, "axoprotectionblock.admin.creator.edit")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length >= 3 && args[2].equalsIgnoreCase("create")) {
            creatorManager.openBrowser(player, 0);
            return;
        }
        CommandSyntax.send(messagesManager, sender, commandLabel, args);
    }

    /**
     * Admin only, checked directly rather than through has. The second word picks the source. For
     * every source but yaml-to-sql, the third word picks scan (also dry-run or missing) or start
     * (also import). Two sources also join every word from the fourth on into a source path, which
     * is empty when absent.
     */
    private void handleMigrate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            messagesManager.send(sender, "migration-usage");
            return;
        }
        switch (args[1].toLowerCase()) {
            case "yaml-to-sql" -> migrationManager.migrateYamlToSql(sender);
            case "protectionstones" -> {
                // Without a mode the migration only scans
                if (args.length < 3 || args[2].equalsIgnoreCase("scan") || args[2].equalsIgnoreCase("dry-run")) {
                    migrationManager.scanProtectionStones(sender);
                } else if (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("import")) {
                    migrationManager.migrateProtectionStones(sender);
                } else {
                    messagesManager.send(sender, "migration-usage");
                }
            }
            case "royaleprotectionblocks", "royale", "rpb" -> {
                String sourcePath = args.length >= 4 ? joinArguments(args, 3) : "";
                if (args.length < 3 || args[2].equalsIgnoreCase("scan") || args[2].equalsIgnoreCase("dry-run")) {
                    migrationManager.scanRoyaleProtectionBlocks(sender, sourcePath);
                } else if (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("import")) {
                    migrationManager.migrateRoyaleProtectionBlocks(sender, sourcePath);
                } else {
                    messagesManager.send(sender, "migration-usage");
                }
            }
            case "maxprotections", "maxp", "mp" -> {
                String sourcePath = args.length >= 4 ? joinArguments(args, 3) : "";
                if (args.length < 3 || args[2].equalsIgnoreCase("scan") || args[2].equalsIgnoreCase("dry-run")) {
                    migrationManager.scanMaxProtections(sender, sourcePath);
                } else if (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("import")) {
                    migrationManager.migrateMaxProtections(sender, sourcePath);
                } else {
                    messagesManager.send(sender, "migration-usage");
                }
            }
            default -> messagesManager.send(sender, "migration-usage");
        }
    }

    // Turns "admin create ..." into "create ..." for handleCreate
    private String[] adminCreateArgs(String[] args) {
        // The new array is one shorter: the second word is dropped and the rest shift left. admin
        // create 10 Home becomes create 10 Home. The caller has already checked that there are at
        // least two words.
        String[] createArgs = new String[args.length - 1];
        createArgs[0] = "create";
        System.arraycopy(args, 2, createArgs, 1, args.length - 2);
        return createArgs;
    }

    /**
     * Opens page 0 of the homes menu. It uses the general menu permission, not a homes-specific
     * one.
     */
    private void handleHomes(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!configManager.isMenusEnabled() || !menuManager.isMenuEnabled("homes")) {
            messagesManager.send(sender, "menu-disabled");
            return;
        }
        if (!has(sender, "axoprotectionblock.menu")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        menuManager.openHomesMenu(player, 0);
        messagesManager.send(sender, "menu-opened");
    }

    /**
     * This method only checks the permission and passes the player to the menu manager.
     */
    private void handleSetHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.sethome")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        menuManager.setHomeAtPlayerLocation(player);
    }

    /**
     * home <name> teleports to a named home; plain home uses the region the player is in.
     */
    private void handleHome(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.home")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length >= 2) {
            menuManager.teleportHome(player, args[1]);
            return;
        }
        menuManager.teleportHomeAtCurrentRegion(player);
    }

    /**
     * Shared gate for most region edits: the region at the player's position, with the player a
     * manager (isManager) or an admin. On failure it has already messaged the player, so callers
     * just return.
     */
    private Optional<ProtectionRegion> editableRegionAt(Player player) {
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return Optional.empty();
        }
        if (!region.get().isManager(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "not-owner");
            return Optional.empty();
        }
        return region;
    }

    /**
     * Stricter gate using isOwner instead of isManager; used for co-owner changes.
     */
    private Optional<ProtectionRegion> ownerEditableRegionAt(Player player) {
        Optional<ProtectionRegion> region = regionManager.getRegionAt(player.getLocation());
        if (region.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return Optional.empty();
        }
        if (!region.get().isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "not-owner");
            return Optional.empty();
        }
        return region;
    }

    /**
     * Decides whether a kick or ban may target a player. Never the owner, not even for an admin.
     * Co-owners only when the actor is the owner or an admin. Anyone else, yes.
     */
    private boolean canAffect(Player actor, ProtectionRegion region, UUID targetId) {
        if (region.isOwner(targetId)) {
            return false;
        }
        if (region.isCoOwner(targetId) && !region.isOwner(actor.getUniqueId()) && !PermissionUtil.hasAdmin(actor)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts English and Spanish words. An unknown word returns the fallback, which callers set
     * to the flipped state.
     */
    private boolean parseToggle(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        return switch (value.toLowerCase()) {
            case "true", "on", "enable", "enabled", "si", "sí" -> true;
            case "false", "off", "disable", "disabled", "no" -> false;
            default -> fallback;
        };
    }

    /**
     * Same words as parseToggle, but unknown words give empty so the caller can report an invalid
     * value. It lacks the extra words of parseBooleanToggle, such as yes.
     */
    private Optional<Boolean> parseBooleanValue(String value) {
        if (value == null) {
            return Optional.empty();
        }
        return switch (value.toLowerCase()) {
            case "true", "on", "enable", "enabled", "si", "sí" -> Optional.of(true);
            case "false", "off", "disable", "disabled", "no" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    // Moves the player just outside the region edge nearest to them, or to spawn if that spot is still inside
    private void kickFromRegion(Player target, ProtectionRegion region) {
        // If the region's world is not loaded, the target goes to the spawn of the world they are
        // in.
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            TeleportUtil.teleport(target, target.getWorld().getSpawnLocation());
            return;
        }
        Location current = target.getLocation();
        // The protector position is the reference point. The axis with the larger offset wins, and
        // ties go to x. A player 5 blocks east and 3 south of the protector is moved to maxX + 2
        // at their current z.
        int centerX = region.getProtectorX();
        int centerZ = region.getProtectorZ();
        int deltaX = current.getBlockX() - centerX;
        int deltaZ = current.getBlockZ() - centerZ;
        int x = current.getBlockX();
        int z = current.getBlockZ();
        if (Math.abs(deltaX) >= Math.abs(deltaZ)) {
            x = deltaX < 0 ? region.getMinX() - 2 : region.getMaxX() + 2;
        } else {
            z = deltaZ < 0 ? region.getMinZ() - 2 : region.getMaxZ() + 2;
        }
        // Stands on the highest block of the new column, at least one above the world minimum.
        int y = Math.max(world.getMinHeight() + 1, world.getHighestBlockYAt(x, z) + 1);
        Location targetLocation = new Location(world, x + 0.5, y, z + 0.5, current.getYaw(), current.getPitch());
        // If the chosen spot is still inside the region, the world spawn is used instead.
        if (region.contains(world.getName(), targetLocation.getBlockX(), targetLocation.getBlockY(), targetLocation.getBlockZ())) {
            targetLocation = world.getSpawnLocation();
        }
        TeleportUtil.teleport(target, targetLocation);
    }

    /**
     * Runs on the scheduler for the protector's block position and clears the block there. It then
     * moves to the receiver's own scheduler to give back the item, if asked and the receiver is
     * still online.
     */
    private void removeProtectorBlock(Player receiver, ProtectionRegion region, boolean returnItem) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            protectionBlockManager.clearProtectionBlock(block, region.getProtectionBlockMaterial());
            if (returnItem && receiver != null && receiver.isOnline()) {
                schedulerAdapter.runAtEntity(receiver, () -> returnProtectionItem(receiver, region));
            }
        });
    }

    /**
     * No item is returned for chunk claims or for block types whose behaviour says no drop. The
     * item is built from the region with the owner's name passed, not the receiver's. Whatever
     * does not fit is dropped at the receiver.
     */
    private void returnProtectionItem(Player receiver, ProtectionRegion region) {
        if (region.isChunkClaim()) {
            return;
        }
        ProtectionBlockType blockType = protectionBlockManager.findType(region).orElse(null);
        if (blockType != null && blockType.behaviour().noDrop()) {
            return;
        }
        ItemStack drop = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
        Map<Integer, ItemStack> leftovers = receiver.getInventory().addItem(drop);
        leftovers.values().forEach(leftover -> receiver.getWorld().dropItemNaturally(receiver.getLocation(), leftover));
    }

    private OfflinePlayer resolveOfflinePlayer(String playerName) {
        // Every offline-capable name lookup in this class goes through this helper.
        return KnownPlayerResolver.resolve(playerName);
    }

    /**
     * Looks the identifier up as typed, then with underscores turned into spaces, so My_Base finds
     * a region named My Base. On a miss it sends the backup-specific not-found reply, which
     * hologram targeting also shows.
     */
    private Optional<ProtectionRegion> resolveRegionArgument(CommandSender sender, String identifier) {
        Optional<ProtectionRegion> direct = regionManager.findRegion(identifier);
        if (direct.isPresent()) {
            return direct;
        }
        String spaces = identifier == null ? "" : identifier.replace('_', ' ');
        Optional<ProtectionRegion> spaced = regionManager.findRegion(spaces);
        if (spaced.isPresent()) {
            return spaced;
        }
        messagesManager.send(sender, "backup-region-not-found", placeholders("region", identifier == null ? "" : identifier));
        return Optional.empty();
    }

    /**
     * Tells a non-player sender the command is for players only and returns null; callers stop on
     * null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messagesManager.send(sender, "only-player");
        return null;
    }

    /**
     * One number means x and z use that radius and y is -1. Three numbers mean x, y, z, where y
     * may be -1 and x and z must be 0 or more. nextIndex points to the first unused word. From
     * index 1, [create, 8, 4, 6] gives 8/4/6 with next 4, and [create, 8] gives 8/-1/8 with next
     * 2.
     */
    private Optional<RadiusInput> parseRadiusArguments(String[] args, int startIndex) {
        if (args.length <= startIndex) {
            return Optional.empty();
        }
        Optional<Integer> xRadius = parseNonNegativeInteger(args[startIndex]);
        if (xRadius.isEmpty()) {
            return Optional.empty();
        }
        // The three-number form is used only when the next two words are integers, so 10 Home
        // parses as one number. A y below -1, as in 10 -5 10, returns empty rather than falling
        // back to the one-number form.
        if (args.length >= startIndex + 3 && isInteger(args[startIndex + 1]) && isInteger(args[startIndex + 2])) {
            Optional<Integer> yRadius = parseVerticalRadius(args[startIndex + 1]);
            Optional<Integer> zRadius = parseNonNegativeInteger(args[startIndex + 2]);
            if (yRadius.isEmpty() || zRadius.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new RadiusInput(xRadius.get(), yRadius.get(), zRadius.get(), startIndex + 3));
        }
        return Optional.of(new RadiusInput(xRadius.get(), -1, xRadius.get(), startIndex + 1));
    }

    private Optional<Integer> parseNonNegativeInteger(String text) {
        try {
            int radius = Integer.parseInt(text);
            return radius >= 0 ? Optional.of(radius) : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Allows -1 as well as non-negative values; -1 is what the one-number form stores for y.
     */
    private Optional<Integer> parseVerticalRadius(String text) {
        try {
            int radius = Integer.parseInt(text);
            return radius >= -1 ? Optional.of(radius) : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Blank text is rejected up front. Otherwise any text that parseInt accepts passes, including
     * negatives.
     */
    private boolean isInteger(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Rejects zero, negatives and anything outside the int range.
     */
    private Optional<Integer> parsePositiveInteger(String text) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? Optional.of(value) : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Keywords that switch edit message into its on/off form, in English and Spanish.
     */
    private boolean isMessageEnabledKeyword(String text) {
        if (text == null) {
            return false;
        }
        return switch (text.toLowerCase()) {
            case "enabled", "enable", "state", "status", "visible", "visibility", "activado", "activo", "mostrar" -> true;
            default -> false;
        };
    }

    /**
     * The widest set of boolean words in this class, adding yes and the Spanish activado, activo,
     * desactivado and inactivo.
     */
    private Optional<Boolean> parseBooleanToggle(String text) {
        if (text == null) {
            return Optional.empty();
        }
        return switch (text.toLowerCase()) {
            case "true", "on", "enable", "enabled", "si", "sí", "yes", "activado", "activo" -> Optional.of(true);
            case "false", "off", "disable", "disabled", "no", "desactivado", "inactivo" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    /**
     * The admin permission passes every check made through this helper. Direct hasPermission calls
     * elsewhere get no such shortcut unless they list admin themselves.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }

    /**
     * Used from callbacks that run on another scheduler, so the reply is sent on the sender's own.
     */
    private void sendToSender(CommandSender sender, String key, Map<String, String> placeholders) {
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    /**
     * -1 is the unlimited marker and is shown with its message text.
     */
    private String limitToText(int limit) {
        return limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit);
    }

    /**
     * Pairs consecutive values into a map. An odd trailing value is ignored, and a repeated key
     * keeps its last value: placeholders("a", "1", "b") gives {a=1}.
     */
    private Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * The single radius is the larger of x and z: radii 10/5/6 show radius 10. A y of -1 is shown
     * as -1.
     */
    private Map<String, String> radiusPlaceholders(RadiusInput radii) {
        return placeholders(
                "radius", Integer.toString(radii.radius()),
                "x_radius", Integer.toString(radii.xRadius()),
                "y_radius", Integer.toString(radii.yRadius()),
                "z_radius", Integer.toString(radii.zRadius())
        );
    }

    /**
     * Admins see cost 0. Without an upgrade manager, both cost and balance show 0.
     */
    private Map<String, String> upgradePlaceholders(Player player, ProtectionRegion region, ProtectionFlag flag) {
        return placeholders(
                "region", region.getName(),
                "flag", messagesManager.plain(player, "flag-label." + flag.name()),
                "cost", upgradeManager == null || player.hasPermission("axoprotectionblock.admin")
                        ? "0"
                        : upgradeManager.formattedCost(flag),
                "balance", upgradeManager == null ? "0" : upgradeManager.formattedBalance(player)
        );
    }

    /**
     * Joins the words from startIndex with single spaces; a start at or past the end gives an
     * empty string.
     */
    private String joinArguments(String[] args, int startIndex) {
        StringBuilder builder = new StringBuilder();
        for (int index = startIndex; index < args.length; index++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }

    /**
     * merge accept|deny [filter], merge unlink|separate, merge toggle, or merge <player> to
     * request a merge. Without a merge manager the command returns with no reply.
     */
    private void handleMerge(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messagesManager.send(sender, "player-only");
            return;
        }
        if (mergeManager == null) {
            return;
        }
        if (args.length < 2) {
            messagesManager.send(player, "merge-help");
            return;
        }
        String sub = args[1].toLowerCase();
        if (sub.equals("accept")) {
            String filter = args.length >= 3 ? args[2] : null;
            mergeManager.acceptMerge(player, filter);
            return;
        }
        if (sub.equals("deny")) {
            String filter = args.length >= 3 ? args[2] : null;
            mergeManager.denyMerge(player, filter);
            return;
        }
        if (sub.equals("unlink") || sub.equals("separate")) {
            Optional<ProtectionRegion> opt = regionManager.getRegionAt(player.getLocation());
            if (opt.isEmpty()) {
                messagesManager.send(player, "region-not-found");
                return;
            }
            ProtectionRegion region = opt.get();
            // Unlike editableRegionAt, this checks isOwner and isCoOwner directly, plus the admin
            // permission.
            if (!region.isOwner(player.getUniqueId()) && !region.isCoOwner(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
                messagesManager.send(player, "no-permission");
                return;
            }
            mergeManager.separateFromMerge(region, player);
            return;
        }
        if (sub.equals("toggle")) {
            Optional<ProtectionRegion> opt = regionManager.getRegionAt(player.getLocation());
            if (opt.isEmpty()) {
                messagesManager.send(player, "region-not-found");
                return;
            }
            ProtectionRegion region = opt.get();
            if (!region.isOwner(player.getUniqueId()) && !region.isCoOwner(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
                messagesManager.send(player, "no-permission");
                return;
            }
            mergeManager.toggleAutoMerge(region, player);
            return;
        }
        // Any other second word is taken as an online player's name. getPlayer, unlike the
        // getPlayerExact used elsewhere, may match a name prefix.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            messagesManager.send(player, "player-not-found", Map.of("player", args[1]));
            return;
        }
        // The sender's region is the one they stand in, if they own or co-own it. Failing that, it
        // is the single region they own, only when they own exactly one and it lies in their
        // current world.
        Optional<ProtectionRegion> optRegion = regionManager.getRegionAt(player.getLocation());
        ProtectionRegion senderRegion = null;
        if (optRegion.isPresent() && (optRegion.get().isOwner(player.getUniqueId()) || optRegion.get().isCoOwner(player.getUniqueId()))) {
            senderRegion = optRegion.get();
        } else {
            List<ProtectionRegion> owned = regionManager.getRegionsByOwner(player.getUniqueId());
            if (owned.size() == 1 && owned.get(0).getWorldName().equals(player.getWorld().getName())) {
                senderRegion = owned.get(0);
            }
        }
        if (senderRegion == null) {
            messagesManager.send(player, "merge-stand-in-region");
            return;
        }
        mergeManager.requestMerge(player, senderRegion, target);
    }

    /**
     * Pairs a region with its distance for the nearest-region search.
     */
    private record RegionDistance(ProtectionRegion region, double distance) {}

    /**
     * Parsed radii plus nextIndex, the first argument the radius parser did not use.
     */
    private record RadiusInput(int xRadius, int yRadius, int zRadius, int nextIndex) {
        private int radius() {
            return Math.max(xRadius, zRadius);
        }
    }

    /**
     * Everything the redraw loop needs about one preview. The loop checks it by reference against
     * the map entry.
     */
    private record DistancePreview(ProtectionRegion currentRegion, ProtectionRegion nextRegion, int centerX, int centerY, int centerZ, int gap, BlockFace direction) {
    }

    /**
     * Snapshot taken when a request is stored. previousOwnerUuid lets accept detect an ownership
     * change, and createdAtMillis drives expiry.
     */
    private record TransferRequest(UUID regionId,
                                   UUID requesterUuid,
                                   String requesterName,
                                   UUID targetUuid,
                                   String targetName,
                                   UUID previousOwnerUuid,
                                   String previousOwnerName,
                                   long createdAtMillis) {
    }
}
