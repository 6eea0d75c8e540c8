/*
 * Handles the admin purge subcommand. After a permission check it reads the action from args[1],
 * then starts, stops or reports on the purge through PurgeManager and tells the sender the result
 * by message key.
 */
package org.bralevan.axoprotectionblock.purge;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bukkit.command.CommandSender;

public final class PurgeCommand {
    private final MessagesManager messagesManager;
    private final PurgeManager purgeManager;

    public PurgeCommand(MessagesManager messagesManager, PurgeManager purgeManager) {
        this.messagesManager = messagesManager;
        this.purgeManager = purgeManager;
    }

    /**
     * Either admin permission node is enough, and completion applies the same check.
     */
    public void handle(CommandSender sender, String[] args) {
        if (!hasPermission(sender)) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        
        // With no action given, the command shows the current status.
        if (args.length < 2) {
            handleInfo(sender);
            return;
        }
        
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            // Each action also accepts extra aliases, though completion offers only the English
            // names. Unknown actions get the usage message.
            case "start", "iniciar" -> handleStart(sender, args);
            case "stop", "detener", "cancelar" -> handleStop(sender);
            case "info", "estado" -> handleInfo(sender);
            default -> messagesManager.send(sender, "purge-usage");
        }
    }

    public List<String> completeAdmin(CommandSender sender, String[] args) {
        if (!hasPermission(sender)) {
            return List.of();
        }
        if (args.length == 2) {
            return List.of("start", "stop", "info");
        }
        return List.of();
    }

    private void handleStart(CommandSender sender, String[] args) {
        // Zero means no duration was given, and startPurge then uses the schedule duration, as it
        // does for negative values. A non-numeric value such as "abc" aborts with invalid-value.
        long duration = 0;
        if (args.length >= 3) {
            try {
                duration = Long.parseLong(args[2]);
            } catch (NumberFormatException e) {
                messagesManager.send(sender, "invalid-value");
                return;
            }
        }
        // A running purge is replaced rather than refused, since startPurge does not check whether
        // one is active.
        purgeManager.startPurge(duration, true);
        messagesManager.send(sender, "purge-started-admin");
    }

    private void handleStop(CommandSender sender) {
        if (!purgeManager.isPurgeActive()) {
            messagesManager.send(sender, "purge-not-active");
            return;
        }
        purgeManager.stopPurge(true);
        messagesManager.send(sender, "purge-stopped-admin");
    }

    private void handleInfo(CommandSender sender) {
        if (purgeManager.isPurgeActive()) {
            messagesManager.send(sender, "purge-info-active", Map.of("time_left", purgeManager.formattedRemainingTime()));
        } else {
            messagesManager.send(sender, "purge-info-inactive", Map.of("mode", purgeManager.config().mode().name()));
        }
    }

    private boolean hasPermission(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin") || sender.hasPermission("axoprotectionblock.purge.admin");
    }
}
