/*
 * Installs itself on PatchBukkit only, by replacing the server's public commandMap field through
 * reflection. install returns an undo Runnable, which is a no-op on other platforms, when the
 * adapter is already installed, or when installation fails. Tab completion for a label that
 * resolves to a BukkitProtectionCommand is computed here by splitting the arguments and asking the
 * command. Every other overridden call is forwarded to the original map, so registration and
 * dispatch keep using it.
 */
package org.bralevan.axoprotectionblock.platform;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axoprotectionblock.commands.BukkitProtectionCommand;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wraps the PatchBukkit command map so that arguments of a
 * BukkitProtectionCommand are completed by the command itself; everything
 * else is passed to the original map.
 */
public final class PumpkinCommandMapAdapter extends SimpleCommandMap {

    /**
     * The original map that holds the registered commands. Lookups, registration and all other
     * completion go to it.
     */
    private final SimpleCommandMap delegate;

    private PumpkinCommandMapAdapter(Server server, SimpleCommandMap delegate) {
        super(server);
        this.delegate = delegate;
    }

    public static Runnable install(JavaPlugin plugin) {
        if (ServerPlatform.detect(plugin.getServer()) != ServerPlatform.PUMPKIN_PATCHBUKKIT) {
            return () -> {
            };
        }
        try {
            // getField sees only public fields, so a server class without a public commandMap
            // throws here and is handled as a failed install.
            Field field = plugin.getServer().getClass().getField("commandMap");
            Object current = field.get(plugin.getServer());
            // Prevents wrapping an adapter in another adapter. The earlier install's undo stays
            // the one that restores the original.
            if (current instanceof PumpkinCommandMapAdapter) {
                return () -> {
                };
            }
            if (!(current instanceof SimpleCommandMap original)) {
                throw new IllegalStateException("Tipo de commandMap no compatible");
            }
            PumpkinCommandMapAdapter adapter = new PumpkinCommandMapAdapter(plugin.getServer(), original);
            field.set(plugin.getServer(), adapter);
            plugin.getLogger().info("Adaptador de autocompletado Pumpkin instalado.");
            return () -> {
                try {
                    // The identity check leaves the field alone if something else replaced the
                    // adapter after install.
                    if (field.get(plugin.getServer()) == adapter) {
                        field.set(plugin.getServer(), original);
                    }
                } catch (ReflectiveOperationException exception) {
                    plugin.getLogger().warning("No se pudo restaurar commandMap: " + exception.getMessage());
                }
            };
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("No se pudo adaptar el autocompletado Pumpkin: " + exception.getMessage());
            return () -> {
            };
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        return tabComplete(sender, line, null);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String line, Location location) {
        // A null line is forwarded unchanged.
        if (line == null) {
            return delegate.tabComplete(sender, null, location);
        }
        String input = line.stripLeading();
        int separator = input.indexOf(' ');
        // With no space the user is still typing the command name, so the original map completes
        // labels.
        if (separator < 0) {
            return delegate.tabComplete(sender, line, location);
        }
        // Example: "  apb claim na" is stripped to "apb claim na", so the separator is at 3, the
        // label is "apb" and the arguments are "claim na". A leading slash stays in the lookup
        // label and is removed only from the label passed to the command.
        String label = input.substring(0, separator).toLowerCase(Locale.ROOT);
        Command command = delegate.getCommand(label);
        if (!(command instanceof BukkitProtectionCommand)) {
            return delegate.tabComplete(sender, line, location);
        }
        return complete(command, sender, label.replaceFirst("^/+", ""), input.substring(separator + 1));
    }

    static List<String> complete(Command command, CommandSender sender, String label, String arguments) {
        // The limit of -1 keeps trailing empties. "claim " gives ["claim", ""], and the empty last
        // entry asks for a new argument; "" gives [""].
        String[] args = arguments.split(" +", -1);
        List<String> suggestions = command.tabComplete(sender, label, args);
        // A null result from the command becomes an empty list; anything else is returned as an
        // immutable copy.
        return suggestions == null ? List.of() : List.copyOf(suggestions);
    }

    @Override
    public boolean register(String prefix, org.bukkit.command.Command command) {
        return delegate.register(prefix, command);
    }

    @Override
    public boolean register(String label, String prefix, org.bukkit.command.Command command) {
        return delegate.register(label, prefix, command);
    }

    @Override
    public void registerAll(String prefix, List<org.bukkit.command.Command> commands) {
        delegate.registerAll(prefix, commands);
    }

    @Override
    public boolean dispatch(CommandSender sender, String line) {
        return delegate.dispatch(sender, line);
    }

    @Override
    public org.bukkit.command.Command getCommand(String name) {
        return delegate.getCommand(name);
    }

    @Override
    public Collection<org.bukkit.command.Command> getCommands() {
        return delegate.getCommands();
    }

    /**
     * Reached by reflection on the delegate's public method. Any reflection failure becomes an
     * IllegalStateException.
     */
    public Map<String, Command> getKnownCommands() {
        try {
            return (Map<String, Command>) delegate.getClass().getMethod("getKnownCommands").invoke(delegate);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("No se pudo consultar commandMap", exception);
        }
    }

    @Override
    public void clearCommands() {
        delegate.clearCommands();
    }

    @Override
    public void setFallbackCommands() {
        // The check covers calls that arrive before the constructor assigns delegate, since
        // super(server) runs first.
        if (delegate != null) {
            delegate.setFallbackCommands();
        }
    }

    @Override
    public void registerServerAliases() {
        if (delegate != null) {
            delegate.registerServerAliases();
        }
    }
}
