/*
 * Builds tab-completion suggestions for the plugin's main command from the argument array it is
 * given. complete is the single entry point. For the first argument it lists top-level subcommands
 * from a config-adjusted list filtered by canSee. For later arguments it lowercases the first
 * argument, checks canSee again, then dispatches to a per-subcommand helper. Helpers draw
 * candidates from fixed keyword lists, online player names, block keys, region identifiers, flag
 * names and backup ids, and most pass them through startsWith for a case-insensitive prefix match
 * on the token being typed. The class holds no mutable state; each call reads the injected
 * managers afresh.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupMetadata;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.purge.PurgeCommand;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ProtectionTabCompleter {
    /**
     * Default top-level subcommands in display order. subcommands() copies this list and inserts
     * the configured shop subcommand at index 13, which in this order falls between "unban" and
     * "hide". Reordering or removing early entries therefore shifts where the shop name appears.
     */
    private static final List<String> BASE_SUBCOMMANDS = List.of("give", "blocks", "info", "remove", "edit", "addmember", "removemember", "guest", "addowner", "removeowner",
            "kick", "ban", "unban", "hide", "flight", "leave", "transfer", "logs", "backup", "backups", "restore", "confirm", "members",
            "flag", "flags", "list", "view", "menu", "tax", "rent", "recipes", "admin", "homes", "sethome", "home",
            "language", "version", "ver", "reload", "hologram", "holo", "migrate", "merge", "help");

    /**
     * Collaborators fixed at construction. configManager decides which subcommands exist or are
     * disabled, the block, region, language and backup managers supply dynamic candidates, and
     * cleanupCommand receives admin cleanup completion wholesale.
     */
    private final ConfigManager configManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final RegionManager regionManager;
    private final CleanupCommand cleanupCommand;
    private final LanguageManager languageManager;
    private final ProtectionBackupManager backupManager;

    public ProtectionTabCompleter(ConfigManager configManager, ProtectionBlockManager protectionBlockManager, RegionManager regionManager,
                                  CleanupCommand cleanupCommand, LanguageManager languageManager,
                                  ProtectionBackupManager backupManager) {
        this.configManager = configManager;
        this.protectionBlockManager = protectionBlockManager;
        this.regionManager = regionManager;
        this.cleanupCommand = cleanupCommand;
        this.languageManager = languageManager;
        this.backupManager = backupManager;
    }

    /**
     * args are the tokens after the command label; the last element is the token being typed and
     * may be empty. With one token, top-level names are filtered by permission and prefix. With
     * more, the canSee gate means a sender who cannot see a subcommand also gets nothing for its
     * arguments. Example: ["hide", "t"] passes canSee with the hide permission and returns
     * ["true", "toggle"].
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return filterByPermission(sender, subcommands(), "");
        }

        if (args.length == 1) {
            return filterByPermission(sender, subcommands(), args[0]);
        }

        // Lowercased because canSee's switch and the dispatch below compare exact lowercase
        // strings, so a typed "HIDE" still completes.
        String subcommand = args[0].toLowerCase();
        if (!canSee(sender, subcommand)) {
            return List.of();
        }

        // Subcommands without a case here fall to the empty default; that includes "info",
        // "remove", the configured shop subcommand and the distance helper aliases.
        return switch (subcommand) {
            case "give" -> completeGive(args);
            case "blocks" -> List.of();
            case "admin" -> completeAdmin(sender, args);
            case "language" -> completeLanguage(args);
            case "hide" -> args.length == 2 ? startsWith(List.of("true", "false", "toggle"), args[1]) : List.of();
            case "flight" -> args.length == 2 ? startsWith(List.of("true", "false", "toggle"), args[1]) : List.of();
            case "transfer" -> completeTransfer(args);
            case "logs" -> completeLogs(sender, args);
            case "backup", "backups" -> completeBackupRegion(args);
            case "restore" -> completeRestore(args);
            case "confirm" -> List.of();
            // Player-targeted subcommands complete only their single name argument; any later
            // position gets nothing.
            case "addmember", "removemember", "addowner", "removeowner", "kick", "ban", "unban" -> args.length == 2 ? onlinePlayers(args[1]) : List.of();
            case "chunk", "chunks" -> completeChunk(args);
            case "guest" -> completeGuest(sender, args);
            case "merge" -> completeMerge(args);
            case "recipes", "recipe" -> completeRecipeView(args);
            case "migrate" -> completeMigrate(args);
            case "tax" -> completeTax(sender, args);
            case "rent" -> completeRent(sender, args);
            case "flag" -> completeFlag(sender, args);
            case "flags" -> completeFlags(args);
            case "edit" -> completeEdit(args);
            case "hologram", "holo" -> completeHologram(sender, args);
            default -> List.of();
        };
    }

    /**
     * At the second position the four keywords and every online player name (onlinePlayers("")
     * applies an empty prefix, so none are dropped) are filtered together. A third argument, a
     * player name, is offered only after "accept" or "deny".
     */
    private List<String> completeMerge(String[] args) {
        if (args.length == 2) {
            List<String> values = new ArrayList<>(List.of("accept", "deny", "unlink", "toggle"));
            values.addAll(onlinePlayers(""));
            return startsWith(values, args[1]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("accept") || args[1].equalsIgnoreCase("deny"))) {
            return onlinePlayers(args[2]);
        }
        return List.of();
    }

    /**
     * Positions are target player, block key, then amount. Example: ["give", "Alex", "basic", ""]
     * has length 4, so the amount suggestions 1, 8, 16, 32 and 64 are returned.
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
     * Only reachable when canSee allows "chunk" or "chunks", which requires chunk claims enabled
     * in config plus the chunks permission for non-admins.
     */
    private List<String> completeChunk(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("claim", "block", "base", "unclaim", "add", "remove", "confirm", "cancel", "calc", "view", "info", "list"), args[1]);
        }
        return List.of();
    }

    private List<String> completeFlags(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("gui"), args[1]);
        }
        return List.of();
    }

    /**
     * valueIndex is the position of the block key; the next position takes a block material name.
     * From completeAdminCreate with index 2, ["admin", "create", "ba"] offers block keys and
     * ["admin", "create", "basic", "GO"] offers "GOLD_BLOCK".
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

    /**
     * Player names are prefix-filtered first, then the English and Spanish accept/deny keywords
     * are appended and the whole list filtered again. Names pass the second filter unchanged.
     * Example: prefix "de" yields "deny", "denegar" and any online player whose name starts with
     * "de".
     */
    private List<String> completeTransfer(String[] args) {
        if (args.length != 2) {
            return List.of();
        }
        List<String> values = new ArrayList<>(onlinePlayers(args[1]));
        values.add("accept");
        values.add("deny");
        values.add("aceptar");
        values.add("denegar");
        return startsWith(values, args[1]);
    }

    /**
     * Suggestions here need one of the three filter permissions on top of the logs permission that
     * canSee already demanded. Position 2 offers filter keys; later positions depend on the
     * previous token.
     */
    private List<String> completeLogs(CommandSender sender, String[] args) {
        if (!sender.hasPermission("axoprotectionblock.logs.filter")
                && !sender.hasPermission("axoprotectionblock.admin.logs.filter")
                && !sender.hasPermission("axoprotectionblock.admin")) {
            return List.of();
        }
        if (args.length == 2) {
            return startsWith(List.of("player", "action", "date", "blocks", "containers", "members", "flags", "transfers"), args[1]);
        }
        // Keying off the second-to-last token lets filters come in any order and repeat. Example:
        // ["logs", "player", "Steve", "action", "me"] has previous token "action", so "members" is
        // offered. After a value such as a player name the default offers only the player, action
        // and date keys again, not the category names listed at position 2.
        String previous = args[args.length - 2].toLowerCase();
        return switch (previous) {
            case "player", "jugador", "user", "usuario" -> onlinePlayers(args[args.length - 1]);
            case "action", "accion", "acci\u00f3n", "type", "tipo" -> startsWith(List.of("all", "blocks", "containers", "members", "flags", "transfers"), args[args.length - 1]);
            case "date", "fecha" -> startsWith(List.of("dd/MM/yyyy", "yyyy-MM-dd"), args[args.length - 1]);
            default -> startsWith(List.of("player", "action", "date"), args[args.length - 1]);
        };
    }

    /**
     * Serves both "backup" and "backups". The second position mixes the "restore" keyword with
     * region identifiers; a region after "restore" may also be the literal "all".
     */
    private List<String> completeBackupRegion(String[] args) {
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            options.add("restore");
            options.addAll(regionIdentifiers());
            return startsWith(options, args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("restore")) {
            List<String> options = new ArrayList<>();
            options.add("all");
            options.addAll(regionIdentifiers());
            return startsWith(options, args[2]);
        }
        return List.of();
    }

    /**
     * Position 2 is a region identifier or "all"; position 3 is a backup id for that region, and
     * none is offered after "all".
     */
    private List<String> completeRestore(String[] args) {
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            options.add("all");
            options.addAll(regionIdentifiers());
            return startsWith(options, args[1]);
        }
        if (args.length == 3) {
            if (args[1].equalsIgnoreCase("all")) {
                return List.of();
            }
            Optional<ProtectionRegion> region = regionManager.findRegion(args[1]);
            if (region.isEmpty()) {
                // Region identifiers are suggested with spaces turned into underscores by
                // quoteIfNeeded, so a name typed as "My_Base" is retried as "My Base" when the
                // literal lookup fails.
                region = regionManager.findRegion(args[1].replace('_', ' '));
            }
            // Backup ids come from the metadata listed under the region's own id, not the typed
            // token; an unknown region yields an empty list.
            return region.map(value -> startsWith(backupManager.listMetadata(value.getId()).stream()
                    .map(ProtectionBackupMetadata::id)
                    .toList(), args[2])).orElseGet(List::of);
        }
        return List.of();
    }

    /**
     * "auto" is appended after the languages the language manager reports, so it is always offered
     * alongside them.
     */
    private List<String> completeLanguage(String[] args) {
        if (args.length == 2) {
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

    /**
     * protectionstones and the three royale aliases share the same mode keywords at position 3;
     * "yaml-to-sql" gets nothing after it.
     */
    private List<String> completeMigrate(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("yaml-to-sql", "protectionstones", "royaleprotectionblocks", "royale", "rpb"), args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("protectionstones")) {
            return startsWith(List.of("scan", "start", "dry-run", "import"), args[2]);
        }
        if (args.length == 3 && isRoyaleMigration(args[1])) {
            return startsWith(List.of("scan", "start", "dry-run", "import"), args[2]);
        }
        return List.of();
    }

    /**
     * Position 2 is the action. pay and info take a region limited to the sender's visible
     * regions, while admin takes a mode, then a player, then for forgive and force a region.
     */
    private List<String> completeTax(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("menu", "info", "pay", "admin"), args[1]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("pay") || args[1].equalsIgnoreCase("info"))) {
            return startsWith(visibleRegionIdentifiers(sender), args[2]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("admin")) {
            return startsWith(List.of("menu", "check", "forgive", "force"), args[2]);
        }
        // A player name is offered at position 4 for check, forgive and force, but a region at
        // position 5 only for forgive and force. That region comes from all regions, regardless of
        // owner.
        if (args.length == 4 && args[1].equalsIgnoreCase("admin") && List.of("check", "forgive", "force").contains(args[2].toLowerCase())) {
            return onlinePlayers(args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("admin") && List.of("forgive", "force").contains(args[2].toLowerCase())) {
            return startsWith(regionIdentifiers(), args[4]);
        }
        return List.of();
    }

    /**
     * Position 2 is the action; most actions take a region at position 3 drawn from the sender's
     * visible regions. set and autorenew take further arguments, and admin has its own mode,
     * player and region chain.
     */
    private List<String> completeRent(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("menu", "set", "remove", "info", "buy", "cancel", "renew", "autorenew", "admin"), args[1]);
        }
        if (args.length == 3 && List.of("set", "remove", "info", "buy", "cancel", "renew", "autorenew").contains(args[1].toLowerCase())) {
            return startsWith(visibleRegionIdentifiers(sender), args[2]);
        }
        // set takes region, price, then duration. Example: ["rent", "set", "base", "500", "7"] has
        // length 5, so "7d" is returned from the duration list.
        if (args.length == 4 && args[1].equalsIgnoreCase("set")) {
            return startsWith(List.of("100", "250", "500", "1000"), args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("set")) {
            return startsWith(List.of("1h", "6h", "12h", "1d", "7d", "30d"), args[4]);
        }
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

    /**
     * Position 2 chooses the guest keyword, position 3 a flag name and position 4 a value. The
     * three keywords must match isGuestFlagSubcommand, or later positions stop completing.
     */
    private List<String> completeGuest(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("flag", "permission", "perm"), args[1]);
        }
        if (args.length == 3 && isGuestFlagSubcommand(args[1])) {
            // FLIGHT is appended to the region's public guest flags, so it is offered even where
            // that list omits it.
            List<String> flags = new ArrayList<>(visiblePublicGuestPermissionNames(sender));
            flags.add("FLIGHT");
            return startsWith(flags, args[2]);
        }
        if (args.length == 4 && isGuestFlagSubcommand(args[1])) {
            // Flight accepts "fly" as an alias and offers only true/false; every other flag also
            // gets allow, deny and inherit.
            boolean flight = args[2].equalsIgnoreCase("flight") || args[2].equalsIgnoreCase("fly");
            return startsWith(flight ? List.of("true", "false") : List.of("allow", "deny", "inherit", "true", "false"), args[3]);
        }
        return List.of();
    }

    private boolean isGuestFlagSubcommand(String value) {
        return value.equalsIgnoreCase("flag")
                || value.equalsIgnoreCase("permission")
                || value.equalsIgnoreCase("perm");
    }

    private boolean isRoyaleMigration(String value) {
        return value.equalsIgnoreCase("royaleprotectionblocks")
                || value.equalsIgnoreCase("royale")
                || value.equalsIgnoreCase("rpb");
    }

    /**
     * Position 2 is a flag name visible to the sender, position 3 its value; nothing follows.
     */
    private List<String> completeFlag(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(visibleFlagNames(sender), args[1]);
        }
        if (args.length == 3) {
            return startsWith(List.of("allow", "deny", "inherit", "true", "false"), args[2]);
        }
        return List.of();
    }

    /**
     * For a player standing inside a region, offers exactly the flags protectionBlockManager
     * reports available for that region. Players outside any region and non-player senders get the
     * default list.
     */
    private List<String> visibleFlagNames(CommandSender sender) {
        if (sender instanceof Player player) {
            return regionManager.getRegionAt(player.getLocation())
                    .map(region -> protectionBlockManager.availableFlags(region).stream()
                            .map(ProtectionFlag::name)
                            .toList())
                    .orElseGet(this::defaultVisibleFlagNames);
        }
        return defaultVisibleFlagNames();
    }

    /**
     * All ProtectionFlag constants except INVINCIBLE, in declaration order.
     */
    private List<String> defaultVisibleFlagNames() {
        return Arrays.stream(ProtectionFlag.values())
                .filter(flag -> flag != ProtectionFlag.INVINCIBLE)
                .map(ProtectionFlag::name)
                .toList();
    }

    /**
     * Same region-at-location rule as visibleFlagNames, but limited to secondary permission flags
     * and filtered per flag with isFlagAvailable; it falls back to every secondary flag outside a
     * region or for non-players.
     */
    private List<String> visibleSecondaryPermissionNames(CommandSender sender) {
        if (sender instanceof Player player) {
            return regionManager.getRegionAt(player.getLocation())
                    .map(region -> ProtectionFlag.secondaryPermissionFlags().stream()
                            .filter(flag -> protectionBlockManager.isFlagAvailable(region, flag))
                            .map(ProtectionFlag::name)
                            .toList())
                    .orElseGet(this::defaultVisibleSecondaryPermissionNames);
        }
        return defaultVisibleSecondaryPermissionNames();
    }

    private List<String> defaultVisibleSecondaryPermissionNames() {
        return ProtectionFlag.secondaryPermissionFlags().stream()
                .map(ProtectionFlag::name)
                .toList();
    }

    /**
     * Guest counterpart of the method above: public guest permission flags available in the region
     * the player stands in, or all of them otherwise.
     */
    private List<String> visiblePublicGuestPermissionNames(CommandSender sender) {
        if (sender instanceof Player player) {
            return regionManager.getRegionAt(player.getLocation())
                    .map(region -> ProtectionFlag.publicGuestPermissionFlags().stream()
                            .filter(flag -> protectionBlockManager.isFlagAvailable(region, flag))
                            .map(ProtectionFlag::name)
                            .toList())
                    .orElseGet(this::defaultVisiblePublicGuestPermissionNames);
        }
        return defaultVisiblePublicGuestPermissionNames();
    }

    private List<String> defaultVisiblePublicGuestPermissionNames() {
        return ProtectionFlag.publicGuestPermissionFlags().stream()
                .map(ProtectionFlag::name)
                .toList();
    }

    /**
     * Position 2 offers size, message and block. Later positions also accept "radius" as an alias
     * of size, though it is never suggested. Numeric values are only suggestions; the typed text
     * is not checked here.
     */
    private List<String> completeEdit(String[] args) {
        if (args.length == 2) {
            return startsWith(List.of("size", "message", "block"), args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("message")) {
            return startsWith(List.of("enter", "leave"), args[2]);
        }
        // The message chain is type, then an enabled keyword, then a boolean word. Spanish type
        // and keyword aliases are accepted though only English ones are offered. Example: ["edit",
        // "message", "entrada", "enabled", "o"] yields "on" and "off".
        if (args.length == 4 && args[1].equalsIgnoreCase("message") && isMessageType(args[2])) {
            return startsWith(List.of("enabled"), args[3]);
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("message") && isMessageType(args[2]) && isMessageEnabledKeyword(args[3])) {
            return startsWith(List.of("true", "false", "on", "off"), args[4]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("block")) {
            return startsWith(List.of("BEACON", "LODESTONE", "EMERALD_BLOCK", "DIAMOND_BLOCK", "GOLD_BLOCK"), args[2]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            return startsWith(List.of("5", "8", "10", "16", "32", "64"), args[2]);
        }
        // size or radius can take up to three numbers, at positions 3, 4 and 5, each with its own
        // suggestion list.
        if (args.length == 4 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            return startsWith(List.of("-1", "0", "5", "8", "16", "32"), args[3]);
        }
        if (args.length == 5 && (args[1].equalsIgnoreCase("size") || args[1].equalsIgnoreCase("radius"))) {
            return startsWith(List.of("5", "8", "10", "16", "32", "64"), args[4]);
        }
        return List.of();
    }

    /**
     * Accepted message types, English and Spanish; it gates positions 4 and 5 of the edit message
     * chain.
     */
    private boolean isMessageType(String value) {
        return value.equalsIgnoreCase("enter")
                || value.equalsIgnoreCase("entrada")
                || value.equalsIgnoreCase("leave")
                || value.equalsIgnoreCase("salida");
    }

    /**
     * Accepted spellings of the enabled keyword at position 4; any of them unlocks the boolean
     * suggestions at position 5.
     */
    private boolean isMessageEnabledKeyword(String value) {
        return value.equalsIgnoreCase("enabled")
                || value.equalsIgnoreCase("enable")
                || value.equalsIgnoreCase("state")
                || value.equalsIgnoreCase("status")
                || value.equalsIgnoreCase("visible")
                || value.equalsIgnoreCase("visibility")
                || value.equalsIgnoreCase("activado")
                || value.equalsIgnoreCase("activo")
                || value.equalsIgnoreCase("mostrar");
    }

    /**
     * Position 2 lists only the admin subcommands the sender holds permissions for. Deeper
     * positions dispatch on args[1] case-insensitively and do not recheck those permissions,
     * except where the delegated helper does.
     */
    private List<String> completeAdmin(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return startsWith(adminSubcommands(sender), args[1]);
        }
        if (args[1].equalsIgnoreCase("cleanup")) {
            // Cleanup receives only the tokens after "cleanup"; for example, ["admin", "cleanup",
            // "pre"] becomes ["pre"].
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
            return args.length == 3 ? startsWith(List.of("create"), args[2]) : List.of();
        }
        if (args[1].equalsIgnoreCase("purge")) {
            // The purge manager is fetched from the plugin singleton on each call, and an empty
            // list is returned when the plugin or its purge manager is missing. Unlike cleanup,
            // the forwarded slice starts at "purge" itself.
            AxoProtectionBlock axo = AxoProtectionBlock.getInstance();
            if (axo != null && axo.purgeManager() != null) {
                return new PurgeCommand(null, axo.purgeManager())
                        .completeAdmin(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            return List.of();
        }

        return List.of();
    }

    /**
     * Position 3 is a shop action filtered by permission; only "open" takes a further argument, an
     * online player.
     */
    private List<String> completeAdminShop(CommandSender sender, String[] args) {
        if (args.length == 3) {
            return startsWith(adminShopSubcommands(sender), args[2]);
        }
        if (args.length == 4 && args[2].equalsIgnoreCase("open")) {
            return onlinePlayers(args[3]);
        }
        return List.of();
    }

    /**
     * Position 3 is a creator action filtered by permission; open and delete then take a block
     * key.
     */
    private List<String> completeAdminCreator(CommandSender sender, String[] args) {
        if (args.length == 3) {
            return startsWith(adminCreatorSubcommands(sender), args[2]);
        }
        if (args.length == 4 && (args[2].equalsIgnoreCase("open") || args[2].equalsIgnoreCase("delete"))) {
            return startsWith(protectionBlockManager.blockKeys(), args[3]);
        }
        return List.of();
    }

    /**
     * Used only for the top-level list. Unlike startsWith, only the prefix is lowercased and
     * candidates are compared as stored.
     */
    private List<String> filterByPermission(CommandSender sender, List<String> values, String prefix) {
        return values.stream()
                .filter(value -> canSee(sender, value))
                .filter(value -> value.startsWith(prefix.toLowerCase()))
                .toList();
    }

    /**
     * Built fresh on each call. "chunk" is appended when chunk claims are enabled. The shop name
     * goes in at index 13 unless already present, so naming it after an existing subcommand adds
     * no duplicate. Distance aliases are appended in config order, skipping duplicates, and
     * disabled names are removed last.
     */
    private List<String> subcommands() {
        List<String> values = new ArrayList<>(BASE_SUBCOMMANDS);
        if (configManager.chunkClaimsEnabled()) {
            values.add("chunk");
        }
        if (!values.contains(configManager.shopSubcommand())) {
            values.add(13, configManager.shopSubcommand());
        }
        for (String alias : configManager.distanceHelperCommandAliases()) {
            if (!values.contains(alias)) {
                values.add(alias);
            }
        }
        values.removeIf(configManager::isSubcommandDisabled);
        return values;
    }

    /**
     * Each entry is added if the sender has the general admin permission or any of its specific
     * permissions; the order added is the order shown.
     */
    private List<String> adminSubcommands(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.create")) {
            values.add("create");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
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
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.language.reload")) {
            values.add("lang");
        }
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.creator")
                || sender.hasPermission("axoprotectionblock.admin.creator.edit")
                || sender.hasPermission("axoprotectionblock.admin.creator.delete")
                || sender.hasPermission("axoprotectionblock.admin.creator.reload")) {
            // creator and protection share one permission set, so a sender sees both or neither.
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
        if (sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.purge.admin")) {
            values.add("purge");
        }
        return values;
    }

    private List<String> completeAdminCreate(String[] args) {
        return completeCreate(args, 2);
    }

    /**
     * One entry per shop action, each gated by the admin permission or that action's own
     * permission.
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
     * "open" is granted by either the creator or creator.edit permission; reload and delete each
     * need their own or admin.
     */
    private List<String> adminCreatorSubcommands(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.admin.creator") || sender.hasPermission("axoprotectionblock.admin.creator.edit")) {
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
     * Unlike shop and creator, these actions are not filtered by permission at position 3.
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
     * Check order matters. Disabled subcommands are hidden first, so even admins lose them.
     * "create" is always hidden. The admin permission then grants everything else, followed by the
     * shop name, distance alias and chunk checks before the per-name switch.
     */
    private boolean canSee(CommandSender sender, String subcommand) {
        if (configManager.isSubcommandDisabled(subcommand)) {
            return false;
        }
        // Hidden at top level for everyone; admin creation completes through "admin create"
        // instead.
        if (subcommand.equalsIgnoreCase("create")) {
            return false;
        }
        if (sender.hasPermission("axoprotectionblock.admin")) {
            return true;
        }
        if (subcommand.equalsIgnoreCase(configManager.shopSubcommand())) {
            return sender.hasPermission("axoprotectionblock.shop.open");
        }
        // Aliases are compared in root-locale lowercase, so the configured list must hold
        // lowercase names to match.
        if (configManager.distanceHelperCommandAliases().contains(subcommand.toLowerCase(Locale.ROOT))) {
            return sender.hasPermission("axoprotectionblock.distance");
        }
        if (subcommand.equalsIgnoreCase("chunk") || subcommand.equalsIgnoreCase("chunks")) {
            return configManager.chunkClaimsEnabled() && sender.hasPermission("axoprotectionblock.chunks.use");
        }
        // Exact-match switch. complete lowercases before calling, while filterByPermission passes
        // names as stored. Names with no case, such as "merge" or "give", are visible only through
        // the admin bypass above.
        return switch (subcommand) {
            case "give" -> false;
            case "remove" -> sender.hasPermission("axoprotectionblock.remove");
            case "blocks" -> sender.hasPermission("axoprotectionblock.info");
            case "edit" -> sender.hasPermission("axoprotectionblock.edit");
            case "info", "help", "list" -> sender.hasPermission("axoprotectionblock.info");
            case "view" -> sender.hasPermission("axoprotectionblock.view");
            case "menu", "homes" -> sender.hasPermission("axoprotectionblock.menu");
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
            case "recipes", "recipe" -> sender.hasPermission("axoprotectionblock.recipes");
            case "addmember" -> sender.hasPermission("axoprotectionblock.member.add");
            case "members" -> sender.hasPermission("axoprotectionblock.menu.members");
            case "removemember" -> sender.hasPermission("axoprotectionblock.member.remove");
            case "guest" -> sender.hasPermission("axoprotectionblock.guest.flag");
            case "addowner" -> sender.hasPermission("axoprotectionblock.owner.add");
            case "removeowner" -> sender.hasPermission("axoprotectionblock.owner.remove");
            case "kick" -> sender.hasPermission("axoprotectionblock.kick");
            case "ban", "unban" -> sender.hasPermission("axoprotectionblock.ban");
            case "hide" -> sender.hasPermission("axoprotectionblock.hide");
            case "flight" -> sender.hasPermission("axoprotectionblock.flight");
            case "leave" -> sender.hasPermission("axoprotectionblock.leave");
            case "transfer" -> sender.hasPermission("axoprotectionblock.transfer")
                    || sender.hasPermission("axoprotectionblock.admin.transfer");
            case "logs" -> sender.hasPermission("axoprotectionblock.logs")
                    || sender.hasPermission("axoprotectionblock.admin.logs");
            // All backup-related subcommands, including "confirm", share the admin.backup
            // permission.
            case "backup", "backups", "restore", "confirm" -> sender.hasPermission("axoprotectionblock.admin.backup");
            case "flag", "flags" -> sender.hasPermission("axoprotectionblock.flag");
            case "reload" -> sender.hasPermission("axoprotectionblock.reload");
            case "language" -> sender.hasPermission("axoprotectionblock.language.change");
            case "sethome" -> sender.hasPermission("axoprotectionblock.sethome");
            case "home" -> sender.hasPermission("axoprotectionblock.home");
            case "admin" -> PermissionUtil.canAccessAdmin(sender);
            case "hologram", "holo" -> sender.hasPermission("axoprotectionblock.hologram") || sender.hasPermission("axoprotectionblock.admin");
            case "version", "ver" -> sender.hasPermission("axoprotectionblock.admin");
            case "migrate" -> sender.hasPermission("axoprotectionblock.admin");
            default -> false;
        };
    }

    /**
     * Position 2 mixes toggle keywords, "reload" for admins only and the sender's visible regions;
     * position 3 offers regions only.
     */
    private List<String> completeHologram(CommandSender sender, String[] args) {
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            options.add("toggle");
            options.add("on");
            options.add("off");
            if (sender.hasPermission("axoprotectionblock.admin")) {
                options.add("reload");
            }
            options.addAll(visibleRegionIdentifiers(sender));
            return startsWith(options, args[1]);
        }
        if (args.length == 3) {
            return startsWith(visibleRegionIdentifiers(sender), args[2]);
        }
        return List.of();
    }

    /**
     * Names of every player online on the server, filtered by prefix with their casing kept.
     */
    private List<String> onlinePlayers(String prefix) {
        return startsWith(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), prefix);
    }

    /**
     * Players see regions they own, or every region if they hold the admin permission; non-player
     * senders get all regions. Each region contributes its short id and its underscored name, and
     * distinct drops repeats, for example when a name equals its short id.
     */
    private List<String> visibleRegionIdentifiers(CommandSender sender) {
        if (sender instanceof Player player) {
            return regionManager.getAllRegions().stream()
                    .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin"))
                    .flatMap(region -> Stream.of(region.getShortId(), quoteIfNeeded(region.getName())))
                    .distinct()
                    .toList();
        }
        return regionIdentifiers();
    }

    /**
     * Every region's short id and underscored name, deduplicated, with no owner filtering.
     */
    private List<String> regionIdentifiers() {
        return regionManager.getAllRegions().stream()
                .flatMap(region -> Stream.of(region.getShortId(), quoteIfNeeded(region.getName())))
                .distinct()
                .toList();
    }

    /**
     * Turns spaces into underscores so a multi-word name completes as one token, as in "My Base"
     * to "My_Base"; completeRestore reverses this on lookup. Null or blank names become an empty
     * string.
     */
    private String quoteIfNeeded(String value) {
        return value == null || value.isBlank() ? "" : value.replace(' ', '_');
    }

    /**
     * Case-insensitive prefix match that keeps each value's original casing and order and returns
     * a new list. Example: values ["BEACON", "LODESTONE"] with prefix "be" yield ["BEACON"], and
     * an empty prefix returns every value.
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
