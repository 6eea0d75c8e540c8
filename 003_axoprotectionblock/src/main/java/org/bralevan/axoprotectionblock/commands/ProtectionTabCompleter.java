/*
 * Computes tab-completion suggestions for the plugin's main command from the arguments typed so
 * far. complete is the only public entry point. For the first position it offers the top-level
 * subcommand list, filtered by canSee. For later positions it rechecks canSee on the lowercased
 * subcommand, then a switch hands off to a helper for that subcommand. Each helper chooses
 * candidates from the argument count and the earlier tokens: fixed literals, block keys, region
 * identifiers, flag names, online player names, or CleanupCommand's own completer. startsWith then
 * filters them by a case-insensitive prefix match on the last token, and no state is kept between
 * calls.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ProtectionTabCompleter {
    /**
     * Top-level subcommands in display order, 33 entries. The configurable shop subcommand is not
     * in this list; subcommands() adds it per call, so a changed config value shows up without
     * rebuilding this class.
     */
    private static final List<String> BASE_SUBCOMMANDS = List.of(
            "give", "blocks", "info", "remove", "edit", "addmember",
            "removemember", "addowner", "removeowner", "kick", "ban", "unban",
            "hide", "flight", "leave", "members", "flag", "list", "view", "menu", "tax", "rent", "recipes", "admin", "homes", "sethome", "home",
            "language", "version", "ver", "reload", "migrate", "help");

    private final ConfigManager configManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final RegionManager regionManager;
    private final CleanupCommand cleanupCommand;
    private final LanguageManager languageManager;

    public ProtectionTabCompleter(
            ConfigManager configManager,
            ProtectionBlockManager protectionBlockManager,
            RegionManager regionManager,
            CleanupCommand cleanupCommand,
            LanguageManager languageManager) {
        this.configManager = configManager;
        this.protectionBlockManager = protectionBlockManager;
        this.regionManager = regionManager;
        this.cleanupCommand = cleanupCommand;
        this.languageManager = languageManager;
    }

    /**
     * args holds the tokens typed after the command label, and the last element is the partial
     * token being completed. With zero or one token, only subcommand names are suggested. With
     * more tokens, an unknown or hidden subcommand yields an empty list.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return filterByPermission(sender, subcommands(), "");
        }
        if (args.length == 1) {
            return filterByPermission(sender, subcommands(), args[0]);
        }

        // The subcommand is lowercased so the switch cases and canSee's checks match input such as
        // "GIVE". For a sender with the admin permission, canSee accepts any word except "create",
        // so an unknown word such as "foo" reaches the switch and falls to default, which returns
        // empty.
        String subcommand = args[0].toLowerCase();
        if (!canSee(sender, subcommand)) {
            return List.of();
        }
        return switch (subcommand) {
            case "give" -> completeGive(args);
            case "blocks" -> List.of();
            case "admin" -> completeAdmin(sender, args);
            case "language" -> completeLanguage(args);
            // All seven member and ban actions take just one player name at position 2. They
            // suggest nothing for any later position.
            case "addmember", "removemember", "addowner", "removeowner", "kick", "ban", "unban" ->
                    args.length == 2 ? onlinePlayers(args[1]) : List.of();
            case "hide", "flight" -> args.length == 2 ? startsWith(List.of("true", "false", "toggle"), args[1]) : List.of();
            // "recipe" is not offered in the first-position list, but a typed "recipe" is still
            // completed the same way as "recipes".
            case "recipes", "recipe" -> completeRecipeView(args);
            case "tax" -> completeTax(sender, args);
            case "rent" -> completeRent(sender, args);
            case "flag" -> completeFlag(sender, args);
            case "edit" -> completeEdit(args);
            case "migrate" -> completeMigrate(args);
            default -> List.of();
        };
    }

    /**
     * Positions are player, then block key, then amount. For example, "give Steve beacon_key 1"
     * completes args[3] against the five fixed stack sizes.
     */
    private List<String> completeGive(String[] args) {
        if (args.length == 2) {
            return onlinePlayers(args[1]);
        }
        if (args.length == 3) {
            return startsWith(protectionBlockManager.blockKeys(), args[2]);
        }
        if (args.length == 4) {
            return startsWith(List.of("1", "8", "16", "32", "64"), args[3]);
        }
        return List.of();
    }

    /**
     * valueIndex is the index of the first value token, so one layout serves any prefix depth.
     * With valueIndex 2 ("admin create <key> <material>"), args length 3 completes a block key and
     * length 4 completes one of the five material names.
     */
    private List<String> completeCreate(String[] args, int valueIndex) {
        if (args.length == valueIndex + 1) {
            return startsWith(protectionBlockManager.blockKeys(), args[valueIndex]);
        }
        if (args.length == valueIndex + 2) {
            return startsWith(List.of("BEACON", "LODESTONE", "EMERALD_BLOCK", "DIAMOND_BLOCK", "GOLD_BLOCK"), args[valueIndex + 1]);
        }
        return List.of();
    }

    private List<String> completeLanguage(String[] args) {
        if (args.length == 2) {
            // The languages are copied into a new list, so appending "auto" does not modify the
            // list the manager returned.
            List<String> values = new ArrayList<>(languageManager.availableLanguages());
            values.add("auto");
            return startsWith(values, args[1]);
        }
        return List.of();
    }

    private List<String> completeRecipeView(String[] args) {
        if (args.length == 2) {
            return startsWith(protectionBlockManager.blockKeys(), args[1]);
        }
        return List.of();
    }

    private List<String> completeMigrate(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("yaml-to-sql", "protectionstones", "royaleprotectionblocks", "royale", "rpb"), args[1]);
        }
        // The protectionstones source and the three Royale aliases share the same four actions at
        // position 3. "yaml-to-sql" gets no further suggestions.
        if (args.length == 3 && args[1].equalsIgnoreCase("protectionstones")) {
            return startsWith(List.of("scan", "start", "dry-run", "import"), args[2]);
        }
        if (args.length == 3 && isRoyaleMigration(args[1])) {
            return startsWith(List.of("scan", "start", "dry-run", "import"), args[2]);
        }
        return List.of();
    }

    /**
     * Layout: tax <menu|info|pay|admin>, then a region for info and pay. For admin, the next token
     * is an action, then a player for check/forgive/force, and then a region only for forgive and
     * force.
     */
    private List<String> completeTax(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("menu", "info", "pay", "admin"), args[1]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("pay") || args[1].equalsIgnoreCase("info"))) {
            // For info and pay only the sender's visible regions are offered. The admin branches
            // further down offer every region through regionIdentifiers().
            return startsWith(visibleRegionIdentifiers(sender), args[2]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("admin")) {
            return startsWith(List.of("menu", "check", "forgive", "force"), args[2]);
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("admin") && List.of("check", "forgive", "force").contains(args[2].toLowerCase())) {
            return onlinePlayers(args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("admin") && List.of("forgive", "force").contains(args[2].toLowerCase())) {
            return startsWith(regionIdentifiers(), args[4]);
        }
        return List.of();
    }

    /**
     * Layout: rent <action> <region> and then action-specific values. "set" continues with a price
     * and then a duration, and "autorenew" continues with a boolean. Admin actions follow the same
     * player-then-region pattern as tax.
     */
    private List<String> completeRent(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("menu", "set", "remove", "info", "buy", "cancel", "renew", "autorenew", "admin"), args[1]);
        }
        // "admin" is not in this list, so "rent admin x" skips this branch and reaches the admin
        // branch below.
        if (args.length == 3 && List.of("set", "remove", "info", "buy", "cancel", "renew", "autorenew").contains(args[1].toLowerCase())) {
            return startsWith(visibleRegionIdentifiers(sender), args[2]);
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("set")) {
            // The price and duration lists are only sample suggestions. The player can still type
            // any other value.
            return startsWith(List.of("100", "250", "500", "1000"), args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("set")) {
            return startsWith(List.of("1h", "6h", "12h", "1d", "7d", "30d"), args[4]);
        }
        // For "autorenew" the region sits at args[2], so the boolean is completed at args[3].
        if (args.length == 4 && args[1].equalsIgnoreCase("autorenew")) {
            return startsWith(List.of("true", "false"), args[3]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("admin")) {
            return startsWith(List.of("menu", "check", "cancel"), args[2]);
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("admin") && List.of("check", "cancel").contains(args[2].toLowerCase())) {
            return onlinePlayers(args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("admin") && args[2].equalsIgnoreCase("cancel")) {
            return startsWith(regionIdentifiers(), args[4]);
        }
        return List.of();
    }

    private boolean isRoyaleMigration(String value) {
        return value.equalsIgnoreCase("royaleprotectionblocks")
                || value.equalsIgnoreCase("royale")
                || value.equalsIgnoreCase("rpb");
    }

    /**
     * Position 2 is a flag name, and position 3 is always true/false, whatever flag was named.
     */
    private List<String> completeFlag(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(visibleFlagNames(sender), args[1]);
        }
        if (args.length == 3) {
            return startsWith(List.of("true", "false"), args[2]);
        }
        return List.of();
    }

    /**
     * A player standing inside a region gets that region's available flags, in the order
     * availableFlags returns them. A player outside any region, or a non-player sender such as the
     * console, gets the default list.
     */
    private List<String> visibleFlagNames(CommandSender sender) {
        if (sender instanceof Player player) {
            return regionManager.getRegionAt(player.getLocation())
                    .map(region -> protectionBlockManager.availableFlags(region).stream().map(Enum::name).toList())
                    .orElseGet(this::defaultVisibleFlagNames);
        }
        return defaultVisibleFlagNames();
    }

    private List<String> defaultVisibleFlagNames() {
        // Every ProtectionFlag constant except INVINCIBLE, in declaration order.
        return Arrays.stream(ProtectionFlag.values())
                .filter(flag -> flag != ProtectionFlag.INVINCIBLE)
                .map(Enum::name)
                .toList();
    }

    /**
     * "size" and "radius" are completed the same way, but only "size" is offered at position 2, so
     * "radius" must be typed out in full.
     */
    private List<String> completeEdit(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("size", "message", "block"), args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("message")) {
            return startsWith(List.of("enter", "leave"), args[2]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("block")) {
            return startsWith(List.of("BEACON", "LODESTONE", "EMERALD_BLOCK", "DIAMOND_BLOCK", "GOLD_BLOCK"), args[2]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            return startsWith(List.of("5", "8", "10", "16", "32", "64"), args[2]);
        }
        if (args.length == 4 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            // The middle size value also offers -1 and 0 as suggestions, unlike the positions
            // before and after it.
            return startsWith(List.of("-1", "0", "5", "8", "16", "32"), args[3]);
        }
        if (args.length == 5 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            return startsWith(List.of("5", "8", "10", "16", "32", "64"), args[4]);
        }
        return List.of();
    }

    /**
     * Reached only when args has at least two elements. Because the length-2 case returns first,
     * every branch below runs with args.length >= 3, so args[2] exists wherever it is read.
     */
    private List<String> completeAdmin(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(adminSubcommands(sender), args[1]);
        }
        if (args[1].equalsIgnoreCase("cleanup")) {
            // The cleanup completer receives only the tokens after "admin cleanup". For example,
            // ["admin", "cleanup", "pr"] becomes ["pr"], so it works with its own positions
            // starting at 0.
            return cleanupCommand.completeAdmin(sender, Arrays.copyOfRange(args, 2, args.length));
        }
        if (args[1].equalsIgnoreCase("create")) {
            return completeAdminCreate(args);
        }
        if (args[1].equalsIgnoreCase("shop")) {
            return completeAdminShop(sender, args);
        }
        if (args[1].equalsIgnoreCase("lang")) {
            return args.length == 3 ? startsWith(List.of("reload"), args[2]) : List.of();
        }
        if (args[1].equalsIgnoreCase("creator")) {
            return completeAdminCreator(sender, args);
        }
        if (args[1].equalsIgnoreCase("recipes") || args[1].equalsIgnoreCase("recipe")) {
            return completeAdminRecipes(args);
        }
        if (args[1].equalsIgnoreCase("protection")) {
            // Only the single word "create" is suggested after "admin protection". Nothing is
            // completed after that.
            return args.length == 3 ? startsWith(List.of("create"), args[2]) : List.of();
        }
        return List.of();
    }

    private List<String> completeAdminShop(CommandSender sender, String[] args) {
        if (args.length == 3) {
            // The actions offered depend on the sender's shop permissions. A player name follows
            // only for "open".
            return startsWith(adminShopSubcommands(sender), args[2]);
        }
        if (args.length == 4 && args[2].equalsIgnoreCase("open")) {
            return onlinePlayers(args[3]);
        }
        return List.of();
    }

    private List<String> completeAdminCreator(CommandSender sender, String[] args) {
        if (args.length == 3) {
            // Both "open" and "delete" take a block key at position 4. "reload" takes nothing
            // further.
            return startsWith(adminCreatorSubcommands(sender), args[2]);
        }
        if (args.length == 4 && (args[2].equalsIgnoreCase("open") || args[2].equalsIgnoreCase("delete"))) {
            return startsWith(protectionBlockManager.blockKeys(), args[3]);
        }
        return List.of();
    }

    /**
     * Drops entries the sender may not see, then keeps those starting with the lowercased prefix.
     * For example, prefix "Ad" keeps "admin" and "addmember". The entries themselves are compared
     * as stored, not lowercased.
     */
    private List<String> filterByPermission(CommandSender sender, List<String> values, String prefix) {
        return values.stream()
                .filter(value -> canSee(sender, value))
                .filter(value -> value.startsWith(prefix.toLowerCase()))
                .toList();
    }

    private List<String> subcommands() {
        List<String> values = new ArrayList<>(BASE_SUBCOMMANDS);
        // The configurable shop subcommand is inserted at a fixed position in the list
        if (!values.contains(configManager.shopSubcommand())) {
            // Index 13 sits between "hide" and "flight", so a configured value such as "shop"
            // appears there in the list. If the value is already a built-in name such as "menu",
            // nothing is added, so no duplicate appears.
            values.add(13, configManager.shopSubcommand());
        }
        return values;
    }

    /**
     * The order of the checks fixes the suggestion order. The broad admin permission unlocks every
     * entry. "creator" and "protection" share one permission set, so they always appear or
     * disappear together.
     */
    private List<String> adminSubcommands(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.create")) {
            values.add("create");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.menu.admin")
                || PermissionUtil.hasCleanupPreview(sender)
                || PermissionUtil.hasCleanupRemove(sender)
                || PermissionUtil.hasCleanupReload(sender)) {
            values.add("cleanup");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.shop.reload")
                || sender.hasPermission("axoprotectionblock.admin.shop.generate")
                || sender.hasPermission("axoprotectionblock.admin.shop.open")) {
            values.add("shop");
        }
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.language.reload")) {
            values.add("lang");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.creator")
                || sender.hasPermission("axoprotectionblock.admin.creator.edit")
                || sender.hasPermission("axoprotectionblock.admin.creator.delete")
                || sender.hasPermission("axoprotectionblock.admin.creator.reload")) {
            values.add("creator");
            values.add("protection");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes")
                || sender.hasPermission("axoprotectionblock.admin.recipes.create")
                || sender.hasPermission("axoprotectionblock.admin.recipes.edit")
                || sender.hasPermission("axoprotectionblock.admin.recipes.delete")
                || sender.hasPermission("axoprotectionblock.admin.recipes.reload")) {
            values.add("recipes");
        }
        return values;
    }

    private List<String> completeAdminCreate(String[] args) {
        return completeCreate(args, 2);
    }

    /**
     * Each action is offered if the sender has the broad admin permission or that action's own
     * shop permission. The result can be empty, and then nothing is suggested.
     */
    private List<String> adminShopSubcommands(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.shop.reload")) {
            values.add("reload");
        }
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.shop.generate")) {
            values.add("generate");
        }
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.shop.open")) {
            values.add("open");
        }
        return values;
    }

    /**
     * "open" is also granted by the general creator permission, but "reload" and "delete" each
     * need their own node or the broad admin permission.
     */
    private List<String> adminCreatorSubcommands(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.creator")
                || sender.hasPermission("axoprotectionblock.admin.creator.edit")) {
            values.add("open");
        }
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.creator.reload")) {
            values.add("reload");
        }
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.creator.delete")) {
            values.add("delete");
        }
        return values;
    }

    /**
     * The recipe actions are fixed, with no permission filtering here. A block key follows only
     * for "open".
     */
    private List<String> completeAdminRecipes(String[] args) {
        if (args.length == 3) {
            return startsWith(List.of("open", "reload"), args[2]);
        }
        if (args.length == 4 && args[2].equalsIgnoreCase("open")) {
            return startsWith(protectionBlockManager.blockKeys(), args[3]);
        }
        return List.of();
    }

    /**
     * "create" is checked before the admin permission, so it is hidden even from admins at the top
     * level. It is reachable only under "admin create".
     */
    private boolean canSee(CommandSender sender, String subcommand) {
        if (subcommand.equalsIgnoreCase("create")) {
            return false;
        }
        if (sender.hasPermission("axoprotectionblock.admin")) {
            return true;
        }
        // The configurable shop subcommand is compared case-insensitively and gated by its own
        // permission. It has no case in complete's switch, so only its name is completed and
        // nothing after it.
        if (subcommand.equalsIgnoreCase(configManager.shopSubcommand())) {
            return sender.hasPermission("axoprotectionblock.shop.open");
        }
        return switch (subcommand) {
            // "give" returns false here, so only senders with the broad admin permission, who
            // return true above, ever see or complete it.
            case "give" -> false;
            case "blocks" -> sender.hasPermission("axoprotectionblock.info");
            case "info" -> sender.hasPermission("axoprotectionblock.info");
            case "view" -> sender.hasPermission("axoprotectionblock.view");
            case "menu", "homes" -> sender.hasPermission("axoprotectionblock.menu");
            case "recipes", "recipe" -> sender.hasPermission("axoprotectionblock.recipes");
            case "members" -> sender.hasPermission("axoprotectionblock.menu.members");
            case "edit" -> sender.hasPermission("axoprotectionblock.edit");
            case "admin" -> PermissionUtil.canAccessAdmin(sender);
            case "sethome" -> sender.hasPermission("axoprotectionblock.sethome");
            case "home" -> sender.hasPermission("axoprotectionblock.home");
            case "language" -> sender.hasPermission("axoprotectionblock.language.change");
            case "version", "ver" -> true;
            // "tax" is visible if any one of its action permissions is held. The same holds for
            // "rent" below, so a sender with only, for example, rent.buy still sees the whole rent
            // action list.
            case "tax" -> sender.hasPermission("axoprotectionblock.tax.menu")
                    || sender.hasPermission("axoprotectionblock.tax.info")
                    || sender.hasPermission("axoprotectionblock.tax.pay")
                    || sender.hasPermission("axoprotectionblock.tax.admin");
            case "rent" -> sender.hasPermission("axoprotectionblock.rent.menu")
                    || sender.hasPermission("axoprotectionblock.rent.set")
                    || sender.hasPermission("axoprotectionblock.rent.remove")
                    || sender.hasPermission("axoprotectionblock.rent.info")
                    || sender.hasPermission("axoprotectionblock.rent.buy")
                    || sender.hasPermission("axoprotectionblock.rent.cancel")
                    || sender.hasPermission("axoprotectionblock.rent.renew")
                    || sender.hasPermission("axoprotectionblock.rent.autorenew")
                    || sender.hasPermission("axoprotectionblock.rent.admin");
            case "remove" -> sender.hasPermission("axoprotectionblock.remove");
            case "help" -> sender.hasPermission("axoprotectionblock.info");
            case "addmember" -> sender.hasPermission("axoprotectionblock.member.add");
            case "removemember" -> sender.hasPermission("axoprotectionblock.member.remove");
            case "addowner" -> sender.hasPermission("axoprotectionblock.owner.add");
            case "removeowner" -> sender.hasPermission("axoprotectionblock.owner.remove");
            case "flag" -> sender.hasPermission("axoprotectionblock.flag");
            case "kick" -> sender.hasPermission("axoprotectionblock.kick");
            case "ban", "unban" -> sender.hasPermission("axoprotectionblock.ban");
            case "hide" -> sender.hasPermission("axoprotectionblock.hide");
            case "flight" -> sender.hasPermission("axoprotectionblock.flight");
            case "leave" -> sender.hasPermission("axoprotectionblock.leave");
            case "list" -> sender.hasPermission("axoprotectionblock.info");
            case "reload" -> sender.hasPermission("axoprotectionblock.reload");
            case "migrate" -> sender.hasPermission("axoprotectionblock.admin");
            default -> false;
        };
    }

    /**
     * Names of all currently online players whose names start with the prefix, ignoring case.
     */
    private List<String> onlinePlayers(String prefix) {
        return startsWith(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), prefix);
    }

    /**
     * A player sees regions they own, or every region if they have the admin permission.
     * Non-player senders always get the full list from regionIdentifiers().
     */
    private List<String> visibleRegionIdentifiers(CommandSender sender) {
        if (sender instanceof Player player) {
            // Each region contributes two candidates, its short id and its name. distinct()
            // removes repeats, such as two regions with the same name.
            return regionManager.getAllRegions().stream()
                    .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin"))
                    .flatMap(region -> Stream.of(region.getShortId(), quoteIfNeeded(region.getName())))
                    .distinct()
                    .toList();
        }
        return regionIdentifiers();
    }

    private List<String> regionIdentifiers() {
        // Lists every region with no ownership filter. Used for admin branches and for non-player
        // senders.
        return regionManager.getAllRegions().stream()
                .flatMap(region -> Stream.of(region.getShortId(), quoteIfNeeded(region.getName())))
                .distinct()
                .toList();
    }

    private String quoteIfNeeded(String value) {
        // Each space in the name is replaced with an underscore so the name stays one token. For
        // example, "My Base" becomes "My_Base". A null or blank name becomes "", which appears
        // only when the prefix is empty.
        return value == null || value.isBlank() ? "" : value.replace(' ', '_');
    }

    /**
     * Both sides are lowercased for the match, but each value is returned in its original case and
     * input order. For example, prefix "di" returns "DIAMOND_BLOCK". An empty prefix returns every
     * value.
     */
    private List<String> startsWith(List<String> values, String prefix) {
        String normalizedPrefix = prefix.toLowerCase();
        List<String> completions = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase().startsWith(normalizedPrefix)) {
                completions.add(value);
            }
        }
        return completions;
    }
}
