// Stand-in for a Paper server's console input: the lines a user or a test types, by their first word.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dispatch table of console lines: the first word of a line (lower case; {@code /} for a line
 * that starts with a slash) picks its {@link LineHandler}. The core lines are added by
 * {@link StandInServer}; the players and worlds part adds its own ({@code join}, {@code quit},
 * {@code chat}, {@code place}, {@code break}, {@code interact}, {@code move}, {@code click},
 * {@code close}, {@code hit} ...) with {@link #register}. Empty lines and lines starting with
 * {@code #} are skipped.
 */
public final class ConsoleLines {
    /** What a line does; it runs on the main thread. */
    @FunctionalInterface
    public interface LineHandler {
        void handle(Line line) throws Exception;
    }

    /**
     * A typed line split into words at spaces. Word 0 is the keyword (the whole {@code /command} for a
     * slash line). {@code raw} keeps the line's trailing spaces (they matter to tab completion).
     */
    public record Line(String raw, List<String> words) {
        public static Line of(String raw) {
            List<String> words = new ArrayList<>();
            for (String word : raw.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
            return new Line(raw.stripLeading(), Collections.unmodifiableList(words));
        }

        /** The number of words. */
        public int size() {
            return words.size();
        }

        /** Word {@code index}; an {@link IllegalArgumentException} naming {@code what} if the line is shorter. */
        public String word(int index, String what) {
            if (index >= words.size()) {
                throw new IllegalArgumentException("missing " + what);
            }
            return words.get(index);
        }

        /** Word {@code index} as a whole number. */
        public int integer(int index, String what) {
            String word = word(index, what);
            try {
                return Integer.parseInt(word);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(what + " is not a whole number: " + word);
            }
        }

        /** Word {@code index} as a number. */
        public double number(int index, String what) {
            String word = word(index, what);
            try {
                return Double.parseDouble(word);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(what + " is not a number: " + word);
            }
        }

        /** The text from word {@code index} to the end of the line, spaces kept ("" if none). */
        public String rest(int index) {
            String text = raw;
            for (int skipped = 0; skipped < index; skipped++) {
                text = text.stripLeading();
                int space = text.indexOf(' ');
                if (space < 0) {
                    return "";
                }
                text = text.substring(space + 1);
            }
            return text.stripLeading();
        }
    }

    private final Map<String, LineHandler> handlers = new LinkedHashMap<>();
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final Output output;

    public ConsoleLines(Output output) {
        this.output = output;
    }

    /** Adds (or replaces) the handler of a keyword, with a one-line usage for {@code help}. */
    public void register(String keyword, String usage, LineHandler handler) {
        handlers.put(keyword.toLowerCase(Locale.ROOT), handler);
        usages.put(keyword.toLowerCase(Locale.ROOT), usage);
    }

    /** The dispatch table itself (keyword to handler). */
    public Map<String, LineHandler> handlers() {
        return handlers;
    }

    /** The usages of the registered lines, in the order they were registered. */
    public Map<String, String> usages() {
        return Collections.unmodifiableMap(usages);
    }

    /**
     * Runs the line. What goes wrong is shown as {@code [Server] ...}: an unknown keyword, a missing
     * or bad word (then the usage), an exception of the handler.
     */
    public void run(String raw) {
        if (raw == null || raw.isBlank() || raw.trim().startsWith("#")) {
            return;
        }
        Line line = Line.of(raw);
        String first = line.words().getFirst();
        String keyword = first.startsWith("/") ? "/" : first.toLowerCase(Locale.ROOT);
        LineHandler handler = handlers.get(keyword);
        if (handler == null) {
            output.server("unknown line: " + line.raw() + " (type help)");
            return;
        }
        try {
            handler.handle(line);
        } catch (IllegalArgumentException exception) {
            output.server(exception.getMessage() + "; usage: " + usages.getOrDefault(keyword, keyword));
        } catch (Exception exception) {
            output.server("line failed: " + line.raw() + ": " + exception);
        }
    }
}
