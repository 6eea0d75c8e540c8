/*
 * Boots a Paper protection plugin by building its managers in a fixed order, wiring each into the
 * ones that need it, and then registering one brigadier command, the event listeners and an
 * optional PlaceholderAPI expansion. The configuration and messages load first, then storage and
 * regions, then the feature managers, and the command and listeners are registered only once every
 * manager they receive exists. Timed jobs start after registration. Shutdown stops the feature
 * managers and then saves and closes the region manager. All state lives in instance fields that
 * other classes read through the accessor methods.
 */
package org.bralevan.axoprotectionblock;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.cleanup.CleanupManager;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.commands.ProtectionCommand;
import org.bralevan.axoprotectionblock.commands.ProtectionTabCompleter;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.creator.CreatorInventoryListener;
import org.bralevan.axoprotectionblock.creator.CreatorManager;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.AxoPlaceholderExpansion;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHooks;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.listener.BlockProtectionListener;
import org.bralevan.axoprotectionblock.listener.EntityProtectionListener;
import org.bralevan.axoprotectionblock.listener.PistonProtectionListener;
import org.bralevan.axoprotectionblock.listener.PlayerProtectionListener;
import org.bralevan.axoprotectionblock.listener.ProtectionBlockListener;
import org.bralevan.axoprotectionblock.listener.StarterBlockListener;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.migration.ProtectionMigrationManager;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionStorage;
import org.bralevan.axoprotectionblock.region.ProtectionStorageFactory;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionVisualizer;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.ShopManager;
import org.bralevan.axoprotectionblock.systems.SystemMenuManager;
import org.bralevan.axoprotectionblock.tax.TaxManager;
import org.bralevan.axoprotectionblock.util.UpdateChecker;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoProtectionBlock extends JavaPlugin {

    /**
     * Console banner lines are printed as they are, one message per element. Each doubled
     * backslash in these literals is a Java escape and prints as a single backslash, so the column
     * alignment only holds in the printed form.
     */
    private static final String[] STARTUP_BANNER = {
            "   _____                 __________                __                 __  .__                __________.__                 __    ",
            "  /  _  \\ ___  _______   \\______   \\_______  _____/  |_  ____   _____/  |_|__| ____   ____   \\______   \\  |   ____   ____ |  | __",
            " /  /_\\  \\\\  \\/  /  _ \\   |     ___/\\_  __ \\/  _ \\   __\\/ __ \\_/ ___\\   __\\  |/  _ \\ /    \\   |    |  _/  |  /  _ \\_/ ___\\|  |/ /",
            "/    |    \\>    <  <_> )  |    |     |  | \\(  <_> )  | \\  ___/\\  \\___|  | |  (  <_> )   |  \\  |    |   \\  |_(  <_> )  \\___|    < ",
            "\\____|__  /__/\\_ \\____/   |____|     |__|   \\____/|__|  \\___  >\\___  >__| |__|\\____/|___|  /  |______  /____/\\____/ \\___  >__|_ \\",
            "        \\/      \\/                                          \\/     \\/                    \\/          \\/                 \\/     \\/"
    };

    /**
     * Every manager field is null until onEnable reaches the step that assigns it. That is why
     * onDisable checks each one before use, and why an accessor called too early, or after a
     * failed enable, can return null.
     */
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private MessagesManager messagesManager;
    private RegionManager regionManager;
    private RegionLimitManager regionLimitManager;
    private ProtectionBlockManager protectionBlockManager;
    private FlagManager flagManager;
    private CombatTagManager combatTagManager;
    private SchedulerAdapter schedulerAdapter;
    private MenuManager menuManager;
    private RegionVisualizer regionVisualizer;
    private ProtectionRecipeManager recipeManager;
    private AxoPlaceholderExpansion placeholderExpansion;
    private CleanupManager cleanupManager;
    private ShopManager shopManager;
    private CreatorManager creatorManager;
    private UpdateChecker updateChecker;
    private ProtectionMigrationManager migrationManager;
    private DiscordHook discordHook;
    private CraftEngineHook craftEngineHook;
    private FlightManager flightManager;
    private TaxManager taxManager;
    private RentManager rentManager;
    private SystemMenuManager systemMenuManager;

    @Override
    public void onEnable() {
        // The banner is printed before any configuration is loaded, so it relies only on the
        // plugin description for its version text.
        printStartupBanner();
        this.configManager = new ConfigManager(this);
        this.configManager.load();
        // The language manager receives the config manager only after load() has run on it. The
        // messages manager is built on the language manager and then loaded itself.
        this.languageManager = new LanguageManager(this, this.configManager);
        this.messagesManager = new MessagesManager(this, this.languageManager);
        this.messagesManager.load();
        this.schedulerAdapter = new SchedulerAdapter(this);
        // The CraftEngine hook is created before the protection block manager, which takes it as a
        // constructor argument.
        this.craftEngineHook = CraftEngineHooks.create(this);
        // A single storage instance is built from the loaded configuration. It is shared by the
        // region manager and the migration manager, so both work against the same backend.
        ProtectionStorage regionStorage = ProtectionStorageFactory.create(this, this.configManager);
        this.regionManager = new RegionManager(this.configManager, regionStorage, this.schedulerAdapter);
        this.protectionBlockManager = new ProtectionBlockManager(this, this.configManager, this.schedulerAdapter, this.craftEngineHook);
        this.migrationManager = new ProtectionMigrationManager(this, this.configManager, this.messagesManager, this.regionManager, this.protectionBlockManager, regionStorage, this.schedulerAdapter);
        // The startup migration runs on that shared storage before regionManager.load(), so the
        // load reads whatever state the migration leaves behind.
        this.migrationManager.migrateYamlToSqlOnStartup();
        this.regionManager.load();
        // Definition syncing and hidden block syncing come after the load, because both act on the
        // regions that were just read.
        syncProtectionBlockDefinitions();
        this.regionManager.syncHiddenProtectionBlocks();
        getLogger().info("Almacenamiento de protecciones activo: " + regionStorage.storageName());
        this.flagManager = new FlagManager(this, this.configManager, this.regionManager);
        this.combatTagManager = new CombatTagManager(this.configManager);
        this.discordHook = new DiscordHook(this);
        this.flightManager = new FlightManager(this.configManager, this.regionManager);
        this.regionLimitManager = new RegionLimitManager(this.configManager, this.regionManager);
        this.recipeManager = new ProtectionRecipeManager(this, this.configManager, this.messagesManager, this.protectionBlockManager, this.schedulerAdapter);
        this.recipeManager.load();
        // The visualizer built here is handed to the command later and is reachable through
        // regionVisualizer().
        this.regionVisualizer = new RegionVisualizer(this.schedulerAdapter);
        // The menu manager owns the chat input manager. That same instance is passed to the system
        // menu and creator managers and registered as its own listener, so all of them share one
        // input state.
        this.menuManager = new MenuManager(this, this.configManager, this.messagesManager, this.regionManager, this.protectionBlockManager, this.recipeManager, this.schedulerAdapter, this.discordHook, this.flightManager);
        this.taxManager = new TaxManager(this, this.messagesManager, this.regionManager, this.protectionBlockManager, this.schedulerAdapter, this.discordHook);
        this.rentManager = new RentManager(this, this.messagesManager, this.regionManager, this.schedulerAdapter);
        // The rent manager is injected into the tax manager before either load() runs, so the tax
        // manager already holds the reference when it loads.
        this.taxManager.setRentManager(this.rentManager);
        this.taxManager.load();
        this.rentManager.load();
        this.systemMenuManager = new SystemMenuManager(this, this.messagesManager, this.regionManager, this.taxManager, this.rentManager, this.schedulerAdapter, this.menuManager.chatInputManager(), this.languageManager);
        this.systemMenuManager.load();
        this.shopManager = new ShopManager(this, this.configManager, this.messagesManager, this.protectionBlockManager, this.schedulerAdapter);
        this.shopManager.load();
        this.creatorManager = new CreatorManager(this, this.messagesManager, this.protectionBlockManager, this.schedulerAdapter, this.menuManager.chatInputManager());
        this.cleanupManager = new CleanupManager(this, this.configManager, this.messagesManager, this.regionManager, this.protectionBlockManager, this.schedulerAdapter);
        this.updateChecker = new UpdateChecker(this, this.schedulerAdapter, this.messagesManager);

        // Registration is deferred until this point because the command and the listeners are
        // built from the manager fields above, and any of them still null here would be passed in
        // as null.
        registerCommand();
        registerListeners();
        registerPlaceholderApi();
        // The cleanup, tax and rent jobs are started only after the command and listeners are
        // registered. The update check runs last.
        this.cleanupManager.start();
        this.taxManager.start();
        this.rentManager.start();
        this.updateChecker.checkNow();
        getLogger().info("AxoProtectionBlock habilitado.");
    }

    @Override
    public void onDisable() {
        // The expansion is only non-null when PlaceholderAPI was enabled at startup. Clearing the
        // field afterwards keeps a second unregister call from happening.
        if (this.placeholderExpansion != null) {
            this.placeholderExpansion.unregister();
            this.placeholderExpansion = null;
        }
        // Each shutdown is guarded on its own, so a partly completed onEnable still lets the
        // managers that were created stop cleanly.
        if (this.cleanupManager != null) {
            this.cleanupManager.shutdown();
        }
        if (this.shopManager != null) {
            this.shopManager.shutdown();
        }
        if (this.taxManager != null) {
            this.taxManager.shutdown();
        }
        if (this.rentManager != null) {
            this.rentManager.shutdown();
        }
        if (this.recipeManager != null) {
            this.recipeManager.shutdown();
        }
        // Regions are saved and shut down last, after the cleanup, shop, tax, rent and recipe
        // managers have already stopped.
        if (this.regionManager != null) {
            this.regionManager.save();
            this.regionManager.shutdown();
        }
    }

    /**
     * The accessors return the shared instances created in onEnable rather than new ones. Callers
     * therefore see the same state that the listeners and the command use.
     */
    public ConfigManager configManager() {
        return this.configManager;
    }

    public MessagesManager messagesManager() {
        return this.messagesManager;
    }

    public LanguageManager languageManager() {
        return this.languageManager;
    }

    public RegionManager regionManager() {
        return this.regionManager;
    }

    public RegionLimitManager regionLimitManager() {
        return this.regionLimitManager;
    }

    public ProtectionBlockManager protectionBlockManager() {
        return this.protectionBlockManager;
    }

    public FlagManager flagManager() {
        return this.flagManager;
    }

    public CombatTagManager combatTagManager() {
        return this.combatTagManager;
    }

    public SchedulerAdapter schedulerAdapter() {
        return this.schedulerAdapter;
    }

    public MenuManager menuManager() {
        return this.menuManager;
    }

    public RegionVisualizer regionVisualizer() {
        return this.regionVisualizer;
    }

    public ProtectionRecipeManager recipeManager() {
        return this.recipeManager;
    }

    public CleanupManager cleanupManager() {
        return this.cleanupManager;
    }

    public ShopManager shopManager() {
        return this.shopManager;
    }

    public CreatorManager creatorManager() {
        return this.creatorManager;
    }

    public UpdateChecker updateChecker() {
        return this.updateChecker;
    }

    public TaxManager taxManager() {
        return this.taxManager;
    }

    public RentManager rentManager() {
        return this.rentManager;
    }

    public SystemMenuManager systemMenuManager() {
        return this.systemMenuManager;
    }

    public ProtectionMigrationManager migrationManager() {
        return this.migrationManager;
    }

    private void registerCommand() {
        // The cleanup command object is created once and given to both the tab completer and the
        // main command.
        CleanupCommand cleanupCommand = new CleanupCommand(this.messagesManager, this.cleanupManager, this.protectionBlockManager);
        ProtectionTabCompleter tabCompleter = new ProtectionTabCompleter(this.configManager, this.protectionBlockManager, this.regionManager, cleanupCommand, this.languageManager);
        // The version string is read from the plugin description and passed to the command here.
        ProtectionCommand command = new ProtectionCommand(this.configManager, this.messagesManager, this.regionManager, this.regionLimitManager, this.protectionBlockManager, tabCompleter, cleanupCommand, this.menuManager, this.regionVisualizer, this.schedulerAdapter, this.shopManager, this.creatorManager, this.recipeManager, this.migrationManager, this.discordHook, this.flightManager, this.taxManager, this.rentManager, this.systemMenuManager, getDescription().getVersion());
        // The lambda does not register anything immediately. It runs whenever Paper fires the
        // COMMANDS lifecycle event, and each time it registers the same command instance under
        // "apb" with the alias "axoprotectionblock".
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                ((Commands) event.registrar()).register("apb", "Comando principal de AxoProtectionBlock.", List.of("axoprotectionblock"), command)
        );
    }

    private void registerListeners() {
        // Several managers are registered directly as listeners: flight, combat tag, menu, recipe,
        // shop, tax, rent and update checker. Because they are the same instances stored in the
        // fields, event handling and command handling share their state. The other listeners are
        // new objects that only hold references to those managers.
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new ProtectionBlockListener(this.configManager, this.messagesManager, this.regionManager, this.regionLimitManager, this.protectionBlockManager, this.discordHook), this);
        pluginManager.registerEvents(new BlockProtectionListener(this.messagesManager, this.flagManager), this);
        pluginManager.registerEvents(new EntityProtectionListener(this.messagesManager, this.regionManager, this.protectionBlockManager, this.flagManager, this.combatTagManager), this);
        pluginManager.registerEvents(new PlayerProtectionListener(this.messagesManager, this.flagManager, this.protectionBlockManager, this.combatTagManager), this);
        pluginManager.registerEvents(this.flightManager, this);
        pluginManager.registerEvents(new StarterBlockListener(this.configManager, this.protectionBlockManager, this.schedulerAdapter), this);
        pluginManager.registerEvents(new PistonProtectionListener(this.flagManager), this);
        pluginManager.registerEvents(this.combatTagManager, this);
        pluginManager.registerEvents(this.menuManager, this);
        pluginManager.registerEvents(this.recipeManager, this);
        pluginManager.registerEvents(this.menuManager.chatInputManager(), this);
        pluginManager.registerEvents(this.shopManager, this);
        pluginManager.registerEvents(this.taxManager, this);
        pluginManager.registerEvents(this.rentManager, this);
        // The creator listener gets both the creator manager and that manager's item selector,
        // both read from the already built manager.
        pluginManager.registerEvents(new CreatorInventoryListener(this.creatorManager, this.creatorManager.itemSelector()), this);
        pluginManager.registerEvents(this.updateChecker, this);
    }

    private void registerPlaceholderApi() {
        // When PlaceholderAPI is not enabled, the method returns without creating the expansion,
        // and the field stays null.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        this.placeholderExpansion = new AxoPlaceholderExpansion(this);
        // The field is assigned before register() is attempted, so it is set even if registration
        // returns false. Only a successful registration produces the log line.
        if (this.placeholderExpansion.register()) {
            getLogger().info("PlaceholderAPI detectado. Placeholders registrados con %axoprotectionblock_<placeholder>%.");
        }
    }

    // Brings stored regions in line with the current block type definitions
    private void syncProtectionBlockDefinitions() {
        // The block definitions come from the protection block manager, and the result reports
        // counts for updated, resized, resize-skipped and missing-type regions.
        RegionManager.ProtectionTypeSyncResult result = this.regionManager.syncRegionsWithBlockTypes(this.protectionBlockManager);
        // An asynchronous save is queued only when the sync reports a change, so an unchanged
        // startup writes nothing.
        if (result.changed()) {
            this.regionManager.saveAsync();
        }
        // Only updated, resizeSkipped and missingType decide whether the line is logged; resized
        // is printed but is not part of the check. For example, updated=0, resized=2,
        // resizeSkipped=0 and missingType=0 produce no log line, while updated=1 with the same
        // other values logs all four counts.
        if (result.updated() > 0 || result.resizeSkipped() > 0 || result.missingType() > 0) {
            getLogger().info("Sincronización de blocks/: actualizadas=" + result.updated()
                    + ", redimensionadas=" + result.resized()
                    + ", tamaños omitidos por solapamiento=" + result.resizeSkipped()
                    + ", tipos faltantes=" + result.missingType() + ".");
        }
    }

    private void printStartupBanner() {
        // Each banner element goes to the console sender as a separate component, in array order.
        for (String line : STARTUP_BANNER) {
            Bukkit.getConsoleSender().sendMessage(redBannerLine(line));
        }
        // The version line uses the same red bold styling as the banner and is sent after the last
        // banner element.
        Bukkit.getConsoleSender().sendMessage(redBannerLine("Version: " + getDescription().getVersion()));
    }

    private Component redBannerLine(String text) {
        // Every banner line is built the same way: a plain text component colored red and
        // decorated bold.
        return Component.text(text).color(NamedTextColor.RED).decorate(TextDecoration.BOLD);
    }

}
