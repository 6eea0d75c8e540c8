// Stand-in for a Paper server's plug-in loader: reads plugin.yml from a jar or a classes folder and makes the plug-in.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Makes plug-ins: a real one from its jar or classes folder (by its plugin.yml), and the other
 * plug-ins' stand-ins by name (the table {@link #KNOWN}). Each gets its data folder
 * {@code <plugins folder>/<name>} through {@link JavaPlugin#init}; enabling is the plugin manager's.
 */
public final class StandInPluginLoader {
    /**
     * The other plug-ins the code talks to, by their exact plug-in name, with the class of their
     * stand-in (in stubs/); {@link StandInPlugin} where the stand-in needs no plug-in class of its own.
     */
    public static final Map<String, String> KNOWN;

    static {
        Map<String, String> known = new LinkedHashMap<>();
        known.put("Vault", StandInPlugin.class.getName());
        known.put("WorldGuard", "com.sk89q.worldguard.bukkit.WorldGuardPlugin");
        known.put("PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin");
        known.put("floodgate", "org.geysermc.floodgate.SpigotPlugin");
        known.put("ItemsAdder", StandInPlugin.class.getName());
        known.put("CraftEngine", StandInPlugin.class.getName());
        known.put("Nexo", StandInPlugin.class.getName());
        known.put("EternalCombat", "com.eternalcode.combat.CombatPlugin");
        known.put("JustCombat", "com.justcombat.JustCombat");
        known.put("ProtectionStones", "dev.espi.protectionstones.ProtectionStones");
        KNOWN = Collections.unmodifiableMap(known);
    }

    private final StandInServer server;
    private final File pluginsFolder;

    public StandInPluginLoader(StandInServer server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /** The exact name of a known other plug-in, matched ignoring case; the name itself if unknown. */
    public static String canonicalName(String name) {
        for (String known : KNOWN.keySet()) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return name;
    }

    /** Reads the plugin.yml of a jar or a classes folder. */
    public static PluginDescriptionFile readDescription(File source) throws InvalidDescriptionException {
        try (InputStream in = openPluginYml(source)) {
            return new PluginDescriptionFile(in);
        } catch (IOException exception) {
            throw new InvalidDescriptionException(exception, "Cannot read plugin.yml of " + source);
        }
    }

    /** Loads the plug-in of a jar or classes folder: description, class loader, main class, data folder, init. */
    public JavaPlugin load(File source) throws InvalidDescriptionException {
        if (!source.exists()) {
            throw new InvalidDescriptionException("No plug-in at " + source);
        }
        PluginDescriptionFile description = readDescription(source);
        registerPermissions(source);
        URL url;
        try {
            url = source.toURI().toURL();
        } catch (MalformedURLException exception) {
            throw new InvalidDescriptionException(exception, "Bad plug-in path " + source);
        }
        // A plug-in loaded after the plug-in sees its classes, as a Paper plug-in sees those of the plug-ins it depends on.
        JavaPlugin loaded = server.getLoadedPlugin();
        PluginClassLoader loader = new PluginClassLoader(description.getName(), url,
                loaded == null ? StandInServer.class.getClassLoader() : loaded.getClass().getClassLoader());
        JavaPlugin plugin = instantiate(description.getMain(), loader, description);
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        return plugin;
    }

    /** A real plug-in that another plug-in's name stands for: the jar {@code <plugins folder>/<name>.jar} (e.g. ApiExample). */
    public File jarOf(String name) {
        File jar = new File(pluginsFolder, name + ".jar");
        return KNOWN.containsKey(canonicalName(name)) || !jar.isFile() ? null : jar;
    }

    /**
     * Makes the stand-in of another plug-in by name (see {@link #KNOWN}; unknown names get a {@link StandInPlugin}),
     * or loads the plug-in of {@link #jarOf its jar}.
     */
    public JavaPlugin loadNamed(String requestedName) throws InvalidDescriptionException {
        String name = canonicalName(requestedName);
        File jar = jarOf(name);
        if (jar != null) {
            return load(jar);
        }
        String main = KNOWN.getOrDefault(name, StandInPlugin.class.getName());
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(
                "name: '" + name.replace("'", "''") + "'\nmain: " + main + "\nversion: 1.0-stand-in\n"));
        ClassLoader noResources = new ClassLoader(StandInServer.class.getClassLoader()) {
            @Override
            public URL getResource(String resource) {
                return null;
            }

            @Override
            public Enumeration<URL> getResources(String resource) {
                return Collections.emptyEnumeration();
            }
        };
        JavaPlugin plugin = instantiate(main, noResources, description);
        plugin.init(server, description, new File(pluginsFolder, name), noResources);
        return plugin;
    }

    private static JavaPlugin instantiate(String main, ClassLoader loader, PluginDescriptionFile description)
            throws InvalidDescriptionException {
        try {
            Class<?> type = Class.forName(main, true, loader);
            return type.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException exception) {
            throw new InvalidDescriptionException(exception, "Cannot find main class `" + main + "' of " + description.getName());
        } catch (ClassCastException exception) {
            throw new InvalidDescriptionException(exception, "main class `" + main + "' does not extend JavaPlugin");
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new InvalidDescriptionException(exception, "Cannot make " + main + ": " + exception);
        }
    }

    private void registerPermissions(File source) {
        try (InputStream in = openPluginYml(source)) {
            Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (yaml instanceof Map<?, ?> map && map.get("permissions") instanceof Map<?, ?> permissions) {
                server.getPermissions().register(permissions);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static InputStream openPluginYml(File source) throws IOException {
        if (source.isDirectory()) {
            File yml = new File(source, "plugin.yml");
            if (!yml.isFile()) {
                throw new IOException("No plugin.yml in " + source);
            }
            return new java.io.FileInputStream(yml);
        }
        ZipFile zip = new ZipFile(source);
        ZipEntry entry = zip.getEntry("plugin.yml");
        if (entry == null) {
            zip.close();
            throw new IOException("Jar does not contain plugin.yml: " + source);
        }
        InputStream in = zip.getInputStream(entry);
        return new java.io.FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    /**
     * The class loader of a plug-in: classes from the server first, then the plug-in's own; its
     * resources only from the plug-in's own jar or folder (so {@code getResource("config.yml")}
     * is the plug-in's).
     */
    public static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        public PluginClassLoader(String name, URL source, ClassLoader parent) {
            super(name.toLowerCase(Locale.ROOT), new URL[] {source}, parent);
        }

        @Override
        public URL getResource(String name) {
            return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }
    }
}
