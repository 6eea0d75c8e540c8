// Stand-in for a Paper test server: the stand-in server driven by hand from a test, on the test's thread.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test's server: {@link StandInServer} with ticks by hand, on the calling thread, running the
 * same console lines as {@code standin.Console}. Typical use:
 *
 * <pre>
 * try (StandInHarness server = StandInHarness.start(tempDir, "Vault")) {
 *     server.run("/apb version");
 *     server.tick(20);
 *     assertTrue(server.sentTo("Console").contains(...));
 * }
 * </pre>
 */
public final class StandInHarness implements AutoCloseable {
    private final StandInServer server;

    private StandInHarness(StandInServer server) {
        this.server = server;
    }

    /** Starts a server in {@code folder} with the plug-in of the test class path (the folder or jar holding plugin.yml). */
    public static StandInHarness start(Path folder, String... with) throws IOException, InvalidDescriptionException {
        return start(pluginOnClassPath(), folder, System.out, with);
    }

    /** Starts a server in {@code folder} with the plug-in of this jar or classes folder (null: none), printing to {@code out} (null: quiet). */
    public static StandInHarness start(File plugin, Path folder, PrintStream out, String... with)
            throws IOException, InvalidDescriptionException {
        StandInServer server = new StandInServer(new StandInServer.Options(plugin, folder.toFile(), List.of(with), true, null, out));
        StandInHarness harness = new StandInHarness(server);
        try {
            server.start();
        } catch (IOException | InvalidDescriptionException | RuntimeException exception) {
            server.stop();
            throw exception;
        }
        return harness;
    }

    /** The classes folder or jar of the class path that holds plugin.yml. */
    public static File pluginOnClassPath() {
        URL url = StandInHarness.class.getClassLoader().getResource("plugin.yml");
        if (url == null) {
            throw new IllegalStateException("No plugin.yml on the class path");
        }
        try {
            if (url.getProtocol().equals("file")) {
                return new File(url.toURI()).getParentFile();
            }
            if (url.getProtocol().equals("jar")) {
                String path = url.getPath();
                return new File(java.net.URI.create(path.substring(0, path.indexOf("!/"))));
            }
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw new IllegalStateException("Cannot find the plug-in of " + url, exception);
        }
        throw new IllegalStateException("Cannot find the plug-in of " + url);
    }

    public StandInServer server() {
        return server;
    }

    /** The loaded plug-in (the one of plugin.yml). */
    public JavaPlugin plugin() {
        return server.getLoadedPlugin();
    }

    /** Runs console lines, one after the other (see {@code help}). */
    public StandInHarness run(String... lines) {
        for (String line : lines) {
            server.runLine(line);
        }
        return this;
    }

    /** Passes n ticks. */
    public StandInHarness tick(int ticks) {
        server.passTicks(ticks);
        return this;
    }

    /** What {@code name} was sent so far ("Console", a player's name, "Server", or a plug-in's name for its log). */
    public List<String> sentTo(String name) {
        return server.output().of(name);
    }

    /** The plug-in's log lines so far ({@code INFO text}, {@code WARN text}, {@code SEVERE text}). */
    public List<String> log() {
        return sentTo(plugin().getName());
    }

    public Output output() {
        return server.output();
    }

    /** Stops the server: disables the plug-ins, stops the scheduler. */
    public void stop() {
        server.stop();
    }

    @Override
    public void close() {
        stop();
    }
}
