/*
 * Routes the rent subcommands to RentManager and SystemMenuManager after checking sender type,
 * permission and argument count, in that order for most actions. handle picks the action from
 * args[1], each handler validates and forwards the remaining arguments, and messagesManager
 * reports each rejection by message key. The admin branch drops the first two arguments and
 * dispatches again on what is left. Handlers return on the first failed check, so no manager call
 * happens unless all checks pass.
 */
package org.bralevan.axoprotectionblock.rent;

import java.util.Arrays;
import java.util.Optional;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.systems.SystemMenuManager;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RentCommand {

    private final MessagesManager messagesManager;
    private final RentManager rentManager;
    private final SystemMenuManager systemMenuManager;

    public RentCommand(MessagesManager messagesManager, RentManager rentManager, SystemMenuManager systemMenuManager) {
        this.messagesManager = messagesManager;
        this.rentManager = rentManager;
        this.systemMenuManager = systemMenuManager;
    }

    /**
     * args[0] is not read here. args[1] chooses the action case-insensitively, and with fewer than
     * two arguments the menu opens, so a bare invocation behaves like "menu". Unknown actions get
     * invalid-command.
     */
    public void handle(CommandSender sender, String[] args) {
        if (args.length < 2) {
            handleMenu(sender);
            return;
        }

        switch (args[1].toLowerCase()) {
            case "menu" -> handleMenu(sender);
            case "set" -> handleSet(sender, args);
            case "remove" -> handleRemove(sender, args);
            case "info" -> handleInfo(sender, args);
            case "buy" -> handleBuy(sender, args);
            case "cancel" -> handleCancel(sender, args);
            case "renew" -> handleRenew(sender, args);
            case "autorenew" -> handleAutoRenew(sender, args);
            // Admin handlers see only the arguments after the action, so "x admin cancel A B"
            // reaches handleAdmin as ["cancel", "A", "B"]. When nothing follows "admin", the copy
            // is empty and handleAdmin reports invalid-command after its permission check.
            case "admin" -> handleAdmin(sender, Arrays.copyOfRange(args, 2, args.length));
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    private void handleMenu(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.menu")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        systemMenuManager.openRentMenu(player, 0);
    }

    private void handleSet(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.set")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // Expects args[2] as the listing target, args[3] as the price and args[4] as the duration,
        // so at least five arguments are needed.
        if (args.length < 5) {
            messagesManager.send(sender, "invalid-command");
            return;
        }

        Optional<Double> price = parseDouble(args[3]);
        Optional<Long> duration = RentManager.parseDuration(args[4]);
        // If either value fails to parse, one invalid-value message is sent without saying which
        // one failed.
        if (price.isEmpty() || duration.isEmpty()) {
            messagesManager.send(sender, "invalid-value");
            return;
        }
        rentManager.setListing(player, args[2], price.get(), duration.get());
    }

    private void handleRemove(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.remove")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.removeListing(player, args[2]);
    }

    /**
     * Info needs no player, so the console can query a listing too; only permission and argument
     * count are checked.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        if (!has(sender, "axoprotectionblock.rent.info")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.sendInfo(sender, args[2]);
    }

    private void handleBuy(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.buy")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.buy(player, args[2]);
    }

    private void handleCancel(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.cancel")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.cancel(player, args[2]);
    }

    private void handleRenew(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.renew")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        if (args.length < 3) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.renew(player, args[2]);
    }

    private void handleAutoRenew(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (!has(sender, "axoprotectionblock.rent.autorenew")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // Needs args[3] for the on/off word. Any word that parseBoolean does not recognise turns
        // auto-renew off rather than being rejected.
        if (args.length < 4) {
            messagesManager.send(sender, "invalid-command");
            return;
        }
        rentManager.setAutoRenew(player, args[2], parseBoolean(args[3]));
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        if (!has(sender, "axoprotectionblock.rent.admin")) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        // Checked after the permission, so a sender without it sees no-permission even when no
        // arguments are given.
        if (args.length == 0) {
            messagesManager.send(sender, "invalid-command");
            return;
        }

        switch (args[0].toLowerCase()) {
            // The admin menu needs a player but no permission beyond the admin node checked above.
            case "menu" -> {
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
                rentManager.sendAdminCheck(sender, args[1]);
            }
            case "cancel" -> {
                if (args.length < 3) {
                    messagesManager.send(sender, "invalid-command");
                    return;
                }
                // args[1] and args[2] are passed to adminCancel unchanged; their meaning is
                // decided there.
                rentManager.adminCancel(sender, args[1], args[2]);
            }
            default -> messagesManager.send(sender, "invalid-command");
        }
    }

    /**
     * Wraps Double.parseDouble so malformed text becomes an empty Optional instead of an
     * exception; "12.5" gives 12.5.
     */
    private Optional<Double> parseDouble(String value) {
        try {
            return Optional.of(Double.parseDouble(value));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Matching is case-insensitive against a fixed word list: "ON" is true, while "yes", "1" and
     * "off" are all false.
     */
    private boolean parseBoolean(String value) {
        return switch (value.toLowerCase()) {
            case "true", "on", "enable", "enabled", "si", "s\u00ed" -> true;
            default -> false;
        };
    }

    /**
     * Returns null for non-players after sending only-player, so callers must stop on null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messagesManager.send(sender, "only-player");
        return null;
    }

    /**
     * The axoprotectionblock.admin node passes every rent check, so admins need no per-action
     * nodes.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axoprotectionblock.admin");
    }
}
