// Stand-in for the Paper API type org.bukkit.command.CommandSender: only the members this project calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/**
 * Who sends a command: a player or the console. Components, titles and action bars reach it
 * through the {@link Audience} methods, which the stand-in server overrides.
 */
public interface CommandSender extends Audience, Permissible {
    String getName();

    Server getServer();

    /** Sends a plain (legacy formatted) message. */
    void sendMessage(String message);
}
