// Stand-in for what the ItemsAdder, CraftEngine and Nexo plug-ins do when a player places or breaks one of their custom blocks.
package standin.server.player;

import java.util.Locale;

import com.nexomc.nexo.InMemoryNexo;
import dev.lone.itemsadder.api.CustomBlock;
import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.util.Key;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import standin.server.Output;
import standin.server.StandInServer;

/**
 * The custom blocks of the enabled ones of ItemsAdder, CraftEngine and Nexo: the {@code custom} line
 * registers an item or block in a plug-in's registry (as its item files would), and
 * {@link StandInPlayers} hands a player's placing of such an item and breaking of such a block here.
 * ItemsAdder and CraftEngine fire their own place and break events (cancelled: nothing happens);
 * Nexo fires Bukkit's {@link BlockPlaceEvent} for a placed block, and its break is the plain one.
 */
public final class StandInCustomBlocks {
    private final StandInServer server;
    private final Output output;

    StandInCustomBlocks(StandInServer server) {
        this.server = server;
        this.output = server.output();
    }

    void registerLine() {
        server.lines().register("custom", "custom <ItemsAdder|CraftEngine|Nexo> <id> <ITEM> [BLOCK]   (a custom item; a custom block with BLOCK)", line -> {
            String plugin = line.word(1, "plug-in");
            String id = line.word(2, "id");
            Material item = material(line.word(3, "ITEM"));
            Material block = line.size() > 4 ? material(line.word(4, "BLOCK")) : null;
            if (block != null && !block.isBlock()) {
                throw new IllegalArgumentException("not a block: " + block);
            }
            switch (plugin.toLowerCase(Locale.ROOT)) {
                case "itemsadder" -> {
                    enabled("ItemsAdder");
                    if (block == null) {
                        dev.lone.itemsadder.api.InMemoryItemsAdder.registerItem(id, item);
                    } else {
                        dev.lone.itemsadder.api.InMemoryItemsAdder.registerBlock(id, item, block);
                    }
                }
                case "craftengine" -> {
                    enabled("CraftEngine");
                    if (block == null) {
                        BukkitCraftEngine.registerItem(Key.of(id), item);
                    } else {
                        BukkitCraftEngine.registerBlock(Key.of(id), item, block);
                    }
                }
                case "nexo" -> {
                    enabled("Nexo");
                    if (block == null) {
                        InMemoryNexo.registerItem(id, item);
                    } else {
                        InMemoryNexo.registerBlock(id, item, block);
                    }
                }
                default -> throw new IllegalArgumentException("the plug-in is ItemsAdder, CraftEngine or Nexo: " + plugin);
            }
            output.server("registered the " + plugin + (block == null ? " item " : " block ") + id);
        });
    }

    private void enabled(String plugin) {
        if (!server.getPluginManager().isPluginEnabled(plugin)) {
            throw new IllegalArgumentException(plugin + " is not enabled (--with " + plugin + ")");
        }
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null || material.isAir()) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    /** Whether the item places a custom block of an enabled plug-in. */
    boolean isBlockItem(ItemStack item) {
        if (server.getPluginManager().isPluginEnabled("ItemsAdder") && CustomBlock.byItemStack(item) != null) {
            return true;
        }
        if (server.getPluginManager().isPluginEnabled("CraftEngine")) {
            Key id = CraftEngineItems.getCustomItemId(item);
            if (id != null && CraftEngineBlocks.byId(id) != null) {
                return true;
            }
        }
        if (server.getPluginManager().isPluginEnabled("Nexo")) {
            InMemoryNexo.Definition definition = InMemoryNexo.byItem(item);
            return definition != null && definition.blockMaterial() != null;
        }
        return false;
    }

    /** The player places the custom block of the item in its hand at the block; false if it did not. */
    boolean place(StandInPlayer player, Block block, ItemStack hand) {
        String name = player.getName() + " placed the custom block ";
        CustomBlock itemsAdder = server.getPluginManager().isPluginEnabled("ItemsAdder") ? CustomBlock.byItemStack(hand) : null;
        Key craftEngine = server.getPluginManager().isPluginEnabled("CraftEngine") ? CraftEngineItems.getCustomItemId(hand) : null;
        if (itemsAdder != null) {
            dev.lone.itemsadder.api.Events.CustomBlockPlaceEvent event = new dev.lone.itemsadder.api.Events.CustomBlockPlaceEvent(
                    itemsAdder.getNamespacedID(), block, player, hand);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return cancelled(player, itemsAdder.getNamespacedID(), block);
            }
            itemsAdder.place(block.getLocation());
            name += itemsAdder.getNamespacedID();
        } else if (craftEngine != null && CraftEngineBlocks.byId(craftEngine) != null) {
            BlockDefinition definition = CraftEngineBlocks.byId(craftEngine);
            net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent event = new net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent(
                    player, block, definition, InteractionHand.MAIN_HAND);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return cancelled(player, craftEngine.asString(), block);
            }
            CraftEngineBlocks.place(block.getLocation(), craftEngine, false);
            name += craftEngine.asString();
        } else {
            InMemoryNexo.Definition definition = InMemoryNexo.byItem(hand);
            BlockState replaced = block.getState();
            InMemoryNexo.place(definition, block);
            BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, hand, player);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                replaced.update(true, false);
                return cancelled(player, definition.id(), block);
            }
            name += definition.id();
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
        output.server(name + " at " + where(block));
        return true;
    }

    private boolean cancelled(StandInPlayer player, String id, Block block) {
        output.server(player.getName() + " could not place the custom block " + id + " at " + where(block) + " (cancelled)");
        return false;
    }

    /**
     * Before the plain break: ItemsAdder and CraftEngine fire their break event for their placed
     * block; false when it is cancelled (the break does not happen).
     */
    boolean beforeBreak(StandInPlayer player, Block block) {
        if (server.getPluginManager().isPluginEnabled("ItemsAdder")) {
            CustomBlock placed = CustomBlock.byAlreadyPlaced(block);
            if (placed != null) {
                dev.lone.itemsadder.api.Events.CustomBlockBreakEvent event = new dev.lone.itemsadder.api.Events.CustomBlockBreakEvent(
                        placed.getNamespacedID(), block, player);
                server.getPluginManager().callEvent(event);
                return !event.isCancelled();
            }
        }
        if (server.getPluginManager().isPluginEnabled("CraftEngine")) {
            BlockDefinition placed = BukkitCraftEngine.placedAt(block);
            if (placed != null) {
                net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent event = new net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent(
                        new BukkitServerPlayer(player), block, placed);
                server.getPluginManager().callEvent(event);
                return !event.isCancelled();
            }
        }
        return true;
    }

    /**
     * After a plain break went through: a custom block still placed there goes, and drops its custom
     * item instead of the vanilla block's (none in creative or when the break says no drops); true if
     * there was one.
     */
    boolean afterBreak(StandInPlayer player, Block block, boolean dropItems) {
        ItemStack drop = null;
        if (server.getPluginManager().isPluginEnabled("ItemsAdder") && CustomBlock.byAlreadyPlaced(block) != null) {
            CustomBlock placed = CustomBlock.byAlreadyPlaced(block);
            drop = placed.getItemStack();
            placed.remove();
        } else if (server.getPluginManager().isPluginEnabled("CraftEngine") && BukkitCraftEngine.placedAt(block) != null) {
            BukkitItemDefinition item = BukkitCraftEngine.item(BukkitCraftEngine.placedAt(block).id());
            drop = item == null ? null : item.buildBukkitItem();
            CraftEngineBlocks.remove(block, false);
        } else if (server.getPluginManager().isPluginEnabled("Nexo") && InMemoryNexo.placedAt(block) != null) {
            drop = InMemoryNexo.createItem(InMemoryNexo.placedAt(block));
            InMemoryNexo.remove(block);
        } else {
            return false;
        }
        if (drop != null && dropItems && player.getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation(), drop);
        }
        return true;
    }

    private static String where(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }
}
