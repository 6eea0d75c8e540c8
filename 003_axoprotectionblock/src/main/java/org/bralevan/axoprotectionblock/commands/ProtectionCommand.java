/*
 * Implements the plugin's main command: every subcommand a player or the console types arrives
 * here and is routed to one handler method. execute moves player senders onto
 * schedulerAdapter.runAtEntity before anything runs, and executeScheduled then picks a handler
 * from the first argument. Most handlers follow the same order: require a player, check permission
 * through has, check the argument count, find the region under the player with editableRegionAt or
 * ownerEditableRegionAt, change it, call regionManager.saveAsync, refresh flight where access may
 * have changed, and reply with a messagesManager key. Work on another player or on a block is
 * rescheduled through schedulerAdapter, and replies from that work go back through sendToSender.
 * Tax and rent subcommands go to TaxCommand and RentCommand objects built in the constructor.
 */
package org.bralevan.axoprotectionblock.commands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.creator.CreatorManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.migration.ProtectionMigrationManager;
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
import org.bralevan.axoprotectionblock.util.CommandHelpUtil;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every field is a final reference set once in the constructor, so the command keeps no mutable
 * state of its own and each call works only through these managers.
 */
public final class ProtectionCommand implements BasicCommand {
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final RegionLimitManager regionLimitManager;
    private final ProtectionBlockManager protectionBlockManager;
    /**
     * Used only by suggest, which hands it the sender and the raw argument array.
     */
    private final ProtectionTabCompleter tabCompleter;
    /**
     * Receives the arguments after "admin cleanup" and is notified again at the end of a full
     * reload.
     */
    private final CleanupCommand cleanupCommand;
    private final MenuManager menuManager;
    private final RegionVisualizer regionVisualizer;
    /**
     * Chooses where deferred work runs: per entity, per block, per sender or globally. Handlers
     * that touch another player or a block go through it instead of acting directly.
     */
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
    /**
     * Built in the constructor rather than injected, so they always share this command's
     * messagesManager and systemMenuManager.
     */
    private final TaxCommand taxCommand;
    private final RentCommand rentCommand;
    /**
     * Shown unchanged by the version subcommand.
     */
    private final String pluginVersion;

    public ProtectionCommand(
            ConfigManager configManager,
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
            String pluginVersion
    ) {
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
        // Creating the tax and rent handlers here keeps the "tax" and "rent" branches of the
        // switch down to a single delegating call.
        this.taxCommand = new TaxCommand(messagesManager, taxManager, systemMenuManager);
        this.rentCommand = new RentCommand(messagesManager, rentManager, systemMenuManager);
        this.pluginVersion = pluginVersion;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        // Player senders are rescheduled onto their own entity, so every handler that reads the
        // player's location, world or inventory runs through the adapter's entity scheduling.
        // Console and other senders run inline on the calling thread.
        CommandSender sender = source.getSender();
        if (sender instanceof Player player) {
            schedulerAdapter.runAtEntity(player, () -> executeScheduled(sender, args));
            return;
        }
        executeScheduled(sender, args);
    }

    private void executeScheduled(CommandSender sender, String[] args) {

        // The length test must come first, because args[0] would throw on an empty array. A bare
        // command and "help" both print help.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        // The shop subcommand name comes from config and is compared before the switch. If it is
        // configured to the same word as a built-in subcommand such as "give", the shop wins.
        if (args[0].equalsIgnoreCase(configManager.shopSubcommand())) {
            handleShop(sender);
            return;
        }

        // Handled outside the switch like the shop, so "language" is matched case-insensitively
        // before the lowercase switch runs.
        if (args[0].equalsIgnoreCase("language")) {
            handleLanguage(sender, args);
            return;
        }

        // Each case receives the full argument array, so handlers index their own arguments
        // starting from args[1].
        switch (args[0].toLowerCase()) {
            case "give" -> handleGive(sender, args);
            case "blocks" -> handleBlocks(sender);
            // A plain "create" at top level is always refused. Region creation is reached only
            // through "admin create", which rewrites its arguments into the form handleCreate
            // reads.
            case "create" -> messagesManager.send(sender, "no-permission");
            case "info" -> handleInfo(sender);
            case "remove" -> handleRemove(sender);
            case "edit" -> handleEdit(sender, args);
            case "addmember" -> handleAddMember(sender, args);
            case "removemember" -> handleRemoveMember(sender, args);
            case "addowner", "addcoowner" -> handleAddOwner(sender, args);
            case "removeowner", "removecoowner" -> handleRemoveOwner(sender, args);
            case "kick" -> handleKick(sender, args);
            case "ban" -> handleBan(sender, args);
            case "unban" -> handleUnban(sender, args);
            case "hide" -> handleHide(sender, args);
            case "flight", "fly" -> handleFlight(sender, args);
            case "leave" -> handleLeave(sender);
            case "members" -> handleMembers(sender);
            case "flag" -> handleFlag(sender, args);
            case "list" -> handleList(sender);
            case "view" -> handleView(sender);
            case "menu" -> handleMenu(sender);
            // The whole argument array, including "tax" or "rent" at index 0, is passed on
            // unchanged.
            case "tax" -> taxCommand.handle(sender, args);
            case "rent" -> rentCommand.handle(sender, args);
            case "recipes", "recipe" -> handleRecipes(sender, args);
            case "admin" -> handleAdmin(sender, args);
            case "homes" -> handleHomes(sender);
            case "sethome" -> handleSetHome(sender);
            case "home" -> handleHome(sender, args);
            case "version", "ver" -> handleVersion(sender);
            case "reload" -> handleReload(sender);
            case "migrate" -> handleMigrate(sender, args);
            // Any first word not matched above, including one the help text does not list, gets
            // this reply.
            default -> messagesManager.send(sender, "invalid-command");
        }
    }


    @Override
    public List<String> suggest(CommandSourceStack source, String[] args) {
        // Completion is delegated entirely. Only the sender is taken from the source stack.
        return tabCompleter.complete(source.getSender(), args);
    }

    @Override
    public boolean canUse(CommandSender sender) {
        // Returning true lets every sender see and run the command. Permission checks happen
        // inside the individual handlers.
        return true;
    }

    /**
     * Gives protection block items. Usage: give <player> <typeId> [amount]. Only the blanket admin
     * node is accepted here, not a narrower node through has.
     */
    private void handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        if (args.length < 3) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        // Exact name match among online players only, so an offline target is reported as not
        // found.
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

        // Read before scheduling so the reply placeholders do not depend on the type once the task
        // runs.
        int radius = blockType.radius();
        int amount = 1;
        if (args.length >= 4) {
            // Zero, negative and non-numeric amounts are all rejected with invalid-value. For
            // example "0" and "-3" both fail, while "5" gives five.
            Optional<Integer> parsedAmount = parsePositiveInteger(args[3]);
            if (parsedAmount.isEmpty()) {
                messagesManager.send(sender, "invalid-value");
                return;
            }
            // The amount is capped at one stack: "100" becomes 64.
            amount = Math.min(64, parsedAmount.get());
        }

        // The lambda below can capture only effectively final locals, and amount is reassigned
        // above, so it is copied here.
        int finalAmount = amount;
        // Item creation and inventory changes run on the target's entity scheduler. The reply to
        // the sender is sent back through sendToSender because this task may not run in the
        // sender's context.
        schedulerAdapter.runAtEntity(target, () -> {
            // The player can log out between the lookup and the task running, so presence is
            // checked again inside the task.
            if (!target.isOnline()) {
                sendToSender(sender, "player-not-found", placeholders("player", args[1]));
                return;
            }

            ItemStack itemStack = protectionBlockManager.createProtectionBlock(target.getName(), blockType);
            itemStack.setAmount(finalAmount);
            // addItem returns the stacks that did not fit, keyed by their index in the argument
            // list. Those are dropped at the target's feet so no items are lost.
            Map<Integer, ItemStack> leftovers = target.getInventory().addItem(itemStack);
            leftovers.values().forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));

            sendToSender(sender, "protection-block-given", placeholders(
                    "player", target.getName(),
                    "radius", Integer.toString(radius),
                    "x_radius", Integer.toString(blockType.xRadius()),
                    "y_radius", Integer.toString(blockType.yRadius()),
                    "z_radius", Integer.toString(blockType.zRadius()),
                    "alias", blockType.alias(),
                    "block", blockType.id()));
        });
    }

    /**
     * Creates a region centred on the block under the player, given either a block type id or raw
     * radii. The arguments arrive in the form "create ..." built by adminCreateArgs.
     */
    private void handleCreate(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }

        // The player check runs first, so the console gets only-player rather than no-permission.
        if (!has(sender, "axoprotectionblock.admin.create")) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        // If args[1] names a loaded type, its radii are used and any name starts at index 2.
        // Otherwise args[1] onward is parsed as numeric radii.
        Optional<ProtectionBlockType> blockType = protectionBlockManager.findTypeById(args[1]);
        Optional<RadiusInput> parsedRadii = blockType.isEmpty()
                ? parseRadiusArguments(args, 1)
                : Optional.of(new RadiusInput(
                        blockType.get().xRadius(),
                        blockType.get().yRadius(),
                        blockType.get().zRadius(),
                        2));
        // An unknown type id and malformed radii produce the same invalid-block-type reply, with
        // the raw token as alias.
        if (parsedRadii.isEmpty()) {
            messagesManager.send(sender, "invalid-block-type", placeholders("alias", args[1]));
            return;
        }

        RadiusInput radii = parsedRadii.get();
        if (configManager.isWorldDisabled(player.getWorld().getName())) {
            messagesManager.send(sender, "world-disabled");
            return;
        }

        // The current count is read only so it can go into the limit message. The limit decision
        // itself is made by canCreateMoreRegions.
        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int limit = regionLimitManager.getPlayerRegionLimit(player);
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            messagesManager.send(player, "region-limit-reached", placeholders(
                    "current", Integer.toString(currentRegions),
                    "limit", limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit)));
            return;
        }

        // The protector is the block directly below the block the player stands in.
        Block protectorBlock = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
        // The candidate is not registered yet. It is only configured here and stays unregistered
        // if any check below fails.
        ProtectionRegion candidate = regionManager.createCandidate(player, protectorBlock, radii.xRadius(), radii.yRadius(), radii.zRadius());

        // Starts at the first token after the radii. In the untyped branch it moves one further
        // when that token is a valid material.
        int nameStart = radii.nextIndex();
        if (blockType.isPresent()) {
            ProtectionBlockType type = blockType.get();
            // The type's own placement rules apply on top of admin.create. For example, a type
            // restricted to certain worlds is refused in others when
            // preventBlockPlaceInRestrictedWorld is set.
            if (!protectionBlockManager.canPlaceType(player, type)) {
                messagesManager.send(player, "no-permission");
                return;
            }
            if (type.preventBlockPlaceInRestrictedWorld() && type.isWorldRestricted(player.getWorld().getName())) {
                messagesManager.send(player, "world-disabled");
                return;
            }
            protectionBlockManager.applyTypeToRegion(candidate, type, protectorBlock);
        } else {
            Material material = configManager.protectionBlockMaterial();
            // With args ["create","10","stone","My","Base"], "stone" becomes the material and the
            // name is "My Base". If the token after the radii is not a placeable non-air block, it
            // stays part of the name instead.
            if (args.length > radii.nextIndex()) {
                Material parsed = Material.matchMaterial(args[radii.nextIndex()]);
                if (parsed == null || !parsed.isBlock() || parsed.isAir()) {
                    nameStart = radii.nextIndex();
                } else {
                    material = parsed;
                    nameStart = radii.nextIndex() + 1;
                }
            }
            // The configured default material is used when no valid material token follows the
            // radii.
            candidate.setProtectionBlockMaterial(material);
        }

        if (args.length > nameStart) {
            // All remaining tokens are joined with single spaces into the region name.
            candidate.setName(joinArguments(args, nameStart));
        }

        // addRegion returning false is reported as an overlap. Nothing in the world has changed at
        // this point because the block is placed only after this succeeds.
        if (!regionManager.addRegion(candidate)) {
            messagesManager.send(sender, "region-overlap");
            return;
        }

        // Placed with physics disabled, so neighbouring blocks get no physics updates from the
        // placement.
        protectorBlock.setType(candidate.getProtectionBlockMaterial(), false);
        if (blockType.isPresent()) {
            // Typed blocks get their block data applied after placement, using the creator's name.
            protectionBlockManager.applyBlockDataToPlacedBlock(protectorBlock, blockType.get(), player.getName());
        }
        regionManager.saveAsync();
        if (blockType.isPresent()) {
            // Type-defined create events run only for typed regions, after the save has been
            // queued.
            protectionBlockManager.executeRegionCreateEvents(player, candidate, blockType.get());
        }
        discordHook.regionCreated(player.getName(), candidate);
        // The reply uses the parsed radii, with "radius" taken as the larger of the X and Z radii.
        messagesManager.send(sender, "region-created", radiusPlaceholders(radii));
    }

    /**
     * Lists every loaded protection block type. It does not require a player, so the console can
     * use it.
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

        // The header shows the number of loaded types through the "current" placeholder.
        messagesManager.send(sender, "blocks-list-header", placeholders(
                "current", Integer.toString(types.size())));

        for (ProtectionBlockType type : types) {
            messagesManager.send(sender, "blocks-list-entry", placeholders(
                    "alias", type.alias(),
                    "block", type.id(),
                    "material", type.type().name(),
                    "radius", Integer.toString(type.radius()),
                    "x_radius", Integer.toString(type.xRadius()),
                    "y_radius", Integer.toString(type.yRadius()),
                    "z_radius", Integer.toString(type.zRadius()),
                    "description", type.description()));
        }
    }

    /**
     * Shows details of the region the player is standing in. Members are reported only as a count.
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
        Map<String, String> placeholders = placeholders(
                "region", protectionRegion.getName(),
                "owner", protectionRegion.getOwnerName(),
                "radius", Integer.toString(protectionRegion.getRadius()),
                "x_radius", Integer.toString(protectionRegion.getXRadius()),
                "y_radius", Integer.toString(protectionRegion.getYRadius()),
                "z_radius", Integer.toString(protectionRegion.getZRadius()),
                "members", Integer.toString(protectionRegion.getMembers().size()));
        messagesManager.send(sender, "region-info", placeholders);
    }

    /**
     * Deletes the region under the player. Only its owner or an admin may do this; co-owners and
     * other managers cannot.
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

        // Block removal is only scheduled here and runs later on the block's scheduler. The
        // destroy events and the Discord notice still receive the region object before it is
        // dropped from the manager.
        removeProtectorBlock(protectionRegion);
        protectionBlockManager.executeRegionDestroyEvents(player, protectionRegion);
        discordHook.regionRemoved(player.getName(), protectionRegion);
        regionManager.removeRegion(protectionRegion);
        regionManager.saveAsync();
        messagesManager.send(sender, "region-removed");
    }

    /**
     * Dispatches edit subcommands: size, message or block. At least three arguments are required,
     * so args[2] exists for every branch.
     */
    private void handleEdit(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.edit")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        // editableRegionAt sends its own failure message, so an empty result just ends the
        // handler.
        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }

        switch (args[1].toLowerCase()) {
            case "size", "radius" -> handleEditSize(sender, region.get(), args);
            case "message", "messages" -> handleEditMessage(sender, region.get(), args);
            case "block", "material" -> handleEditBlock(sender, region.get(), args);
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Expects "edit size x" or "edit size x y z" with nothing after it. For example
     * ["edit","size","10","5"] falls back to the one-number form, whose nextIndex 3 is not the
     * length 4, so it is rejected.
     */
    private void handleEditSize(CommandSender sender, ProtectionRegion region, String[] args) {
        Optional<RadiusInput> parsedRadii = parseRadiusArguments(args, 2);
        if (parsedRadii.isEmpty() || parsedRadii.get().nextIndex() != args.length) {
            messagesManager.send(sender, "invalid-radius");
            return;
        }

        RadiusInput radii = parsedRadii.get();
        // A false result from resizeRegion means the new bounds collide with another region; the
        // old size is reported as unchanged by the overlap message.
        if (!regionManager.resizeRegion(region, radii.xRadius(), radii.yRadius(), radii.zRadius())) {
            messagesManager.send(sender, "region-overlap");
            return;
        }

        regionManager.saveAsync();
        messagesManager.send(sender, "region-size-updated", radiusPlaceholders(radii));
    }

    /**
     * Sets the enter or leave message. The text is every token from index 3 onward joined with
     * spaces.
     */
    private void handleEditMessage(CommandSender sender, ProtectionRegion region, String[] args) {
        if (args.length < 4) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        String message = joinArguments(args, 3);
        // Each kind accepts two aliases. An unknown kind returns before the save, so nothing is
        // persisted.
        switch (args[2].toLowerCase()) {
            case "enter", "entrada" -> region.setEnterMessage(message);
            case "leave", "salida" -> region.setLeaveMessage(message);
            default -> {
                messagesManager.send(sender, "invalid-command");
                return;
            }
        }

        regionManager.saveAsync();
        messagesManager.send(sender, "region-message-updated");
    }

    /**
     * Changes the protector material. args[2] must name a block material that is not air.
     */
    private void handleEditBlock(CommandSender sender, ProtectionRegion region, String[] args) {
        Material material = Material.matchMaterial(args[2]);
        if (material == null || !material.isBlock() || material.isAir()) {
            messagesManager.send(sender, "invalid-material");
            return;
        }
        // A false result is reported as region-not-found. The meaning of the true argument is
        // decided inside regionManager.
        if (!regionManager.setProtectionBlockMaterial(region, material, true)) {
            messagesManager.send(sender, "region-not-found");
            return;
        }

        regionManager.saveAsync();
        messagesManager.send(sender, "region-block-updated", placeholders("material", material.name()));
    }

    /**
     * Adds a member to the region under the player. Managers and admins may do this, not only the
     * owner.
     */
    private void handleAddMember(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.member.add")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }

        // Names unknown to the server, meaning never played and not online, return null and are
        // reported as not found.
        OfflinePlayer target = resolveOfflinePlayer(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }

        // Offline profiles can have no stored name, so the typed name is used for storage and
        // replies.
        String targetName = target.getName() == null ? args[1] : target.getName();
        // False means the UUID was already a member, and nothing is saved.
        if (!region.get().addMember(target.getUniqueId(), targetName)) {
            messagesManager.send(sender, "member-already-added", placeholders("player", targetName));
            return;
        }

        regionManager.saveAsync();
        messagesManager.send(sender, "member-added", placeholders("player", targetName));
    }

    /**
     * Removes a member. The lookup and naming follow the same rules as adding one.
     */
    private void handleRemoveMember(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.member.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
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
        // False means the UUID was not a member, and nothing is saved.
        if (!region.get().removeMember(target.getUniqueId())) {
            messagesManager.send(sender, "member-not-found", placeholders("player", targetName));
            return;
        }

        regionManager.saveAsync();
        messagesManager.send(sender, "member-removed", placeholders("player", targetName));
    }

    /**
     * Adds a co-owner. Unlike member changes, this needs the region owner or an admin, not just a
     * manager.
     */
    private void handleAddOwner(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.owner.add")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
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
        messagesManager.send(sender, "owner-added", placeholders("player", targetName));
    }

    /**
     * Removes a co-owner, with the same owner-or-admin rule as adding one.
     */
    private void handleRemoveOwner(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.owner.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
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
        // Flight is refreshed for everyone, because losing co-owner status can change who may fly
        // in the region.
        flightManager.refreshAll();
        messagesManager.send(sender, "owner-removed", placeholders("player", targetName));
    }

    /**
     * Pushes an online player out of the region under the sender. The target must currently be
     * inside that region.
     */
    private void handleKick(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.kick")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }

        // Only online players can be kicked, so the exact online lookup is used rather than
        // resolveOfflinePlayer.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messagesManager.send(sender, "player-not-found", placeholders("player", args[1]));
            return;
        }
        // Containment is tested with the target's block coordinates and world name.
        if (!region.get().contains(target.getWorld().getName(), target.getLocation().getBlockX(), target.getLocation().getBlockY(), target.getLocation().getBlockZ())) {
            messagesManager.send(sender, "player-not-in-region", placeholders("player", target.getName()));
            return;
        }
        // The owner can never be kicked, and a co-owner only by the owner or an admin.
        if (!canAffect(player, region.get(), target.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        // The teleport is issued before the messages, and it completes asynchronously.
        kickFromRegion(target, region.get());
        discordHook.playerKicked(player.getName(), target.getName(), region.get());
        messagesManager.send(sender, "player-kicked", placeholders("player", target.getName()));
        messagesManager.send(target, "player-kicked-target", placeholders("region", region.get().getName()));
    }

    /**
     * Bans a player, who may be offline, from the region. If they are online and inside, they are
     * also pushed out.
     */
    private void handleBan(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.ban")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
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
        // Uses the same rule as kick, so the owner cannot be banned and co-owners are protected
        // from other managers.
        if (!canAffect(player, region.get(), target.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        String targetName = target.getName() == null ? args[1] : target.getName();
        // False means the UUID was already banned. The kick, save and notices are all skipped in
        // that case.
        if (!region.get().addBan(target.getUniqueId(), targetName)) {
            messagesManager.send(sender, "player-already-banned", placeholders("player", targetName));
            return;
        }

        // getPlayer returns a player only while the target is online; an offline target is just
        // recorded.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && region.get().contains(
                onlineTarget.getWorld().getName(),
                onlineTarget.getLocation().getBlockX(),
                onlineTarget.getLocation().getBlockY(),
                onlineTarget.getLocation().getBlockZ())) {
            kickFromRegion(onlineTarget, region.get());
            messagesManager.send(onlineTarget, "player-banned-target", placeholders("region", region.get().getName()));
        }

        regionManager.saveAsync();
        // Flight is refreshed for everyone because a ban can remove a player's right to fly in the
        // region.
        flightManager.refreshAll();
        discordHook.playerBanned(player.getName(), targetName, region.get());
        messagesManager.send(sender, "player-banned", placeholders("player", targetName));
    }

    /**
     * Lifts a ban. It needs the same permission node as banning.
     */
    private void handleUnban(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.ban")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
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
        // False means the UUID was not banned, and nothing is saved.
        if (!region.get().removeBan(target.getUniqueId())) {
            messagesManager.send(sender, "player-not-banned", placeholders("player", targetName));
            return;
        }

        regionManager.saveAsync();
        discordHook.playerUnbanned(player.getName(), targetName, region.get());
        messagesManager.send(sender, "player-unbanned", placeholders("player", targetName));
    }

    /**
     * Hides or shows the protector block of the region. An optional word forces the state; without
     * one it toggles.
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

        // With no argument, or a word parseToggle does not know, the fallback is the opposite of
        // the current state, so "hide" and "hide xyz" both toggle.
        boolean hidden = args.length >= 2 ? parseToggle(args[1], !region.get().isHidden()) : !region.get().isHidden();
        if (!regionManager.setProtectionBlockHidden(region.get(), hidden)) {
            messagesManager.send(sender, "region-not-found");
            return;
        }

        // When the block is shown again, its block data is reapplied on the block's scheduler.
        if (!hidden) {
            restoreProtectorBlockData(region.get());
        }
        regionManager.saveAsync();
        messagesManager.send(sender, hidden ? "protection-hidden" : "protection-shown");
    }

    /**
     * Turns region flight on or off, using the same toggle rules as hide.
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

        boolean enabled = args.length >= 2 ? parseToggle(args[1], !region.get().isFlightEnabled()) : !region.get().isFlightEnabled();
        // Unlike hide, the flag is set on the region object directly and not through
        // regionManager.
        region.get().setFlightEnabled(enabled);
        regionManager.saveAsync();
        // Flight is refreshed for everyone so players already inside pick up the new setting.
        flightManager.refreshAll();
        messagesManager.send(sender, enabled ? "flight-enabled" : "flight-disabled");
    }

    /**
     * Lets a co-owner or member remove themselves from the region they stand in. The owner cannot
     * leave.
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

        // Short-circuit order: co-owner status is removed first, and membership is only tried if
        // that returned false. A player holding both loses only co-owner in one call.
        boolean removed = region.get().removeCoOwner(player.getUniqueId()) || region.get().removeMember(player.getUniqueId());
        if (!removed) {
            messagesManager.send(sender, "not-member");
            return;
        }

        regionManager.saveAsync();
        // Only the leaving player's flight is refreshed, since only their access changed.
        flightManager.refresh(player);
        messagesManager.send(sender, "region-left", placeholders("region", region.get().getName()));
    }

    /**
     * Opens the members menu for the region under the player. No manager check is made here; what
     * the menu allows is decided by menuManager.
     */
    private void handleMembers(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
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
     * Sets a region flag. Usage: flag <name> <true|false>. The value is validated before the
     * region lookup, so a bad value never triggers region messages.
     */
    private void handleFlag(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.flag")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            CommandHelpUtil.sendHelp(sender, configManager, messagesManager);
            return;
        }

        Optional<ProtectionFlag> flag = ProtectionFlag.fromName(args[1]);
        if (flag.isEmpty()) {
            messagesManager.send(sender, "invalid-flag");
            return;
        }
        // Only the literal words true and false, in any case, are accepted. Words such as "on" are
        // rejected here, unlike with hide and flight.
        if (!args[2].equalsIgnoreCase("true") && !args[2].equalsIgnoreCase("false")) {
            messagesManager.send(sender, "invalid-value");
            return;
        }

        Optional<ProtectionRegion> region = editableRegionAt(player);
        if (region.isEmpty()) {
            return;
        }
        // Some flags are not available for certain regions, judged by protectionBlockManager;
        // those are refused as invalid-flag.
        if (!protectionBlockManager.isFlagAvailable(region.get(), flag.get())) {
            messagesManager.send(sender, "invalid-flag");
            return;
        }

        // parseBoolean ignores case, which matches the check above, so "TRUE" becomes true.
        boolean value = Boolean.parseBoolean(args[2]);
        region.get().setFlag(flag.get(), value);
        regionManager.saveAsync();
        messagesManager.send(sender, "flag-updated", placeholders(
                "flag", messagesManager.plain(sender, "flag-label." + flag.get().name()),
                "value", messagesManager.plain(sender, value ? "common.enabled" : "common.disabled")));
    }

    /**
     * Lists the regions the player can access, not only those they own. The header's "current" is
     * that count, shown against the player's limit.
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
        messagesManager.send(sender, "list-header", placeholders(
                "current", Integer.toString(regions.size()),
                "limit", limitToText(limit)));

        for (ProtectionRegion region : regions) {
            messagesManager.send(sender, "list-entry", placeholders(
                    "region", region.getName(),
                    "world", region.getWorldName(),
                    "x", Integer.toString(region.getProtectorX()),
                    "y", Integer.toString(region.getProtectorY()),
                    "z", Integer.toString(region.getProtectorZ()),
                    "radius", Integer.toString(region.getRadius()),
                    "x_radius", Integer.toString(region.getXRadius()),
                    "y_radius", Integer.toString(region.getYRadius()),
                    "z_radius", Integer.toString(region.getZRadius())));
        }
    }

    /**
     * Reloads all components in a fixed order inside one global task. Config and messages come
     * first so later components read the new settings, and regions load after the block types so
     * the sync step compares the new sets.
     */
    private void handleReload(CommandSender sender) {
        if (!has(sender, "axoprotectionblock.reload")) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        // Runs on the global scheduler. Replies go back through runAtSender because the sender may
        // belong to another context.
        schedulerAdapter.runGlobal(() -> {
            configManager.reload();
            messagesManager.reload();
            protectionBlockManager.reload();
            recipeManager.reload();
            menuManager.reload();
            systemMenuManager.reload();
            shopManager.reload();
            taxManager.reload();
            rentManager.reload();
            discordHook.reload();
            regionManager.load();
            // Brings loaded regions in line with the reloaded block types. A save is queued only
            // when the sync reports a change.
            RegionManager.ProtectionTypeSyncResult syncResult = regionManager.syncRegionsWithBlockTypes(protectionBlockManager);
            if (syncResult.changed()) {
                regionManager.saveAsync();
            }
            regionManager.syncHiddenProtectionBlocks();
            flightManager.refreshAll();
            cleanupCommand.reloadAfterConfigReload();
            // Resizes the sync had to skip because of overlap are reported to the sender with
            // their count, before the normal reload reply is queued.
            if (syncResult.resizeSkipped() > 0) {
                schedulerAdapter.runAtSender(sender, () -> messagesManager.sendRaw(
                        sender,
                        "%prefix%&eAlgunas protecciones no cambiaron de tamaño porque se solapan con otras: &f%count%&e.",
                        placeholders("count", Integer.toString(syncResult.resizeSkipped()))));
            }
            sendToSender(sender, "reload", Map.of());
        });
    }

    /**
     * Any sender may use this; no permission is checked.
     */
    private void handleVersion(CommandSender sender) {
        messagesManager.send(sender, "version", placeholders("version", pluginVersion));
    }

    /**
     * Shows the region's outline to the player. The placeholders are built once and used for both
     * possible replies.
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
        Map<String, String> viewPlaceholders = placeholders(
                "region", currentRegion.getName(),
                "radius", Integer.toString(currentRegion.getRadius()),
                "x_radius", Integer.toString(currentRegion.getXRadius()),
                "y_radius", Integer.toString(currentRegion.getYRadius()),
                "z_radius", Integer.toString(currentRegion.getZRadius()));
        // A false result from show is reported with the region-view-cooldown message, and no
        // success message follows.
        if (!regionVisualizer.show(player, currentRegion)) {
            messagesManager.send(sender, "region-view-cooldown", viewPlaceholders);
            return;
        }
        messagesManager.send(sender, "region-view", viewPlaceholders);
    }

    /**
     * Opens the main menu and confirms it in chat.
     */
    private void handleMenu(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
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
     * Any sender, including the console, is passed straight to the shop manager, which decides how
     * to respond.
     */
    private void handleShop(CommandSender sender) {
        shopManager.openForSelf(sender);
    }

    /**
     * Opens the recipe viewer for the id in args[1]. A missing id gets the usage message.
     */
    private void handleRecipes(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.recipes")) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            messagesManager.send(sender, "recipe-view-usage");
            return;
        }

        recipeManager.openViewer(player, args[1]);
    }

    /**
     * Routes "admin <sub>" to its handler; the keywords are tested in this order. With no
     * recognised keyword, only a bare "admin" opens the admin menu.
     */
    private void handleAdmin(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("create")) {
            // The arguments are rewritten so that ["admin","create","10"] reaches handleCreate as
            // ["create","10"].
            handleCreate(sender, adminCreateArgs(args));
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("cleanup")) {
            // The cleanup handler receives only the tokens after "cleanup", possibly none.
            cleanupCommand.handle(sender, Arrays.copyOfRange(args, 2, args.length));
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("shop")) {
            handleAdminShop(sender, args);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("lang")) {
            handleAdminLanguage(sender, args);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("creator")) {
            handleAdminCreator(sender, args);
            return;
        }
        if (args.length >= 2 && (args[1].equalsIgnoreCase("recipes") || args[1].equalsIgnoreCase("recipe"))) {
            handleAdminRecipes(sender, args);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("protection")) {
            handleAdminProtection(sender, args);
            return;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        // Either the full admin node or the admin-menu node is enough to open the menu.
        if (!sender.hasPermission("axoprotectionblock.admin") && !sender.hasPermission("axoprotectionblock.menu.admin")) {
            messagesManager.send(sender, "admin-only");
            return;
        }
        // Any extra token that matched none of the keywords above, such as "admin foo", is
        // rejected here instead of opening the menu.
        if (args.length > 1) {
            messagesManager.send(sender, "invalid-command");
            return;
        }

        menuManager.openAdminMenu(player, 0, null);
        messagesManager.send(sender, "menu-opened");
    }

    /**
     * Shop administration: reload, generate, or open for another player. Each action accepts its
     * own node or the full admin node, and refusals use the shop-no-permission key.
     */
    private void handleAdminShop(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }

        switch (args[2].toLowerCase()) {
            case "reload" -> {
                if (!sender.hasPermission("axoprotectionblock.admin.shop.reload") && !sender.hasPermission("axoprotectionblock.admin")) {
                    messagesManager.send(sender, "shop-no-permission");
                    return;
                }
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
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                // Opening for another player requires that player to be online, by exact name.
                Player target = Bukkit.getPlayerExact(args[3]);
                if (target == null) {
                    messagesManager.send(sender, "player-not-found", placeholders("player", args[3]));
                    return;
                }
                shopManager.openForOther(sender, target);
            }
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Shows or changes the player's language. No argument shows the current locale; "auto" clears
     * the stored choice; any other word is tried as a language.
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
            messagesManager.send(sender, "language-current", placeholders(
                    "language", messagesManager.languageManager().resolveLocale(player)));
            return;
        }

        if (args[1].equalsIgnoreCase("auto")) {
            // Clearing the choice hands locale resolution back to the language manager, and the
            // reply shows what it now resolves to.
            messagesManager.languageManager().clearPlayerLanguage(player);
            messagesManager.send(sender, "language-changed", placeholders(
                    "language", messagesManager.languageManager().resolveLocale(player)));
            return;
        }

        // The reply shows the resolved locale, not the raw argument, so it reflects what the
        // manager actually stored.
        if (!messagesManager.languageManager().setPlayerLanguage(player, args[1])) {
            messagesManager.send(sender, "language-invalid", placeholders("language", args[1]));
            return;
        }
        messagesManager.send(sender, "language-changed", placeholders(
                "language", messagesManager.languageManager().resolveLocale(player)));
    }

    /**
     * Only "admin lang reload" is recognised. The reload runs globally and its reply goes back
     * through sendToSender.
     */
    private void handleAdminLanguage(CommandSender sender, String[] args) {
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

        messagesManager.send(sender, "invalid-command");
    }

    /**
     * Protection creator administration. Any one of the five listed nodes passes the first gate;
     * the individual actions then check again.
     */
    private void handleAdminCreator(CommandSender sender, String[] args) {
        if (!sender.hasPermission("axoprotectionblock.admin.creator")
                && !sender.hasPermission("axoprotectionblock.admin.creator.edit")
                && !sender.hasPermission("axoprotectionblock.admin.creator.delete")
                && !sender.hasPermission("axoprotectionblock.admin.creator.reload")
                && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }

        // Reload is checked before requirePlayer, so the console can use it.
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

        // A bare "admin creator" opens the browser at page 0.
        if (args.length == 2) {
            creatorManager.openBrowser(player, 0);
            return;
        }

        switch (args[2].toLowerCase()) {
            case "open" -> {
                // Opening an existing protection needs the edit or base creator node, or admin
                // through has.
                if (!has(sender, "axoprotectionblock.admin.creator.edit") && !has(sender, "axoprotectionblock.admin.creator")) {
                    messagesManager.send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                creatorManager.openExisting(player, args[3]);
            }
            case "delete" -> {
                // Deleting needs the delete node or admin; the base creator node alone is not
                // enough.
                if (!has(sender, "axoprotectionblock.admin.creator.delete")) {
                    messagesManager.send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                creatorManager.delete(args[3], player, 0);
            }
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Recipe administration. Reload works from the console; the browser and editor need a player.
     */
    private void handleAdminRecipes(CommandSender sender, String[] args) {
        if (args.length >= 3 && args[2].equalsIgnoreCase("reload")) {
            recipeManager.reloadFromCommand(sender);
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

        // "open" needs an id in args[3]; the editor starts at page 0.
        if (args.length >= 4 && args[2].equalsIgnoreCase("open")) {
            recipeManager.openEditor(player, args[3], 0);
            return;
        }

        messagesManager.send(sender, "invalid-command");
    }

    /**
     * "admin protection create" opens the same creator browser as a bare "admin creator", under
     * the base or edit creator node.
     */
    private void handleAdminProtection(CommandSender sender, String[] args) {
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

        messagesManager.send(sender, "invalid-command");
    }

    /**
     * Runs data migrations. Only the full admin node is accepted. Each source accepts scan or
     * dry-run to inspect, and start or import to run.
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
                // A missing action defaults to a scan, so the import happens only when start or
                // import is given explicitly.
                if (args.length < 3 || args[2].equalsIgnoreCase("scan") || args[2].equalsIgnoreCase("dry-run")) {
                    migrationManager.scanProtectionStones(sender);
                    return;
                }
                if (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("import")) {
                    migrationManager.migrateProtectionStones(sender);
                    return;
                }
                messagesManager.send(sender, "migration-usage");
            }
            case "royaleprotectionblocks", "royale", "rpb" -> {
                // Tokens from index 3 onward form the source path, which keeps spaces. Without
                // them an empty string is passed to the migration manager.
                String sourcePath = args.length >= 4 ? joinArguments(args, 3) : "";
                if (args.length < 3 || args[2].equalsIgnoreCase("scan") || args[2].equalsIgnoreCase("dry-run")) {
                    migrationManager.scanRoyaleProtectionBlocks(sender, sourcePath);
                    return;
                }
                if (args[2].equalsIgnoreCase("start") || args[2].equalsIgnoreCase("import")) {
                    migrationManager.migrateRoyaleProtectionBlocks(sender, sourcePath);
                    return;
                }
                messagesManager.send(sender, "migration-usage");
            }
            default -> messagesManager.send(sender, "migration-usage");
        }
    }

    /**
     * Drops "admin" and keeps the rest: ["admin","create","10","Home"] becomes
     * ["create","10","Home"]. The caller guarantees at least two elements, so the array length is
     * never negative.
     */
    private String[] adminCreateArgs(String[] args) {
        String[] createArgs = new String[args.length - 1];
        createArgs[0] = "create";
        System.arraycopy(args, 2, createArgs, 1, args.length - 2);
        return createArgs;
    }

    /**
     * Opens the homes menu at page 0, under the general menu permission.
     */
    private void handleHomes(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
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
     * Delegates entirely to menuManager, which decides whether the player may set a home at their
     * location.
     */
    private void handleSetHome(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        menuManager.setHomeAtPlayerLocation(player);
    }

    /**
     * With a name, teleports to that home; without one, to the home of the region the player
     * stands in.
     */
    private void handleHome(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (args.length >= 2) {
            menuManager.teleportHome(player, args[1]);
            return;
        }
        menuManager.teleportHomeAtCurrentRegion(player);
    }

    /**
     * Returns the region under the player if they manage it or hold admin. Otherwise it sends
     * region-not-found or not-owner itself and returns empty, so callers just return.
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
     * Same as editableRegionAt, but requires the owner instead of any manager. Used where
     * ownership itself is changed.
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
     * Rules for kick and ban: the owner can never be targeted. A co-owner can be targeted only by
     * the owner or an admin, while ordinary members can be targeted by any caller that passed the
     * region check.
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
     * Maps yes and no words to a boolean. Words it does not know return the fallback, so callers
     * that pass the inverse of the current state get a toggle.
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
     * Teleports the target just outside the region along the axis on which they are farthest from
     * the protector. If that spot is still inside, they go to world spawn.
     */
    private void kickFromRegion(Player target, ProtectionRegion region) {
        World world = Bukkit.getWorld(region.getWorldName());
        // If the region's world is not loaded, the target is sent to the spawn of whatever world
        // they are in.
        if (world == null) {
            target.teleportAsync(target.getWorld().getSpawnLocation());
            return;
        }

        Location current = target.getLocation();
        int centerX = region.getProtectorX();
        int centerZ = region.getProtectorZ();
        int deltaX = current.getBlockX() - centerX;
        int deltaZ = current.getBlockZ() - centerZ;
        int x = current.getBlockX();
        int z = current.getBlockZ();

        // Example: protector at X 100, Z 200, player at X 105, Z 198. Then |5| >= |-2|, so X moves
        // to maxX + 2, for example 112 when maxX is 110, and Z stays 198. A tie also moves along
        // X.
        if (Math.abs(deltaX) >= Math.abs(deltaZ)) {
            x = deltaX < 0 ? region.getMinX() - 2 : region.getMaxX() + 2;
        } else {
            z = deltaZ < 0 ? region.getMinZ() - 2 : region.getMaxZ() + 2;
        }

        // The player lands one block above the highest block at that column, but never below one
        // block above the world's minimum height.
        int y = Math.max(world.getMinHeight() + 1, world.getHighestBlockYAt(x, z) + 1);
        Location targetLocation = new Location(world, x + 0.5, y, z + 0.5, current.getYaw(), current.getPitch());
        // A region whose bounds cover that column up to the landing height would still contain the
        // player, so spawn is used instead.
        if (region.contains(world.getName(), targetLocation.getBlockX(), targetLocation.getBlockY(), targetLocation.getBlockZ())) {
            targetLocation = world.getSpawnLocation();
        }

        target.teleportAsync(targetLocation);
    }

    /**
     * Clears the protector block on the block's scheduler. It skips silently if the world is not
     * loaded.
     */
    private void removeProtectorBlock(ProtectionRegion region) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }

            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // Only a configured protection material or the region's own material is cleared, so a
            // block replaced by something else is left alone. Physics are not applied.
            if (protectionBlockManager.isConfiguredProtectionMaterial(block.getType())
                    || block.getType() == region.getProtectionBlockMaterial()) {
                block.setType(Material.AIR, false);
            }
        });
    }

    /**
     * Reapplies the type's block data with the owner's name. Regions with no matching type get
     * nothing.
     */
    private void restoreProtectorBlockData(ProtectionRegion region) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            protectionBlockManager.findType(region).ifPresent(type ->
                    protectionBlockManager.applyBlockDataToPlacedBlock(block, type, region.getOwnerName()));
        });
    }

    /**
     * Online players are matched by exact name first. Otherwise the stored profile is used, and it
     * counts only if the player has joined before or is online.
     */
    private OfflinePlayer resolveOfflinePlayer(String playerName) {
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            return null;
        }
        return offlinePlayer;
    }

    /**
     * Returns the sender as a Player, or sends only-player and returns null. Every caller returns
     * at once on null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messagesManager.send(sender, "only-player");
        return null;
    }

    /**
     * Reads either one radius, used for both X and Z with -1 as the vertical value, or three radii
     * x y z. nextIndex points at the first token after the radii.
     */
    private Optional<RadiusInput> parseRadiusArguments(String[] args, int startIndex) {
        if (args.length <= startIndex) {
            return Optional.empty();
        }

        Optional<Integer> xRadius = parseNonNegativeInteger(args[startIndex]);
        if (xRadius.isEmpty()) {
            return Optional.empty();
        }

        // The three-number form is used only when the next two tokens are both integers. For
        // example, ["create","10","5","8","Base"] with startIndex 1 gives x=10, y=5, z=8 and
        // nextIndex 4.
        if (args.length >= startIndex + 3 && isInteger(args[startIndex + 1]) && isInteger(args[startIndex + 2])) {
            Optional<Integer> yRadius = parseVerticalRadius(args[startIndex + 1]);
            Optional<Integer> zRadius = parseNonNegativeInteger(args[startIndex + 2]);
            if (yRadius.isEmpty() || zRadius.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new RadiusInput(xRadius.get(), yRadius.get(), zRadius.get(), startIndex + 3));
        }

        // One-number form: ["create","10","Base"] gives x=z=10, y=-1, nextIndex 2. A single
        // integer after x, such as in "10 5 stone", also falls back here, leaving "5" for the
        // caller.
        return Optional.of(new RadiusInput(xRadius.get(), -1, xRadius.get(), startIndex + 1));
    }

    /**
     * Zero is accepted, while negative numbers and text give empty. Values outside the int range
     * throw NumberFormatException and also give empty.
     */
    private Optional<Integer> parseNonNegativeInteger(String text) {
        try {
            int radius = Integer.parseInt(text);
            return radius >= 0 ? Optional.of(radius) : Optional.empty();
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Like parseNonNegativeInteger, but -1 is also allowed, so users can type the same value the
     * one-number form supplies.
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
     * Checks only that the text parses as an int; range checks are left to the callers.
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
     * Strictly greater than zero; used for item amounts.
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
     * Passes on the specific node or the blanket admin node. Some handlers call hasPermission
     * directly instead and so accept only particular nodes.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }

    /**
     * Used from tasks that run on another entity's or the global scheduler, so the reply is
     * delivered in the sender's own context.
     */
    private void sendToSender(CommandSender sender, String key, Map<String, String> placeholders) {
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    /**
     * -1 is shown as the region-limit-unlimited text, and any other value as its number.
     */
    private String limitToText(int limit) {
        return limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit);
    }

    /**
     * Pairs consecutive values as key and value. A trailing odd value is ignored, so ("a","1","b")
     * gives {a=1}; a repeated key keeps its last value.
     */
    private Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * "radius" is the larger of X and Z: radii 10, 5, 8 give radius 10.
     */
    private Map<String, String> radiusPlaceholders(RadiusInput radii) {
        return placeholders(
                "radius", Integer.toString(radii.radius()),
                "x_radius", Integer.toString(radii.xRadius()),
                "y_radius", Integer.toString(radii.yRadius()),
                "z_radius", Integer.toString(radii.zRadius()));
    }

    /**
     * Joins tokens from startIndex with single spaces. A start at or beyond the end gives an empty
     * string.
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
     * Result of parseRadiusArguments or of a block type's radii. nextIndex is where the following
     * arguments such as material or name begin.
     */
    private record RadiusInput(int xRadius, int yRadius, int zRadius, int nextIndex) {
        /**
         * For x=3 and z=7 this gives 7. The vertical radius is not considered.
         */
        private int radius() {
            return Math.max(xRadius, zRadius);
        }
    }
}
