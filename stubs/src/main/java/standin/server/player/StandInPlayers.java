// Stand-in for a Paper server's player list and the actions of its players' clients, typed as console lines.
package standin.server.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.geysermc.cumulus.form.impl.BedrockClients;
import org.geysermc.cumulus.form.impl.FormImpl;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.InMemoryFloodgateApi;
import standin.server.ConsoleLines;
import standin.server.Output;
import standin.server.StandInServer;
import standin.server.entity.StandInDamageSource;
import standin.server.entity.StandInEntity;
import standin.server.entity.StandInTextDisplay;
import standin.server.inventory.AbstractStandInInventory;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPlayerInventory;
import standin.server.world.StandInBlockData;
import standin.server.world.StandInBlockState;
import standin.server.world.StandInWorld;

/**
 * The players part of the stand-in server: the players that have joined (kept, with their inventory,
 * place and rights, when they quit), the default world {@code world}, and the console lines that act
 * as a player's client: join, quit, commands, chat, placing, breaking, clicking blocks and menu
 * slots, moving, hitting. Each line fires the events a Paper server fires for that action and,
 * unless they are cancelled, does what the action does. What happened is noted as {@code [Server] ...}.
 */
public final class StandInPlayers {
    /** The name of the world made at start. */
    public static final String DEFAULT_WORLD = "world";

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern LOCALE = Pattern.compile("[a-z]{2,3}_[a-z]{2,3}");
    private static final AtomicInteger CHAT_THREADS = new AtomicInteger();

    private final StandInServer server;
    private final Output output;
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final StandInCustomBlocks customBlocks;

    private StandInPlayers(StandInServer server) {
        this.server = server;
        this.output = server.output();
        this.customBlocks = new StandInCustomBlocks(server);
    }

    /** Adds the players part to the server: the default world and the console lines. */
    public static StandInPlayers install(StandInServer server) {
        StandInPlayers players = new StandInPlayers(server);
        if (server.getWorld(DEFAULT_WORLD) == null) {
            server.addWorld(new StandInWorld(server, DEFAULT_WORLD));
        }
        players.registerLines(server.lines());
        standin.server.world.StandInWorldActions.install(server, DEFAULT_WORLD);
        StandInCrafting.install(server, players);
        players.customBlocks.registerLine();
        return players;
    }

    // ------------------------------------------------------------------ players

    /** The player of this name that has joined at some time (online or not), or null. */
    public StandInPlayer get(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The online player of this name; an {@link IllegalArgumentException} when there is none. */
    public StandInPlayer online(String name) {
        StandInPlayer player = get(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /**
     * A player joins: known again with what it had, or new at the default world's spawn; it is added
     * to the online players, the chunks around it load, a {@link PlayerJoinEvent} fires.
     */
    public StandInPlayer join(String name, boolean op, String locale) {
        return join(name, op, locale, false);
    }

    /**
     * A player joins as above; a Bedrock player ({@code bedrock}) joins through Floodgate, which must
     * be enabled, and is known to it as one before the join event fires.
     */
    public StandInPlayer join(String name, boolean op, String locale, boolean bedrock) {
        if (bedrock && !(FloodgateApi.getInstance() instanceof InMemoryFloodgateApi)) {
            throw new IllegalArgumentException("a Bedrock player joins through Floodgate: enable floodgate first");
        }
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("a player name is 1 to 16 letters, digits or _: " + name);
        }
        StandInPlayer existing = get(name);
        if (existing != null && existing.isOnline()) {
            throw new IllegalArgumentException(existing.getName() + " is already online");
        }
        World defaultWorld = server.getWorld(DEFAULT_WORLD);
        if (defaultWorld == null && !server.getWorlds().isEmpty()) {
            defaultWorld = server.getWorlds().getFirst();
        }
        StandInPlayer player = existing != null ? existing : new StandInPlayer(server, name, defaultWorld.getSpawnLocation());
        OfflinePlayer before = existing == null ? server.getOfflinePlayer(name) : null;
        if (before != null && before.hasPlayedBefore()) {
            player.setLastPlayed(before.getFirstPlayed());
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        if (op) {
            player.setOp(true);
        }
        if (locale != null) {
            player.setLocale(locale);
        }
        World at = player.getLocation().getWorld();
        if (at == null || server.getWorld(at.getName()) != at) {
            player.setLocation(defaultWorld.getSpawnLocation());
        }
        player.markOnline(System.currentTimeMillis());
        server.addOnlinePlayer(player);
        server.lines().handlers().put(player.getName().toLowerCase(Locale.ROOT) + ":",
                line -> act(player, line.rest(1)));
        player.moveTo(player.getLocation());
        if (bedrock) {
            ((InMemoryFloodgateApi) FloodgateApi.getInstance()).addPlayer(player.getUniqueId());
        }
        output.server(player.getName() + " joined the game" + (player.isOp() ? " (op)" : "") + (bedrock ? " (Bedrock)" : ""));
        if (server.proxyLink() != null) {
            server.proxyLink().joined(player);
        }
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player quits: its open window closes, a {@link PlayerQuitEvent} fires, then it is offline. */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        if (FloodgateApi.getInstance() instanceof InMemoryFloodgateApi floodgate) {
            floodgate.removePlayer(player.getUniqueId());
        }
        player.markOffline(System.currentTimeMillis());
        server.removeOnlinePlayer(player, player.toOfflinePlayer());
        if (server.proxyLink() != null) {
            server.proxyLink().quit(player);
        }
        output.server(player.getName() + " left the game");
    }

    /** A player's typed line: a command when it starts with {@code /}, else chat. */
    public void act(StandInPlayer player, String text) throws InterruptedException {
        if (!player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is not online");
        }
        String typed = text.strip();
        if (typed.startsWith("/")) {
            command(player, typed.substring(1));
        } else if (!typed.isEmpty()) {
            chat(player, typed);
        }
    }

    /** A command the player types (without the slash): logged as a Paper server does, then run. */
    public boolean command(StandInPlayer player, String commandLine) {
        output.server(player.getName() + " issued server command: /" + commandLine);
        return server.consoleCommand(player, commandLine);
    }

    /**
     * The player chats. As on a Paper server the chat events run off the main thread: Bukkit's
     * {@link AsyncPlayerChatEvent}, then Paper's {@link AsyncChatEvent} (cancelled if the first was);
     * the line waits for them. Chat that goes through is shown as {@code [Chat] <Name> text}.
     */
    public void chat(StandInPlayer player, String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, message);
            server.getPluginManager().callEvent(legacy);
            AsyncChatEvent paper = new AsyncChatEvent(true, player, Component.text(message));
            paper.setCancelled(legacy.isCancelled());
            server.getPluginManager().callEvent(paper);
            if (!paper.isCancelled()) {
                output.line("Chat", "<" + player.getName() + "> " + Output.plain(paper.message()));
            }
        }, "Async Chat Thread - #" + CHAT_THREADS.getAndIncrement());
        thread.start();
        thread.join(10_000L);
        if (thread.isAlive()) {
            output.server("the chat of " + player.getName() + " still runs after 10 s; going on");
        }
    }

    // ------------------------------------------------------------------ blocks

    /**
     * The player places the block in its hand at the position: a {@link PlayerInteractEvent} on the
     * block below first (cancelled: nothing happens), then the block is set and a
     * {@link BlockPlaceEvent} fires; cancelled, the block goes back as it was, else one item is used
     * (not in creative). A placed head takes the item's profile; a container the item's name.
     */
    public boolean place(StandInPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Material type = hand.getType();
        if (type.isAir()) {
            output.server(player.getName() + " has nothing in hand");
            return false;
        }
        boolean custom = customBlocks.isBlockItem(hand);
        if (!type.isBlock() && !custom) {
            output.server(type + " cannot be placed");
            return false;
        }
        if (!(block.isEmpty() || block.isLiquid() || isReplaceable(block.getType()))) {
            output.server("there is " + block.getType() + " at " + where(block));
            return false;
        }
        Block against = block.getRelative(0, -1, 0);
        // The clicked block is always the one below the target and no face is passed. On a real
        // server, the client places against whichever block face it clicked, so the interact
        // event's block and face can belong to any neighbour.
        PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, against, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(interact);
        if (interact.isCancelled()) {
            output.server(player.getName() + " could not place " + type + " at " + where(block) + " (interact cancelled)");
            return false;
        }
        if (custom) {
            return customBlocks.place(player, block, hand);
        }
        BlockState replaced = block.getState();
        block.setType(type);
        BlockState placed = block.getState();
        ItemMeta meta = hand.getItemMeta();
        boolean changed = false;
        if (placed instanceof StandInBlockState.SkullState skull && meta instanceof SkullMeta skullMeta
                && skullMeta.getOwnerProfile() != null) {
            skull.setOwnerProfile(skullMeta.getOwnerProfile());
            changed = true;
        }
        if (placed instanceof StandInBlockState.ContainerState container && meta != null && meta.hasDisplayName()) {
            container.setCustomName(meta.getDisplayName());
            changed = true;
        }
        if (changed) {
            placed.update(true, false);
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, hand, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            replaced.update(true, false);
            output.server(player.getName() + " could not place " + type + " at " + where(block) + " (cancelled)");
            return false;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
        output.server(player.getName() + " placed " + type + " at " + where(block));
        return true;
    }

    /**
     * Only these seven kinds count as replaceable in this stub. A real server also lets a placed
     * block replace others, such as vines, dead bushes and seagrass.
     */
    private static boolean isReplaceable(Material type) {
        return type == Material.SHORT_GRASS || type == Material.TALL_GRASS || type == Material.FERN
                || type == Material.LARGE_FERN || type == Material.SNOW || type == Material.FIRE || type == Material.SOUL_FIRE;
    }

    /**
     * The player breaks the block: a {@link BlockBreakEvent}; unless cancelled the block becomes air,
     * a container's items drop, and (unless the event says not to, or in creative) the block's item.
     */
    public boolean breakBlock(StandInPlayer player, Block block) {
        Material type = block.getType();
        if (type.isAir() || block.isLiquid()) {
            output.server("there is no block at " + where(block));
            return false;
        }
        if (!customBlocks.beforeBreak(player, block)) {
            output.server(player.getName() + " could not break the custom block at " + where(block) + " (cancelled)");
            return false;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            output.server(player.getName() + " could not break " + type + " at " + where(block) + " (cancelled)");
            return false;
        }
        if (customBlocks.afterBreak(player, block, event.isDropItems())) {
            output.server(player.getName() + " broke the custom block at " + where(block));
            return true;
        }
        type = block.getType().isAir() ? type : block.getType();
        BlockState state = block.getState();
        List<ItemStack> drops = new ArrayList<>();
        if (state instanceof StandInBlockState.ChestState chest) {
            addAll(drops, chest.getBlockInventory());
        } else if (state instanceof StandInBlockState.ContainerState container) {
            addAll(drops, container.getInventory());
        }
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            ItemStack item = itemOf(type, state);
            if (item != null) {
                drops.add(item);
            }
        }
        block.setType(Material.AIR);
        Location at = block.getLocation();
        for (ItemStack drop : drops) {
            block.getWorld().dropItemNaturally(at, drop);
        }
        output.server(player.getName() + " broke " + type + " at " + where(block)
                + (drops.isEmpty() ? "" : " (" + drops.size() + " drop" + (drops.size() == 1 ? "" : "s") + ")"));
        return true;
    }

    private static void addAll(List<ItemStack> drops, Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
    }

    /** The item a broken block gives: its own item (a wall kind gives the standing kind's), a head keeps its profile. */
    private static ItemStack itemOf(Material type, BlockState state) {
        // The drop is the block's own item, not the loot a real server rolls. Stone gives stone
        // here, where a real server gives cobblestone, and no tool requirement, Fortune or Silk
        // Touch is applied.
        Material item = type;
        if (!type.isItem()) {
            item = Material.matchMaterial(type.name().replace("_WALL_", "_"));
            if (item == null || !item.isItem()) {
                return null;
            }
        }
        ItemStack stack = new ItemStack(item);
        if (state instanceof StandInBlockState.SkullState skull && skull.getOwnerProfile() != null
                && stack.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwnerProfile(skull.getOwnerProfile());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * The player clicks the block (right by default): a {@link PlayerInteractEvent}. Unless cancelled,
     * a right click opens a container's inventory (not while sneaking), opens or closes a door, gate or
     * trapdoor, flips a lever or button; else flint and steel in hand sets fire on the block, a water or
     * lava bucket pours its liquid there.
     */
    public boolean interact(StandInPlayer player, Block block, Action action) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand.getType().isAir() ? null : hand, block,
                action == Action.PHYSICAL ? null : EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            output.server(player.getName() + " " + verb(action) + " " + block.getType() + " at " + where(block) + " (cancelled)");
            return false;
        }
        output.server(player.getName() + " " + verb(action) + " " + block.getType() + " at " + where(block));
        if (action != Action.RIGHT_CLICK_BLOCK) {
            return true;
        }
        BlockState state = block.getState();
        if (state instanceof InventoryHolder holder && !player.isSneaking()) {
            player.openInventory(holder.getInventory());
        } else if (block.getBlockData() instanceof StandInBlockData data && data.getProperty("open") != null
                && block.getType() != Material.IRON_DOOR && block.getType() != Material.IRON_TRAPDOOR) {
            data.setOpen(!data.isOpen());
            block.setBlockData(data, true);
            output.server(block.getType() + " at " + where(block) + " is " + (data.isOpen() ? "open" : "closed"));
        } else if (block.getBlockData() instanceof StandInBlockData data && data.getProperty("powered") != null
                && data.getProperty("face") != null) {
            // Levers and buttons both simply flip here. A real button turns itself off again after
            // a short delay, while here it stays on until it is clicked again.
            data.setPowered(!data.isPowered());
            block.setBlockData(data, true);
            output.server(block.getType() + " at " + where(block) + " is " + (data.isPowered() ? "on" : "off"));
        } else if (hand.getType() == Material.FLINT_AND_STEEL) {
            ignite(player, block.getRelative(BlockFace.UP));
        } else if (hand.getType() == Material.WATER_BUCKET || hand.getType() == Material.LAVA_BUCKET) {
            pour(player, block.getRelative(BlockFace.UP), hand);
        }
        return true;
    }

    /** Flint and steel on the block below: a {@link BlockIgniteEvent}; unless cancelled the block becomes fire. */
    private void ignite(StandInPlayer player, Block block) {
        // Only an empty block above catches fire, so clicking TNT, a campfire or a candle does not
        // light it, unlike on a real server. The flint and steel also loses no durability here,
        // where a real server wears it down outside creative.
        if (!block.isEmpty()) {
            return;
        }
        BlockIgniteEvent event = new BlockIgniteEvent(block, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            output.server(player.getName() + " could not set fire at " + where(block) + " (cancelled)");
            return;
        }
        block.setType(Material.FIRE);
        output.server(player.getName() + " set fire at " + where(block));
    }

    /** A water or lava bucket on the block below: a {@link PlayerBucketEmptyEvent}; unless cancelled the liquid is set there and the bucket is empty. */
    private void pour(StandInPlayer player, Block block, ItemStack bucket) {
        if (!(block.isEmpty() || block.isLiquid() || isReplaceable(block.getType()))) {
            return;
        }
        PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, block);
        server.getPluginManager().callEvent(event);
        Material liquid = bucket.getType() == Material.WATER_BUCKET ? Material.WATER : Material.LAVA;
        if (event.isCancelled()) {
            output.server(player.getName() + " could not pour " + liquid + " at " + where(block) + " (cancelled)");
            return;
        }
        block.setType(liquid);
        if (player.getGameMode() != GameMode.CREATIVE) {
            // The hand always becomes a plain BUCKET. On a real server a handler can choose the
            // resulting item through the bucket event's item stack, which this code never reads.
            player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
        }
        output.server(player.getName() + " poured " + liquid + " at " + where(block));
    }

    private static String verb(Action action) {
        return switch (action) {
            case LEFT_CLICK_BLOCK -> "left-clicked";
            case RIGHT_CLICK_BLOCK -> "right-clicked";
            case PHYSICAL -> "stepped on";
            default -> "clicked";
        };
    }

    // ------------------------------------------------------------------ moving and hitting

    /**
     * The player moves to the location. In its own world a {@link PlayerMoveEvent} fires (cancelled:
     * it stays; a handler may change where it goes); to another world it is teleported.
     */
    public boolean move(StandInPlayer player, Location to) {
        Location from = player.getLocation();
        if (to.getWorld() != from.getWorld()) {
            boolean moved = player.teleport(to);
            output.server(player.getName() + (moved ? " is at " + where(player.getLocation()) : " could not go to "
                    + where(to) + " (cancelled)"));
            return moved;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            output.server(player.getName() + " could not move to " + where(to) + " (cancelled)");
            return false;
        }
        player.moveTo(event.getTo());
        output.server(player.getName() + " is at " + where(player.getLocation()));
        return true;
    }

    /** The player hits the entity: an {@link EntityDamageByEntityEvent} of an attack by the player. */
    public boolean hit(StandInPlayer player, Entity target) {
        // The event carries no damage amount, and this method changes no health. On a real server
        // the hit also deals the attack's damage when the event is not cancelled.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, new StandInDamageSource(player, player));
        server.getPluginManager().callEvent(event);
        output.server(player.getName() + " hit " + describe(target) + (event.isCancelled() ? " (cancelled)" : ""));
        return !event.isCancelled();
    }

    /** The player right-clicks the entity with its main hand: a {@link PlayerInteractEntityEvent}. */
    public boolean use(StandInPlayer player, Entity target) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        output.server(player.getName() + " right-clicked " + describe(target) + (event.isCancelled() ? " (cancelled)" : ""));
        return !event.isCancelled();
    }

    private Entity target(StandInPlayer player, String which) {
        if (which.equalsIgnoreCase("nearest")) {
            Entity nearest = null;
            double best = Double.MAX_VALUE;
            for (Entity entity : player.getWorld().getEntitiesByClass(Entity.class)) {
                if (entity == player || entity instanceof org.bukkit.entity.Display || entity instanceof org.bukkit.entity.Item) {
                    continue;
                }
                double distance = entity.getLocation().distanceSquared(player.getLocation());
                if (distance < best) {
                    best = distance;
                    nearest = entity;
                }
            }
            if (nearest == null) {
                throw new IllegalArgumentException("there is no entity in " + player.getWorld().getName());
            }
            return nearest;
        }
        try {
            Entity entity = server.getEntity(UUID.fromString(which));
            if (entity == null) {
                throw new IllegalArgumentException("no entity has the id " + which);
            }
            return entity;
        } catch (IllegalArgumentException notAnId) {
            if (!which.contains("-")) {
                return online(which);
            }
            throw notAnId;
        }
    }

    // ------------------------------------------------------------------ menus

    /**
     * The player clicks a slot (a raw slot: the menu's first, then its own inventory's; -999 outside)
     * of its open window. An {@link InventoryClickEvent} fires with the click's type and the action it
     * would do; unless cancelled (or the window changed meanwhile) the items move as it says.
     */
    public boolean click(StandInPlayer player, int rawSlot, ClickType click, int hotbarKey) {
        StandInInventoryView open = player.openView();
        // With no menu open the player clicks in its own inventory window (the client opens it without telling the server).
        StandInInventoryView view = open != null ? open : (StandInInventoryView) player.getOpenInventory();
        boolean outside = rawSlot == StandInInventoryView.OUTSIDE;
        if (!outside && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("slot " + rawSlot + " is not in the window (0 to " + (view.countSlots() - 1) + ", or -999)");
        }
        ItemStack current = outside ? null : view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action = outside ? InventoryAction.NOTHING : actionOf(player, click, current, cursor, hotbarKey);
        // Every slot inside the window is reported as CONTAINER here. A real server reports
        // QUICKBAR, ARMOR, RESULT, CRAFTING or FUEL for such slots.
        InventoryType.SlotType slotType = outside ? InventoryType.SlotType.OUTSIDE : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = click == ClickType.NUMBER_KEY
                ? new InventoryClickEvent(view, slotType, rawSlot, click, action, hotbarKey)
                : new InventoryClickEvent(view, slotType, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        output.server(player.getName() + " clicked slot " + rawSlot + " " + click + " (" + action + ")"
                + (event.isCancelled() ? " cancelled" : ""));
        if (event.isCancelled() || player.openView() != open) {
            return false;
        }
        apply(player, view, rawSlot, action, hotbarKey);
        return true;
    }

    private static InventoryAction actionOf(StandInPlayer player, ClickType click, ItemStack current, ItemStack cursor,
            int hotbarKey) {
        boolean cursorEmpty = AbstractStandInInventory.isNothing(cursor);
        int max = current == null ? 64 : current.getType().getMaxStackSize();
        return switch (click) {
            case LEFT -> {
                if (current == null) {
                    yield cursorEmpty ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL;
                }
                if (cursorEmpty) {
                    yield InventoryAction.PICKUP_ALL;
                }
                if (current.isSimilar(cursor)) {
                    yield current.getAmount() + cursor.getAmount() <= max ? InventoryAction.PLACE_ALL
                            : current.getAmount() < max ? InventoryAction.PLACE_SOME : InventoryAction.NOTHING;
                }
                yield InventoryAction.SWAP_WITH_CURSOR;
            }
            case RIGHT -> {
                if (current == null) {
                    yield cursorEmpty ? InventoryAction.NOTHING : InventoryAction.PLACE_ONE;
                }
                if (cursorEmpty) {
                    yield InventoryAction.PICKUP_HALF;
                }
                if (current.isSimilar(cursor)) {
                    yield current.getAmount() < max ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                yield InventoryAction.SWAP_WITH_CURSOR;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DROP -> current == null ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_SLOT;
            case CONTROL_DROP -> current == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_SLOT;
            case DOUBLE_CLICK -> cursorEmpty ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            case NUMBER_KEY -> current == null && player.getInventory().getItem(hotbarKey) == null
                    ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            default -> InventoryAction.NOTHING;
        };
    }

    private static void apply(StandInPlayer player, StandInInventoryView view, int rawSlot, InventoryAction action,
            int hotbarKey) {
        ItemStack current = rawSlot == StandInInventoryView.OUTSIDE ? null : view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int taken = (current.getAmount() + 1) / 2;
                ItemStack picked = current.clone();
                picked.setAmount(taken);
                player.setItemOnCursor(picked);
                current.setAmount(current.getAmount() - taken);
                view.setItem(rawSlot, current);
            }
            case PLACE_ALL, PLACE_SOME -> {
                if (current == null) {
                    view.setItem(rawSlot, cursor);
                    player.setItemOnCursor(null);
                } else {
                    int moved = Math.min(current.getType().getMaxStackSize() - current.getAmount(), cursor.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setItem(rawSlot, current);
                    player.setItemOnCursor(cursor);
                }
            }
            case PLACE_ONE -> {
                if (current == null) {
                    ItemStack one = cursor.clone();
                    one.setAmount(1);
                    view.setItem(rawSlot, one);
                } else {
                    current.setAmount(current.getAmount() + 1);
                    view.setItem(rawSlot, current);
                }
                cursor.setAmount(cursor.getAmount() - 1);
                player.setItemOnCursor(cursor);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack fromSlot = current.clone();
                view.setItem(rawSlot, cursor);
                player.setItemOnCursor(fromSlot);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory into = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                ItemStack moving = current.clone();
                ItemStack left = into.addItem(moving).get(0);
                view.setItem(rawSlot, left);
            }
            case HOTBAR_SWAP -> {
                StandInPlayerInventory inventory = player.getInventory();
                ItemStack hotbar = inventory.getItem(hotbarKey);
                ItemStack fromSlot = current == null ? null : current.clone();
                view.setItem(rawSlot, hotbar == null ? null : hotbar.clone());
                inventory.setItem(hotbarKey, fromSlot);
            }
            case COLLECT_TO_CURSOR -> {
                // Similar items of the whole window, the menu's first, fill up the cursor.
                for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getType().getMaxStackSize(); slot++) {
                    ItemStack similar = view.getItem(slot);
                    if (similar != null && similar.isSimilar(cursor)) {
                        int moved = Math.min(similar.getAmount(), cursor.getType().getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + moved);
                        similar.setAmount(similar.getAmount() - moved);
                        view.setItem(slot, similar.getAmount() > 0 ? similar : null);
                    }
                }
                player.setItemOnCursor(cursor);
            }
            case DROP_ONE_SLOT, DROP_ALL_SLOT -> {
                ItemStack dropped = current.clone();
                if (action == InventoryAction.DROP_ONE_SLOT) {
                    dropped.setAmount(1);
                    current.setAmount(current.getAmount() - 1);
                    view.setItem(rawSlot, current);
                } else {
                    view.setItem(rawSlot, null);
                }
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ console lines

    private void registerLines(ConsoleLines lines) {
        lines.register("join", "join <name> [op] [bedrock] [locale, e.g. es_es]   (a player joins; bedrock: through Floodgate)", line -> {
            String name = line.word(1, "name");
            boolean op = false;
            boolean bedrock = false;
            String locale = null;
            for (int index = 2; index < line.size(); index++) {
                String word = line.words().get(index).toLowerCase(Locale.ROOT);
                if (word.equals("op")) {
                    op = true;
                } else if (word.equals("bedrock")) {
                    bedrock = true;
                } else if (LOCALE.matcher(word).matches()) {
                    locale = word;
                } else {
                    throw new IllegalArgumentException("unknown join option " + word);
                }
            }
            join(name, op, locale, bedrock);
        });
        lines.register("form", "form <name> [answer|close]   (a Bedrock player answers the open form: a button's number, or fields split by |; none: shows it)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            String answer = line.rest(2);
            FormImpl<?> open = BedrockClients.open(player.getUniqueId());
            if (open == null) {
                output.line(player.getName(), "[Form] none open");
            } else if (answer.isEmpty()) {
                open.describe().forEach(text -> output.line(player.getName(), text));
            } else if (answer.equalsIgnoreCase("close")) {
                BedrockClients.close(player.getUniqueId());
                output.server(player.getName() + " closed the form " + open.title());
            } else {
                output.server(player.getName() + " answered the form " + open.title() + ": " + answer);
                BedrockClients.answer(player.getUniqueId(), answer);
            }
        });
        lines.register("quit", "quit <name>   (a player leaves)", line -> quit(online(line.word(1, "name"))));
        lines.register("<name>:", "<name>: /command ... | <name>: text   (a player's command or chat)", line -> {
            throw new IllegalArgumentException("type the player's name, e.g. Steve: /apb");
        });
        lines.register("as", "as <name> /command ... | as <name> text", line ->
                act(online(line.word(1, "name")), requireText(line.rest(2))));
        lines.register("chat", "chat <name> <text>", line -> chat(online(line.word(1, "name")), requireText(line.rest(2))));
        lines.register("op", "op <name>", line -> {
            StandInPlayer player = known(line.word(1, "name"));
            player.setOp(true);
            output.server("made " + player.getName() + " a server operator");
        });
        lines.register("deop", "deop <name>", line -> {
            StandInPlayer player = known(line.word(1, "name"));
            player.setOp(false);
            output.server("made " + player.getName() + " no longer a server operator");
        });
        lines.register("perm", "perm <name> <permission> [true|false|unset]", line -> {
            StandInPlayer player = known(line.word(1, "name"));
            String permission = line.word(2, "permission");
            String value = line.size() > 3 ? line.word(3, "value").toLowerCase(Locale.ROOT) : "true";
            Boolean set = switch (value) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "unset" -> null;
                default -> throw new IllegalArgumentException("value is true, false or unset: " + value);
            };
            player.setPermission(permission, set);
            output.server(player.getName() + " " + permission + " = " + value);
        });
        lines.register("gamemode", "gamemode <name> <survival|creative|adventure|spectator>", line -> {
            StandInPlayer player = known(line.word(1, "name"));
            GameMode mode = enumOf(GameMode.class, line.word(2, "mode"));
            player.setGameMode(mode);
            output.server(player.getName() + " is in " + mode);
        });
        lines.register("give", "give <name> <MATERIAL> [amount]   (into the hand, else the inventory)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            Material material = Material.matchMaterial(line.word(2, "MATERIAL"));
            if (material == null || !material.isItem() || material.isAir()) {
                throw new IllegalArgumentException("not an item: " + line.word(2, "MATERIAL"));
            }
            int amount = line.size() > 3 ? line.integer(3, "amount") : 1;
            StandInPlayerInventory inventory = player.getInventory();
            ItemStack stack = new ItemStack(material, amount);
            if (inventory.getItem(inventory.getHeldItemSlot()) == null && amount <= material.getMaxStackSize()) {
                inventory.setItem(inventory.getHeldItemSlot(), stack);
            } else if (!inventory.addItem(stack).isEmpty()) {
                output.server(player.getName() + "'s inventory is full");
            }
            output.server("gave " + amount + " " + material + " to " + player.getName());
        });
        lines.register("hold", "hold <name> <0-8>   (the hotbar slot in hand)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            player.getInventory().setHeldItemSlot(line.integer(2, "slot"));
            output.server(player.getName() + " holds " + describeOrNothing(player.getInventory().getItemInMainHand()));
        });
        lines.register("inv", "inv <name>   (shows a player's inventory)", line -> {
            StandInPlayer player = known(line.word(1, "name"));
            StandInPlayerInventory inventory = player.getInventory();
            output.server(player.getName() + "'s inventory (holds slot " + inventory.getHeldItemSlot() + ", cursor "
                    + describeOrNothing(player.getItemOnCursor()) + "):");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) {
                    output.server("  " + slot + ": " + AbstractStandInInventory.describe(item));
                }
            }
        });
        lines.register("place", "place <name> <x> <y> <z>   (places the block in hand)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            place(player, blockOf(player.getWorld(), line, 2));
        });
        lines.register("break", "break <name> <x> <y> <z>", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            breakBlock(player, blockOf(player.getWorld(), line, 2));
        });
        lines.register("interact", "interact <name> <x> <y> <z> [right|left|physical]", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            Block block = blockOf(player.getWorld(), line, 2);
            String kind = line.size() > 5 ? line.word(5, "click").toLowerCase(Locale.ROOT) : "right";
            Action action = switch (kind) {
                case "right" -> Action.RIGHT_CLICK_BLOCK;
                case "left" -> Action.LEFT_CLICK_BLOCK;
                case "physical" -> Action.PHYSICAL;
                default -> throw new IllegalArgumentException("click is right, left or physical: " + kind);
            };
            interact(player, block, action);
        });
        lines.register("move", "move <name> <x> <y> <z> [world]", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            World world = line.size() > 5 ? world(line.word(5, "world")) : player.getWorld();
            Location from = player.getLocation();
            move(player, new Location(world, line.number(2, "x"), line.number(3, "y"), line.number(4, "z"),
                    from.getYaw(), from.getPitch()));
        });
        lines.register("click", "click <name> <slot> [left|right|shift|shift_right|double|drop|ctrl_drop|key1-key9]   (no menu open: own inventory, hotbar 0-8 = slots 32-40)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            int slot = line.integer(2, "slot");
            String kind = line.size() > 3 ? line.word(3, "click").toLowerCase(Locale.ROOT) : "left";
            int key = -1;
            ClickType click;
            if (kind.matches("key[1-9]")) {
                click = ClickType.NUMBER_KEY;
                key = kind.charAt(3) - '1';
            } else {
                click = switch (kind) {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
                    case "shift_right" -> ClickType.SHIFT_RIGHT;
                    case "double" -> ClickType.DOUBLE_CLICK;
                    case "drop" -> ClickType.DROP;
                    case "ctrl_drop" -> ClickType.CONTROL_DROP;
                    default -> throw new IllegalArgumentException("unknown click " + kind);
                };
            }
            click(player, slot, click, key);
        });
        lines.register("close", "close <name>   (closes the open menu)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            if (player.openView() == null) {
                output.server(player.getName() + " has no menu open");
                return;
            }
            player.closeInventory();
            output.server(player.getName() + " closed the menu");
        });
        lines.register("menu", "menu <name>   (shows the open menu again)", line -> online(line.word(1, "name")).showMenu());
        lines.register("hit", "hit <name> <entity id|nearest|player>   (nearest: not a display or item)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            hit(player, target(player, line.word(2, "entity")));
        });
        lines.register("use", "use <name> <entity id|nearest|player>   (right-clicks an entity)", line -> {
            StandInPlayer player = online(line.word(1, "name"));
            use(player, target(player, line.word(2, "entity")));
        });
        lines.register("spawn", "spawn <TYPE> <x> <y> <z> [world]   (e.g. spawn CREEPER 5 65 5)", line -> {
            EntityType type = enumOf(EntityType.class, line.word(1, "TYPE"));
            World world = line.size() > 5 ? world(line.word(5, "world")) : world(DEFAULT_WORLD);
            Entity entity = world.spawnEntity(new Location(world, line.number(2, "x"), line.number(3, "y"),
                    line.number(4, "z")), type);
            output.server(entity.isValid() ? "spawned " + describe(entity) : "the spawn of " + type + " was cancelled");
        });
        lines.register("entities", "entities [world]   (the entities of a world)", line -> {
            World world = line.size() > 1 ? world(line.word(1, "world")) : world(DEFAULT_WORLD);
            List<StandInEntity> entities = ((StandInWorld) world).entities();
            output.server(entities.size() + " entities in " + world.getName());
            for (StandInEntity entity : entities) {
                output.server("  " + describe(entity));
            }
        });
        lines.register("block", "block <x> <y> <z> [world]   (what a block holds)", line -> {
            World world = line.size() > 4 ? world(line.word(4, "world")) : world(DEFAULT_WORLD);
            Block block = blockOf(world, line, 1);
            StringBuilder text = new StringBuilder(where(block)).append(": ").append(block.getBlockData().getAsString());
            BlockState state = block.getState();
            if (state instanceof StandInBlockState.ContainerState container) {
                Inventory own = container instanceof StandInBlockState.ChestState chest ? chest.getBlockInventory() : container.getInventory();
                long filled = java.util.Arrays.stream(own.getContents()).filter(java.util.Objects::nonNull).count();
                text.append(", ").append(filled).append(" filled slots");
            }
            if (state instanceof StandInBlockState.SkullState skull && skull.getOwningPlayer() != null) {
                text.append(", head of ").append(skull.getOwningPlayer().getName());
            }
            if (state instanceof StandInBlockState.SignState sign) {
                text.append(", lines ").append(String.join(" / ", sign.getLine(0), sign.getLine(1), sign.getLine(2), sign.getLine(3)));
            }
            output.server(text.toString());
        });
        lines.register("world", "world <name>   (makes a flat world of this name)", line -> {
            String name = line.word(1, "name");
            if (server.getWorld(name) != null) {
                output.server("there is a world " + name);
                return;
            }
            server.addWorld(new StandInWorld(server, name));
            output.server("made the world " + name);
        });
        lines.register("seen", "seen <name> <days ago>   (when a player was last online)", line -> {
            String name = line.word(1, "name");
            long at = System.currentTimeMillis() - (long) (line.number(2, "days") * 86_400_000L);
            StandInPlayer player = get(name);
            if (player != null) {
                player.setLastPlayed(at);
                if (!player.isOnline()) {
                    server.rememberPlayer(player.toOfflinePlayer());
                }
            } else {
                server.rememberPlayer(new StandInOfflinePlayer(StandInServer.offlineId(name), name, at, at));
            }
            output.server(name + " was last online " + line.word(2, "days") + " days ago");
        });
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Block blockOf(World world, ConsoleLines.Line line, int from) {
        return world.getBlockAt(line.integer(from, "x"), line.integer(from + 1, "y"), line.integer(from + 2, "z"));
    }

    private static String requireText(String text) {
        if (text.isBlank()) {
            throw new IllegalArgumentException("missing text");
        }
        return text;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown " + type.getSimpleName() + " " + name);
        }
    }

    private static String where(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String where(Location location) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f in %s", location.getX(), location.getY(), location.getZ(),
                location.getWorld() == null ? "?" : location.getWorld().getName());
    }

    private static String describeOrNothing(ItemStack item) {
        return AbstractStandInInventory.isNothing(item) ? "nothing" : AbstractStandInInventory.describe(item);
    }

    private static String describe(Entity entity) {
        Location at = entity.getLocation();
        StringBuilder text = new StringBuilder(entity instanceof Player ? entity.getName() : entity.getType().name());
        if (!(entity instanceof Player)) {
            text.append(' ').append(entity.getUniqueId());
        }
        text.append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", at.getX(), at.getY(), at.getZ()));
        if (entity instanceof StandInTextDisplay display && display.getText() != null) {
            text.append(" \"").append(Output.plain(display.getText()).replace('\n', '|')).append('"');
        } else if (entity.getCustomName() != null) {
            text.append(" \"").append(Output.plain(entity.getCustomName())).append('"');
        }
        return text.toString();
    }
}
