// Stand-in for the Paper API type org.bukkit.command.SimpleCommandMap: only the members this project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/** A command map held in a map of labels (and {@code prefix:label}s) to commands. */
public class SimpleCommandMap implements CommandMap {
    private static final Pattern SPACE = Pattern.compile(" ");

    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    /**
     * Registers the server's own commands. The stand-in server has none of its own (its console
     * handles its lines itself), so nothing is registered.
     */
    public void setFallbackCommands() {
    }

    /**
     * Registers the command aliases of the server's configuration. The stand-in server has no
     * such configuration, so nothing is registered.
     */
    public void registerServerAliases() {
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        if (commands != null) {
            for (Command command : commands) {
                register(fallbackPrefix, command);
            }
        }
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /**
     * Registers the command under the label, its aliases and {@code fallbackPrefix:label}. A label
     * another command already holds is kept by that command; this one then keeps the prefixed label
     * (and false is returned). Aliases that are taken are dropped from the command.
     */
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        Iterator<String> iterator = command.getAliases().iterator();
        while (iterator.hasNext()) {
            if (!register(iterator.next().toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix)) {
                iterator.remove();
            }
        }
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        return registered;
    }

    private synchronized boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        if (isAlias && knownCommands.containsKey(label)) {
            return false;
        }
        Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label)) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    /** Runs the command line; exceptions of the command come out as a {@link CommandException}. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] args = SPACE.split(commandLine);
        if (args.length == 0) {
            return false;
        }
        String sentCommandLabel = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentCommandLabel);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, sentCommandLabel, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, exception);
        }
        return true;
    }

    @Override
    public synchronized void clearCommands() {
        knownCommands.clear();
        setFallbackCommands();
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine, Location location) {
        if (sender == null || commandLine == null) {
            throw new IllegalArgumentException("Sender and command line cannot be null");
        }
        int spaceIndex = commandLine.indexOf(' ');
        if (spaceIndex == -1) {
            List<String> completions = new ArrayList<>();
            String prefix = sender instanceof Player ? "/" : "";
            for (String name : knownCommands.keySet()) {
                if (name.regionMatches(true, 0, commandLine, 0, commandLine.length())) {
                    completions.add(prefix + name);
                }
            }
            completions.sort(String.CASE_INSENSITIVE_ORDER);
            return completions;
        }
        String commandName = commandLine.substring(0, spaceIndex);
        Command target = getCommand(commandName);
        if (target == null) {
            return null;
        }
        String[] args = SPACE.split(commandLine.substring(spaceIndex + 1), -1);
        return target.tabComplete(sender, commandName, args);
    }

    public Collection<Command> getCommands() {
        return Collections.unmodifiableCollection(knownCommands.values());
    }

    /** The live map of labels to commands. */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
