/*
 * Builds the help listing for a command sender. It collects message keys in a fixed order, chosen
 * by the sender's permissions, whether the sender is a player and a few config switches, then
 * sends each key through MessagesManager. The order in which keys are added is the order the lines
 * appear. Most lines also require a Player sender, so the console sees only the header plus the
 * import, give, info, backup, reload and maintenance lines its permissions allow. The admin
 * permission works as a wildcard through has and the can-helpers, but several checks call
 * hasPermission directly.
 */
package org.bralevan.axoprotectionblock.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandHelpUtil {
    private CommandHelpUtil() {
    }

    // Renderiza la ayuda filtrando lineas por permisos concretos para no anunciar comandos inaccesibles.
    public static void sendHelp(CommandSender sender, ConfigManager configManager, MessagesManager messagesManager) {
        // Every help line gets the same placeholder map, which carries the configured shop
        // subcommand name so the shop line matches whatever that subcommand is named.
        Map<String, String> placeholders = Map.of("shop_subcommand", configManager.shopSubcommand());
        List<String> keys = new ArrayList<>();
        // Lines gated on this flag are hidden from the console and any other sender that is not a
        // Player.
        boolean playerOnly = sender instanceof Player;
        // The header is always added first, so a sender with no matching permissions still gets a
        // header with nothing under it.
        keys.add("help-lines.header");
        // The import line is also shown to non-players, and it is hidden whenever the subcommand
        // is disabled in config, even for admins.
        if (has(sender, "axoprotectionblock.admin.import") && !configManager.isSubcommandDisabled("import")) {
            keys.add("help-lines.import");
        }
        // Only the admin permission itself shows the give line, and the console with that
        // permission sees it as well.
        if (sender.hasPermission("axoprotectionblock.admin")) keys.add("help-lines.give");
        if (playerOnly && has(sender, "axoprotectionblock.get")) keys.add("help-lines.get");
        if (has(sender, "axoprotectionblock.info")) keys.add("help-lines.blocks");
        if (playerOnly && has(sender, "axoprotectionblock.admin.create")) keys.add("help-lines.create");
        if (playerOnly && has(sender, "axoprotectionblock.info")) keys.add("help-lines.info");
        if (playerOnly && has(sender, "axoprotectionblock.remove")) keys.add("help-lines.remove");
        // The chunk line needs both the chunk-claims config switch and the chunk permission, so
        // turning the feature off hides it even from admins.
        if (playerOnly && configManager.chunkClaimsEnabled()
                && has(sender, "axoprotectionblock.chunks.use")) {
            keys.add("help-lines.chunk");
        }
        // One edit permission shows three separate lines covering size, message and block.
        if (playerOnly && has(sender, "axoprotectionblock.edit")) {
            keys.add("help-lines.edit-size");
            keys.add("help-lines.edit-message");
            keys.add("help-lines.edit-block");
        }
        if (playerOnly && has(sender, "axoprotectionblock.member.add")) keys.add("help-lines.addmember");
        if (playerOnly && has(sender, "axoprotectionblock.member.remove")) keys.add("help-lines.removemember");
        if (playerOnly && has(sender, "axoprotectionblock.guest.flag")) keys.add("help-lines.guest-flag");
        if (playerOnly && has(sender, "axoprotectionblock.owner.add")) keys.add("help-lines.addowner");
        if (playerOnly && has(sender, "axoprotectionblock.owner.remove")) keys.add("help-lines.removeowner");
        if (playerOnly && has(sender, "axoprotectionblock.kick")) keys.add("help-lines.kick");
        // One permission shows both ban and unban.
        if (playerOnly && has(sender, "axoprotectionblock.ban")) {
            keys.add("help-lines.ban");
            keys.add("help-lines.unban");
        }
        if (playerOnly && has(sender, "axoprotectionblock.hide")) keys.add("help-lines.hide");
        if (playerOnly && has(sender, "axoprotectionblock.flight")) keys.add("help-lines.flight");
        if (playerOnly && has(sender, "axoprotectionblock.leave")) keys.add("help-lines.leave");
        // Either the player-level or the admin-level transfer permission is enough, and the logs
        // and logs-filter checks below follow the same pattern.
        if (playerOnly && (has(sender, "axoprotectionblock.transfer") || has(sender, "axoprotectionblock.admin.transfer"))) {
            keys.add("help-lines.transfer");
        }
        if (playerOnly && (has(sender, "axoprotectionblock.logs") || has(sender, "axoprotectionblock.admin.logs"))) {
            keys.add("help-lines.logs");
        }
        if (playerOnly && (has(sender, "axoprotectionblock.logs.filter") || has(sender, "axoprotectionblock.admin.logs.filter"))) {
            keys.add("help-lines.logs-filter");
        }
        // The backup group is not limited to players, so the console can see backup, backups,
        // restore and confirm.
        if (has(sender, "axoprotectionblock.admin.backup")) {
            keys.add("help-lines.backup");
            keys.add("help-lines.backups");
            keys.add("help-lines.restore");
            keys.add("help-lines.confirm");
        }
        if (playerOnly && has(sender, "axoprotectionblock.menu.members")) keys.add("help-lines.members");
        if (playerOnly && has(sender, "axoprotectionblock.flag")) {
            keys.add("help-lines.flag");
            keys.add("help-lines.flags-gui");
        }
        if (playerOnly && has(sender, "axoprotectionblock.info")) keys.add("help-lines.list");
        if (playerOnly && has(sender, "axoprotectionblock.view")) keys.add("help-lines.view");
        if (playerOnly && has(sender, "axoprotectionblock.distance")) keys.add("help-lines.distance");
        // The menu permission shows both the menu and homes lines.
        if (playerOnly && has(sender, "axoprotectionblock.menu")) {
            keys.add("help-lines.menu");
            keys.add("help-lines.homes");
        }
        if (playerOnly && has(sender, "axoprotectionblock.shop.open")) keys.add("help-lines.shop");
        if (playerOnly && has(sender, "axoprotectionblock.recipes")) keys.add("help-lines.recipes");
        if (playerOnly && has(sender, "axoprotectionblock.language.change")) keys.add("help-lines.language");
        if (playerOnly && canOpenAdminMenu(sender)) keys.add("help-lines.admin");
        // These reload, generate and open lines for admins are not limited to players.
        if (has(sender, "axoprotectionblock.admin.language.reload")) keys.add("help-lines.admin-lang-reload");
        if (has(sender, "axoprotectionblock.admin.shop.reload")) keys.add("help-lines.admin-shop-reload");
        if (has(sender, "axoprotectionblock.admin.shop.generate")) keys.add("help-lines.admin-shop-generate");
        if (has(sender, "axoprotectionblock.admin.shop.open")) keys.add("help-lines.admin-shop-open");
        // Any single creator sub-permission shows the creator browser line, but the open and
        // create lines below need creator or creator.edit. A sender with only creator.delete
        // therefore sees the browser line and the delete line, but not those two.
        if (playerOnly && canOpenCreatorBrowser(sender)) keys.add("help-lines.admin-creator");
        if (has(sender, "axoprotectionblock.admin.creator.reload")) keys.add("help-lines.admin-creator-reload");
        if (playerOnly && (has(sender, "axoprotectionblock.admin.creator") || has(sender, "axoprotectionblock.admin.creator.edit"))) {
            keys.add("help-lines.admin-creator-open");
            keys.add("help-lines.admin-protection-create");
        }
        if (playerOnly && has(sender, "axoprotectionblock.admin.creator.delete")) keys.add("help-lines.admin-creator-delete");
        if (playerOnly && canOpenRecipeBrowser(sender)) keys.add("help-lines.admin-recipes");
        if (has(sender, "axoprotectionblock.admin.recipes.reload")) keys.add("help-lines.admin-recipes-reload");
        // The cleanup lines rely on PermissionUtil's checks rather than has.
        if (PermissionUtil.hasCleanupPreview(sender)) keys.add("help-lines.admin-cleanup-preview");
        if (PermissionUtil.hasCleanupRemove(sender)) keys.add("help-lines.admin-cleanup-remove");
        if (PermissionUtil.hasCleanupReload(sender)) keys.add("help-lines.admin-cleanup-reload");
        // The three migration lines need the admin permission itself, since has also passes for
        // admin.
        if (has(sender, "axoprotectionblock.admin")) {
            keys.add("help-lines.migrate-yaml-to-sql");
            keys.add("help-lines.migrate-protectionstones");
            keys.add("help-lines.migrate-royale");
        }
        if (playerOnly && canSetHome(sender)) keys.add("help-lines.sethome");
        if (playerOnly && canUseHome(sender)) keys.add("help-lines.home");
        if (has(sender, "axoprotectionblock.admin")) keys.add("help-lines.version");
        if (has(sender, "axoprotectionblock.reload")) keys.add("help-lines.reload");

        // Each key produces one send call, in the order the keys were added.
        for (String key : keys) {
            messagesManager.send(sender, key, placeholders);
        }
    }

    /**
     * Passes when the sender has either the exact node or the admin node; a sender holding only
     * axoprotectionblock.admin passes every has check.
     */
    private static boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }

    private static boolean canOpenAdminMenu(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.menu.admin");
    }

    /**
     * True when the sender holds admin or any of the four creator permissions.
     */
    private static boolean canOpenCreatorBrowser(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.creator")
                || sender.hasPermission("axoprotectionblock.admin.creator.edit")
                || sender.hasPermission("axoprotectionblock.admin.creator.delete")
                || sender.hasPermission("axoprotectionblock.admin.creator.reload");
    }

    /**
     * True when the sender holds admin or any of the six recipe permissions.
     */
    private static boolean canOpenRecipeBrowser(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes")
                || sender.hasPermission("axoprotectionblock.admin.recipes.create")
                || sender.hasPermission("axoprotectionblock.admin.recipes.edit")
                || sender.hasPermission("axoprotectionblock.admin.recipes.delete")
                || sender.hasPermission("axoprotectionblock.admin.recipes.reload");
    }

    private static boolean canSetHome(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.sethome")
                || sender.hasPermission("axoprotectionblock.admin");
    }

    private static boolean canUseHome(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.home")
                || sender.hasPermission("axoprotectionblock.admin");
    }
}
