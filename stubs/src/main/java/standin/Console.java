// Stand-in for a Paper server's start script and console: starts the stand-in server and reads lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * {@code java -cp <stubs jar and deps> standin.Console --plugin <jar or classes folder> --data <folder>
 * [--with Vault,WorldGuard,...] [--ticks manual] [--name Paper] [--modrinth <folder>]}
 *
 * <p>Starts the stand-in server in the folder (the plug-ins' data in {@code <folder>/plugins}),
 * enables the named other plug-ins and then the plug-in, and runs the lines of standard input until
 * {@code stop} or the end of the input. Ticks pass by themselves, 20 a second ({@code wait n} holds
 * the next lines for n ticks); with {@code --ticks manual} they pass only by {@code tick n}. Type
 * {@code help} for the lines. With {@code --modrinth} the {@link ModrinthStandIn} answers the update
 * check with the versions in {@code <folder>/<project id>.json}.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        File plugin = null;
        File data = null;
        List<String> with = new ArrayList<>();
        boolean manual = false;
        String name = null;
        File modrinth = null;
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (option) {
                case "--plugin" -> plugin = new File(require(option, value));
                case "--data" -> data = new File(require(option, value));
                case "--with" -> {
                    for (String named : require(option, value).split(",")) {
                        if (!named.isBlank()) {
                            with.add(named.trim());
                        }
                    }
                }
                case "--ticks" -> manual = require(option, value).equalsIgnoreCase("manual");
                case "--name" -> name = require(option, value);
                case "--modrinth" -> modrinth = new File(require(option, value));
                default -> {
                    System.err.println("Unknown option " + option);
                    usage();
                    System.exit(2);
                    return;
                }
            }
            i++;
        }
        if (data == null) {
            usage();
            System.exit(2);
            return;
        }
        if (modrinth != null) {
            try {
                ModrinthStandIn.start(modrinth);
                System.out.println("Modrinth stand-in: https://api.modrinth.com/v2/project/<id>/version answers from "
                        + new File(modrinth, "<id>.json"));
            } catch (Exception exception) {
                System.out.println("Modrinth stand-in not started (" + exception + "); going on without it");
            }
        }
        StandInServer server = new StandInServer(new StandInServer.Options(plugin, data, with, manual, name, System.out));
        server.start();
        CountDownLatch stopped = new CountDownLatch(1);
        boolean ticking = !manual;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Ctrl-C: the plug-ins are disabled (and save) as on a Paper server.
            if (!server.isRunning()) {
                return;
            }
            if (ticking) {
                server.submitLine("stop");
                try {
                    stopped.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            } else {
                server.stop();
            }
        }, "Server shutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (manual) {
            String line;
            while (server.isRunning() && (line = in.readLine()) != null) {
                server.runLine(line);
            }
            server.stop();
        } else {
            Thread reader = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        server.submitLine(line);
                    }
                } catch (java.io.IOException exception) {
                    System.err.println("Cannot read the console: " + exception);
                }
                server.submitLine("stop");
            }, "Console reader");
            reader.setDaemon(true);
            reader.start();
            server.runTicking();
        }
        stopped.countDown();
        System.exit(0);
    }

    private static String require(String option, String value) {
        if (value == null || value.startsWith("--")) {
            System.err.println(option + " needs a value");
            usage();
            System.exit(2);
        }
        return value;
    }

    private static void usage() {
        System.err.println("Usage: java -cp <stubs jar and deps> standin.Console --plugin <jar or classes folder>"
                + " --data <folder> [--with Vault,WorldGuard,...] [--ticks manual] [--name Paper] [--modrinth <folder>]");
    }
}
