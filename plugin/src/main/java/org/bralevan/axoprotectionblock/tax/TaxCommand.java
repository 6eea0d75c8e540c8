/*
 * Dispatches a tax command whose second argument selects menu, info, pay or admin, with admin
 * actions receiving the arguments after it as a shifted array. Each branch checks that the sender
 * holds its own permission or the plugin-wide admin permission and sends a configured message key
 * on failure. Otherwise it hands off to the tax manager or the system menu manager. Player-only
 * actions resolve the sender through requirePlayer, which reports the failure itself.
 */
package org.bralevan.axoprotectionblock.tax;

import java.util.Arrays;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.systems.SystemMenuManager;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TaxCommand {
    private final MessagesManager messagesManager;
    private final TaxManager taxManager;
    private final SystemMenuManager systemMenuManager;

    public TaxCommand(MessagesManager messagesManager, TaxManager taxManager, SystemMenuManager systemMenuManager) {
        this.messagesManager = messagesManager;
        this.taxManager = taxManager;
        this.systemMenuManager = systemMenuManager;
    }

    /**
     * args[0] is never read here. With fewer than two arguments the command falls back to info, so
     * a bare tax command shows info with no identifier.
     */
    public void handle(CommandSender sender, String[] args) {
        if (args.length < 2) {
            handleInfo(sender, args);
            return;
        }

        switch (args[1].toLowerCase()) {
            case "menu" -> handleMenu(sender);
            case "info" -> handleInfo(sender, args);
            case "pay" -> handlePay(sender, args);
            // copyOfRange drops the first two entries so the admin action sits at index 0. For {x,
            // "admin", "check", "Bob"} handleAdmin receives {"check", "Bob"}, and with exactly two
            // arguments it receives an empty array.
            case "admin" -> handleAdmin(sender, Arrays.copyOfRange(args, 2, args.length));
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    private void handleMenu(CommandSender sender) {
        // The player check runs before the permission check, so a console sender gets only-player
        // rather than no-permission.
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.tax.menu")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        systemMenuManager.openTaxMenu(player, 0);
    }

    private void handleInfo(CommandSender sender, String[] args) {
        if (!has(sender, "axoprotectionblock.tax.info")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // A missing third argument is passed on as an empty identifier, and sendInfo decides what
        // that means.
        String identifier = args.length >= 3 ? args[2] : "";
        taxManager.sendInfo(sender, identifier);
    }

    private void handlePay(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.tax.pay")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // Paying needs a third argument, which is handed to pay unchanged.
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        taxManager.pay(player, args[2]);
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        if (!has(sender, "axoprotectionblock.tax.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // The admin permission is checked before the argument count, so an unauthorised sender
        // never learns the usage is wrong.
        if (args.length == 0) {
            messagesManager.send(sender, "invalid-command");
            return;
        }

        switch (args[0].toLowerCase()) {
            case "menu" -> {
                // The admin menu needs no permission beyond the admin one checked above, and a
                // non-player only gets the only-player message.
                Player player = requirePlayer(sender);
                if (player != null) {
                    systemMenuManager.openAdminMenu(player, 0);
                }
            }
            case "check" -> {
                if (args.length < 2) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                taxManager.sendAdminCheck(sender, args[1]);
            }
            case "forgive" -> {
                // forgive and force both need two values after the action name, args[1] and
                // args[2], whose meaning is left to TaxManager.
                if (args.length < 3) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                taxManager.forgive(sender, args[1], args[2]);
            }
            case "force" -> {
                if (args.length < 3) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                taxManager.force(sender, args[1], args[2]);
            }
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Sends only-player before returning null, so callers just return on null without sending
     * anything further.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messagesManager.send(sender, "only-player");
        return null;
    }

    /**
     * Holding axoprotectionblock.admin passes every permission check in this class.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }
}
