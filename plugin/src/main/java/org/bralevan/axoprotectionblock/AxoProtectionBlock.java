/*
 * Starts and stops the protection plugin. onEnable builds its managers in dependency order, loads
 * stored regions and aligns them with the protection block definitions, then registers the /apb
 * command and its configured aliases, the event listeners, the public API service and the optional
 * PlaceholderAPI expansion, and finally starts the background managers. Managers live in fields of
 * the single plugin instance and are passed to one another through constructors and setters, so a
 * manager can only receive ones created above it. onDisable null-checks and stops each manager,
 * saving regions after the scheduler has been shut down. The static instance and the accessor
 * methods give other code access to the shared managers.
 */
package org.bralevan.axoprotectionblock;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.bralevan.axoprotectionblock.api.impl.AxoProtectionBlockApiImpl;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockChunkListener;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.chunk.ChunkClaimManager;
import org.bralevan.axoprotectionblock.cleanup.CleanupCommand;
import org.bralevan.axoprotectionblock.cleanup.CleanupManager;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.commands.BukkitProtectionCommand;
import org.bralevan.axoprotectionblock.commands.ProtectionCommand;
import org.bralevan.axoprotectionblock.commands.ProtectionTabCompleter;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.creator.CreatorInventoryListener;
import org.bralevan.axoprotectionblock.creator.CreatorManager;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hologram.HologramListener;
import org.bralevan.axoprotectionblock.hologram.HologramManager;
import org.bralevan.axoprotectionblock.hook.AxoPlaceholderExpansion;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineEventsListener;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHooks;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderEventsListener;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHook;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHooks;
import org.bralevan.axoprotectionblock.hook.nexo.NexoHook;
import org.bralevan.axoprotectionblock.hook.nexo.NexoHooks;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.libs.bstats.bukkit.Metrics;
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
import org.bralevan.axoprotectionblock.merge.ProtectionMergeManager;
import org.bralevan.axoprotectionblock.migration.ProtectionMigrationManager;
import org.bralevan.axoprotectionblock.network.CrossServerManager;
import org.bralevan.axoprotectionblock.platform.PumpkinCommandMapAdapter;
import org.bralevan.axoprotectionblock.platform.ServerPlatform;
import org.bralevan.axoprotectionblock.purge.PurgeManager;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.ProtectionStorage;
import org.bralevan.axoprotectionblock.region.ProtectionStorageFactory;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionVisualizer;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.ShopManager;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bralevan.axoprotectionblock.subzone.SubzoneListener;
import org.bralevan.axoprotectionblock.subzone.SubzoneService;
import org.bralevan.axoprotectionblock.systems.SystemMenuManager;
import org.bralevan.axoprotectionblock.tax.TaxManager;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bralevan.axoprotectionblock.util.UpdateChecker;
import org.bralevan.axoprotectionblock.worldguard.WorldGuardManager;
import org.bralevan.axoprotectionblock.worldguard.WorldGuardService;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoProtectionBlock extends JavaPlugin {
	/**
	 * ASCII art sent line by line to the console in bold red at startup; the doubled backslashes
	 * are only Java string escapes.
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
	 * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
	 * null outside that window.
	 */
	private static AxoProtectionBlock instance;

	/**
	 * Undo action returned by PumpkinCommandMapAdapter.install; it stays null on every other
	 * platform, and onDisable runs it once and then clears it.
	 */
	private Runnable restorePumpkinCommandMap;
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
	private CrossServerManager crossServerManager;
	private WorldGuardService worldGuardService;
	private PurgeManager purgeManager;
	private HologramManager hologramManager;
	private ProtectionMergeManager mergeManager;
	private AxoProtectionBlockApi api;

	/**
	 * Created late in onEnable, after the hologram manager, because the subzone cleanup callback
	 * given to the region manager uses both; the accessor returns null until then.
	 */
	private SubzoneService subzoneService;
	public SubzoneService subzoneService() { return subzoneService; }

	public static AxoProtectionBlock getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		// Assigned before any manager is built, so getInstance already returns this plugin while
		// the rest of startup runs.
		instance = this;
		ServerPlatform platform = ServerPlatform.detect(getServer());
		// Only on Pumpkin/PatchBukkit are the warnings logged and the command map adapter
		// installed, and this happens before registerCommand reaches the command map by
		// reflection.
		if (platform == ServerPlatform.PUMPKIN_PATCHBUKKIT) {
			getLogger().warning("Pumpkin/PatchBukkit detectado. Compatibilidad experimental; requiere el JAR con sufijo -pumpkin.");
			getLogger().warning("PatchBukkit 0.2 no conserva los datos firmados de los objetos; colocar/recuperar bloques protectores requiere corregir el puente. Los menús nativos están deshabilitados en Pumpkin.");
			restorePumpkinCommandMap = PumpkinCommandMapAdapter.install(this);
		}
		new Metrics(this, 34441);
		printStartupBanner();
		// The configuration is loaded first because the language manager, both storage factories
		// and most managers below take configManager.
		configManager = new ConfigManager(this);
		configManager.load();
		// LanguageManager is built from the already loaded config, and MessagesManager is built on
		// top of it and then loaded.
		languageManager = new LanguageManager(this, configManager);
		messagesManager = new MessagesManager(this, languageManager);
		messagesManager.load();
		schedulerAdapter = new SchedulerAdapter(this);
		// A hook factory may return null; registerListeners checks each hook for null and
		// available() before wiring its listener.
		craftEngineHook = CraftEngineHooks.create(this);
		itemsAdderHook = ItemsAdderHooks.create(this);
		nexoHook = NexoHooks.create(this);
		// Both storage backends are chosen by factories from the config, and their storageName
		// values are logged once regions have loaded.
		ProtectionStorage regionStorage = ProtectionStorageFactory.create(this, configManager);
		ProtectionLogStorage logStorage = ProtectionLogStorageFactory.create(this, configManager);
		logManager = new ProtectionLogManager(this, configManager, logStorage, schedulerAdapter);
		regionManager = new RegionManager(configManager, regionStorage, schedulerAdapter, languageManager);
		protectionBlockManager = new ProtectionBlockManager(this, configManager, schedulerAdapter, craftEngineHook, itemsAdderHook, nexoHook);
		// The chunk listener is registered as soon as both managers exist, before regions are
		// loaded from storage.
		Bukkit.getPluginManager().registerEvents(new ProtectionBlockChunkListener(regionManager, protectionBlockManager), this);
		// The WorldGuard service is handed to the region manager before load, and later to
		// FlagManager as well.
		worldGuardService=new WorldGuardManager(this,protectionBlockManager);
		regionManager.setWorldGuardService(worldGuardService);
		migrationManager = new ProtectionMigrationManager(this, configManager, messagesManager, regionManager, protectionBlockManager, regionStorage, schedulerAdapter);
		// The migration step runs against regionStorage before regionManager.load reads regions
		// from it.
		migrationManager.migrateChangedStorageOnStartup();
		regionManager.load();
		// Once regions are loaded they are aligned with the protection block definitions, and then
		// the hidden protection blocks are synced.
		syncProtectionBlockDefinitions();
		regionManager.syncHiddenProtectionBlocks(protectionBlockManager);
		getLogger().info("Almacenamiento de protecciones activo: " + regionStorage.storageName());
		getLogger().info("Almacenamiento de logs activo: " + logStorage.storageName());
		// The upgrade manager is loaded before FlagManager, which receives it, is constructed.
		upgradeManager = new UpgradeManager(this, configManager);
		upgradeManager.load();
		flagManager = new FlagManager(this, configManager, regionManager, protectionBlockManager, upgradeManager, worldGuardService);
		combatTagManager = new CombatTagManager(this, configManager);
		crossServerManager = new CrossServerManager(this, configManager, messagesManager, schedulerAdapter);
		crossServerManager.start();
		discordHook = new DiscordHook(this);
		flightManager = new FlightManager(configManager, regionManager, schedulerAdapter);
		backupManager = new ProtectionBackupManager(this, configManager, messagesManager, regionManager, schedulerAdapter);
		regionLimitManager = new RegionLimitManager(configManager, regionManager);
		chunkClaimManager = new ChunkClaimManager(this, configManager, messagesManager, regionManager, regionLimitManager, protectionBlockManager, schedulerAdapter, discordHook, logManager, backupManager);
		recipeManager = new ProtectionRecipeManager(this, configManager, messagesManager, protectionBlockManager, schedulerAdapter);
		recipeManager.load();
		regionVisualizer = new RegionVisualizer(configManager, schedulerAdapter, this, regionManager);
		mergeManager = new ProtectionMergeManager(this, regionManager, messagesManager);
		// MenuManager takes most of the managers above, and it has to exist before the system
		// menu, shop and creator managers, which reuse its chatInputManager or menuConfig.
		menuManager = new MenuManager(this, configManager, messagesManager, regionManager, protectionBlockManager, flagManager, recipeManager, schedulerAdapter, discordHook, flightManager, logManager, upgradeManager, backupManager, chunkClaimManager);
		// The visualizer reports state changes to menuManager.refreshViewButton, so this link can
		// only be made once both objects exist.
		regionVisualizer.setStateListener(menuManager::refreshViewButton);
		taxManager = new TaxManager(this, messagesManager, regionManager, protectionBlockManager, schedulerAdapter, discordHook);
		rentManager = new RentManager(this, messagesManager, regionManager, schedulerAdapter);
		// The tax manager receives the rent manager before either one loads; tax data loads first,
		// then rent data.
		taxManager.setRentManager(rentManager);
		taxManager.load();
		rentManager.load();
		systemMenuManager = new SystemMenuManager(this, messagesManager, regionManager, taxManager, rentManager, schedulerAdapter, menuManager.chatInputManager(), languageManager);
		systemMenuManager.load();
		shopManager = new ShopManager(this, configManager, messagesManager, protectionBlockManager, regionManager, schedulerAdapter, menuManager.menuConfig());
		shopManager.load();
		creatorManager = new CreatorManager(this, messagesManager, protectionBlockManager, itemsAdderHook, craftEngineHook, schedulerAdapter, menuManager.chatInputManager());
		cleanupManager = new CleanupManager(this, configManager, messagesManager, regionManager, protectionBlockManager, schedulerAdapter);
		updateChecker = new UpdateChecker(this, schedulerAdapter, messagesManager);
		// The API is registered with Bukkit's services manager at normal priority under the
		// AxoProtectionBlockApi class, and onDisable unregisters it.
		api = new AxoProtectionBlockApiImpl(this);
		Bukkit.getServicesManager().register(AxoProtectionBlockApi.class, api, this, ServicePriority.Normal);

		hologramManager = new HologramManager(this, configManager, regionManager, protectionBlockManager, messagesManager, schedulerAdapter);
		// Initialized before the subzone cleanup callback below, which refers to hologramManager.
		hologramManager.initialize();

		subzoneService = new SubzoneService(this);
		// For a given parent region, the callback calls removePhysical for each of its subzones
		// and then removes the parent's hologram; the fields are read when the callback runs, not
		// when it is created.
		regionManager.setSubzoneCleanup(parent -> {
			parent.getSubzones().zones().forEach(z -> subzoneService.removePhysical(parent, z));
			hologramManager.removeHologram(parent);
		});
		// Commands are registered only after every manager passed to ProtectionCommand exists;
		// purgeManager is created later and is not passed to it.
		registerCommand();
		registerListeners();
		getServer().getPluginManager().registerEvents(new SubzoneListener(this), this);
		// Restaura los markers de subzonas tras un reinicio.
		for (ProtectionRegion parent : regionManager.getAllRegions()) {
			for (Subzone z : parent.getSubzones().zones()) {
				subzoneService.refreshMarker(parent.getId(), z.id());
			}
		}
		// Runs after the commands and listeners are in place; it does nothing when PlaceholderAPI
		// is not enabled.
		registerPlaceholderApi();
		cleanupManager.start();
		purgeManager = new PurgeManager(this, configManager, messagesManager, schedulerAdapter);
		purgeManager.start();
		// PurgeManager is both started and registered as an event listener.
		getServer().getPluginManager().registerEvents(purgeManager, this);
		backupManager.start();
		taxManager.start();
		rentManager.start();
		// A single update check runs at enable; updateChecker was already registered as a listener
		// in registerListeners.
		updateChecker.checkNow();
		getLogger().info("AxoProtectionBlock habilitado.");
	}

	@Override
	public void onDisable() {
		// The Pumpkin adapter is undone first and the field is cleared, so a repeated disable
		// cannot run it again.
		if (restorePumpkinCommandMap != null) { restorePumpkinCommandMap.run(); restorePumpkinCommandMap = null; }
		// Every manager is null-checked because a failure partway through onEnable leaves the
		// later fields unassigned.
		if (regionVisualizer != null) {
			regionVisualizer.shutdown();
		}
		// Clears the listener held statically by ProtectionRegion, which is shared by the whole
		// class.
		ProtectionRegion.setSyncListener(null);
		// The API is unregistered and nulled, so api() returns null after disable.
		if (api != null) {
			Bukkit.getServicesManager().unregister(AxoProtectionBlockApi.class, api);
			api = null;
		}
		if (placeholderExpansion != null) {
			placeholderExpansion.unregister();
			placeholderExpansion = null;
		}
		if (hologramManager != null) {
			hologramManager.shutdown();
		}
		if (purgeManager != null) {
			purgeManager.shutdown();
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
		if (crossServerManager != null) {
			crossServerManager.shutdown();
		}
		// The scheduler is stopped with a 15-second limit before the final region save; the save
		// comes before logManager and regionManager are shut down.
		if (schedulerAdapter != null) {
			schedulerAdapter.shutdown(15, TimeUnit.SECONDS);
		}
		if (regionManager != null) {
			regionManager.save();
		}
		if (logManager != null) {
			logManager.shutdown();
		}
		if (regionManager != null) {
			regionManager.shutdown();
		}
		// Only instance, api, placeholderExpansion and the Pumpkin undo action are cleared; the
		// other accessors still return their old manager objects after disable.
		instance = null;
	}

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

	public FlightManager flightManager() {
		return flightManager;
	}

	public CombatTagManager combatTagManager() {
		return combatTagManager;
	}

	public CrossServerManager crossServerManager() {
		return crossServerManager;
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

	public CraftEngineHook craftEngineHook() {
		return craftEngineHook;
	}

	public ItemsAdderHook itemsAdderHook() {
		return itemsAdderHook;
	}

	public NexoHook nexoHook() {
		return nexoHook;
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

	/** Servicio público de AxoProtectionBlock. */
	public AxoProtectionBlockApi api() {
		// Null before onEnable reaches the registration step and again after onDisable.
		return api;
	}

	/**
	 * Builds one CleanupCommand and tab completer, and one ProtectionCommand that /apb and every
	 * alias share, each wrapped in its own BukkitProtectionCommand that carries the label.
	 */
	private void registerCommand() {
		CleanupCommand cleanupCommand = new CleanupCommand(messagesManager, cleanupManager, protectionBlockManager);
		ProtectionTabCompleter tabCompleter = new ProtectionTabCompleter(configManager, protectionBlockManager, regionManager, cleanupCommand, languageManager, backupManager);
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
				hologramManager,
				getDescription().getVersion()
		);
		// The merge manager is supplied through a setter instead of the constructor, as is also
		// done for the block listener.
		command.setMergeManager(mergeManager);
		registerBukkitCommand("apb", new BukkitProtectionCommand("apb", command));
		// Aliases come from the config; null or blank entries are skipped inside
		// registerBukkitCommand.
		for (String alias : configManager.commandAliases()) {
			registerBukkitCommand(alias, new BukkitProtectionCommand(alias, command));
		}
		// syncCommands is called reflectively; on servers without it the NoSuchMethodException is
		// ignored, and any other reflection failure is logged as a warning while startup
		// continues.
		try {
			getServer().getClass().getMethod("syncCommands").invoke(getServer());
		} catch (NoSuchMethodException ignored) {
		} catch (ReflectiveOperationException exception) {
			getLogger().warning("No se pudo sincronizar el árbol de comandos de Paper: " + exception.getMessage());
		}
	}

	/**
	 * Reaches the command map through reflective getCommandMap and register(String, Command)
	 * calls, using the lowercased plugin name as the fallback prefix; the label is used only for
	 * the null or blank check and the error message, and failures are logged as severe rather than
	 * rethrown.
	 */
	private void registerBukkitCommand(String label, BukkitProtectionCommand command) {
		if (label == null || label.isBlank()) return;
		try {
			Object commandMap = getServer().getClass().getMethod("getCommandMap").invoke(getServer());
			commandMap.getClass()
				.getMethod("register", String.class, Command.class)
				.invoke(commandMap, getName().toLowerCase(Locale.ROOT), command);
		} catch (ReflectiveOperationException exception) {
			getLogger().severe("No se pudo registrar el comando /" + label + ": " + exception.getMessage());
		}
	}

	/**
	 * The one ProtectionBlockListener instance is also passed to the ItemsAdder and CraftEngine
	 * listeners, so every placement source goes through the same handler.
	 */
	private void registerListeners() {
		getServer().getPluginManager().registerEvents(regionVisualizer, this);
		PluginManager pluginManager = Bukkit.getPluginManager();
		ProtectionBlockListener blockListener = new ProtectionBlockListener(configManager, messagesManager, regionManager, regionLimitManager, protectionBlockManager, discordHook, menuManager, logManager, backupManager, chunkClaimManager, hologramManager);
		blockListener.setMergeManager(mergeManager);
		pluginManager.registerEvents(blockListener, this);
		pluginManager.registerEvents(new HologramListener(hologramManager, regionManager, menuManager, messagesManager), this);
		// A hook listener is registered only when its hook was created and reports itself
		// available.
		if (itemsAdderHook != null && itemsAdderHook.available()) {
			pluginManager.registerEvents(new ItemsAdderEventsListener(blockListener, regionManager), this);
		}
		if (craftEngineHook != null && craftEngineHook.available()) {
			pluginManager.registerEvents(new CraftEngineEventsListener(blockListener, regionManager), this);
		}
		pluginManager.registerEvents(new BlockProtectionListener(messagesManager, flagManager, logManager), this);
		pluginManager.registerEvents(new ContainerLogListener(regionManager, logManager), this);
		pluginManager.registerEvents(new EntityProtectionListener(messagesManager, regionManager, protectionBlockManager, flagManager, combatTagManager, configManager), this);
		pluginManager.registerEvents(new PlayerProtectionListener(configManager, messagesManager, flagManager, combatTagManager, regionVisualizer, schedulerAdapter), this);
		pluginManager.registerEvents(flightManager, this);
		pluginManager.registerEvents(new StarterBlockListener(configManager, protectionBlockManager, schedulerAdapter), this);
		pluginManager.registerEvents(new PistonProtectionListener(flagManager), this);
		pluginManager.registerEvents(combatTagManager, this);
		pluginManager.registerEvents(menuManager, this);
		pluginManager.registerEvents(recipeManager, this);
		// The chat input manager registers itself with the plugin rather than being passed to
		// registerEvents here.
		menuManager.chatInputManager().register(this);
		pluginManager.registerEvents(shopManager, this);
		pluginManager.registerEvents(taxManager, this);
		pluginManager.registerEvents(rentManager, this);
		pluginManager.registerEvents(new CreatorInventoryListener(creatorManager, creatorManager.itemSelector()), this);
		pluginManager.registerEvents(updateChecker, this);
	}

	/**
	 * The expansion is kept in the field even when register() returns false, and onDisable calls
	 * unregister on it whenever the field is non-null; the info line is logged only on success.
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
	 * Region changes are saved asynchronously only when result.changed() is true. A summary is
	 * logged when updated, resizeSkipped or missingType is positive; for example updated=3,
	 * resized=1, resizeSkipped=0, missingType=0 logs all four counts, and a result with all counts
	 * at zero logs nothing.
	 */
	private void syncProtectionBlockDefinitions() {
		RegionManager.ProtectionTypeSyncResult result = regionManager.syncRegionsWithBlockTypes(protectionBlockManager);
		if (result.changed()) {
			regionManager.saveAsync();
		}
		if (result.updated() > 0 || result.resizeSkipped() > 0 || result.missingType() > 0) {
			getLogger().info("Sincronización de blocks/: actualizadas=" + result.updated()
				+ ", redimensionadas=" + result.resized()
				+ ", tamaños omitidos por solapamiento=" + result.resizeSkipped()
				+ ", tipos faltantes=" + result.missingType() + ".");
		}
	}

	/**
	 * Each banner line, followed by a version line, is built as a bold red Component, converted
	 * with TextUtil.legacy and sent to the console sender.
	 */
	private void printStartupBanner() {
		for (String line : STARTUP_BANNER) {
			Bukkit.getConsoleSender().sendMessage(TextUtil.legacy(redBannerLine(line)));
		}
		Bukkit.getConsoleSender().sendMessage(TextUtil.legacy(redBannerLine("Version: " + getDescription().getVersion())));
	}

	private Component redBannerLine(String text) {
		return Component.text(text).color(NamedTextColor.RED).decorate(TextDecoration.BOLD);
	}

	/**
	 * Assigned in onEnable right after the protection block manager, before regions are loaded.
	 */
	public WorldGuardService worldGuardService(){
		return worldGuardService;
	}

	/**
	 * Null until near the end of onEnable, where it is created after the commands and listeners
	 * are registered.
	 */
	public PurgeManager purgeManager() {
		return purgeManager;
	}

	public HologramManager hologramManager() {
		return hologramManager;
	}

	public ProtectionMergeManager mergeManager() {
		return mergeManager;
	}
}
