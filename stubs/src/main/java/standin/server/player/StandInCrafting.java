// Stand-in for a Paper server's crafting table as a player uses it, typed as a console line.
package standin.server.player;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import standin.server.Output;
import standin.server.StandInServer;
import standin.server.inventory.AbstractStandInInventory;
import standin.server.inventory.StandInCraftingInventory;
import standin.server.inventory.StandInInventoryView;
import standin.server.inventory.StandInPlayerInventory;

/**
 * {@code craft <name> <cell> ...}: the player puts one item of each named material from its
 * inventory into the cells of a crafting grid (row by row, {@code -} an empty cell), the grid is
 * matched against the server's recipes and a {@link PrepareItemCraftEvent} fires. A result that
 * shows is taken into the inventory and the grid used up; with none the items go back.
 */
public final class StandInCrafting {
    private final StandInServer server;
    private final Output output;

    private StandInCrafting(StandInServer server) {
        this.server = server;
        this.output = server.output();
    }

    public static void install(StandInServer server, StandInPlayers players) {
        StandInCrafting crafting = new StandInCrafting(server);
        server.lines().register("craft", "craft <name> <MATERIAL|-> ... (up to 9 cells, row by row)   (crafts at a crafting table)", line -> {
            StandInPlayer player = players.online(line.word(1, "name"));
            if (line.size() < 3 || line.size() > 11) {
                throw new IllegalArgumentException("give 1 to 9 cells");
            }
            Material[] cells = new Material[9];
            for (int index = 2; index < line.size(); index++) {
                String word = line.words().get(index);
                if (word.equals("-")) {
                    continue;
                }
                Material material = Material.matchMaterial(word.toUpperCase(Locale.ROOT));
                if (material == null || !material.isItem() || material.isAir()) {
                    throw new IllegalArgumentException("not an item: " + word);
                }
                cells[index - 2] = material;
            }
            crafting.craft(player, cells);
        });
    }

    /** Crafts with the cells' materials; the result, or null. */
    public ItemStack craft(StandInPlayer player, Material[] cells) {
        StandInPlayerInventory inventory = player.getInventory();
        StandInCraftingInventory grid = new StandInCraftingInventory(player);
        for (int index = 0; index < cells.length; index++) {
            if (cells[index] == null) {
                continue;
            }
            ItemStack taken = takeOne(inventory, cells[index]);
            if (taken == null) {
                giveBack(inventory, grid);
                throw new IllegalArgumentException(player.getName() + " has no " + cells[index]);
            }
            grid.setItem(index + 1, taken);
        }
        grid.match(server.getRecipes());
        StandInInventoryView view = new StandInInventoryView(player, grid, inventory, "Crafting");
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view));
        ItemStack result = grid.getItem(0);
        if (result == null) {
            giveBack(inventory, grid);
            output.server("the crafting grid of " + player.getName() + " shows no result");
            return null;
        }
        if (!inventory.addItem(result.clone()).isEmpty()) {
            player.getWorld().dropItemNaturally(player.getLocation(), result.clone());
        }
        output.server(player.getName() + " crafted " + AbstractStandInInventory.describe(result));
        return result;
    }

    private static ItemStack takeOne(StandInPlayerInventory inventory, Material material) {
        for (int slot = 0; slot < StandInPlayerInventory.STORAGE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && stack.getType() == material) {
                ItemStack one = stack.clone();
                one.setAmount(1);
                stack.setAmount(stack.getAmount() - 1);
                inventory.setItem(slot, stack);
                return one;
            }
        }
        return null;
    }

    private static void giveBack(StandInPlayerInventory inventory, StandInCraftingInventory grid) {
        for (int index = 0; index < 9; index++) {
            ItemStack cell = grid.matrix(index);
            if (cell != null) {
                inventory.addItem(cell);
            }
        }
    }
}
