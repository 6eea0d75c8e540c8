/*
 * Bootstraps the plugin. On enable it builds every manager in dependency order, loads and syncs
 * stored regions, then registers commands, listeners, the optional PlaceholderAPI expansion and
 * the public API service. Timed work starts only at the very end. Each manager is kept in a field
 * and exposed through an accessor, so components handed the plugin itself (the API implementation,
 * the placeholder expansion) can reach them. On disable it unregisters outward-facing pieces
 * first, stops managers and the scheduler, then saves regions and closes log and region storage.
 * Every field is null until onEnable assigns it.
 */
package org.bralevan.axoprotectionblock;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.bralevan.axoprotectionblock.api.impl.AxoProtectionBlockApiImpl;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.chunk.ChunkClaimManager;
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
import org.bralevan.axoprotectionblock.flag.GlobalFlagManager;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.AxoPlaceholderExpansion;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHooks;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHook;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHooks;
import org.bralevan.axoprotectionblock.hook.nexo.NexoHook;
import org.bralevan.axoprotectionblock.hook.nexo.NexoHooks;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.listener.BlockProtectionListener;
import org.bralevan.axoprotectionblock.listener.ContainerLogListener;
import org.bralevan.axoprotectionblock.listener.EntityProtectionListener;
import org.bralevan.axoprotectionblock.listener.PistonProtectionListener;
import org.bralevan.axoprotectionblock.listener.PlayerProtectionListener;
import org.bralevan.axoprotectionblock.listener.ProtectionBlockListener;
import org.bralevan.axoprotectionblock.listener.StarterBlockListener;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.log.ProtectionLogStorage;
import org.bralevan.axoprotectionblock.log.ProtectionLogStorageFactory;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.migration.ProtectionMigrationManager;
import org.bralevan.axoprotectionblock.purge.PurgeManager;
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
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.UpdateChecker;
import org.bralevan.axoprotectionblock.worldguard.WorldGuardService;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoProtectionBlock extends JavaPlugin {

    /**
     * ASCII art printed to the console line by line in red bold by printStartupBanner, followed by
     * a version line; it has no other use.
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
     * Each manager field below is assigned once in onEnable and read through the accessors. If
     * enable throws partway, later fields stay null, which is why onDisable null-checks each one
     * before use.
     */
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private MessagesManager messagesManager;
    private RegionManager regionManager;
    private RegionLimitManager regionLimitManager;
    private ProtectionBlockManager protectionBlockManager;
    private GlobalFlagManager globalFlagManager;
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
    private ItemsAdderHook itemsAdderHook;
    private NexoHook nexoHook;
    private FlightManager flightManager;
    private TaxManager taxManager;
    private RentManager rentManager;
    private SystemMenuManager systemMenuManager;
    private ProtectionLogManager logManager;
    private UpgradeManager upgradeManager;
    private ProtectionBackupManager backupManager;
    private ChunkClaimManager chunkClaimManager;
    private WorldGuardService worldGuardService;
    private PurgeManager purgeManager;
    /**
     * Cleared by onDisable after unregistering from the services manager, so api() returns null
     * once the plugin is disabled.
     */
    private AxoProtectionBlockApi api;

    /**
     * Construction order follows constructor dependencies: a manager is built only after every
     * manager it receives exists, and loaded before anything that reads its data. Reordering these
     * steps can hand a null or unloaded dependency to a constructor.
     */
    @Override
    public void onEnable() {
        printStartupBanner();
        // Config is loaded first because the language manager and most managers built later take
        // configManager.
        configManager = new ConfigManager(this);
        configManager.load();

        // The language manager must exist before MessagesManager, which takes it, and messages are
        // loaded before any manager that sends them is created.
        languageManager = new LanguageManager(this, configManager);
        messagesManager = new MessagesManager(this, languageManager);
        messagesManager.load();

        // Created before every component that schedules work; the storage factories do not take
        // it, but the log, region, block and migration managers do.
        schedulerAdapter = new SchedulerAdapter(this);
        // Each factory returns a hook object for its item plugin; all three are passed into
        // ProtectionBlockManager below.
        craftEngineHook = CraftEngineHooks.create(this);
        itemsAdderHook = ItemsAdderHooks.create(this);
        nexoHook = NexoHooks.create(this);
        // Both factories choose a backend from the loaded config; the chosen names are logged once
        // regions are loaded.
        ProtectionStorage regionStorage = ProtectionStorageFactory.create(this, configManager);
        ProtectionLogStorage logStorage = ProtectionLogStorageFactory.create(this, configManager);
        logManager = new ProtectionLogManager(this, configManager, logStorage, schedulerAdapter);
        // The WorldGuard service is attached before regionManager.load(), so it is in place when
        // stored regions are read.
        regionManager = new RegionManager(configManager, regionStorage, schedulerAdapter);
        worldGuardService = new WorldGuardService(this);
        regionManager.setWorldGuardService(worldGuardService);
        protectionBlockManager = new ProtectionBlockManager(
                this,
                configManager,
                schedulerAdapter,
                craftEngineHook,
                itemsAdderHook,
                nexoHook
        );
        // The migration manager shares the same regionStorage instance that RegionManager uses.
        migrationManager = new ProtectionMigrationManager(
                this,
                configManager,
                messagesManager,
                regionManager,
                protectionBlockManager,
                regionStorage,
                schedulerAdapter
        );
        // Runs before regionManager.load(), so loading reads storage only after the startup
        // migration step has completed.
        migrationManager.migrateChangedStorageOnStartup();
        regionManager.load();
        // Needs both loaded regions and the protection block definitions, hence placed after load
        // and after ProtectionBlockManager is built.
        syncProtectionBlockDefinitions();
        // Runs after the definition sync so hidden blocks are matched against regions that have
        // already been updated to the current block types.
        regionManager.syncHiddenProtectionBlocks(protectionBlockManager);
        getLogger().info("Almacenamiento de protecciones activo: " + regionStorage.storageName());
        getLogger().info("Almacenamiento de logs activo: " + logStorage.storageName());
        // Upgrades are loaded here because FlagManager, MenuManager and the command all take
        // upgradeManager.
        upgradeManager = new UpgradeManager(this, configManager);
        upgradeManager.load();
        globalFlagManager = new GlobalFlagManager(this);
        // PurgeManager is started and registered as a listener here, unlike the managers
        // registered in registerListeners.
        purgeManager = new PurgeManager(this, configManager, messagesManager, schedulerAdapter);
        purgeManager.start();
        getServer().getPluginManager().registerEvents(purgeManager, this);
        // Global flags are loaded before FlagManager is constructed with them.
        globalFlagManager.load();
        // FlagManager combines per-region state, upgrades and global flags; it must come after all
        // three are ready.
        flagManager = new FlagManager(this, configManager, regionManager, upgradeManager, globalFlagManager);
        combatTagManager = new CombatTagManager(this, configManager);
        discordHook = new DiscordHook(this);
        flightManager = new FlightManager(configManager, regionManager, protectionBlockManager);
        // Backup and limit managers are built first because ChunkClaimManager receives both.
        backupManager = new ProtectionBackupManager(this, configManager, messagesManager, regionManager, schedulerAdapter);
        regionLimitManager = new RegionLimitManager(configManager, regionManager);
        chunkClaimManager = new ChunkClaimManager(
                this,
                configManager,
                messagesManager,
                regionManager,
                regionLimitManager,
                protectionBlockManager,
                schedulerAdapter,
                discordHook,
                logManager,
                backupManager
        );
        // Recipes are loaded before MenuManager, which takes recipeManager.
        recipeManager = new ProtectionRecipeManager(this, configManager, messagesManager, protectionBlockManager, schedulerAdapter);
        recipeManager.load();
        regionVisualizer = new RegionVisualizer(configManager, schedulerAdapter);
        // MenuManager owns the chat input manager that SystemMenuManager and CreatorManager reuse
        // and that registerListeners registers as its own listener.
        menuManager = new MenuManager(
                this,
                configManager,
                messagesManager,
                regionManager,
                protectionBlockManager,
                recipeManager,
                schedulerAdapter,
                discordHook,
                flightManager,
                logManager,
                upgradeManager,
                backupManager,
                chunkClaimManager
        );
        // TaxManager receives RentManager through a setter because both must exist first; the link
        // is set before either load runs.
        taxManager = new TaxManager(this, messagesManager, regionManager, protectionBlockManager, schedulerAdapter, discordHook);
        rentManager = new RentManager(this, messagesManager, regionManager, schedulerAdapter);
        taxManager.setRentManager(rentManager);
        taxManager.load();
        rentManager.load();
        systemMenuManager = new SystemMenuManager(this, messagesManager, regionManager, taxManager, rentManager, schedulerAdapter, menuManager.chatInputManager(), languageManager);
        systemMenuManager.load();
        shopManager = new ShopManager(this, configManager, messagesManager, protectionBlockManager, regionManager, schedulerAdapter);
        shopManager.load();
        creatorManager = new CreatorManager(this, messagesManager, protectionBlockManager, schedulerAdapter, menuManager.chatInputManager());
        cleanupManager = new CleanupManager(this, configManager, messagesManager, regionManager, protectionBlockManager, schedulerAdapter);
        updateChecker = new UpdateChecker(this, schedulerAdapter, messagesManager);
        // The API implementation is given the plugin itself and is created only after all managers
        // are assigned, so its reads through the accessors see non-null managers.
        api = new AxoProtectionBlockApiImpl(this);

        // Publishes the API through Bukkit's services manager under its interface type at normal
        // priority, so other plugins can look it up by that interface.
        Bukkit.getServicesManager().register(
                AxoProtectionBlockApi.class,
                api,
                this,
                ServicePriority.Normal
        );

        // Commands and listeners are registered before the cleanup, backup, tax and rent managers
        // start their timed work, so that work begins only once the rest of the plugin is fully
        // wired.
        registerCommand();
        registerListeners();
        registerPlaceholderApi();
        cleanupManager.start();
        backupManager.start();
        taxManager.start();
        rentManager.start();
        // Runs an update check immediately at enable; the checker is also registered as a listener
        // in registerListeners.
        updateChecker.checkNow();
        getLogger().info("AxoProtectionBlock habilitado.");
    }

    /**
     * Teardown order matters. The API and placeholder expansion go first, so outside callers stop
     * reaching managers. The scheduler is stopped with a 15 second bound before the final region
     * save. Log and region storage are closed last, after that save. Each step is null-guarded for
     * a partial enable.
     */
    @Override
    public void onDisable() {
        if (api != null) {
            Bukkit.getServicesManager().unregister(AxoProtectionBlockApi.class, api);
            api = null;
        }
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            placeholderExpansion = null;
        }
        if (cleanupManager != null) {
            cleanupManager.shutdown();
        }
        if (shopManager != null) {
            shopManager.shutdown();
        }
        if (taxManager != null) {
            taxManager.shutdown();
        }
        if (rentManager != null) {
            rentManager.shutdown();
        }
        if (recipeManager != null) {
            recipeManager.shutdown();
        }
        if (backupManager != null) {
            backupManager.shutdown();
        }
        if (chunkClaimManager != null) {
            chunkClaimManager.shutdown();
        }
        if (purgeManager != null) {
            purgeManager.shutdown();
        }
        // Shutting the scheduler down before save() means the synchronous save below is not
        // interleaved with work the adapter would otherwise start.
        if (schedulerAdapter != null) {
            schedulerAdapter.shutdown(15L, TimeUnit.SECONDS);
        }
        // Synchronous save on the way out; it must precede regionManager.shutdown() further down.
        if (regionManager != null) {
            regionManager.save();
        }
        if (logManager != null) {
            logManager.shutdown();
        }
        if (regionManager != null) {
            regionManager.shutdown();
        }

    }

    /**
     * Accessors return the current field as is: null before onEnable reaches the assignment or if
     * enable failed first. Only api() is reset by onDisable.
     */
    public ConfigManager configManager() {
        return configManager;
    }

    public MessagesManager messagesManager() {
        return messagesManager;
    }

    public LanguageManager languageManager() {
        return languageManager;
    }

    public RegionManager regionManager() {
        return regionManager;
    }

    public RegionLimitManager regionLimitManager() {
        return regionLimitManager;
    }

    public ProtectionBlockManager protectionBlockManager() {
        return protectionBlockManager;
    }

    public FlagManager flagManager() {
        return flagManager;
    }

    public GlobalFlagManager globalFlagManager() {
        return globalFlagManager;
    }

    public PurgeManager purgeManager() {
        return purgeManager;
    }

    public CombatTagManager combatTagManager() {
        return combatTagManager;
    }

    public SchedulerAdapter schedulerAdapter() {
        return schedulerAdapter;
    }

    public MenuManager menuManager() {
        return menuManager;
    }

    public RegionVisualizer regionVisualizer() {
        return regionVisualizer;
    }

    public ProtectionRecipeManager recipeManager() {
        return recipeManager;
    }

    public CleanupManager cleanupManager() {
        return cleanupManager;
    }

    public ShopManager shopManager() {
        return shopManager;
    }

    public CreatorManager creatorManager() {
        return creatorManager;
    }

    public UpdateChecker updateChecker() {
        return updateChecker;
    }

    public TaxManager taxManager() {
        return taxManager;
    }

    public RentManager rentManager() {
        return rentManager;
    }

    public SystemMenuManager systemMenuManager() {
        return systemMenuManager;
    }

    public ProtectionLogManager logManager() {
        return logManager;
    }

    public ProtectionBackupManager backupManager() {
        return backupManager;
    }

    public UpgradeManager upgradeManager() {
        return upgradeManager;
    }

    public ChunkClaimManager chunkClaimManager() {
        return chunkClaimManager;
    }

    public ProtectionMigrationManager migrationManager() {
        return migrationManager;
    }

    public DiscordHook discordHook() {
        return discordHook;
    }

    public AxoProtectionBlockApi api() {
        return api;
    }

    public WorldGuardService worldGuardService() {
        return worldGuardService;
    }

    /**
     * Builds the command tree once. A single CleanupCommand instance is shared by the tab
     * completer and the main command. Labels are not registered immediately; they are registered
     * when Paper fires its COMMANDS lifecycle event.
     */
    private void registerCommand() {
        CleanupCommand cleanupCommand = new CleanupCommand(messagesManager, cleanupManager, protectionBlockManager);
        ProtectionTabCompleter tabCompleter = new ProtectionTabCompleter(configManager, protectionBlockManager, regionManager, cleanupCommand, languageManager, backupManager);
        // The plugin version from the descriptor is passed in, so the command can report it
        // without holding a reference to the plugin.
        ProtectionCommand command = new ProtectionCommand(
                configManager,
                messagesManager,
                regionManager,
                regionLimitManager,
                protectionBlockManager,
                tabCompleter,
                cleanupCommand,
                menuManager,
                regionVisualizer,
                schedulerAdapter,
                shopManager,
                creatorManager,
                recipeManager,
                migrationManager,
                discordHook,
                flightManager,
                taxManager,
                rentManager,
                systemMenuManager,
                logManager,
                upgradeManager,
                backupManager,
                chunkClaimManager,
                flagManager,
                getDescription().getVersion()
        );
        // The handler is registered with Integer.MAX_VALUE, the largest possible priority value,
        // and registers labels each time the lifecycle event delivers a registrar.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS
                .newHandler(event -> registerPrioritizedCommandLabels(event.registrar(), command))
                .priority(Integer.MAX_VALUE));
    }

    /**
     * Registers the fixed label "apb" and then every configured alias, all bound to the same
     * executor and description. With an empty alias list only "apb" is registered.
     */
    private void registerPrioritizedCommandLabels(Commands registrar, ProtectionCommand command) {
        String description = "Comando principal de AxoProtectionBlock.";
        registrar.register("apb", description, command);
        for (String alias : configManager.commandAliases()) {
            registrar.register(alias, description, command);
        }
    }

    /**
     * Some listeners are created here and held only by Bukkit, not by a field. Others are managers
     * that also listen, so they must be registered after construction in onEnable. PurgeManager is
     * registered earlier, in onEnable itself.
     */
    private void registerListeners() {
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new ProtectionBlockListener(configManager, messagesManager, regionManager, regionLimitManager, protectionBlockManager, discordHook, menuManager, logManager, backupManager, chunkClaimManager), this);
        pluginManager.registerEvents(new BlockProtectionListener(messagesManager, flagManager, logManager), this);
        pluginManager.registerEvents(new ContainerLogListener(regionManager, logManager), this);
        pluginManager.registerEvents(new EntityProtectionListener(messagesManager, regionManager, protectionBlockManager, flagManager, combatTagManager), this);
        pluginManager.registerEvents(new PlayerProtectionListener(configManager, messagesManager, flagManager, combatTagManager, regionVisualizer, schedulerAdapter), this);
        pluginManager.registerEvents(flightManager, this);
        pluginManager.registerEvents(new StarterBlockListener(configManager, protectionBlockManager, schedulerAdapter), this);
        pluginManager.registerEvents(new PistonProtectionListener(flagManager), this);
        pluginManager.registerEvents(combatTagManager, this);
        pluginManager.registerEvents(menuManager, this);
        pluginManager.registerEvents(recipeManager, this);
        // The chat input manager comes from MenuManager and is the same instance passed to
        // SystemMenuManager and CreatorManager.
        pluginManager.registerEvents(menuManager.chatInputManager(), this);
        pluginManager.registerEvents(shopManager, this);
        pluginManager.registerEvents(taxManager, this);
        pluginManager.registerEvents(rentManager, this);
        // The creator listener receives the creator manager and its item selector, which it gets
        // from that same manager.
        pluginManager.registerEvents(new CreatorInventoryListener(creatorManager, creatorManager.itemSelector()), this);
        pluginManager.registerEvents(updateChecker, this);
    }

    /**
     * PlaceholderAPI is optional. If it is not enabled, placeholderExpansion stays null and
     * onDisable skips it. If register() returns false, the field is still set and only the log
     * line is skipped.
     */
    private void registerPlaceholderApi() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }

        placeholderExpansion = new AxoPlaceholderExpansion(this);
        if (placeholderExpansion.register()) {
            getLogger().info("PlaceholderAPI detectado. Placeholders registrados con %axoprotectionblock_<placeholder>%.");
        }
    }

    /**
     * Reconciles stored regions with the current block type definitions. An async save is queued
     * only when the result reports a change.
     */
    private void syncProtectionBlockDefinitions() {
        RegionManager.ProtectionTypeSyncResult result = regionManager.syncRegionsWithBlockTypes(protectionBlockManager);
        if (result.changed()) {
            regionManager.saveAsync();
        }
        // The log condition ignores the resized count. For example, updated=0, resized=2,
        // resizeSkipped=0, missingType=0 writes no log line, even though the resize count would
        // otherwise appear in the message.
        if (result.updated() > 0 || result.resizeSkipped() > 0 || result.missingType() > 0) {
            getLogger().info(
                    "Sincronizaci\u00f3n de blocks/: actualizadas=" + result.updated()
                            + ", redimensionadas=" + result.resized()
                            + ", tama\u00f1os omitidos por solapamiento=" + result.resizeSkipped()
                            + ", tipos faltantes=" + result.missingType()
                            + "."
            );
        }
    }

    /**
     * Prints the banner lines in order through the console sender, then one more line with the
     * descriptor version, all styled by redBannerLine.
     */
    private void printStartupBanner() {
        for (String line : STARTUP_BANNER) {
            Bukkit.getConsoleSender().sendMessage(redBannerLine(line));
        }
        Bukkit.getConsoleSender().sendMessage(redBannerLine("Version: " + getDescription().getVersion()));
    }

    /**
     * Wraps text as an Adventure component in red with bold decoration for console output.
     */
    private Component redBannerLine(String text) {
        return Component.text(text, NamedTextColor.RED).decorate(TextDecoration.BOLD);
    }
}
