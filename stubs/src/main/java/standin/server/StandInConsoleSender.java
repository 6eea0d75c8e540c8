// Stand-in for a Paper server's console sender (org.bukkit.command.ConsoleCommandSender): prints what it is sent.
package standin.server;

import java.util.Set;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The console: it holds every permission, and what it is sent is shown as {@code [Console] text}. */
public final class StandInConsoleSender implements ConsoleCommandSender {
    private final Server server;
    private final Output output;

    public StandInConsoleSender(Server server, Output output) {
        this.server = server;
        this.output = output;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void sendMessage(String message) {
        output.line(Output.CONSOLE, Output.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        output.line(Output.CONSOLE, Output.plain(message));
    }

    /** Where every other Audience message method ends up. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        output.line(Output.CONSOLE, Output.plain(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    public boolean isOp() {
        return true;
    }

    public boolean isPermissionSet(String name) {
        return true;
    }

    @Override
    public String toString() {
        return "StandInConsoleSender";
    }
}
