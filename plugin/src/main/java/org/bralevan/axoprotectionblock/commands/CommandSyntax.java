/*
 * Checks the argument shape of a subcommand before it runs and picks the error message to show
 * when the shape is wrong. key turns the raw arguments into a canonical key such as
 * "rent-admin-check" or "edit-size", and validate adjusts that key from config before passing it
 * to valid, which checks argument counts and value formats. When the check fails, validate picks
 * exactly one message. Senders of player-only keys who are not players get the player-only
 * message. Senders missing every permission mapped to the key get the no-permission message.
 * Everyone else gets the localized syntax line for that key. All members are static and share the
 * TOGGLES word set.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateParser;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilterType;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class CommandSyntax {
    /**
     * Holds both the "on" and the "off" words, so a membership test only proves the word is a
     * recognized switch value, not which state it asks for; entries are lowercase because every
     * lookup goes through token.
     */
    private static final Set<String> TOGGLES = Set.of("true", "on", "enable", "enabled", "si", "sí", "false", "off", "disable", "disabled", "no");

    private CommandSyntax() {
    }

    /**
     * Sends the syntax hint for the key derived from the arguments alone, without the config-based
     * shop and distance overrides that validate applies.
     */
    static void send(MessagesManager messages, CommandSender sender, String commandLabel, String[] args) {
        send(messages, sender, commandLabel, args, key(args));
    }

    /**
     * The message text comes from the "command-syntax.<key>" entry. %subcommand% is replaced with
     * the first argument lowercased, or with an empty string when there are no arguments. The
     * result is then embedded as the "syntax" value of the generic syntax-error message.
     */
    private static void send(MessagesManager messages, CommandSender sender, String commandLabel, String[] args, String key) {
        String syntax = messages.rawString(sender, "command-syntax." + key)
                .replace("%command%", commandLabel)
                .replace("%subcommand%", token(args, 0));
        messages.send(sender, "command-syntax-error", Map.of("command", commandLabel, "syntax", syntax));
    }

    /**
     * Returns true when the arguments are well formed or empty, and false after sending exactly
     * one error message otherwise. A true result does not mean the sender has permission, because
     * permissions are only consulted here to choose an error message.
     */
    static boolean validate(MessagesManager messages, CommandSender sender, String label, String[] args, ConfigManager config) {
        // With no subcommand at all there is nothing to check, so the caller handles the bare
        // command itself.
        if (args.length == 0) {
            return true;
        }

        String key = key(args);
        // The configurable shop subcommand and the distance helper aliases take priority over the
        // built-in key, so a renamed shop word is validated and described as "shop" even though
        // key would map it to "root".
        if (config != null && token(args, 0).equalsIgnoreCase(config.shopSubcommand())) {
            key = "shop";
        } else if (config != null && config.distanceHelperCommandAliases().contains(token(args, 0))) {
            key = "distance";
        }
        // Well-formed input returns at once, before any player or permission check.
        if (valid(key, args, config)) {
            return true;
        }

        // The order matters: a console sender on a player-only key is told that first, even if it
        // also lacks permission, and the syntax hint is shown only to senders who pass both
        // checks.
        if (playerOnly(key) && !(sender instanceof Player)) {
            messages.send(sender, "only-player");
        } else if (!authorized(sender, key)) {
            messages.send(sender, "no-permission");
        } else {
            send(messages, sender, label, args, key);
        }
        return false;
    }

    /**
     * count includes the subcommand itself, so "give Steve" has count 2. Keys with no case here
     * fall to the default and are never valid, including "root", "edit", "guest", "migrate" and
     * the bare admin, tax and rent group keys, so those always end in an error message.
     */
    private static boolean valid(String key, String[] args, ConfigManager config) {
        int count = args.length;
        return switch (key) {
            case "help", "version", "reload", "blocks", "info", "remove", "leave", "confirm", "members", "list", "view", "distance", "menu", "shop", "homes", "sethome" -> count == 1;
            // For example, "fly on" gives count 2 and "on" is in TOGGLES, so it passes; "fly
            // maybe" fails.
            case "hide", "flight" -> count == 1 || count == 2 && TOGGLES.contains(token(args, 1));
            case "home", "language" -> count <= 2;
            // With three arguments, the toggle word may sit in either the second or the third
            // position, for example "hologram on" or "hologram <x> toggle".
            case "hologram" -> count <= 2 || count == 3 && (hologramToggle(token(args, 1)) || hologramToggle(token(args, 2)));
            case "hologram-reload" -> count == 2;
            case "get", "addmember", "removemember", "addguest", "removeguest", "addowner", "removeowner", "kick", "ban", "unban", "transfer", "backup", "backups", "restore-all", "recipes" -> count == 2;
            case "edit-block" -> count == 3;
            // This key comes from "backup restore …", and the third token must be exactly "all".
            case "backup-restore-all" -> count == 3 && token(args, 2).equals("all");
            case "restore" -> count == 3;
            case "flag" -> count == 3 && FlagState.parse(args[2]).isPresent();
            case "flags" -> count == 2 && token(args, 1).equals("gui");
            // For the flight guest flag, the fourth argument must be a switch word; any other flag
            // needs a value that FlagState.parse accepts. The value is checked in its original
            // case, while the flag name is lowercased.
            case "guest-flag" -> count == 4 && (Set.of("flight", "fly").contains(token(args, 2))
                    ? TOGGLES.contains(token(args, 3))
                    : FlagState.parse(args[3]).isPresent());
            // The optional amount must be an integer from 1 up to Integer.MAX_VALUE; "give Steve x
            // 0" fails and "give Steve x" passes.
            case "give" -> count >= 3 && count <= 4 && (count == 3 || integer(args[3], 1));
            // It accepts either one size argument of at least 0 or three numbers. In the
            // three-number form the middle one may be -1 and the last must be at least 0, so "edit
            // size 5 -1 3" passes and "edit size 5 -2 3" fails.
            case "edit-size" -> (count == 3 || count == 5) && integer(args[2], 0) && (count == 3 || integer(args[3], -1) && integer(args[4], 0));
            // When the fourth token is a state word such as "enabled", exactly one more
            // boolean-like word must follow. Any other fourth token starts free text, so any
            // length of at least four passes.
            case "edit-message" -> count >= 4
                    && Set.of("enter", "entrada", "leave", "salida").contains(token(args, 2))
                    && (!messageToggle(token(args, 3)) || count == 5 && messageBoolean(token(args, 4)));
            case "logs" -> validLogs(args, config);
            case "chunk" -> count == 1;
            case "chunk-claim", "chunk-add", "chunk-confirm", "chunk-cancel", "chunk-calc", "chunk-view", "chunk-block",
                    "chunk-remove", "chunk-info", "chunk-list" -> count == 2;
            // The token is lowercased before matching, so "WEB-" plus 16 hex digits in any case is
            // accepted.
            case "import" -> count == 2 && token(args, 1).matches("web-[a-f0-9]{16}");
            case "merge", "merge-unlink", "merge-toggle" -> count == 2;
            // Subzone arguments are never rejected here.
            case "subzone" -> true;
            case "merge-accept", "merge-deny" -> count >= 2 && count <= 3;
            case "admin" -> count == 1;
            // "create <x>" and "admin create <x>" both map to this key, so the minimum count
            // depends on whether the word "admin" came first.
            case "admin-create" -> count >= (token(args, 0).equals("create") ? 2 : 3);
            case "admin-shop-reload", "admin-shop-generate", "admin-lang", "admin-creator-reload", "admin-recipes-reload", "admin-protection-create" -> count == 3;
            case "admin-shop-open", "admin-creator-open", "admin-creator-delete", "admin-recipes-open" -> count == 4;
            case "admin-creator-menu", "admin-recipes-menu" -> count == 2;
            case "admin-cleanup-preview", "admin-cleanup-remove" -> validCleanup(args);
            case "admin-cleanup-help", "admin-cleanup-reload" -> count == 3;
            case "admin-purge" -> count == 2;
            case "admin-purge-start" -> count == 3 || count == 4 && integer(args[3], 0);
            case "admin-purge-stop", "admin-purge-info" -> count == 3;
            case "tax" -> count == 1;
            case "tax-menu" -> count == 2;
            case "tax-info" -> count >= 2 && count <= 3;
            case "tax-pay" -> count == 3;
            case "tax-admin-menu" -> count == 3;
            case "tax-admin-check" -> count == 4;
            case "tax-admin-forgive", "tax-admin-force" -> count == 5;
            case "rent" -> count == 1;
            case "rent-menu" -> count == 2;
            // The price must be a finite non-negative number. The duration must be parseable by
            // RentManager.parseDuration and greater than zero.
            case "rent-set" -> count == 5 && price(args[3]) && RentManager.parseDuration(args[4]).filter(duration -> duration > 0).isPresent();
            case "rent-remove", "rent-info", "rent-buy", "rent-cancel", "rent-renew" -> count == 3;
            case "rent-autorenew" -> count == 4 && TOGGLES.contains(token(args, 3));
            case "rent-admin-menu" -> count == 3;
            case "rent-admin-check" -> count == 4;
            case "rent-admin-cancel" -> count == 5;
            case "migrate-yaml-to-sql" -> count == 2;
            case "migrate-protectionstones" -> count == 2 || count == 3 && migrationAction(token(args, 2));
            // Unlike protectionstones, these migrations allow extra arguments after the action
            // word.
            case "migrate-royale", "migrate-maxprotections" -> count == 2 || count >= 3 && migrationAction(token(args, 2));
            default -> false;
        };
    }

    /**
     * Scans every argument after the subcommand. A filter keyword consumes the argument that
     * follows it, and any bare argument must itself be a log filter type. For example, "logs
     * player Steve date x" needs "x" to parse with the configured date format.
     */
    private static boolean validLogs(String[] args, ConfigManager config) {
        for (int i = 1; i < args.length; i++) {
            switch (token(args, i)) {
                case "player", "jugador", "user", "usuario" -> {
                    // Advancing i here makes the value the current argument; the loop's own
                    // increment then moves past it, so the value is never re-read as a keyword. A
                    // keyword with no value after it fails.
                    if (++i >= args.length) {
                        return false;
                    }
                }
                case "action", "accion", "acción", "type", "tipo" -> {
                    if (++i >= args.length || ProtectionLogFilterType.parse(args[i]).isEmpty()) {
                        return false;
                    }
                }
                case "date", "fecha" -> {
                    if (++i >= args.length
                            || config != null && ProtectionLogDateParser.parse(args[i], config.logsDateFormat()).isEmpty()) {
                        return false;
                    }
                }
                // A bare argument is treated as a shorthand action filter.
                default -> {
                    if (ProtectionLogFilterType.parse(args[i]).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the options after "admin cleanup preview|remove". At most one "-t <type>", at most
     * one non-negative integer for the days, and at most one other word for the world are allowed,
     * in any order. For example, "30 world -t chest" passes, while "30 40" fails because the days
     * appear twice.
     */
    private static boolean validCleanup(String[] args) {
        boolean days = false;
        boolean world = false;
        boolean type = false;
        // Starts at index 3 because the first three arguments are the words that selected this
        // key.
        for (int i = 3; i < args.length; i++) {
            if (token(args, i).equals("-t")) {
                // A second -t fails, and so does a -t at the end. A type that is blank or starts
                // with "-" also fails, so "-t -x" cannot swallow another flag.
                if (type || ++i >= args.length || args[i].isBlank() || args[i].startsWith("-")) {
                    return false;
                }
                type = true;
                continue;
            }
            // Any dash-prefixed token other than -t fails, which also rejects negative numbers
            // before the days check.
            if (args[i].startsWith("-")) {
                return false;
            }
            // The first integer is the day count; a second one fails.
            if (integer(args[i], 0)) {
                if (days) {
                    return false;
                }
                days = true;
                continue;
            }
            // Any remaining non-numeric word is the world; a second such word fails.
            if (world) {
                return false;
            }
            world = true;
        }
        return true;
    }

    /**
     * The value is parsed as a long so that numbers just past the int range are rejected rather
     * than accepted. For example, "2147483648" fails the upper bound, and digits beyond the long
     * range throw and also return false.
     */
    private static boolean integer(String value, int min) {
        try {
            long number = Long.parseLong(value);
            return number >= min && number <= Integer.MAX_VALUE;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static boolean price(String value) {
        try {
            double price = Double.parseDouble(value);
            // Double.parseDouble accepts "NaN" and "Infinity" text, so isFinite is needed to
            // reject them alongside negatives.
            return Double.isFinite(price) && price >= 0D;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * State words that, as the fourth edit-message argument, require a following boolean instead
     * of free message text.
     */
    private static boolean messageToggle(String token) {
        return Set.of("enabled", "enable", "state", "status", "visible", "visibility", "activado", "activo", "mostrar").contains(token);
    }

    /**
     * TOGGLES extended with extra yes and no words accepted only for edit-message states.
     */
    private static boolean messageBoolean(String token) {
        return TOGGLES.contains(token)
                || Set.of("yes", "activado", "activo", "desactivado", "inactivo").contains(token);
    }

    /**
     * Hologram also accepts "toggle" besides the on and off words.
     */
    private static boolean hologramToggle(String token) {
        return TOGGLES.contains(token) || token.equals("toggle");
    }

    /**
     * Action words accepted as the third argument of the migrate subcommands.
     */
    private static boolean migrationAction(String token) {
        return Set.of("scan", "dry-run", "start", "import").contains(token);
    }

    /**
     * Player-only keys make validate report the player requirement to non-player senders instead
     * of a syntax hint.
     */
    private static boolean playerOnly(String key) {
        return switch (key) {
            case "get", "info", "remove", "edit", "edit-size", "edit-block", "edit-message", "addmember", "removemember", "addguest", "removeguest", "guest-flag", "addowner", "removeowner",
                    "kick", "ban", "unban", "hide", "flight", "leave", "transfer", "members", "flag", "flags", "list", "view", "distance", "menu", "shop",
                    "recipes", "homes", "home", "sethome", "language", "admin", "admin-create",
                    "admin-creator-menu", "admin-creator-open", "admin-creator-delete", "admin-recipes-menu", "admin-recipes-open",
                    "admin-protection", "admin-protection-create", "merge", "merge-unlink", "merge-toggle", "merge-accept", "merge-deny",
                    "rent", "rent-menu", "rent-set", "rent-remove", "rent-buy", "rent-cancel", "rent-renew", "rent-autorenew",
                    "rent-admin-menu", "tax-menu", "tax-pay", "tax-admin-menu" -> true;
            // Every chunk key counts as player-only through this prefix test, including the bare
            // "chunk" key.
            default -> key.startsWith("chunk");
        };
    }

    /**
     * Passes when the sender has the admin permission or any one permission listed for the key. A
     * key with no listed permissions, such as "help" or "root", always passes, because the empty
     * list short-circuits to true.
     */
    private static boolean authorized(CommandSender sender, String key) {
        if (sender.hasPermission("axoprotectionblock.admin")) {
            return true;
        }

        List<String> permissions = switch (key) {
            case "get" -> List.of("axoprotectionblock.get");
            case "give" -> List.of("axoprotectionblock.give");
            case "blocks", "info", "list" -> List.of("axoprotectionblock.info");
            case "remove" -> List.of("axoprotectionblock.remove");
            case "leave" -> List.of("axoprotectionblock.leave");
            case "members" -> List.of("axoprotectionblock.menu.members");
            case "view" -> List.of("axoprotectionblock.view");
            case "distance" -> List.of("axoprotectionblock.distance");
            case "menu", "homes" -> List.of("axoprotectionblock.menu");
            case "shop" -> List.of("axoprotectionblock.shop.open");
            case "recipes" -> List.of("axoprotectionblock.recipes");
            case "home" -> List.of("axoprotectionblock.home", "axoprotectionblock.menu");
            case "sethome" -> List.of("axoprotectionblock.sethome", "axoprotectionblock.menu");
            case "language" -> List.of("axoprotectionblock.language.change");
            case "reload" -> List.of("axoprotectionblock.reload");
            case "version" -> List.of("axoprotectionblock.admin");
            case "addmember" -> List.of("axoprotectionblock.member.add");
            case "removemember" -> List.of("axoprotectionblock.member.remove");
            case "addowner" -> List.of("axoprotectionblock.owner.add");
            case "removeowner" -> List.of("axoprotectionblock.owner.remove");
            case "kick" -> List.of("axoprotectionblock.kick");
            case "ban", "unban" -> List.of("axoprotectionblock.ban");
            case "hide" -> List.of("axoprotectionblock.hide");
            case "flight" -> List.of("axoprotectionblock.flight");
            case "hologram", "hologram-reload" -> List.of("axoprotectionblock.hologram");
            case "flag", "flags" -> List.of("axoprotectionblock.flag");
            case "guest-flag" -> List.of("axoprotectionblock.guest.flag");
            case "transfer" -> List.of("axoprotectionblock.transfer", "axoprotectionblock.admin.transfer");
            case "logs" -> List.of("axoprotectionblock.logs", "axoprotectionblock.admin.logs");
            case "backup", "backup-restore-all", "backups", "restore", "restore-all", "confirm" -> List.of("axoprotectionblock.admin.backup");
            case "import" -> List.of("axoprotectionblock.admin.import");
            case "admin" -> List.of("axoprotectionblock.menu.admin");
            case "admin-create" -> List.of("axoprotectionblock.admin.create");
            case "admin-lang" -> List.of("axoprotectionblock.admin.language.reload");
            case "admin-shop", "admin-shop-reload" -> List.of("axoprotectionblock.admin.shop.reload");
            case "admin-shop-generate" -> List.of("axoprotectionblock.admin.shop.generate");
            case "admin-shop-open" -> List.of("axoprotectionblock.admin.shop.open");
            case "admin-creator", "admin-creator-menu", "admin-creator-open" ->
                    List.of("axoprotectionblock.admin.creator", "axoprotectionblock.admin.creator.edit");
            case "admin-creator-reload" -> List.of("axoprotectionblock.admin.creator.reload");
            case "admin-creator-delete" -> List.of("axoprotectionblock.admin.creator.delete");
            case "admin-recipes", "admin-recipes-menu", "admin-recipes-open" ->
                    List.of("axoprotectionblock.admin.recipes", "axoprotectionblock.admin.recipes.edit", "axoprotectionblock.admin.recipes.create");
            case "admin-recipes-reload" -> List.of("axoprotectionblock.admin.recipes.reload");
            case "admin-protection", "admin-protection-create" -> List.of("axoprotectionblock.admin.creator", "axoprotectionblock.admin.creator.edit");
            case "admin-cleanup-preview" -> List.of("apb.admin.cleanup.preview");
            case "admin-cleanup-remove" -> List.of("apb.admin.cleanup.remove");
            case "admin-cleanup", "admin-cleanup-help", "admin-cleanup-reload" ->
                    List.of("apb.admin.cleanup.reload", "apb.admin.cleanup.preview", "apb.admin.cleanup.remove");
            case "admin-purge", "admin-purge-start", "admin-purge-stop", "admin-purge-info" -> List.of("axoprotectionblock.purge.admin");
            case "tax", "tax-info" -> List.of("axoprotectionblock.tax.info");
            case "tax-menu" -> List.of("axoprotectionblock.tax.menu");
            case "tax-pay" -> List.of("axoprotectionblock.tax.pay");
            case "tax-admin", "tax-admin-menu", "tax-admin-check", "tax-admin-forgive", "tax-admin-force" ->
                    List.of("axoprotectionblock.tax.admin");
            case "rent", "rent-menu" -> List.of("axoprotectionblock.rent.menu");
            case "rent-set" -> List.of("axoprotectionblock.rent.set");
            case "rent-remove" -> List.of("axoprotectionblock.rent.remove");
            case "rent-info" -> List.of("axoprotectionblock.rent.info");
            case "rent-buy" -> List.of("axoprotectionblock.rent.buy");
            case "rent-cancel" -> List.of("axoprotectionblock.rent.cancel");
            case "rent-renew" -> List.of("axoprotectionblock.rent.renew");
            case "rent-autorenew" -> List.of("axoprotectionblock.rent.autorenew");
            case "rent-admin", "rent-admin-menu", "rent-admin-check", "rent-admin-cancel" -> List.of("axoprotectionblock.rent.admin");
            case "migrate", "migrate-yaml-to-sql", "migrate-protectionstones", "migrate-royale", "migrate-maxprotections" -> List.of("axoprotectionblock.admin");
            default -> List.of();
        };

        // The check uses anyMatch, so for "home" either the home permission or the menu permission
        // is enough.
        return permissions.isEmpty() || permissions.stream().anyMatch(sender::hasPermission);
    }

    /**
     * Maps the lowercased first argument, and for grouped subcommands the second or third, to a
     * canonical key. Missing positions read as "", which selects each group's default branch. Any
     * unrecognized first word becomes "root". This map does not consult config, so only validate
     * applies the shop and distance overrides.
     */
    static String key(String[] args) {
        String subcommand = token(args, 0);
        return switch (subcommand) {
            case "create" -> "admin-create";
            case "home" -> "home";
            case "sethome" -> "sethome";
            case "version", "ver" -> "version";
            // The second word chooses the edit variant; "edit" alone or with an unknown word stays
            // "edit", which valid never accepts.
            case "edit" -> switch (token(args, 1)) {
                case "size", "radius" -> "edit-size";
                case "message", "messages" -> "edit-message";
                case "block", "material" -> "edit-block";
                default -> "edit";
            };
            case "give", "get", "blocks", "info", "list", "remove", "addmember", "removemember", "addguest", "removeguest",
                    "addowner", "removeowner", "kick", "ban", "unban", "hide", "transfer", "logs", "backups", "confirm",
                    "members", "leave", "menu", "shop", "recipes", "homes", "help", "import", "reload", "view", "language" -> subcommand;
            case "recipe" -> "recipes";
            case "flight", "fly" -> "flight";
            case "addcoowner" -> "addowner";
            case "removecoowner" -> "removeowner";

            case "guest" -> switch (token(args, 1)) {
                case "flag", "permission", "perm" -> "guest-flag";
                default -> "guest";
            };
            case "flag" -> "flag";
            case "flags" -> "flags";
            // "holo reload" becomes "hologram-reload"; any other second word, or none, stays
            // "hologram".
            case "hologram", "holo" -> token(args, 1).equals("reload") ? "hologram-reload" : "hologram";
            case "backup" -> token(args, 1).equals("restore") ? "backup-restore-all" : "backup";
            case "restore" -> token(args, 1).equals("all") ? "restore-all" : "restore";
            case "chunk", "chunks" -> switch (token(args, 1)) {
                case "claim" -> "chunk-claim";
                case "add" -> "chunk-add";
                case "confirm", "accept", "comprar", "buy" -> "chunk-confirm";
                case "cancel", "cancelar" -> "chunk-cancel";
                case "calc", "calculate", "price", "precio" -> "chunk-calc";
                case "view", "preview", "bordes", "border", "borders" -> "chunk-view";
                case "block", "base", "bloque", "starter", "inicio" -> "chunk-block";
                case "unclaim", "remove" -> "chunk-remove";
                case "info" -> "chunk-info";
                case "list" -> "chunk-list";
                default -> "chunk";
            };
            case "merge" -> switch (token(args, 1)) {
                case "accept" -> "merge-accept";
                case "deny" -> "merge-deny";
                case "unlink", "separate" -> "merge-unlink";
                case "toggle" -> "merge-toggle";
                default -> "merge";
            };
            case "rent" -> switch (token(args, 1)) {
                // The known action word is appended as-is, so "rent renew" becomes "rent-renew";
                // this relies on the word list matching the keys used in valid and authorized.
                case "menu", "set", "remove", "info", "buy", "cancel", "renew", "autorenew" -> "rent-" + token(args, 1);
                case "admin" -> switch (token(args, 2)) {
                    case "menu", "check", "cancel" -> "rent-admin-" + token(args, 2);
                    default -> "rent-admin";
                };
                default -> "rent";
            };
            case "tax" -> switch (token(args, 1)) {
                case "info", "menu", "pay" -> "tax-" + token(args, 1);
                case "admin" -> switch (token(args, 2)) {
                    case "menu", "check", "forgive", "force" -> "tax-admin-" + token(args, 2);
                    default -> "tax-admin";
                };
                default -> "tax";
            };
            case "distance" -> "distance";
            case "subzone", "subzones" -> "subzone";
            case "admin" -> switch (token(args, 1)) {
                case "create" -> "admin-create";
                case "lang" -> "admin-lang";
                case "shop" -> switch (token(args, 2)) {
                    case "open", "reload", "generate" -> "admin-shop-" + token(args, 2);
                    default -> "admin-shop";
                };
                case "creator" -> switch (token(args, 2)) {
                    case "open", "delete", "reload" -> "admin-creator-" + token(args, 2);
                    // A missing third argument reads as "", so plain "admin creator" opens the
                    // menu key, while an unknown third word gives "admin-creator", which valid
                    // rejects.
                    case "" -> "admin-creator-menu";
                    default -> "admin-creator";
                };
                case "recipes", "recipe" -> switch (token(args, 2)) {
                    case "open", "reload" -> "admin-recipes-" + token(args, 2);
                    case "" -> "admin-recipes-menu";
                    default -> "admin-recipes";
                };
                case "protection" -> token(args, 2).equals("create") ? "admin-protection-create" : "admin-protection";
                case "cleanup" -> switch (token(args, 2)) {
                    case "preview", "remove", "reload", "help" -> "admin-cleanup-" + token(args, 2);
                    default -> "admin-cleanup";
                };
                case "purge" -> switch (token(args, 2)) {
                    case "start", "iniciar" -> "admin-purge-start";
                    case "stop", "detener", "cancelar" -> "admin-purge-stop";
                    case "info", "estado" -> "admin-purge-info";
                    default -> "admin-purge";
                };
                default -> "admin";
            };
            case "migrate" -> switch (token(args, 1)) {
                case "yaml-to-sql" -> "migrate-yaml-to-sql";
                case "protectionstones" -> "migrate-protectionstones";
                case "royaleprotectionblocks", "royale", "rpb" -> "migrate-royale";
                case "maxprotections", "maxp", "mp" -> "migrate-maxprotections";
                default -> "migrate";
            };
            // Unknown subcommands get a "root" key, whose syntax entry is shown since valid has no
            // case for it.
            default -> {
                yield "root";
            }
        };
    }

    /**
     * Out-of-range indexes return "" instead of throwing, so the switches can look ahead freely.
     * Lowercasing with Locale.ROOT keeps matches independent of the server's default locale.
     */
    private static String token(String[] args, int index) {
        return index < args.length ? args[index].toLowerCase(Locale.ROOT) : "";
    }
}
