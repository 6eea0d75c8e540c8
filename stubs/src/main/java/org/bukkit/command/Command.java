// Stand-in for the Paper API type org.bukkit.command.Command: only the members this project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command: a name, aliases and what it does when run. */
public abstract class Command {
    private final String name;
    private String label;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases);
    }

    /** Runs the command; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Suggestions for the last argument: by default the names of online players that start with it. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (sender == null || alias == null || args == null) {
            throw new IllegalArgumentException("Sender, alias and arguments cannot be null");
        }
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerName = player.getName();
            if (playerName.toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(playerName);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() {
        return name;
    }

    /** The label the command is known by in its command map. */
    public String getLabel() {
        return label;
    }

    public boolean setLabel(String label) {
        if (label == null) {
            throw new IllegalArgumentException("Label cannot be null");
        }
        this.label = label;
        return true;
    }

    /** The aliases; a command map removes those it could not register. */
    public List<String> getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
