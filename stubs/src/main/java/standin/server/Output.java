// Stand-in for a Paper server's console output: what players, the console and the logs are sent, printed and kept.
package standin.server;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Every line the stand-in server shows: {@code [Steve] text} for what a player is sent,
 * {@code [Console] text} for the console's own messages, {@code [AxoProtectionBlock] INFO text}
 * for a plug-in's log, {@code [Server] text} for the server's own notes. Each line is printed
 * (unless quiet) and kept under the name in brackets, for tests to read.
 */
public final class Output {
    /** The name the stand-in server's own lines are kept under. */
    public static final String SERVER = "Server";
    /** The name the console sender's messages are kept under. */
    public static final String CONSOLE = "Console";

    private static final Pattern LOG_PREFIX = Pattern.compile("^\\[([^\\]]+)\\] (.*)$", Pattern.DOTALL);

    private final PrintStream out;
    private final List<Entry> lines = new ArrayList<>();

    /** The name a typed line is kept under (shown as {@code > line}). */
    public static final String INPUT = ">";

    /** One kept line: who it was for (the name in brackets) and its text. */
    public record Entry(String who, String text) {
        @Override
        public String toString() {
            return INPUT.equals(who) ? "> " + text : "[" + who + "] " + text;
        }
    }

    /** Prints to {@code out}; with null it only keeps the lines. */
    public Output(PrintStream out) {
        this.out = out;
    }

    /** Shows the text as sent to {@code who}: one line per line of the text. */
    public void line(String who, String text) {
        String[] parts = String.valueOf(text).split("\\R", -1);
        synchronized (this) {
            for (String part : parts) {
                Entry entry = new Entry(who, part);
                lines.add(entry);
                if (out != null) {
                    out.println(entry);
                    out.flush();
                }
            }
        }
    }

    /** Echoes a typed line ({@code > line}), so that a printed run reads in order. */
    public void input(String typed) {
        line(INPUT, typed);
    }

    /** A note of the stand-in server itself ({@code [Server] text}). */
    public void server(String text) {
        line(SERVER, text);
    }

    /** The texts kept for {@code who}, in order. */
    public synchronized List<String> of(String who) {
        List<String> result = new ArrayList<>();
        for (Entry entry : lines) {
            if (entry.who().equals(who)) {
                result.add(entry.text());
            }
        }
        return result;
    }

    /** Every kept line, in order. */
    public synchronized List<Entry> all() {
        return new ArrayList<>(lines);
    }

    /** How many lines are kept so far (a mark for {@link #since}). */
    public synchronized int size() {
        return lines.size();
    }

    /** The lines kept after the mark. */
    public synchronized List<Entry> since(int mark) {
        return new ArrayList<>(lines.subList(Math.min(mark, lines.size()), lines.size()));
    }

    /** The plain text of a component, as a player's screen would read without colours. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The plain text of a legacy text (with {@code §} or {@code &} colour codes). */
    public static String plain(String legacy) {
        if (legacy == null) {
            return "";
        }
        return legacy.indexOf('§') >= 0
                ? plain(LegacyComponentSerializer.legacySection().deserialize(legacy))
                : legacy;
    }

    /**
     * The handler of the server's logger: a record whose message starts with {@code [Name] }
     * (as a plug-in's logger writes it) is shown as {@code [Name] LEVEL text}, any other as
     * {@code [Server] LEVEL text}; a thrown exception follows, line by line.
     */
    Handler logHandler() {
        return new Handler() {
            private final Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record);
                }
            };

            @Override
            public void publish(LogRecord record) {
                if (record == null || !isLoggable(record)) {
                    return;
                }
                String message = formatter.format(record);
                String who = SERVER;
                Matcher matcher = LOG_PREFIX.matcher(message == null ? "" : message);
                if (matcher.matches()) {
                    who = matcher.group(1);
                    message = matcher.group(2);
                }
                StringBuilder text = new StringBuilder(level(record.getLevel())).append(' ').append(message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                line(who, text.toString());
            }

            @Override
            public void flush() {
                if (out != null) {
                    out.flush();
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static String level(Level level) {
        if (level == null) {
            return "INFO";
        }
        return level == Level.WARNING ? "WARN" : level.getName();
    }
}
