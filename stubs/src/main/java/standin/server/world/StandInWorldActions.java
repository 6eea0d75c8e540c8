// Stand-in for a Paper server's world mechanics that no player line does: pistons pushing and explosions, typed as console lines.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import standin.server.ConsoleLines;
import standin.server.Output;
import standin.server.StandInServer;
import standin.server.entity.StandInMobs;

/**
 * The lines {@code piston} (a piston is powered and pushes the blocks in front of it) and
 * {@code explode} (a creeper explodes). Each fires the event a Paper server fires and, unless it is
 * cancelled, does what it says.
 */
public final class StandInWorldActions {
    /** The most blocks a piston pushes. */
    private static final int PUSH_LIMIT = 12;

    private final StandInServer server;
    private final Output output;

    private StandInWorldActions(StandInServer server) {
        this.server = server;
        this.output = server.output();
    }

    /** Adds the lines to the server's console. */
    public static void install(StandInServer server, String defaultWorld) {
        StandInWorldActions actions = new StandInWorldActions(server);
        ConsoleLines lines = server.lines();
        lines.register("piston", "piston <x> <y> <z> <north|south|east|west|up|down> [world]   (the piston there is powered and pushes)", line -> {
            World world = world(server, line.size() > 5 ? line.word(5, "world") : defaultWorld);
            BlockFace direction = face(line.word(4, "direction"));
            actions.push(world.getBlockAt(line.integer(1, "x"), line.integer(2, "y"), line.integer(3, "z")), direction);
        });
        lines.register("explode", "explode <x> <y> <z> [radius] [world]   (a creeper explodes there; radius 3)", line -> {
            World world = world(server, line.size() > 5 ? line.word(5, "world") : defaultWorld);
            int radius = line.size() > 4 ? line.integer(4, "radius") : 3;
            actions.explode(new Location(world, line.number(1, "x"), line.number(2, "y"), line.number(3, "z")), radius);
        });
    }

    /**
     * The piston at the block pushes: the row of blocks in front of it (up to 12, till air or a
     * liquid) is in a {@link BlockPistonExtendEvent}; unless cancelled they move one step and the
     * piston head takes the first place.
     */
    public boolean push(Block piston, BlockFace direction) {
        if (piston.getType() != Material.PISTON && piston.getType() != Material.STICKY_PISTON) {
            throw new IllegalArgumentException("there is no piston at " + where(piston));
        }
        List<Block> moved = new ArrayList<>();
        Block next = piston.getRelative(direction);
        while (!next.isEmpty() && !next.isLiquid()) {
            if (moved.size() == PUSH_LIMIT) {
                output.server("the piston at " + where(piston) + " cannot push more than " + PUSH_LIMIT + " blocks");
                return false;
            }
            moved.add(next);
            next = next.getRelative(direction);
        }
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, moved, direction);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            output.server("the piston at " + where(piston) + " could not push (cancelled)");
            return false;
        }
        for (int index = moved.size() - 1; index >= 0; index--) {
            Block from = moved.get(index);
            from.getRelative(direction).setBlockData(from.getBlockData(), false);
        }
        piston.getRelative(direction).setType(Material.PISTON_HEAD, false);
        output.server("the piston at " + where(piston) + " pushed " + moved.size() + " block" + (moved.size() == 1 ? "" : "s"));
        return true;
    }

    /**
     * A creeper (come there on its own, no spawn) explodes at the location: the blocks other than air
     * and liquids within the radius are in an {@link EntityExplodeEvent}; unless cancelled those left
     * in its list become air. The creeper is gone.
     */
    public boolean explode(Location at, int radius) {
        World world = at.getWorld();
        StandInMobs.StandInCreeper creeper = new StandInMobs.StandInCreeper(at);
        creeper.spawnIn((StandInWorld) world);
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + y * y + z * z > radius * radius) {
                        continue;
                    }
                    Block block = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (!block.isEmpty() && !block.isLiquid()) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(creeper, at.clone(), blocks);
        server.getPluginManager().callEvent(event);
        creeper.remove();
        if (event.isCancelled()) {
            output.server("the creeper at " + where(at.getBlock()) + " exploded without harm (cancelled)");
            return false;
        }
        for (Block block : event.blockList()) {
            block.setType(Material.AIR);
        }
        output.server("the creeper at " + where(at.getBlock()) + " exploded: " + event.blockList().size()
                + " of " + blocks.size() + " blocks destroyed");
        return true;
    }

    private static World world(StandInServer server, String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static BlockFace face(String name) {
        try {
            BlockFace face = BlockFace.valueOf(name.toUpperCase(Locale.ROOT));
            if (face != BlockFace.SELF) {
                return face;
            }
        } catch (IllegalArgumentException ignored) {
            // answered below
        }
        throw new IllegalArgumentException("direction is north, south, east, west, up or down: " + name);
    }

    private static String where(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }
}
