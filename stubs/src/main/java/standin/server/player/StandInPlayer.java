// Stand-in for a Paper server's player (CraftPlayer): a joined player with its place, inventory, rights and what it is shown.
package standin.server.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import standin.server.Output;
import standin.server.StandInServer;
import standin.server.entity.StandInLivingEntity;
import standin.server.inventory.AbstractStandInInventory;
import standin.server.inventory.StandInDoubleChestInventory;
import standin.server.inventory.StandInInventory;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPlayerInventory;
import standin.server.world.StandInWorld;

/**
 * A player of the stand-in server. What it is sent is shown as {@code [Name] text} (titles as
 * {@code [Name] [Title] ...}, action bars as {@code [Name] [ActionBar] ...}, menus that open as
 * {@code [Name] [Menu] title} and their filled slots) and kept by the server's output. Sounds and
 * particles are only counted. Its rights: op, the permissions set on it, and the defaults the
 * plugin.yml files declare.
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final StandInPlayerInventory inventory;
    private final StandInInventory craftingGrid;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hiddenEntities = ConcurrentHashMap.newKeySet();
    private final List<String> sounds = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    private volatile ItemStack cursor;
    private volatile StandInInventoryView openView;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean sneaking;
    private volatile boolean op;
    private volatile String locale = "en_us";
    private volatile boolean online;
    private volatile long firstPlayed;
    private volatile long lastPlayed;
    private volatile boolean playedBefore;

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(StandInServer.offlineId(name), EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
        this.craftingGrid = new StandInInventory(this, 5, Component.text("Crafting"), false) {
        };
    }

    // ------------------------------------------------------------------ joining and leaving

    /** Marks the player online (a join): the first and last played times, whether it played before. */
    public void markOnline(long now) {
        playedBefore = firstPlayed > 0L;
        if (firstPlayed == 0L) {
            firstPlayed = now;
        }
        lastPlayed = now;
        online = true;
    }

    /** Marks the player offline (a quit). */
    public void markOffline(long now) {
        lastPlayed = now;
        online = false;
    }

    /** What the server keeps of the player while it is offline. */
    public StandInOfflinePlayer toOfflinePlayer() {
        return new StandInOfflinePlayer(getUniqueId(), name, firstPlayed, lastPlayed);
    }

    /** Sets the last played time (e.g. to try the cleanup of inactive players). */
    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
        if (firstPlayed == 0L || firstPlayed > lastPlayed) {
            firstPlayed = lastPlayed;
        }
    }

    // ------------------------------------------------------------------ names, sender, rights

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StandInServer getServer() {
        return server;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public void remove() {
        // A player is not removed like an entity; it quits.
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            show(Output.plain(message));
        }
    }

    @Override
    public void sendMessage(Component message) {
        show(Output.plain(message));
    }

    /** Where every other Audience message method ends up. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        show(Output.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("[ActionBar] " + Output.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        showTitle(Output.plain(title.title()), Output.plain(title.subtitle()));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        showTitle(Output.plain(title), Output.plain(subtitle));
    }

    private void showTitle(String title, String subtitle) {
        show("[Title] " + title + (subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override
    public void showBossBar(BossBar bar) {
        show("[BossBar] " + Output.plain(bar.name()) + " (" + Math.round(bar.progress() * 100.0F) + "%)");
    }

    private void show(String text) {
        server.output().line(name, text);
    }

    /** What this player was shown so far, in order. */
    public List<String> received() {
        return server.output().of(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPermissions().has(permission, op, permissions);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : server.getPermissions().effective(op, permissions).entrySet()) {
            result.add(new PermissionAttachmentInfo(this, entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public boolean isPermissionSet(String permission) {
        return server.getPermissions().isSet(permission, op, permissions);
    }

    /** Sets (true), denies (false) or, with null, unsets a permission on the player. */
    public void setPermission(String permission, Boolean value) {
        String key = permission.toLowerCase(Locale.ROOT);
        if (value == null) {
            permissions.remove(key);
        } else {
            permissions.put(key, value);
        }
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // ------------------------------------------------------------------ state

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Sets the game mode; creative and spectator allow flight, the others take it away. */
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Mode cannot be null");
        }
        this.gameMode = mode;
        boolean canFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = canFly;
        flying = mode == GameMode.SPECTATOR;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale == null ? "en_us" : locale.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ offline player

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return online ? playedBefore : firstPlayed > 0L;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    // ------------------------------------------------------------------ moving

    /**
     * Teleports the player: a {@link PlayerTeleportEvent} first (cancelled: it stays), then the chunks
     * around its new place load, and a change of world fires a {@link PlayerChangedWorldEvent}.
     */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (target == null || target.getWorld() == null) {
            throw new IllegalArgumentException("Location and its world cannot be null");
        }
        if (!online) {
            setLocation(target);
            return true;
        }
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        if (from.getWorld() != getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** Puts the player at the location, with no event, and loads the chunks around it. */
    public void moveTo(Location location) {
        setLocation(location);
        if (online && location.getWorld() instanceof StandInWorld world) {
            world.loadAround(location);
        }
    }

    /** Teleports on the main thread: now when called there, else at the next tick; the future completes there. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(target, cause));
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Plugin owner = null;
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            if (plugin.isEnabled()) {
                owner = plugin;
                break;
            }
        }
        if (owner == null) {
            result.complete(false);
            return result;
        }
        server.getScheduler().runTask(owner, () -> {
            try {
                result.complete(teleport(target, cause));
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    // ------------------------------------------------------------------ inventories

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /** The stack on the cursor, an air stack when there is none. */
    @Override
    public ItemStack getItemOnCursor() {
        ItemStack stack = cursor;
        return AbstractStandInInventory.isNothing(stack) ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = AbstractStandInInventory.isNothing(item) ? null : item.clone();
    }

    /** The open window, or the player's own (its crafting grid over its inventory) when none is. */
    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        return view != null ? view : new StandInInventoryView(this, craftingGrid, inventory, "Crafting");
    }

    /** The open window, or null when the player has none open. */
    public StandInInventoryView openView() {
        return openView;
    }

    /**
     * Opens the inventory: an open window is closed first ({@link InventoryCloseEvent}), then an
     * {@link InventoryOpenEvent} fires; if it is cancelled nothing opens and null is returned. The
     * menu is shown with its title and filled slots.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (top == null) {
            throw new IllegalArgumentException("Inventory cannot be null");
        }
        if (openView != null) {
            closeInventory();
        }
        StandInInventoryView view = new StandInInventoryView(this, top, inventory, titleOf(top));
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        showMenu();
        return view;
    }

    /** Shows the open menu: {@code [Menu] title (n slots)} and one line per filled slot. */
    public void showMenu() {
        StandInInventoryView view = openView;
        if (view == null) {
            show("[Menu] none open");
            return;
        }
        Inventory top = view.getTopInventory();
        show("[Menu] " + Output.plain(view.getTitle()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                show("  " + slot + ": " + AbstractStandInInventory.describe(item));
            }
        }
    }

    private static String titleOf(Inventory top) {
        if (top instanceof StandInInventory inventory) {
            return inventory.getTitle();
        }
        if (top instanceof StandInDoubleChestInventory chest) {
            return chest.getTitle();
        }
        return "Chest";
    }

    /**
     * Closes the open window: an {@link InventoryCloseEvent} fires, and what is on the cursor goes back
     * to the inventory (what does not fit drops). Nothing happens when no window is open.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
        ItemStack held = cursor;
        if (!AbstractStandInInventory.isNothing(held)) {
            cursor = null;
            for (ItemStack leftover : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), leftover);
            }
        }
    }

    // ------------------------------------------------------------------ commands and messages

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.getMessenger().send(this, source, channel, message);
    }

    // ------------------------------------------------------------------ what it sees and hears

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity != null && entity != this) {
            hiddenEntities.add(entity.getUniqueId());
        }
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        if (entity != null) {
            hiddenEntities.remove(entity.getUniqueId());
        }
    }

    /** Whether the player sees the entity (not hidden from it, and visible by default or shown to it). */
    public boolean canSee(Entity entity) {
        if (hiddenEntities.contains(entity.getUniqueId())) {
            return false;
        }
        return !(entity instanceof standin.server.entity.StandInEntity standIn) || standIn.isVisibleByDefault();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (sound != null) {
            recordSound(sound.name());
        }
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (sound != null) {
            recordSound(sound);
        }
    }

    private void recordSound(String sound) {
        synchronized (sounds) {
            sounds.add(sound);
        }
    }

    /** The sounds played to the player so far, by name. */
    public List<String> sounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        recordParticle(particle, count);
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        recordParticle(particle, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data) {
        if (data != null && particle.getDataType() != Void.class && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data (" + data.getClass() + ") should be " + particle.getDataType());
        }
        recordParticle(particle, count);
    }

    private void recordParticle(Particle particle, int count) {
        if (particle == null) {
            throw new IllegalArgumentException("Particle cannot be null");
        }
        synchronized (particles) {
            particles.merge(particle, Math.max(1, count), Integer::sum);
        }
    }

    /** How many particles of each kind were shown to the player so far. */
    public Map<Particle, Integer> particles() {
        synchronized (particles) {
            return new EnumMap<>(particles);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof OfflinePlayer player) {
            return getUniqueId().equals(player.getUniqueId());
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
