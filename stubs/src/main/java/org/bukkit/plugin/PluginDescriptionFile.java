// Stand-in for the Paper API type org.bukkit.plugin.PluginDescriptionFile: only the members this project calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** What a plugin.yml says of a plug-in: name, main class, version, authors. */
public final class PluginDescriptionFile implements PluginMeta {
    /**
     * Parses plugin.yml with SnakeYAML's SafeConstructor and checks name, main and version as
     * Paper does, but it reads only those keys and the authors, and ignores the rest, such as
     * depend, softdepend and commands.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors;

    /** Reads a plugin.yml from the stream (not closed here). */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /** Reads a plugin.yml from the reader (not closed here). */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException exception) {
            throw new InvalidDescriptionException(exception, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        Object rawName = map.get("name");
        if (rawName == null) {
            throw new InvalidDescriptionException("name is not defined");
        }
        // Paper replaces spaces in the name with underscores after the check below; this stub
        // keeps them.
        name = rawName.toString();
        if (!VALID_NAME.matcher(name).matches()) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        Object rawMain = map.get("main");
        if (rawMain == null) {
            throw new InvalidDescriptionException("main is not defined");
        }
        main = rawMain.toString();
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        Object rawVersion = map.get("version");
        if (rawVersion == null) {
            throw new InvalidDescriptionException("version is not defined");
        }
        version = rawVersion.toString();
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(map.get("author").toString());
        }
        authorList.addAll(stringList(map.get("authors"), "authors"));
        authors = List.copyOf(authorList);
    }

    private static List<String> stringList(Object value, String key) throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Collection<?> collection)) {
            throw new InvalidDescriptionException(key + " is of wrong type");
        }
        List<String> result = new ArrayList<>();
        for (Object entry : collection) {
            result.add(String.valueOf(entry));
        }
        return List.copyOf(result);
    }

    public String getName() {
        return name;
    }

    /** The fully qualified name of the plug-in's JavaPlugin class. */
    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
