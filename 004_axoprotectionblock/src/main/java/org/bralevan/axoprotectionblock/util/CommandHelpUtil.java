/*
 * Builds the help output for one command sender. It collects message keys into a list in display
 * order, based on the sender's permissions, whether the sender is a player, and the chunk-claims
 * setting. It then sends each key through the messages manager with a single shop_subcommand
 * placeholder taken from the config. Most entries are gated through has, which also accepts the
 * admin node. Player-only commands are hidden from non-player senders such as the console. The
 * remaining entries use the dedicated check helpers at the bottom or the cleanup checks in
 * PermissionUtil.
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

    /**
     * Keys are appended in a fixed order, so the order of these if blocks is the order the lines
     * appear in chat; a new help entry must be inserted where it should show.
     */
    public static void sendHelp(CommandSender sender, ConfigManager config, MessagesManager messages) {
        // config.shopSubcommand() must not return null here, because Map.of throws
        // NullPointerException on null values; the one-entry map goes with every key sent below.
        Map<String, String> placeholders = Map.of("shop_subcommand", config.shopSubcommand());
        List<String> lines = new ArrayList<>();
        // Computed once and checked first in most conditions, so a non-player sender such as the
        // console sees only the entries that leave this check out.
        boolean player = sender instanceof Player;
        // Added with no condition, so even a sender with no permissions at all receives at least
        // this one line.
        lines.add("help-lines.header");
        // Tests the admin node directly instead of through has, which would give the same result
        // here since has also accepts admin.
        if (sender.hasPermission("axoprotectionblock.admin")) {
            lines.add("help-lines.give");
        }
        // Not gated on player, so the console gets the blocks line; the same info node also
        // unlocks the info and list entries further down, which are player-only.
        if (has(sender, "axoprotectionblock.info")) {
            lines.add("help-lines.blocks");
        }
        if (player && has(sender, "axoprotectionblock.admin.create")) {
            lines.add("help-lines.create");
        }
        if (player && has(sender, "axoprotectionblock.info")) {
            lines.add("help-lines.info");
        }
        if (player && has(sender, "axoprotectionblock.remove")) {
            lines.add("help-lines.remove");
        }
        // Hidden when chunk claims are disabled in the config, even for admins, since the config
        // check comes before the permission check.
        if (player && config.chunkClaimsEnabled() && has(sender, "axoprotectionblock.chunks.use")) {
            lines.add("help-lines.chunk");
        }
        // One edit node unlocks three lines at once: size, message and block.
        if (player && has(sender, "axoprotectionblock.edit")) {
            lines.add("help-lines.edit-size");
            lines.add("help-lines.edit-message");
            lines.add("help-lines.edit-block");
        }
        if (player && has(sender, "axoprotectionblock.member.add")) {
            lines.add("help-lines.addmember");
        }
        if (player && has(sender, "axoprotectionblock.member.remove")) {
            lines.add("help-lines.removemember");
        }
        if (player && has(sender, "axoprotectionblock.guest.flag")) {
            lines.add("help-lines.guest-flag");
        }
        if (player && has(sender, "axoprotectionblock.owner.add")) {
            lines.add("help-lines.addowner");
        }
        if (player && has(sender, "axoprotectionblock.owner.remove")) {
            lines.add("help-lines.removeowner");
        }
        if (player && has(sender, "axoprotectionblock.kick")) {
            lines.add("help-lines.kick");
        }
        if (player && has(sender, "axoprotectionblock.ban")) {
            lines.add("help-lines.ban");
            lines.add("help-lines.unban");
        }
        if (player && has(sender, "axoprotectionblock.hide")) {
            lines.add("help-lines.hide");
        }
        if (player && has(sender, "axoprotectionblock.flight")) {
            lines.add("help-lines.flight");
        }
        if (player && has(sender, "axoprotectionblock.leave")) {
            lines.add("help-lines.leave");
        }
        // Either the player-level or the admin-level transfer node is enough, and admin passes
        // through has as well; the logs and log-filter entries follow the same pattern.
        if (player && (has(sender, "axoprotectionblock.transfer") || has(sender, "axoprotectionblock.admin.transfer"))) {
            lines.add("help-lines.transfer");
        }
        if (player && (has(sender, "axoprotectionblock.logs") || has(sender, "axoprotectionblock.admin.logs"))) {
            lines.add("help-lines.logs");
        }
        if (player && (has(sender, "axoprotectionblock.logs.filter") || has(sender, "axoprotectionblock.admin.logs.filter"))) {
            lines.add("help-lines.logs-filter");
        }
        // Backup, backups, restore and confirm share one node and are not player-gated, so a
        // console sender with that node sees all four.
        if (has(sender, "axoprotectionblock.admin.backup")) {
            lines.add("help-lines.backup");
            lines.add("help-lines.backups");
            lines.add("help-lines.restore");
            lines.add("help-lines.confirm");
        }
        if (player && has(sender, "axoprotectionblock.menu.members")) {
            lines.add("help-lines.members");
        }
        if (player && has(sender, "axoprotectionblock.flag")) {
            lines.add("help-lines.flag");
            lines.add("help-lines.flags-gui");
        }
        if (player && has(sender, "axoprotectionblock.info")) {
            lines.add("help-lines.list");
        }
        if (player && has(sender, "axoprotectionblock.view")) {
            lines.add("help-lines.view");
        }
        if (player && has(sender, "axoprotectionblock.distance")) {
            lines.add("help-lines.distance");
        }
        if (player && has(sender, "axoprotectionblock.menu")) {
            lines.add("help-lines.menu");
            lines.add("help-lines.homes");
        }
        if (player && has(sender, "axoprotectionblock.shop.open")) {
            lines.add("help-lines.shop");
        }
        if (player && has(sender, "axoprotectionblock.recipes")) {
            lines.add("help-lines.recipes");
        }
        if (player && has(sender, "axoprotectionblock.language.change")) {
            lines.add("help-lines.language");
        }
        // Unlike entries routed through has, the admin menu line is granted by menu.admin alone or
        // by admin.
        if (player && canOpenAdminMenu(sender)) {
            lines.add("help-lines.admin");
        }
        if (has(sender, "axoprotectionblock.admin.language.reload")) {
            lines.add("help-lines.admin-lang-reload");
        }
        if (has(sender, "axoprotectionblock.admin.shop.reload")) {
            lines.add("help-lines.admin-shop-reload");
        }
        if (has(sender, "axoprotectionblock.admin.shop.generate")) {
            lines.add("help-lines.admin-shop-generate");
        }
        if (has(sender, "axoprotectionblock.admin.shop.open")) {
            lines.add("help-lines.admin-shop-open");
        }
        // Any one of the creator nodes, or admin, lists the creator browser, while the open and
        // create lines below need creator or creator.edit specifically.
        if (player && canOpenCreatorBrowser(sender)) {
            lines.add("help-lines.admin-creator");
        }
        if (has(sender, "axoprotectionblock.admin.creator.reload")) {
            lines.add("help-lines.admin-creator-reload");
        }
        if (player && (has(sender, "axoprotectionblock.admin.creator") || has(sender, "axoprotectionblock.admin.creator.edit"))) {
            lines.add("help-lines.admin-creator-open");
            lines.add("help-lines.admin-protection-create");
        }
        if (player && has(sender, "axoprotectionblock.admin.creator.delete")) {
            lines.add("help-lines.admin-creator-delete");
        }
        if (player && canOpenRecipeBrowser(sender)) {
            lines.add("help-lines.admin-recipes");
        }
        if (has(sender, "axoprotectionblock.admin.recipes.reload")) {
            lines.add("help-lines.admin-recipes-reload");
        }
        // These three entries use the PermissionUtil checks rather than has and are not
        // player-gated, so who sees them depends on how those checks are defined.
        if (PermissionUtil.hasCleanupPreview(sender)) {
            lines.add("help-lines.admin-cleanup-preview");
        }
        if (PermissionUtil.hasCleanupRemove(sender)) {
            lines.add("help-lines.admin-cleanup-remove");
        }
        if (PermissionUtil.hasCleanupReload(sender)) {
            lines.add("help-lines.admin-cleanup-reload");
        }
        // The three migration lines, and the version line further down, have no narrower node and
        // need admin itself.
        if (has(sender, "axoprotectionblock.admin")) {
            lines.add("help-lines.migrate-yaml-to-sql");
            lines.add("help-lines.migrate-protectionstones");
            lines.add("help-lines.migrate-royale");
        }
        if (player && canSetHome(sender)) {
            lines.add("help-lines.sethome");
        }
        if (player && canUseHome(sender)) {
            lines.add("help-lines.home");
        }
        if (has(sender, "axoprotectionblock.admin")) {
            lines.add("help-lines.version");
        }
        if (has(sender, "axoprotectionblock.reload")) {
            lines.add("help-lines.reload");
        }
        // Each key is sent separately, in list order, with the same placeholder map.
        for (String line : lines) {
            messages.send(sender, line, placeholders);
        }
    }

    /**
     * Every node tested here is also satisfied by axoprotectionblock.admin; for example, a sender
     * holding only admin passes has(sender, "axoprotectionblock.kick") and so sees every entry
     * gated this way.
     */
    private static boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }

    private static boolean canOpenAdminMenu(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.menu.admin");
    }

    /**
     * Granted by admin or by any of the four creator nodes; for example, a sender with only
     * creator.reload still gets the creator browser line.
     */
    private static boolean canOpenCreatorBrowser(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.creator")
                || sender.hasPermission("axoprotectionblock.admin.creator.edit")
                || sender.hasPermission("axoprotectionblock.admin.creator.delete")
                || sender.hasPermission("axoprotectionblock.admin.creator.reload");
    }

    /**
     * Granted by admin or by any of the five recipe nodes, so holding only recipes.delete is
     * enough to list the recipe browser.
     */
    private static boolean canOpenRecipeBrowser(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes")
                || sender.hasPermission("axoprotectionblock.admin.recipes.create")
                || sender.hasPermission("axoprotectionblock.admin.recipes.edit")
                || sender.hasPermission("axoprotectionblock.admin.recipes.delete")
                || sender.hasPermission("axoprotectionblock.admin.recipes.reload");
    }

    /**
     * Gives the same result as has with the sethome node, as does canUseHome with the home node.
     */
    private static boolean canSetHome(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.sethome") || sender.hasPermission("axoprotectionblock.admin");
    }

    private static boolean canUseHome(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.home") || sender.hasPermission("axoprotectionblock.admin");
    }
}
