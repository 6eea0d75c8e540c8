// Stand-in for a Paper server's world (CraftWorld): blocks, block entities, chunks and entities, in memory.
package standin.server.world;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInServer;
import standin.server.entity.EntityFactory;
import standin.server.entity.StandInEntity;
import standin.server.entity.StandInItem;

/**
 * A flat world: bedrock at the bottom (y -64), stone up to y 60, dirt up to 63 and grass at
 * {@link #GROUND_Y} 64; air above. Blocks set since then are kept in a map of positions, with
 * their block data and block entity. A chunk is loaded when asked for ({@code getChunkAt}) or when
 * a player comes within {@link #VIEW_RADIUS} chunks of it; the first load fires a
 * {@link ChunkLoadEvent}. The entities spawned in it are kept by id; the online players in it are
 * its players.
 */
public final class StandInWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int GROUND_Y = 64;
    /** How many chunks around a player are loaded. */
    public static final int VIEW_RADIUS = 2;

    private record Pos(int x, int y, int z) {
    }

    /** What a set block holds. */
    private static final class Cell {
        final StandInBlockData data;
        final StandInTile tile;

        Cell(StandInBlockData data, StandInTile tile) {
            this.data = data;
            this.tile = tile;
        }
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Cell> cells = new ConcurrentHashMap<>();
    private final Map<Long, Integer> columnTop = new ConcurrentHashMap<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInEntity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private volatile Location spawn;

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("StandInWorld:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5D, GROUND_Y + 1, 0.5D);
        for (int cx = -VIEW_RADIUS; cx <= VIEW_RADIUS; cx++) {
            for (int cz = -VIEW_RADIUS; cz <= VIEW_RADIUS; cz++) {
                loadedChunks.add(chunkKey(cx, cz));
            }
        }
    }

    public StandInServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    // ------------------------------------------------------------------ blocks

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    /** What the flat ground holds at this height. */
    private static Material generated(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return Material.VOID_AIR;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y <= 60) {
            return Material.STONE;
        }
        if (y < GROUND_Y) {
            return Material.DIRT;
        }
        return y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
    }

    public Material typeAt(int x, int y, int z) {
        Cell cell = cells.get(new Pos(x, y, z));
        return cell == null ? generated(y) : cell.data.getMaterial();
    }

    /** A copy of the block data at the position. */
    public StandInBlockData dataAt(int x, int y, int z) {
        Cell cell = cells.get(new Pos(x, y, z));
        return cell == null ? StandInBlockData.of(generated(y)) : cell.data.clone();
    }

    /** The live block entity at the position, or null. */
    StandInTile tileAt(int x, int y, int z) {
        Cell cell = cells.get(new Pos(x, y, z));
        return cell == null ? null : cell.tile;
    }

    /**
     * Sets the block data. A block of the same material keeps its block entity; any other change
     * drops it (without dropping its items, as {@code Block.setType} on a Paper server) and makes a
     * new one if the material has one.
     */
    public void setData(int x, int y, int z, StandInBlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return;
        }
        Pos pos = new Pos(x, y, z);
        synchronized (cells) {
            Cell old = cells.get(pos);
            Material oldType = old == null ? generated(y) : old.data.getMaterial();
            StandInTile tile = old != null && oldType == data.getMaterial() ? old.tile : newTile(x, y, z, data.getMaterial());
            cells.put(pos, new Cell(data, tile));
        }
        if (!data.getMaterial().isAir()) {
            columnTop.merge(columnKey(x, z), y, Math::max);
        }
    }

    /** Writes a block state back: its data, and its block entity's values (and items, if its inventory was another). */
    void applyState(int x, int y, int z, StandInBlockData data, StandInTile snapshot) {
        setData(x, y, z, data);
        StandInTile live = tileAt(x, y, z);
        if (snapshot == null || live == null || live.kind != snapshot.kind) {
            return;
        }
        live.copyValuesFrom(snapshot);
        if (snapshot.inventory != null && live.inventory != null && snapshot.inventory != live.inventory) {
            int size = Math.min(snapshot.inventory.getSize(), live.inventory.getSize());
            for (int slot = 0; slot < size; slot++) {
                live.inventory.setItem(slot, snapshot.inventory.getItem(slot));
            }
        }
    }

    private StandInTile newTile(int x, int y, int z, Material material) {
        StandInTile.Kind kind = StandInTile.kindOf(material);
        if (kind == null) {
            return null;
        }
        StandInTile tile = new StandInTile(kind);
        int size = StandInTile.containerSize(material);
        if (size > 0) {
            tile.inventory = new BlockInventory(this, x, y, z, size);
        }
        return tile;
    }

    /** The y of the highest block at the column that stops movement (solid) or is a liquid. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        int top = Math.max(GROUND_Y, columnTop.getOrDefault(columnKey(x, z), MIN_HEIGHT));
        for (int y = Math.min(top, MAX_HEIGHT - 1); y >= MIN_HEIGHT; y--) {
            Material type = typeAt(x, y, z);
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public void setSpawnLocation(Location location) {
        this.spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public StandInWorldBorder getWorldBorder() {
        return border;
    }

    // ------------------------------------------------------------------ chunks

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static long columnKey(int x, int z) {
        return chunkKey(x, z);
    }

    /** The chunk, loaded now if it was not (firing a {@link ChunkLoadEvent}), as {@code getChunkAt} on a Paper server. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new StandInChunk(this, x, z);
    }

    /** Loads the chunk; true (after a {@link ChunkLoadEvent}) if it was not loaded yet. */
    public boolean loadChunk(int x, int z) {
        if (!loadedChunks.add(chunkKey(x, z))) {
            return false;
        }
        if (Bukkit.getServer() == server && server.isRunning()) {
            server.getPluginManager().callEvent(new ChunkLoadEvent(new StandInChunk(this, x, z)));
        }
        return true;
    }

    /** Loads the chunks within {@link #VIEW_RADIUS} of the location (as a player there makes a server do). */
    public void loadAround(Location location) {
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) {
            for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) {
                loadChunk(cx + dx, cz + dz);
            }
        }
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(chunkKey(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        for (long key : loadedChunks) {
            chunks.add(new StandInChunk(this, (int) (key >> 32), (int) key));
        }
        return chunks.toArray(new Chunk[0]);
    }

    // ------------------------------------------------------------------ entities

    /** The entities spawned in this world and still in it (not the players). */
    public List<StandInEntity> entities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    /** Puts an entity in this world (spawned, or teleported here). */
    public void addEntity(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    public void removeEntity(StandInEntity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    /** The online players whose location is in this world. */
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getLocation().getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (StandInEntity entity : entities()) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        for (Player player : getPlayers()) {
            if (type.isInstance(player)) {
                result.add(type.cast(player));
            }
        }
        return result;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        if (location == null || location.getWorld() != this) {
            return result;
        }
        for (Entity entity : getEntitiesByClass(Entity.class)) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = EntityFactory.create(type, at(location));
        if (function != null) {
            function.accept(entity);
        }
        add((StandInEntity) entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity entity = EntityFactory.create(type, at(location));
        add(entity);
        return entity;
    }

    /** Drops the stack as an item entity at the middle of the location's block. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        Location at = new Location(this, location.getBlockX() + 0.5D, location.getBlockY() + 0.5D, location.getBlockZ() + 0.5D);
        StandInItem dropped = new StandInItem(at, item.clone());
        add(dropped);
        return dropped;
    }

    /** Adds a new entity after its spawn event (a {@link CreatureSpawnEvent} for a living one); a cancelled one stays out. */
    private void add(StandInEntity entity) {
        EntitySpawnEvent event = null;
        if (!(entity instanceof Item) && Bukkit.getServer() == server && server.isRunning()) {
            event = entity instanceof LivingEntity living ? new CreatureSpawnEvent(living) : new EntitySpawnEvent(entity);
            server.getPluginManager().callEvent(event);
        }
        if (event != null && event.isCancelled()) {
            return;
        }
        entity.spawnIn(this);
    }

    private Location at(Location location) {
        if (location == null) {
            throw new IllegalArgumentException("Location cannot be null");
        }
        return new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /** A material or kind name as words: {@code BLAST_FURNACE} is {@code Blast Furnace}. */
    public static String pretty(String constant) {
        StringBuilder text = new StringBuilder();
        for (String word : constant.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!text.isEmpty()) {
                text.append(' ');
            }
            text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
