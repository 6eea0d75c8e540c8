// Stand-in for the Paper API type org.bukkit.Server: only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: its worlds, players, plug-ins, scheduler, commands and factories. */
public interface Server {
    /** The server software's name (the project tells Paper from other platforms by it). */
    String getName();

    /** The Bukkit API version, e.g. {@code 1.21.4-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (no leading slash) as the sender; false when no command has its label. */
    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    /** The world of this name, or null. */
    World getWorld(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The online player whose name is or (failing that) starts with this one, ignoring case; or null. */
    Player getPlayer(String name);

    /** The online player of exactly this name (ignoring case), or null. */
    Player getPlayerExact(String name);

    /** The player with this id, known or not (then one that has never played). */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** The player of this name, known or not (then one that has never played). */
    OfflinePlayer getOfflinePlayer(String name);

    /** Every player that has played on the server. */
    OfflinePlayer[] getOfflinePlayers();

    /** The entity with this id in any world, or null. */
    Entity getEntity(UUID uuid);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    BossBar createBossBar(String title, BarColor color, BarStyle style);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    BlockData createBlockData(Material material);

    /** Block data read from its text form, e.g. {@code minecraft:oak_door[open=true]}. */
    BlockData createBlockData(String data);

    PlayerProfile createPlayerProfile(UUID uniqueId);
}
