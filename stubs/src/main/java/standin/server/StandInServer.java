// Stand-in for a Paper server (org.bukkit.Server): its plug-ins, scheduler, services, channels, commands, players and worlds.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import standin.server.inventory.StandInInventory;
import standin.server.player.StandInOfflinePlayer;
import standin.server.player.StandInPlayerProfile;
import standin.server.world.StandInBlockData;

/**
 * The stand-in Paper server. {@link #start} sets it as {@code Bukkit}'s server, enables the other
 * plug-ins' stand-ins named in the options, loads and enables the plug-in; {@link #stop} disables
 * them in reverse order. Console lines ({@link #runLine}) and ticks ({@link #tick}) run on the main
 * thread, the thread that started the server. Ticks pass by hand ({@link #passTicks}, for tests and
 * the console's {@code --ticks manual}) or by themselves, 20 a second ({@link #runTicking}, the console).
 */
public final class StandInServer implements Server {
    /** The Minecraft version the stand-in answers. */
    public static final String MINECRAFT_VERSION = "1.21.4";

    /**
     * How the server starts.
     *
     * @param plugin the plug-in's jar or classes folder (with plugin.yml), or null for none
     * @param folder the server's folder; the plug-ins' data folders are in its {@code plugins/}
     * @param with the other plug-ins to enable first, by name (see {@link StandInPluginLoader#KNOWN})
     * @param manualTicks whether ticks pass only by hand
     * @param name the server software's name ({@code Paper}; e.g. {@code Pumpkin} to try that platform)
     * @param out where the output is printed, or null to only keep it
     */
    public record Options(File plugin, File folder, List<String> with, boolean manualTicks, String name, PrintStream out) {
        public Options {
            with = with == null ? List.of() : List.copyOf(with);
            name = name == null || name.isBlank() ? "Paper" : name;
        }
    }

    private final Options options;
    private final Output output;
    private final Logger logger;
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInMessenger messenger;
    private final StandInConsoleSender console;
    private final StandInPermissions permissions = new StandInPermissions();
    private final StandInPluginLoader loader;
    private final ConsoleLines lines;
    /** The players part: the players that joined, the default world, the players' console lines. */
    private final standin.server.player.StandInPlayers players;
    private final File pluginsFolder;
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Player> onlinePlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, OfflinePlayer> knownPlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<StandInBossBar> bossBars = Collections.synchronizedList(new ArrayList<>());
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final BlockingQueue<String> pendingLines = new LinkedBlockingQueue<>();

    /**
     * The command map. Public and assignable, as a Paper server's {@code commandMap} field: the
     * plug-in reads it with {@code getCommandMap()} and on Pumpkin swaps it for its adapter.
     */
    public SimpleCommandMap commandMap;

    private volatile StandInProxyLink proxyLink;
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long resumeAtTick;
    private JavaPlugin plugin;

    public StandInServer(Options options) {
        this.options = options;
        this.output = new Output(options.out());
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(output.logHandler());
        this.pluginsFolder = new File(options.folder(), "plugins");
        this.pluginManager = new StandInPluginManager(this, logger);
        this.scheduler = new StandInScheduler(logger, options.manualTicks());
        this.messenger = new StandInMessenger(logger, output);
        this.console = new StandInConsoleSender(this, output);
        this.commandMap = new SimpleCommandMap(this);
        this.loader = new StandInPluginLoader(this, pluginsFolder);
        this.lines = new ConsoleLines(output);
        registerCoreLines();
        this.players = standin.server.player.StandInPlayers.install(this);
    }

    // ---------------------------------------------------------------- start and stop

    /**
     * Starts the server on the calling thread (from now its main thread): becomes {@code Bukkit}'s
     * server, turns bStats off, enables the named other plug-ins, then loads and enables the plug-in.
     */
    public void start() throws IOException, InvalidDescriptionException {
        if (running) {
            throw new IllegalStateException("The server is already running");
        }
        mainThread = Thread.currentThread();
        Files.createDirectories(pluginsFolder.toPath());
        writeBStatsConfig();
        Bukkit.setServer(this);
        running = true;
        // The players of earlier runs, kept as a Paper server keeps them (usercache.json, playerdata)
        File playersFile = new File(options.folder(), "players.txt");
        if (playersFile.isFile()) {
            for (String entry : Files.readAllLines(playersFile.toPath())) {
                String[] field = entry.split(" ");
                rememberPlayer(new StandInOfflinePlayer(UUID.fromString(field[0]), field[1], Long.parseLong(field[2]), Long.parseLong(field[3])));
            }
        }
        logger.info("Starting stand-in " + getName() + " " + getVersion() + " in " + options.folder().getAbsolutePath());
        // The worlds part of the stand-in server adds its worlds here (addWorld), before any plug-in loads.
        for (String name : options.with()) {
            if (loader.jarOf(name) == null) {
                enableNamedPlugin(name);
            }
        }
        if (options.plugin() != null) {
            plugin = loader.load(options.plugin());
            pluginManager.addPlugin(plugin);
            pluginManager.enablePlugin(plugin);
        }
        // Plug-ins of jars in the plugins folder come after the plug-in they use.
        for (String name : options.with()) {
            if (loader.jarOf(name) != null) {
                enableNamedPlugin(name);
            }
        }
        logger.info("Done: " + pluginManager.getPlugins().length + " plug-in(s) loaded; type help for the console lines");
    }

    /** Disables every plug-in (last loaded first), stops the scheduler and leaves {@code Bukkit}. */
    public void stop() {
        if (!running) {
            return;
        }
        logger.info("Stopping the server");
        try {
            pluginManager.disablePlugins();
        } finally {
            scheduler.shutdown();
            savePlayers();
            running = false;
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
            logger.info("Stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Keeps the players that have played here, with their first and last times, for the next run. */
    private void savePlayers() {
        List<String> entries = new ArrayList<>();
        synchronized (knownPlayers) {
            for (OfflinePlayer known : knownPlayers.values()) {
                if (known.getName() != null && known.getFirstPlayed() > 0L) {
                    entries.add(known.getUniqueId() + " " + known.getName() + " " + known.getFirstPlayed() + " "
                            + (known.isOnline() ? System.currentTimeMillis() : known.getLastPlayed()));
                }
            }
        }
        try {
            Files.write(new File(options.folder(), "players.txt").toPath(), entries);
        } catch (IOException exception) {
            logger.warning("Could not keep the players: " + exception.getMessage());
        }
    }

    /**
     * Writes {@code plugins/bStats/config.yml} with {@code enabled: false} (and a fixed server id, so
     * that bStats keeps the file as it is): the shaded bStats {@code Metrics} then sends nothing.
     */
    private void writeBStatsConfig() throws IOException {
        File folder = new File(pluginsFolder, "bStats");
        Files.createDirectories(folder.toPath());
        Files.writeString(new File(folder, "config.yml").toPath(),
                "# Written by the stand-in server: bStats sends nothing from here.\n"
                        + "enabled: false\n"
                        + "serverUuid: 00000000-0000-0000-0000-000000000000\n"
                        + "logFailedRequests: false\n"
                        + "logSentData: false\n"
                        + "logResponseStatusText: false\n",
                StandardCharsets.UTF_8);
    }

    /**
     * Enables another plug-in's stand-in by name (again, if it was disabled). For Vault it also
     * registers the in-memory {@link Economy} service.
     */
    public Plugin enableNamedPlugin(String requestedName) throws InvalidDescriptionException {
        String name = StandInPluginLoader.canonicalName(requestedName);
        Plugin existing = pluginManager.getPlugin(name);
        if (existing == null) {
            existing = loader.loadNamed(name);
            pluginManager.addPlugin(existing);
        }
        if (!existing.isEnabled()) {
            pluginManager.enablePlugin(existing);
            if (existing.isEnabled() && name.equals("Vault")) {
                servicesManager.register(Economy.class, new InMemoryEconomy(), existing, ServicePriority.Normal);
            }
        }
        return existing;
    }

    // ---------------------------------------------------------------- main thread, ticks and lines

    /** Whether the calling thread is the main thread. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** One tick, on the calling thread (the main thread). */
    public void tick() {
        scheduler.tick();
        StandInProxyLink link = proxyLink;
        if (link != null) {
            link.tick();
        }
    }

    /**
     * Passes {@code ticks} ticks: by hand they run now, one after the other; when ticks pass by
     * themselves the lines after this one wait until they have passed.
     */
    public void passTicks(int ticks) {
        if (options.manualTicks()) {
            for (int i = 0; i < ticks && running; i++) {
                tick();
            }
        } else {
            resumeAtTick = scheduler.getCurrentTick() + ticks;
        }
    }

    /** Runs one console line now, on the calling (main) thread. */
    public void runLine(String line) {
        if (line != null && !line.isBlank()) {
            output.input(line.strip());
        }
        lines.run(line);
    }

    /** Queues a line for the ticking main thread ({@link #runTicking}); safe from any thread. */
    public void submitLine(String line) {
        pendingLines.add(line);
    }

    /**
     * The main loop when ticks pass by themselves: a tick every 50 ms, and between ticks the queued
     * lines (those after a {@code wait n} only once n ticks have passed). Returns when stopped.
     */
    public void runTicking() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            tick();
            while (running && scheduler.getCurrentTick() >= resumeAtTick) {
                String line = pendingLines.poll();
                if (line == null) {
                    break;
                }
                runLine(line);
                // As a person types: the next line comes half a second later, after what this one started.
                resumeAtTick = Math.max(resumeAtTick, scheduler.getCurrentTick() + 10);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** The dispatch table of console lines, which the players and worlds part extends. */
    public ConsoleLines lines() {
        return lines;
    }

    /** The players that joined (online or not), and what they do. */
    public standin.server.player.StandInPlayers players() {
        return players;
    }

    /** What the server printed and kept: players', the console's, the logs' lines. */
    public Output output() {
        return output;
    }

    /** The proxy this server stands behind (the line {@code proxy}); null if none runs. */
    public StandInProxyLink proxyLink() {
        return proxyLink;
    }

    private void registerCoreLines() {
        lines.register("/", "/<command> [args]   (a command as the console)", line ->
                consoleCommand(console, line.raw().strip().substring(1)));
        lines.register("stop", "stop", line -> stop());
        lines.register("proxy", "proxy <server> [other servers...]   (a Velocity proxy stand-in; this server stands for each of them)", line -> {
            if (proxyLink != null) {
                throw new IllegalArgumentException("the proxy already runs");
            }
            proxyLink = new StandInProxyLink(this, line.words().subList(1, line.size()));
        });
        lines.register("server", "server <player> <server>   (the proxy moves a player to that server)", line -> {
            if (proxyLink == null) {
                throw new IllegalArgumentException("no proxy runs (see proxy)");
            }
            proxyLink.connect(players.online(line.word(1, "player")), line.word(2, "server"));
        });
        lines.register("tick", "tick <n>   (passes n ticks)", line -> passTicks(line.integer(1, "n")));
        lines.register("wait", "wait <n>   (passes n ticks)", line -> passTicks(line.integer(1, "n")));
        lines.register("plugin", "plugin enable|disable <Name> | plugin list", line -> {
            String action = line.word(1, "enable, disable or list").toLowerCase(Locale.ROOT);
            switch (action) {
                case "enable" -> {
                    Plugin named = enableNamedPlugin(line.word(2, "Name"));
                    output.server(named.getName() + (named.isEnabled() ? " is enabled" : " could not be enabled"));
                }
                case "disable" -> {
                    Plugin named = pluginManager.getPlugin(StandInPluginLoader.canonicalName(line.word(2, "Name")));
                    if (named == null) {
                        output.server("no plug-in named " + line.word(2, "Name"));
                    } else {
                        pluginManager.disablePlugin(named);
                        output.server(named.getName() + " is disabled");
                    }
                }
                case "list" -> {
                    List<String> names = new ArrayList<>();
                    for (Plugin loaded : pluginManager.getPlugins()) {
                        names.add(loaded.getName() + (loaded.isEnabled() ? "" : " (disabled)"));
                    }
                    output.server("plug-ins: " + String.join(", ", names));
                }
                default -> throw new IllegalArgumentException("unknown plugin action " + action);
            }
        });
        lines.register("money", "money <player> <amount>   (gives Vault money; negative takes it)", line -> {
            String name = line.word(1, "player");
            double amount = line.number(2, "amount");
            Economy economy = servicesManager.load(Economy.class);
            if (!(economy instanceof InMemoryEconomy bank)) {
                output.server("no economy: enable Vault first (plugin enable Vault)");
                return;
            }
            OfflinePlayer target = getOfflinePlayer(name);
            double balance = bank.give(target.getUniqueId(), amount);
            output.server(name + " has " + balance);
        });
        lines.register("tab", "tab [<name>] /<command> [args]   (what the console, or the player, gets offered to complete)", line -> {
            String typed = line.rest(1);
            CommandSender sender = console;
            if (!typed.startsWith("/")) {
                sender = getPlayerExact(line.word(1, "name"));
                if (sender == null) {
                    throw new IllegalArgumentException(line.word(1, "name") + " is not online");
                }
                typed = line.rest(2);
            }
            if (!typed.startsWith("/")) {
                throw new IllegalArgumentException("the line to complete starts with /");
            }
            List<String> offered = commandMap.tabComplete(sender, typed.substring(1), null);
            output.server("tab: " + (offered == null ? "" : String.join(", ", offered)));
        });
        lines.register("help", "help", line -> {
            for (String usage : lines.usages().values()) {
                output.server("  " + usage);
            }
        });
    }

    /**
     * Runs a command line (without the slash) for a sender as a Paper server runs a typed command: an
     * unknown command is answered to the sender, an exception of the command is logged and the
     * sender told of an internal error.
     */
    public boolean consoleCommand(CommandSender sender, String commandLine) {
        try {
            return dispatchCommand(sender, commandLine);
        } catch (CommandException exception) {
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, exception.getCause() == null ? exception : exception.getCause());
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public String getName() {
        return options.name();
    }

    public String getVersion() {
        return "stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandInConsoleSender getConsoleSender() {
        return console;
    }

    /** The permissions declared by the loaded plugin.yml files, for the players' {@code hasPermission}. */
    public StandInPermissions getPermissions() {
        return permissions;
    }

    /** The plug-in loaded from the options' jar or folder, or null. */
    public JavaPlugin getLoadedPlugin() {
        return plugin;
    }

    /** The plug-ins' folder: {@code <server folder>/plugins}. */
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        if (sender == null || commandLine == null) {
            throw new IllegalArgumentException("Sender and command line cannot be null");
        }
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    // worlds

    @Override
    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /** Adds a world (the worlds part of the stand-in server makes them). */
    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public void removeWorld(World world) {
        worlds.remove(world.getName(), world);
    }

    // players

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (onlinePlayers) {
            return Collections.unmodifiableList(new ArrayList<>(onlinePlayers.values()));
        }
    }

    /** Adds a player that joined (the players part of the stand-in server calls this); it is also known from now on. */
    public void addOnlinePlayer(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
        knownPlayers.put(player.getUniqueId(), player);
    }

    /**
     * Removes a player that quit; {@code offline} is what the server keeps of it from now on
     * ({@code getOfflinePlayer}, {@code getOfflinePlayers}).
     */
    public void removeOnlinePlayer(Player player, OfflinePlayer offline) {
        onlinePlayers.remove(player.getUniqueId());
        knownPlayers.put(player.getUniqueId(), offline == null ? player : offline);
    }

    /** Makes a player known as having played (e.g. a player of an earlier run). */
    public void rememberPlayer(OfflinePlayer player) {
        knownPlayers.put(player.getUniqueId(), player);
    }

    @Override
    public Player getPlayer(UUID id) {
        return id == null ? null : onlinePlayers.get(id);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int current = player.getName().length() - lower.length();
                if (current < delta) {
                    found = player;
                    delta = current;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        if (name == null) {
            return null;
        }
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        OfflinePlayer known = knownPlayers.get(id);
        return known != null ? known : new StandInOfflinePlayer(id, null);
    }

    /** The player of this name: online, known, or else a never-seen one with the offline-mode id of the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        synchronized (knownPlayers) {
            for (OfflinePlayer known : knownPlayers.values()) {
                if (name.equalsIgnoreCase(known.getName())) {
                    return known;
                }
            }
        }
        return new StandInOfflinePlayer(offlineId(name), name);
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (knownPlayers) {
            return knownPlayers.values().toArray(new OfflinePlayer[0]);
        }
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntitiesByClass(Entity.class)) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    // inventories, boss bars, recipes, block data, profiles

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title == null ? null : Component.text(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        StandInBossBar bar = new StandInBossBar(output, title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** Every boss bar made so far. */
    public List<StandInBossBar> getBossBars() {
        synchronized (bossBars) {
            return new ArrayList<>(bossBars);
        }
    }

    /** Adds a recipe with a key not yet taken; false if it has none or its key is taken. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            return false;
        }
        return recipes.putIfAbsent(keyed.getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    /** The recipe of this key, or null. */
    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    /** Every recipe, in the order added. */
    public List<Recipe> getRecipes() {
        synchronized (recipes) {
            return new ArrayList<>(recipes.values());
        }
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new StandInPlayerProfile(uniqueId, null);
    }

    @Override
    public String toString() {
        return "StandInServer{" + getName() + " " + getVersion() + "}";
    }
}
