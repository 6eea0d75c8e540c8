// Stand-in for the Paper API type org.bukkit.Bukkit: only the members this project calls.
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

/** Static access to the running {@link Server}, which the stand-in server sets on start. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Sets the running server. Called once by the stand-in server when it starts (again only
     * after {@code setServer(null)}, which it calls when it stops).
     */
    public static void setServer(Server server) {
        // A null argument always gets past this check, so the server can be cleared and set again;
        // Bukkit's own setServer throws whenever a server is already set, whatever it is given.
        if (server != null && Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    private static Server server() {
        // With no server set, every static getter below throws this IllegalStateException, whereas
        // Bukkit's own static methods dereference the null server and fail with a
        // NullPointerException.
        if (server == null) {
            throw new IllegalStateException("No server is running");
        }
        return server;
    }

    public static String getBukkitVersion() {
        return server().getBukkitVersion();
    }

    public static Logger getLogger() {
        return server().getLogger();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static Messenger getMessenger() {
        return server().getMessenger();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        return server().dispatchCommand(sender, commandLine);
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return server().getPlayer(name);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server().getOfflinePlayers();
    }

    public static Entity getEntity(UUID uuid) {
        return server().getEntity(uuid);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server().createInventory(owner, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return server().createBossBar(title, color, style);
    }

    public static boolean addRecipe(Recipe recipe) {
        return server().addRecipe(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server().removeRecipe(key);
    }

    public static BlockData createBlockData(Material material) {
        return server().createBlockData(material);
    }

    public static BlockData createBlockData(String data) {
        return server().createBlockData(data);
    }

    public static PlayerProfile createPlayerProfile(UUID uniqueId) {
        return server().createPlayerProfile(uniqueId);
    }
}
