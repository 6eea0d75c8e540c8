/*
 * Registers a protection command with Bukkit under a trimmed, lower-case name and hands all
 * execution and tab completion to the shared ProtectionCommand.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public final class BukkitProtectionCommand extends Command {

    private final ProtectionCommand delegate;

    public BukkitProtectionCommand(String label, ProtectionCommand delegate) {
        super(
                label.trim().toLowerCase(Locale.ROOT),
                "AxoProtectionBlock protection commands",
                "/" + label,
                List.of()
        );
        this.delegate = delegate;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        delegate.execute(sender, commandLabel, args);
        // Always returning true keeps Bukkit from printing the usage string. The delegate sends
        // its own feedback.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return delegate.suggest(sender, args);
    }
}
