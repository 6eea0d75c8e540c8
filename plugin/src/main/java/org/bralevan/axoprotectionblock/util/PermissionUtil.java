/*
 * Holds the plugin's permission node strings and the checks built on them. Simple checks call
 * hasPermission on a Player or CommandSender, and holding the admin node also passes the bypass
 * and cleanup checks. Limit lookups scan a player's effective permissions for nodes made of a
 * prefix plus a number. They return -1 for an unlimited grant, the highest positive number
 * otherwise, or empty when none applies. The global, chunk and per-block limit methods all feed
 * one private scan with different prefixes, and the per-block variant merges the results for a
 * block id and its alias.
 */
package org.bralevan.axoprotectionblock.util;

import java.util.Locale;
import java.util.OptionalInt;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Only static constants and stateless helpers; nothing is cached, so each call reads the sender's
 * current permissions.
 */
public final class PermissionUtil {
    public static final String ADMIN = "axoprotectionblock.admin";
    public static final String ADMIN_CREATE = "axoprotectionblock.admin.create";
    public static final String PLAYER = "axoprotectionblock.player";
    public static final String BYPASS = "axoprotectionblock.bypass";
    public static final String CREATE = "axoprotectionblock.create";
    public static final String REMOVE = "axoprotectionblock.remove";
    public static final String MEMBER_ADD = "axoprotectionblock.member.add";
    public static final String MEMBER_REMOVE = "axoprotectionblock.member.remove";
    public static final String MEMBER_PERMISSIONS = "axoprotectionblock.members.permissions";
    public static final String GUEST_ADD = "axoprotectionblock.guest.add";
    public static final String GUEST_REMOVE = "axoprotectionblock.guest.remove";
    public static final String GUEST_FLAG = "axoprotectionblock.guest.flag";
    public static final String OWNER_ADD = "axoprotectionblock.owner.add";
    public static final String OWNER_REMOVE = "axoprotectionblock.owner.remove";
    public static final String KICK = "axoprotectionblock.kick";
    public static final String BAN = "axoprotectionblock.ban";
    public static final String HIDE = "axoprotectionblock.hide";
    public static final String FLIGHT = "axoprotectionblock.flight";
    public static final String LEAVE = "axoprotectionblock.leave";
    public static final String FLAG = "axoprotectionblock.flag";
    public static final String RELOAD = "axoprotectionblock.reload";
    public static final String GIVE = "axoprotectionblock.give";
    public static final String INFO = "axoprotectionblock.info";
    public static final String VIEW = "axoprotectionblock.view";
    public static final String DISTANCE = "axoprotectionblock.distance";
    public static final String MENU = "axoprotectionblock.menu";
    public static final String MENU_USE = "axoprotectionblock.menu.use";
    public static final String MENU_MEMBERS = "axoprotectionblock.menu.members";
    public static final String MENU_ADMIN = "axoprotectionblock.menu.admin";
    public static final String TAX_MENU = "axoprotectionblock.tax.menu";
    public static final String TAX_INFO = "axoprotectionblock.tax.info";
    public static final String TAX_PAY = "axoprotectionblock.tax.pay";
    public static final String TAX_ADMIN = "axoprotectionblock.tax.admin";
    public static final String RENT_MENU = "axoprotectionblock.rent.menu";
    public static final String RENT_SET = "axoprotectionblock.rent.set";
    public static final String RENT_REMOVE = "axoprotectionblock.rent.remove";
    public static final String RENT_INFO = "axoprotectionblock.rent.info";
    public static final String RENT_BUY = "axoprotectionblock.rent.buy";
    public static final String RENT_CANCEL = "axoprotectionblock.rent.cancel";
    public static final String RENT_RENEW = "axoprotectionblock.rent.renew";
    public static final String RENT_AUTORENEW = "axoprotectionblock.rent.autorenew";
    public static final String RENT_ADMIN = "axoprotectionblock.rent.admin";
    public static final String RECIPES = "axoprotectionblock.recipes";
    public static final String SHOP_OPEN = "axoprotectionblock.shop.open";
    public static final String REFUND = "axoprotectionblock.refund";
    public static final String REFUND_BYPASS = "axoprotectionblock.refund.bypass";
    public static final String ADMIN_SHOP_RELOAD = "axoprotectionblock.admin.shop.reload";
    public static final String ADMIN_SHOP_GENERATE = "axoprotectionblock.admin.shop.generate";
    public static final String ADMIN_SHOP_OPEN = "axoprotectionblock.admin.shop.open";
    public static final String LANGUAGE_CHANGE = "axoprotectionblock.language.change";
    public static final String ADMIN_LANGUAGE_RELOAD = "axoprotectionblock.admin.language.reload";
    public static final String ADMIN_CREATOR = "axoprotectionblock.admin.creator";
    public static final String ADMIN_CREATOR_EDIT = "axoprotectionblock.admin.creator.edit";
    public static final String ADMIN_CREATOR_DELETE = "axoprotectionblock.admin.creator.delete";
    public static final String ADMIN_CREATOR_RELOAD = "axoprotectionblock.admin.creator.reload";
    public static final String ADMIN_RECIPES = "axoprotectionblock.admin.recipes";
    public static final String ADMIN_RECIPES_CREATE = "axoprotectionblock.admin.recipes.create";
    public static final String ADMIN_RECIPES_EDIT = "axoprotectionblock.admin.recipes.edit";
    public static final String ADMIN_RECIPES_DELETE = "axoprotectionblock.admin.recipes.delete";
    public static final String ADMIN_RECIPES_RELOAD = "axoprotectionblock.admin.recipes.reload";
    public static final String UPDATE_NOTIFY = "axoprotectionblock.update.notify";
    // Permisos de home
    public static final String HOME = "axoprotectionblock.home";
    public static final String SETHOME = "axoprotectionblock.sethome";
    public static final String HOME_OTHERS = "axoprotectionblock.home.others";
    public static final String RENAME = "axoprotectionblock.rename";
    public static final String EDIT = "axoprotectionblock.edit";
    public static final String TRANSFER = "axoprotectionblock.transfer";
    public static final String ADMIN_TRANSFER = "axoprotectionblock.admin.transfer";
    public static final String LOGS = "axoprotectionblock.logs";
    public static final String ADMIN_LOGS = "axoprotectionblock.admin.logs";
    public static final String LOGS_FILTER = "axoprotectionblock.logs.filter";
    public static final String ADMIN_LOGS_FILTER = "axoprotectionblock.admin.logs.filter";
    public static final String ADMIN_ROLLBACK = "axoprotectionblock.admin.rollback";
    public static final String ADMIN_BACKUP = "axoprotectionblock.admin.backup";
    public static final String ADMIN_FLAG = "axoprotectionblock.admin.flag";
    /**
     * These three cleanup nodes use the shorter apb prefix, so a node spelled under
     * axoprotectionblock.admin.cleanup does not match them; the hasCleanup checks also accept
     * ADMIN.
     */
    public static final String CLEANUP_PREVIEW = "apb.admin.cleanup.preview";
    public static final String CLEANUP_REMOVE = "apb.admin.cleanup.remove";
    public static final String CLEANUP_RELOAD = "apb.admin.cleanup.reload";
    /**
     * The global limit uses this prefix plus a number, e.g. axoprotectionblock.limit.5. The
     * per-block limits use this prefix plus a block key, a dot, then a number.
     */
    public static final String LIMIT_PREFIX = "axoprotectionblock.limit.";
    public static final String LIMIT_UNLIMITED = LIMIT_PREFIX + "unlimited";
    public static final String CHUNKS_USE = "axoprotectionblock.chunks.use";
    /**
     * Chunk limits follow the same shape: axoprotectionblock.chunks.limit.8 yields 8, and the
     * unlimited node yields -1.
     */
    public static final String CHUNKS_LIMIT_PREFIX = "axoprotectionblock.chunks.limit.";
    public static final String CHUNKS_LIMIT_UNLIMITED = CHUNKS_LIMIT_PREFIX + "unlimited";

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private PermissionUtil() {
    }

    public static boolean hasAdmin(Player player) {
        return player.hasPermission(ADMIN);
    }

    /**
     * Admin implies bypass, so callers need only this one check for either node.
     */
    public static boolean hasBypass(Player player) {
        return player.hasPermission(BYPASS) || hasAdmin(player);
    }

    /**
     * Each cleanup check passes for ADMIN or for its own apb node; none of the three implies
     * another.
     */
    public static boolean hasCleanupPreview(CommandSender sender) {
        return sender.hasPermission(ADMIN) || sender.hasPermission(CLEANUP_PREVIEW);
    }

    public static boolean hasCleanupRemove(CommandSender sender) {
        return sender.hasPermission(ADMIN) || sender.hasPermission(CLEANUP_REMOVE);
    }

    public static boolean hasCleanupReload(CommandSender sender) {
        return sender.hasPermission(ADMIN) || sender.hasPermission(CLEANUP_RELOAD);
    }


    /**
     * True if the sender holds any one of the admin-area nodes below, and evaluation stops at the
     * first match. It takes any CommandSender, so non-player senders are checked the same way as
     * players.
     */
    public static boolean canAccessAdmin(org.bukkit.command.CommandSender sender) {
        return sender.hasPermission(ADMIN)
            || sender.hasPermission(MENU_ADMIN)
            || sender.hasPermission(TAX_ADMIN)
            || sender.hasPermission(RENT_ADMIN)
            || sender.hasPermission(ADMIN_CREATE)
            || sender.hasPermission(ADMIN_SHOP_RELOAD)
            || sender.hasPermission(ADMIN_SHOP_GENERATE)
            || sender.hasPermission(ADMIN_SHOP_OPEN)
            || sender.hasPermission(ADMIN_LANGUAGE_RELOAD)
            || sender.hasPermission(ADMIN_CREATOR)
            || sender.hasPermission(ADMIN_CREATOR_EDIT)
            || sender.hasPermission(ADMIN_CREATOR_DELETE)
            || sender.hasPermission(ADMIN_CREATOR_RELOAD)
            || sender.hasPermission(ADMIN_RECIPES)
            || sender.hasPermission(ADMIN_RECIPES_CREATE)
            || sender.hasPermission(ADMIN_RECIPES_EDIT)
            || sender.hasPermission(ADMIN_RECIPES_DELETE)
            || sender.hasPermission(ADMIN_RECIPES_RELOAD)
            || sender.hasPermission(ADMIN_BACKUP)
            || hasCleanupPreview(sender)
            || hasCleanupRemove(sender)
            || hasCleanupReload(sender);
    }

    /**
     * Global protection limit: -1 when the unlimited node is held, otherwise the highest positive
     * number among axoprotectionblock.limit.N grants, or empty. Per-block nodes such as
     * axoprotectionblock.limit.stone.3 leave a non-numeric suffix and are ignored here.
     */
    public static OptionalInt highestNumericLimit(Player player) {
        return highestNumericLimit(player, LIMIT_PREFIX, LIMIT_UNLIMITED);
    }

    /**
     * Same lookup against the chunk limit nodes; the result carries the same -1, positive or empty
     * meaning.
     */
    public static OptionalInt highestChunkLimit(Player player) {
        return highestNumericLimit(player, CHUNKS_LIMIT_PREFIX, CHUNKS_LIMIT_UNLIMITED);
    }

    // Límite por tipo de bloque: axoprotectionblock.limit.<id o alias>.<número> o .unlimited (-1).
    public static OptionalInt highestBlockLimit(Player player, String blockId, String blockAlias) {
        // Stays empty until a key yields a limit; -1 means unlimited and overrides any number.
        OptionalInt highest = OptionalInt.empty();
        // Both the id and the alias are tried; a null or blank one is skipped, and if both are
        // absent the result stays empty.
        for (String key : new String[] {blockId, blockAlias}) {
            if (key == null || key.isBlank()) {
                continue;
            }
            // The key is trimmed and lowercased to match the lowercased permission text, e.g. id "
            // Diamond_Block " gives prefix axoprotectionblock.limit.diamond_block.
            String prefix = LIMIT_PREFIX + key.trim().toLowerCase(Locale.ROOT) + ".";
            OptionalInt limit = highestNumericLimit(player, prefix, prefix + "unlimited");
            // A -1 result always replaces the current value. A number replaces it only when
            // nothing is held yet, or when the current value is not -1 and is smaller. So id 5 and
            // alias 8 give 8, while an unlimited id and alias 8 stay -1.
            if (limit.isPresent() && (limit.getAsInt() == -1 || highest.isEmpty() || highest.getAsInt() != -1 && limit.getAsInt() > highest.getAsInt())) {
                highest = limit;
            }
        }
        return highest;
    }

    /**
     * Returns -1 for unlimited, the largest positive numeric suffix found under the prefix, or
     * empty.
     */
    private static OptionalInt highestNumericLimit(Player player, String prefix, String unlimitedPermission) {
        // The unlimited check comes first so it wins over any numeric grant the player also holds.
        if (player.hasPermission(unlimitedPermission)) {
            return OptionalInt.of(-1);
        }

        int highest = -1;
        for (PermissionAttachmentInfo permissionInfo : player.getEffectivePermissions()) {
            // Permissions explicitly set to false are ignored, so a negated node does not raise
            // the limit.
            if (!permissionInfo.getValue()) {
                continue;
            }
            // Lowercasing lets mixed-case node names match the lowercase prefixes.
            String permission = permissionInfo.getPermission().toLowerCase(Locale.ROOT);
            if (!permission.startsWith(prefix)) {
                continue;
            }
            // Whatever follows the prefix must be a bare integer; for prefix
            // axoprotectionblock.limit., node axoprotectionblock.limit.12 gives "12".
            String rawValue = permission.substring(prefix.length());
            try {
                // parseInt also throws for values beyond int range, so such nodes are skipped too;
                // negative values never exceed the starting -1.
                int value = Integer.parseInt(rawValue);
                if (value > highest) {
                    highest = value;
                }
            } catch (NumberFormatException ignored) {
                // Non-numeric suffixes such as "unlimited" are skipped.
            }
        }
        // Zero counts as no limit: a player holding only limit.0 gets empty, while limit.3 and
        // limit.10 together give 10.
        return highest > 0 ? OptionalInt.of(highest) : OptionalInt.empty();
    }
}
