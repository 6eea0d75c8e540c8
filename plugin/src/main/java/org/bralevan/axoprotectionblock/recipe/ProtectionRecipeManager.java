/*
 * Manages crafting recipes whose result is a protection block. It loads them from YAML files in a
 * recipes folder, migrates enabled legacy recipes from block types that have no file, and
 * publishes them as an immutable map keyed by block id. It registers them with the server as
 * shaped or shapeless recipes, one key per block. It also builds chest menus (a paginated browser,
 * an editor, a read-only viewer and a draft preview) whose clicks the two inventory listeners
 * route through each menu's RecipeMenuHolder slot-to-action map. Editor changes go into a
 * per-player RecipeDraft. Saving or deleting writes or removes the file and updates memory first,
 * then changes server registration on the global scheduler. While a player crafts, onPrepareCraft
 * replaces the result of a registered recipe with a block item built for that player.
 */
package org.bralevan.axoprotectionblock.recipe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.menu.MenuItemBuilder;
import org.bralevan.axoprotectionblock.menu.MenuTextCatalog;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.ItemStackCodec;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionRecipeManager implements Listener {

    /**
     * Browser entry slots: three rows of seven inside the 54-slot chest, leaving the border free.
     * The list size (21) is the page size used by openBrowser.
     */
    private static final List<Integer> BROWSER_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    );

    /**
     * Editor 3x3 grid. Position i in this array is matrix index i, which is row i / 3 and column i
     * % 3. RecipeMenuHolder.matrixIndex depends on this order.
     */
    private static final int[] GRID_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    /**
     * Fixed editor control slots. RELOAD_SLOT matches the slot the browser uses for its own reload
     * button.
     */
    private static final int OUTPUT_SLOT = 25;
    private static final int ARROW_SLOT = 23;
    private static final int BACK_SLOT = 37;
    private static final int TYPE_SLOT = 39;
    private static final int AMOUNT_SLOT = 40;
    private static final int PREVIEW_SLOT = 41;
    private static final int SAVE_SLOT = 43;
    private static final int DELETE_SLOT = 44;
    private static final int RELOAD_SLOT = 49;

    /**
     * The same 3x3 layout for the 27-slot viewer and preview, in the same index order as
     * GRID_SLOTS, so draft.ingredient(i) and recipe.ingredient(i) land in matching cells.
     */
    private static final int[] VIEW_GRID_SLOTS = {
            1, 2, 3,
            10, 11, 12,
            19, 20, 21
    };

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;
    private final File recipesFolder;
    private final MenuTextCatalog menuTexts;
    /**
     * One in-progress draft per player. Opening the editor replaces it, and editor actions write
     * updated copies back, so this entry is the source of truth while a player edits.
     */
    private final ConcurrentMap<UUID, RecipeDraft> drafts = new ConcurrentHashMap<>();

    /**
     * Replaced wholesale by immutable copies in reload, putRecipe and removeRecipeFromMemory, so
     * readers on any thread see a complete snapshot rather than a map being changed. Keys are
     * whatever recipe.blockId() returned when the recipe was stored.
     */
    private volatile Map<String, ProtectionCraftingRecipe> recipesByBlockId = Map.of();
    /**
     * Server recipe keys that this class added successfully, mapped back to block ids.
     * onPrepareCraft uses it to recognise its own recipes, and unregisterAll uses it to know what
     * to remove.
     */
    private volatile Map<NamespacedKey, String> registeredBlockByKey = Map.of();

    public ProtectionRecipeManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            ProtectionBlockManager protectionBlockManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
        // Each recipe lives in its own file under the plugin data folder's recipes directory.
        this.recipesFolder = new File(plugin.getDataFolder(), "recipes");
        // Menu names and lore are looked up per player from the recipes.yml text catalog, through
        // the text and lines helpers.
        this.menuTexts = new MenuTextCatalog(plugin, messagesManager.languageManager(), "recipes.yml");
    }

    public void load() {
        reload();
    }

    /**
     * Order matters. The old keys are unregistered using the previous registeredBlockByKey before
     * it is replaced. Files are then read, legacy recipes are imported (which may write new
     * files), and the result is published. Registration happens only when auto-register is
     * enabled; otherwise the key map stays empty after unregisterAll.
     */
    public void reload() {
        unregisterAll();
        Map<String, ProtectionCraftingRecipe> loadedRecipes = loadRecipesFromDisk();
        importLegacyBlockRecipes(loadedRecipes);
        this.recipesByBlockId = Map.copyOf(loadedRecipes);
        if (configManager.recipesAutoRegister()) {
            registerAll();
        }
        plugin.getLogger().info("Recetas de protecciones cargadas: " + recipesByBlockId.size());
    }

    /**
     * Removes every server recipe this class registered. The in-memory recipes are left in place.
     */
    public void shutdown() {
        unregisterAll();
    }

    /**
     * Returns a new list sorted case-insensitively by block id. The backing map is an immutable
     * copy, so there is no insertion order to rely on.
     */
    public List<ProtectionCraftingRecipe> loadedRecipes() {
        return recipesByBlockId.values().stream()
                .sorted(Comparator.comparing(ProtectionCraftingRecipe::blockId, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Trims and lowercases the lookup id, so it matches only recipes stored under a lowercase key.
     * Null or blank ids return empty without touching the map.
     */
    public Optional<ProtectionCraftingRecipe> recipe(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(recipesByBlockId.get(blockId.trim().toLowerCase(Locale.ROOT)));
    }

    public boolean hasRecipe(String blockId) {
        return recipe(blockId).isPresent();
    }

    public void registerRecipe(ProtectionCraftingRecipe recipe) throws IOException {
        registerRecipe(recipe, false);
    }

    /**
     * Validation runs first and throws IllegalArgumentException carrying the message key. With
     * persist set, the file is written before memory changes, so a failed write leaves memory
     * untouched. Registration then follows the auto-register setting through
     * refreshSingleRegistration, on the caller's thread.
     */
    public void registerRecipe(ProtectionCraftingRecipe recipe, boolean persist) throws IOException {
        ValidationResult validation = validate(recipe);
        if (!validation.valid()) {
            throw new IllegalArgumentException(validation.messageKey());
        }
        if (persist) {
            saveRecipeFile(recipe);
        }
        putRecipe(recipe);
        refreshSingleRegistration(recipe);
    }

    /**
     * A missing file is not an error. If an existing file cannot be deleted, the IOException is
     * thrown before memory or registration change. The key is unregistered even if it was never
     * registered.
     */
    public void deleteRecipe(String blockId) throws IOException {
        String normalized = normalizeBlockId(blockId);
        File file = recipeFile(normalized);
        if (file.exists() && !file.delete()) {
            throw new IOException("No se pudo eliminar " + file.getName());
        }
        removeRecipeFromMemory(normalized);
        unregister(recipeKey(normalized));
    }

    /**
     * After the permission check, the whole reload runs as a global scheduler task. The
     * confirmation message is then scheduled in the sender's own context.
     */
    public void reloadFromCommand(CommandSender sender) {
        if (!hasRecipeReloadPermission(sender)) {
            messagesManager.send(sender, "no-permission");
            return;
        }
        schedulerAdapter.runGlobal(() -> {
            reload();
            schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "recipe-reloaded"));
        });
    }

    /**
     * Lists every loaded block type, not only those with recipes, so an admin can create a recipe
     * for any block. A click on an entry opens that block's editor.
     */
    public void openBrowser(Player player, int page) {
        if (!canAccessRecipes(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }

        List<ProtectionBlockType> blocks = protectionBlockManager.loadedTypes().stream()
                .sorted(Comparator.comparing(ProtectionBlockType::id, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // Page count never drops below 1. Examples: 0 blocks gives max(1, 0) = 1, so one page; 21
        // gives 1; 22 gives ceil(22 / 21) = 2. With 2 pages, a requested page 5 clamps to 1 and -3
        // clamps to 0. The end index is capped at blocks.size(), so the last page can be partly
        // filled.
        int pages = Math.max(1, (int) Math.ceil((double) Math.max(1, blocks.size()) / BROWSER_SLOTS.size()));
        int safePage = Math.max(0, Math.min(page, pages - 1));
        int start = safePage * BROWSER_SLOTS.size();
        int end = Math.min(start + BROWSER_SLOTS.size(), blocks.size());

        // Browser holder is not an editor, so every top-inventory click goes through the action
        // map, including clicks on the grid slot numbers.
        RecipeMenuHolder holder = new RecipeMenuHolder("recipe-browser", null, safePage, false);
        Inventory inventory = Bukkit.createInventory(holder, 54, TextUtil.component(text(
                player,
                "recipe.menu.browser.title",
                Map.of("page", Integer.toString(safePage + 1))
        )));
        holder.setInventory(inventory);
        // Filler goes into every slot first; entries and buttons then overwrite the slots they
        // use.
        fill(inventory);

        for (int i = start; i < end; i++) {
            ProtectionBlockType type = blocks.get(i);
            int slot = BROWSER_SLOTS.get(i - start);
            boolean hasRecipe = hasRecipe(type.id());
            // Entries with a recipe show a crafting table with a glint; the others show the
            // block's own material.
            inventory.setItem(slot, item(
                    player,
                    hasRecipe ? Material.CRAFTING_TABLE : type.type(),
                    "recipe.menu.browser.entry.name",
                    List.of("recipe.menu.browser.entry.lore"),
                    Map.of(
                            "block", type.id(),
                            "alias", type.alias(),
                            "material", type.type().name(),
                            "status", text(player, hasRecipe ? "recipe.status.configured" : "recipe.status.missing", Map.of())
                    ),
                    hasRecipe
            ));
            // The action captures safePage so that the editor's back button returns to this same
            // page.
            holder.setAction(slot, (clicker, event) -> openEditor(clicker, type.id(), safePage));
        }

        // The previous arrow is drawn and wired only after the first page. The next arrow further
        // down appears only while blocks remain past this page.
        if (safePage > 0) {
            inventory.setItem(45, item(
                    player,
                    Material.ARROW,
                    "recipe.menu.browser.previous.name",
                    List.of("recipe.menu.browser.previous.lore"),
                    Map.of(),
                    false
            ));
            holder.setAction(45, (clicker, event) -> openBrowser(clicker, safePage - 1));
        }

        inventory.setItem(49, item(
                player,
                Material.REDSTONE_TORCH,
                "recipe.menu.browser.reload.name",
                List.of("recipe.menu.browser.reload.lore"),
                Map.of(),
                false
        ));
        holder.setAction(49, (clicker, event) -> reloadFromCommand(clicker));

        inventory.setItem(50, item(
                player,
                Material.BARRIER,
                "recipe.menu.browser.close.name",
                List.of("recipe.menu.browser.close.lore"),
                Map.of(),
                false
        ));
        holder.setAction(50, (clicker, event) -> clicker.closeInventory());

        if (end < blocks.size()) {
            inventory.setItem(53, item(
                    player,
                    Material.ARROW,
                    "recipe.menu.browser.next.name",
                    List.of("recipe.menu.browser.next.lore"),
                    Map.of(),
                    false
            ));
            holder.setAction(53, (clicker, event) -> openBrowser(clicker, safePage + 1));
        }

        player.openInventory(inventory);
    }

    /**
     * Rebuilds the draft from the saved recipe, or starts an empty one, every time the editor
     * opens. Any unsaved draft the player had is discarded. The holder is marked as an editor so
     * grid clicks become ingredient edits.
     */
    public void openEditor(Player player, String blockId, int returnPage) {
        if (!canAccessRecipes(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }

        ProtectionBlockType type = protectionBlockManager.findTypeById(blockId).orElse(null);
        if (type == null) {
            messagesManager.send(player, "recipe-invalid-block", Map.of("block", blockId));
            return;
        }

        RecipeDraft draft = recipe(type.id())
                .map(recipe -> RecipeDraft.from(recipe, returnPage))
                .orElseGet(() -> RecipeDraft.empty(type.id(), returnPage));
        drafts.put(player.getUniqueId(), draft);

        RecipeMenuHolder holder = new RecipeMenuHolder("recipe-editor", type.id(), returnPage, true);
        Inventory inventory = Bukkit.createInventory(holder, 54, TextUtil.component(text(
                player,
                "recipe.menu.editor.title",
                Map.of("block", type.id(), "alias", type.alias())
        )));
        holder.setInventory(inventory);
        setupEditor(player, inventory, holder, draft);
        player.openInventory(inventory);
    }

    /**
     * Needs view permission, which is separate from the admin access used by the browser and
     * editor. No actions are registered, so every click inside it is only cancelled by the
     * listener.
     */
    public void openViewer(Player player, String blockId) {
        if (!canViewRecipes(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        ProtectionBlockType type = protectionBlockManager.findTypeById(blockId).orElse(null);
        if (type == null) {
            messagesManager.send(player, "recipe-invalid-block", Map.of("block", blockId));
            return;
        }
        ProtectionCraftingRecipe recipe = recipe(type.id()).orElse(null);
        // Both a missing recipe and one with no ingredients count as nothing to show.
        if (recipe == null || recipe.isEmpty()) {
            messagesManager.send(player, "recipe-view-missing", Map.of("block", type.id()));
            return;
        }

        RecipeMenuHolder holder = new RecipeMenuHolder("recipe-viewer", type.id(), 0, false);
        Inventory inventory = Bukkit.createInventory(holder, 27, TextUtil.component(text(
                player,
                "recipe.menu.viewer.title",
                Map.of("block", type.id(), "alias", type.alias())
        )));
        holder.setInventory(inventory);
        fill(inventory);

        for (int i = 0; i < VIEW_GRID_SLOTS.length; i++) {
            inventory.setItem(VIEW_GRID_SLOTS[i], recipe.ingredient(i));
        }
        inventory.setItem(14, arrow(player));
        inventory.setItem(16, resultItem(player, recipe, type));
        player.openInventory(inventory);
    }

    /**
     * Shows the draft passed in without touching the drafts map. The back button reopens the
     * editor from this same snapshot.
     */
    private void openPreview(Player player, RecipeDraft draft) {
        ProtectionBlockType type = protectionBlockManager.findTypeById(draft.blockId()).orElse(null);
        if (type == null) {
            messagesManager.send(player, "recipe-invalid-block", Map.of("block", draft.blockId()));
            return;
        }

        RecipeMenuHolder holder = new RecipeMenuHolder("recipe-preview", draft.blockId(), draft.page(), false);
        Inventory inventory = Bukkit.createInventory(holder, 27, TextUtil.component(text(
                player,
                "recipe.menu.preview.title",
                Map.of("block", type.id(), "alias", type.alias())
        )));
        holder.setInventory(inventory);
        fill(inventory);

        for (int i = 0; i < VIEW_GRID_SLOTS.length; i++) {
            inventory.setItem(VIEW_GRID_SLOTS[i], draft.ingredient(i));
        }
        inventory.setItem(14, arrow(player));
        inventory.setItem(16, resultItem(player, draft));
        inventory.setItem(25, item(
                player,
                Material.BARRIER,
                "recipe.menu.preview.back.name",
                List.of("recipe.menu.preview.back.lore"),
                Map.of(),
                false
        ));
        holder.setAction(25, (clicker, event) -> openEditorFromDraft(clicker, draft));
        player.openInventory(inventory);
    }

    /**
     * Stores a copy, so later edits to the stored draft do not change the snapshot captured by the
     * preview's back action. No permission check is made here; each editor action checks its own
     * permission. The alias falls back to the id when the block type is gone.
     */
    private void openEditorFromDraft(Player player, RecipeDraft draft) {
        drafts.put(player.getUniqueId(), draft.copy());
        RecipeMenuHolder holder = new RecipeMenuHolder("recipe-editor", draft.blockId(), draft.page(), true);
        Inventory inventory = Bukkit.createInventory(holder, 54, TextUtil.component(text(
                player,
                "recipe.menu.editor.title",
                Map.of("block", draft.blockId(), "alias", alias(draft.blockId()))
        )));
        holder.setInventory(inventory);
        setupEditor(player, inventory, holder, draft);
        player.openInventory(inventory);
    }

    /**
     * Acts only on menus whose top holder is RecipeMenuHolder. It runs at HIGHEST priority so that
     * its cancellation comes after other plugins' handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof RecipeMenuHolder holder)) {
            return;
        }
        // Only players can use these menus; any other clicker's click is simply cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }

        int topSlot = event.getRawSlot();
        Inventory topInventory = event.getView().getTopInventory();
        // A negative raw slot is a click outside the window, which cannot move menu items.
        if (topSlot < 0) {
            return;
        }
        // Raw slots below the top size belong to the menu. Every such click is cancelled so items
        // cannot be taken out, even when the click also triggers an ingredient edit or a button
        // action.
        if (topSlot < topInventory.getSize()) {
            event.setCancelled(true);
            if (holder.editor() && holder.isGridSlot(topSlot)) {
                handleIngredientClick(player, holder, event);
                return;
            }
            holder.handleClick(player, event);
            return;
        }

        // Clicks in the player's own inventory stay allowed, except shift-click and double-click,
        // which can move items into or gather items from the menu.
        if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof RecipeMenuHolder)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // A drag is blocked only if at least one of its raw slots falls in the menu; drags
        // entirely within the player's inventory pass.
        if (event.getRawSlots().stream().anyMatch(slot -> slot >= 0 && slot < topSize)) {
            event.setCancelled(true);
        }
    }

    /**
     * Recognises only recipes this class registered, looked up by key. The result is rebuilt with
     * the crafting player's name as owner, replacing the item built when the recipe was
     * registered. If the recipe or block type has vanished since then, the result is cleared so
     * nothing can be crafted.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        Recipe bukkitRecipe = event.getRecipe();
        if (!(bukkitRecipe instanceof Keyed keyed)) {
            return;
        }
        String blockId = registeredBlockByKey.get(keyed.getKey());
        if (blockId == null) {
            return;
        }
        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }

        ProtectionCraftingRecipe recipe = recipesByBlockId.get(blockId);
        ProtectionBlockType type = protectionBlockManager.findTypeById(blockId).orElse(null);
        if (recipe == null || type == null) {
            event.getInventory().setResult(null);
            return;
        }
        event.getInventory().setResult(resultItem(player, recipe, type));
    }

    /**
     * Filler is laid down first and the grid slots are then emptied, so the grid ends up blank
     * before refreshEditor draws the draft's ingredients into it.
     */
    private void setupEditor(Player player, Inventory inventory, RecipeMenuHolder holder, RecipeDraft draft) {
        fill(inventory);
        for (int slot : GRID_SLOTS) {
            inventory.setItem(slot, null);
        }
        inventory.setItem(ARROW_SLOT, arrow(player));
        setEditorButtons(player, inventory, holder, draft);
        refreshEditor(inventory, player, draft);
    }

    /**
     * Items that never change are drawn here, together with every action; the dynamic items are
     * drawn by refreshEditor. Each action receives draft only as a fallback. It works on a copy of
     * the player's stored draft from currentDraft and puts the changed copy back.
     */
    private void setEditorButtons(Player player, Inventory inventory, RecipeMenuHolder holder, RecipeDraft draft) {
        inventory.setItem(BACK_SLOT, item(
                player,
                Material.BARRIER,
                "recipe.menu.editor.back.name",
                List.of("recipe.menu.editor.back.lore"),
                Map.of(),
                false
        ));
        holder.setAction(BACK_SLOT, (clicker, event) -> openBrowser(clicker, draft.page()));

        holder.setAction(TYPE_SLOT, (clicker, event) -> {
            if (!canModifyRecipe(clicker, draft)) {
                messagesManager.send(clicker, "no-permission");
                return;
            }
            RecipeDraft current = currentDraft(clicker, draft);
            current.toggleType();
            drafts.put(clicker.getUniqueId(), current);
            feedbackModify(clicker);
            refreshEditor(inventory, clicker, current);
        });

        holder.setAction(AMOUNT_SLOT, (clicker, event) -> {
            if (!canModifyRecipe(clicker, draft)) {
                messagesManager.send(clicker, "no-permission");
                return;
            }
            RecipeDraft current = currentDraft(clicker, draft);
            // Amount change example: shift-click changes it by 10, any other click by 1.
            // Right-click subtracts, other clicks add. At amount 5, a shift-right click gives -5,
            // which setAmount clamps to 1. At 60, a shift-left click gives 70, which clamps to 64.
            int amount = event.getClick().isShiftClick() ? 10 : 1;
            if (event.getClick().isRightClick()) {
                current.setAmount(current.amount() - amount);
            } else {
                current.setAmount(current.amount() + amount);
            }
            drafts.put(clicker.getUniqueId(), current);
            feedbackModify(clicker);
            refreshEditor(inventory, clicker, current);
        });

        inventory.setItem(PREVIEW_SLOT, item(
                player,
                Material.SPYGLASS,
                "recipe.menu.editor.preview.name",
                List.of("recipe.menu.editor.preview.lore"),
                Map.of(),
                false
        ));
        // The preview receives its own copy, so edits made after returning cannot alter what the
        // preview captured.
        holder.setAction(PREVIEW_SLOT, (clicker, event) -> openPreview(clicker, currentDraft(clicker, draft).copy()));

        // Save and delete act on a copy of the player's current draft, not on the draft the menu
        // was opened with.
        holder.setAction(SAVE_SLOT, (clicker, event) -> saveCurrent(clicker, currentDraft(clicker, draft)));
        holder.setAction(DELETE_SLOT, (clicker, event) -> deleteCurrent(clicker, currentDraft(clicker, draft)));
        holder.setAction(RELOAD_SLOT, (clicker, event) -> reloadFromCommand(clicker));
    }

    /**
     * Redraws every part that depends on the draft. Grid cells come from ingredient(), which
     * returns clones of amount 1. The output slot shows the real result item, using the draft's
     * amount.
     */
    private void refreshEditor(Inventory inventory, Player player, RecipeDraft draft) {
        for (int i = 0; i < GRID_SLOTS.length; i++) {
            inventory.setItem(GRID_SLOTS[i], draft.ingredient(i));
        }

        inventory.setItem(TYPE_SLOT, item(
                player,
                draft.type() == ProtectionCraftingRecipe.CraftingType.SHAPED ? Material.CRAFTING_TABLE : Material.SLIME_BALL,
                "recipe.menu.editor.type.name",
                List.of("recipe.menu.editor.type.lore"),
                Map.of("type", text(player,
                        draft.type() == ProtectionCraftingRecipe.CraftingType.SHAPED
                                ? "recipe.type.shaped"
                                : "recipe.type.shapeless",
                        Map.of()
                )),
                false
        ));

        inventory.setItem(AMOUNT_SLOT, item(
                player,
                Material.BUNDLE,
                "recipe.menu.editor.amount.name",
                List.of("recipe.menu.editor.amount.lore"),
                Map.of("amount", Integer.toString(draft.amount())),
                false
        ));

        inventory.setItem(OUTPUT_SLOT, resultItem(player, draft));

        inventory.setItem(SAVE_SLOT, item(
                player,
                Material.EMERALD_BLOCK,
                "recipe.menu.editor.save.name",
                List.of("recipe.menu.editor.save.lore"),
                Map.of(),
                true
        ));
        inventory.setItem(DELETE_SLOT, item(
                player,
                Material.TNT,
                "recipe.menu.editor.delete.name",
                List.of("recipe.menu.editor.delete.lore"),
                Map.of(),
                false
        ));
        inventory.setItem(RELOAD_SLOT, item(
                player,
                Material.REDSTONE_TORCH,
                "recipe.menu.editor.reload.name",
                List.of("recipe.menu.editor.reload.lore"),
                Map.of(),
                false
        ));
    }

    /**
     * Works on the stored draft itself rather than a copy, then writes it back. Clicks are ignored
     * when the player has no draft or their draft belongs to another block, for example after
     * another editor was opened. The cursor item is not consumed, because the click was cancelled;
     * only a clone of amount 1 is stored.
     */
    private void handleIngredientClick(Player player, RecipeMenuHolder holder, InventoryClickEvent event) {
        RecipeDraft draft = drafts.get(player.getUniqueId());
        if (draft == null || !draft.blockId().equalsIgnoreCase(holder.blockId())) {
            return;
        }
        if (!canModifyRecipe(player, draft)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        int ingredientIndex = holder.matrixIndex(event.getRawSlot());
        if (ingredientIndex < 0) {
            return;
        }

        ItemStack selected = selectedIngredient(player, event);
        if (ProtectionCraftingRecipe.isEmpty(selected)) {
            draft.clearIngredient(ingredientIndex);
        } else {
            draft.setIngredient(ingredientIndex, selected);
        }
        drafts.put(player.getUniqueId(), draft);
        feedbackModify(player);
        refreshEditor(event.getView().getTopInventory(), player, draft);
    }

    /**
     * A number key picks the item in that hotbar slot. Otherwise a non-empty cursor item is used.
     * A click with an empty cursor yields an empty selection either way, which the caller treats
     * as clearing the cell.
     */
    private ItemStack selectedIngredient(Player player, InventoryClickEvent event) {
        if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0) {
            return player.getInventory().getItem(event.getHotbarButton());
        }

        ItemStack cursor = event.getCursor();
        if (!ProtectionCraftingRecipe.isEmpty(cursor)) {
            return cursor;
        }

        if (event.getClick().isRightClick()) {
            return null;
        }
        return cursor;
    }

    /**
     * The file is written and memory updated on the caller's thread. An IOException stops before
     * putRecipe, so memory is not updated and no new registration is made. Registration changes
     * run as a global task, and feedback plus reopening the editor then run on the player's
     * scheduler. Reopening rebuilds the draft from the recipe just saved.
     */
    private void saveCurrent(Player player, RecipeDraft draft) {
        if (!canModifyRecipe(player, draft)) {
            messagesManager.send(player, "no-permission");
            return;
        }

        ProtectionCraftingRecipe recipe = draft.toRecipe();
        ValidationResult validation = validate(recipe);
        if (!validation.valid()) {
            messagesManager.send(player, validation.messageKey(), validation.placeholders());
            feedbackError(player);
            return;
        }

        try {
            saveRecipeFile(recipe);
            putRecipe(recipe);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar la receta " + recipe.blockId() + ": " + exception.getMessage());
            messagesManager.send(player, "recipe-save-failed", Map.of("block", recipe.blockId()));
            feedbackError(player);
            return;
        }

        schedulerAdapter.runGlobal(() -> {
            refreshSingleRegistration(recipe);
            schedulerAdapter.runAtEntity(player, () -> {
                feedbackSuccess(player);
                messagesManager.send(player, configManager.recipesAutoRegister() ? "recipe-saved" : "recipe-saved-no-register", Map.of("block", recipe.blockId()));
                openEditor(player, recipe.blockId(), draft.page());
            });
        });
    }

    /**
     * Uses the delete permission check, which edit permission also satisfies. The file is deleted
     * before memory, so a failed delete leaves memory untouched. Reopening the editor afterwards
     * starts an empty draft, because the recipe is gone.
     */
    private void deleteCurrent(Player player, RecipeDraft draft) {
        if (!hasRecipeDeletePermission(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }

        String blockId = draft.blockId();
        try {
            deleteRecipeFile(blockId);
            removeRecipeFromMemory(blockId);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo eliminar la receta " + blockId + ": " + exception.getMessage());
            messagesManager.send(player, "recipe-delete-failed", Map.of("block", blockId));
            feedbackError(player);
            return;
        }

        schedulerAdapter.runGlobal(() -> {
            unregister(recipeKey(blockId));
            schedulerAdapter.runAtEntity(player, () -> {
                feedbackSuccess(player);
                messagesManager.send(player, "recipe-deleted", Map.of("block", blockId));
                openEditor(player, blockId, draft.page());
            });
        });
    }

    /**
     * Takes .yml and .yaml files in case-insensitive name order. When two files name the same
     * block, the later one replaces the earlier, because put overwrites. listFiles returns null if
     * the folder cannot be listed, which gives an empty result. A RuntimeException while reading
     * one file skips only that file.
     */
    private Map<String, ProtectionCraftingRecipe> loadRecipesFromDisk() {
        ensureRecipesFolder();
        Map<String, ProtectionCraftingRecipe> loaded = new LinkedHashMap<>();
        File[] files = recipesFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null) {
            return loaded;
        }

        List<File> sortedFiles = new ArrayList<>(Arrays.asList(files));
        sortedFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : sortedFiles) {
            try {
                ProtectionCraftingRecipe recipe = readRecipe(file);
                if (recipe != null) {
                    loaded.put(recipe.blockId(), recipe);
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Receta invalida " + file.getName() + ": " + exception.getMessage());
            }
        }
        return loaded;
    }

    /**
     * A file with enabled set to false yields null and is skipped. The block id defaults to the
     * file name without its extension and is then trimmed and lowercased. Type defaults to shaped
     * and amount to 1. Ingredients are stored under index-string keys; blank or missing entries
     * leave that cell null.
     */
    private ProtectionCraftingRecipe readRecipe(File file) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        if (!configuration.getBoolean("enabled", true)) {
            return null;
        }

        String blockId = normalizeBlockId(configuration.getString("block", fileNameWithoutExtension(file)));
        ProtectionCraftingRecipe.CraftingType type = ProtectionCraftingRecipe.CraftingType.from(configuration.getString("type", "shaped"));
        int amount = configuration.getInt("amount", 1);
        ItemStack[] matrix = new ItemStack[ProtectionCraftingRecipe.MATRIX_SIZE];
        ConfigurationSection ingredients = configuration.getConfigurationSection("ingredients");
        if (ingredients != null) {
            for (int i = 0; i < ProtectionCraftingRecipe.MATRIX_SIZE; i++) {
                String encoded = ingredients.getString(Integer.toString(i), "");
                if (!encoded.isBlank()) {
                    matrix[i] = ItemStackCodec.decode(encoded);
                }
            }
        }
        return new ProtectionCraftingRecipe(blockId, type, amount, matrix);
    }

    /**
     * Considers each block type that has no loaded recipe under its id. An enabled legacy recipe
     * is converted and written to a file, so later reloads read it from disk. Only then is it
     * added to the map; if the save fails, the legacy recipe is logged and not used for this load.
     */
    private void importLegacyBlockRecipes(Map<String, ProtectionCraftingRecipe> loadedRecipes) {
        for (ProtectionBlockType type : protectionBlockManager.loadedTypes()) {
            if (loadedRecipes.containsKey(type.id())) {
                continue;
            }
            ProtectionBlockType.Recipe legacy = type.blockData().recipe();
            if (legacy == null || !legacy.enabled()) {
                continue;
            }
            ProtectionCraftingRecipe converted = convertLegacyRecipe(type, legacy);
            if (converted == null || converted.isEmpty()) {
                continue;
            }
            try {
                saveRecipeFile(converted);
                loadedRecipes.put(converted.blockId(), converted);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo migrar la receta legacy de " + type.id() + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Only the first three rows and three columns of the legacy shape are used. Each cell is a
     * material name resolved with Material.matchMaterial; blank, unknown or air names leave the
     * cell empty. Example: shape [[null, "diamond"], ["stone"]] puts DIAMOND at index 1 and STONE
     * at index 3. The result is always shaped and keeps the legacy amount.
     */
    private ProtectionCraftingRecipe convertLegacyRecipe(ProtectionBlockType type, ProtectionBlockType.Recipe legacy) {
        ItemStack[] matrix = new ItemStack[ProtectionCraftingRecipe.MATRIX_SIZE];
        List<List<String>> shape = legacy.shape();
        for (int row = 0; row < Math.min(3, shape.size()); row++) {
            List<String> values = shape.get(row);
            for (int column = 0; column < Math.min(3, values.size()); column++) {
                String materialName = values.get(column);
                if (materialName == null || materialName.isBlank()) {
                    continue;
                }
                Material material = Material.matchMaterial(materialName.trim());
                if (material == null || material.isAir()) {
                    continue;
                }
                matrix[row * 3 + column] = new ItemStack(material);
            }
        }
        return new ProtectionCraftingRecipe(type.id(), ProtectionCraftingRecipe.CraftingType.SHAPED, legacy.amount(), matrix);
    }

    /**
     * Skips recipes whose block type no longer exists or that have no ingredients. Each key is
     * removed from the server before adding, so a leftover recipe with the same key cannot block
     * it. Keys for which addRecipe returns false or throws are not tracked. The tracking map is
     * replaced in one assignment at the end.
     */
    private void registerAll() {
        Map<NamespacedKey, String> registered = new HashMap<>();
        for (ProtectionCraftingRecipe recipe : recipesByBlockId.values()) {
            ProtectionBlockType type = protectionBlockManager.findTypeById(recipe.blockId()).orElse(null);
            if (type == null || recipe.isEmpty()) {
                continue;
            }
            NamespacedKey key = recipeKey(recipe.blockId());
            try {
                unregister(key);
                Recipe bukkitRecipe = toBukkitRecipe(recipe, type, key);
                if (bukkitRecipe != null && Bukkit.addRecipe(bukkitRecipe)) {
                    registered.put(key, recipe.blockId());
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo registrar la receta " + recipe.blockId() + ": " + exception.getMessage());
            }
        }
        this.registeredBlockByKey = Map.copyOf(registered);
    }

    /**
     * Always removes the server recipe and its tracking entry for this block first. It adds the
     * recipe back only when auto-register is on and the block type exists. So with auto-register
     * off, saving a recipe leaves it unregistered.
     */
    private void refreshSingleRegistration(ProtectionCraftingRecipe recipe) {
        NamespacedKey key = recipeKey(recipe.blockId());
        unregister(key);

        Map<NamespacedKey, String> registered = new HashMap<>(registeredBlockByKey);
        registered.remove(key);

        if (configManager.recipesAutoRegister()) {
            ProtectionBlockType type = protectionBlockManager.findTypeById(recipe.blockId()).orElse(null);
            if (type != null) {
                Recipe bukkitRecipe = toBukkitRecipe(recipe, type, key);
                if (bukkitRecipe != null && Bukkit.addRecipe(bukkitRecipe)) {
                    registered.put(key, recipe.blockId());
                }
            }
        }

        this.registeredBlockByKey = Map.copyOf(registered);
    }

    /**
     * Registered recipes get a result built with the fixed owner name "Craft". onPrepareCraft
     * substitutes the crafting player's item. ExactChoice requires the placed item to match the
     * stored ingredient exactly, not just its material. Both kinds share a recipe-book group.
     */
    private Recipe toBukkitRecipe(ProtectionCraftingRecipe recipe, ProtectionBlockType type, NamespacedKey key) {
        ItemStack result = resultItem("Craft", recipe, type);
        if (recipe.craftingType() == ProtectionCraftingRecipe.CraftingType.SHAPELESS) {
            ShapelessRecipe shapeless = new ShapelessRecipe(key, result);
            shapeless.setGroup("axoprotectionblock");
            for (ItemStack ingredient : recipe.ingredients()) {
                shapeless.addIngredient(new RecipeChoice.ExactChoice(ingredient));
            }
            return shapeless;
        }

        // A shaped recipe with no filled cell cannot be built, and null tells the callers to skip
        // registration.
        ShapeData shape = shapeData(recipe);
        if (shape == null) {
            return null;
        }

        ShapedRecipe shaped = new ShapedRecipe(key, result);
        shaped.setGroup("axoprotectionblock");
        shaped.shape(shape.rows());
        shape.ingredients().forEach((symbol, ingredient) -> shaped.setIngredient(symbol, new RecipeChoice.ExactChoice(ingredient)));
        return shaped;
    }

    /**
     * Trims the grid to the bounding box of its filled cells and gives every filled cell its own
     * letter, even when items repeat. Example: items only at indices 4 and 5 (row 1, columns 1 and
     * 2) give minRow = maxRow = 1, minColumn = 1 and maxColumn = 2. The result is rows ["AB"],
     * with A mapped to item 4 and B to item 5. Gaps inside the box become spaces.
     */
    private ShapeData shapeData(ProtectionCraftingRecipe recipe) {
        ItemStack[] matrix = recipe.matrix();
        int minRow = 3;
        int minColumn = 3;
        int maxRow = -1;
        int maxColumn = -1;

        for (int i = 0; i < matrix.length; i++) {
            if (ProtectionCraftingRecipe.isEmpty(matrix[i])) {
                continue;
            }
            int row = i / 3;
            int column = i % 3;
            minRow = Math.min(minRow, row);
            minColumn = Math.min(minColumn, column);
            maxRow = Math.max(maxRow, row);
            maxColumn = Math.max(maxColumn, column);
        }

        // maxRow stays -1 only when no cell was filled.
        if (maxRow < 0) {
            return null;
        }

        List<String> rows = new ArrayList<>();
        Map<Character, ItemStack> ingredients = new LinkedHashMap<>();
        char symbol = 'A';

        for (int row = minRow; row <= maxRow; row++) {
            StringBuilder rowBuilder = new StringBuilder();
            for (int column = minColumn; column <= maxColumn; column++) {
                ItemStack item = matrix[row * 3 + column];
                if (ProtectionCraftingRecipe.isEmpty(item)) {
                    rowBuilder.append(' ');
                    continue;
                }
                rowBuilder.append(symbol);
                ingredients.put(symbol, item);
                symbol++;
            }
            rows.add(rowBuilder.toString());
        }

        return new ShapeData(rows.toArray(String[]::new), ingredients);
    }

    /**
     * Checks in order: a null recipe, an unknown block, no ingredients, then a shaped recipe that
     * has no shape. The first failure wins. The message key is reused as the exception message in
     * registerRecipe and as the chat message in saveCurrent.
     */
    private ValidationResult validate(ProtectionCraftingRecipe recipe) {
        if (recipe == null) {
            return ValidationResult.invalid("recipe-invalid-empty", Map.of());
        }
        if (protectionBlockManager.findTypeById(recipe.blockId()).isEmpty()) {
            return ValidationResult.invalid("recipe-invalid-block", Map.of("block", recipe.blockId()));
        }
        if (recipe.isEmpty()) {
            return ValidationResult.invalid("recipe-invalid-empty", Map.of("block", recipe.blockId()));
        }
        if (recipe.craftingType() == ProtectionCraftingRecipe.CraftingType.SHAPED && shapeData(recipe) == null) {
            return ValidationResult.invalid("recipe-invalid-empty", Map.of("block", recipe.blockId()));
        }
        return ValidationResult.ok();
    }

    /**
     * Rewrites the whole file every time. Empty cells are saved as "" so that readRecipe's blank
     * check turns them back into empty cells. The file name comes from the normalized block id, so
     * saving the same block again overwrites its file.
     */
    private void saveRecipeFile(ProtectionCraftingRecipe recipe) throws IOException {
        ensureRecipesFolder();
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("enabled", true);
        configuration.set("block", recipe.blockId());
        configuration.set("type", recipe.craftingType().configName());
        configuration.set("amount", recipe.amount());
        for (int i = 0; i < ProtectionCraftingRecipe.MATRIX_SIZE; i++) {
            ItemStack ingredient = recipe.ingredient(i);
            configuration.set("ingredients." + i, ProtectionCraftingRecipe.isEmpty(ingredient) ? "" : ItemStackCodec.encode(ingredient));
        }
        configuration.save(recipeFile(recipe.blockId()));
    }

    /**
     * A missing file counts as already deleted. Only a failed delete of an existing file throws.
     */
    private void deleteRecipeFile(String blockId) throws IOException {
        File file = recipeFile(blockId);
        if (file.exists() && !file.delete()) {
            throw new IOException("No se pudo eliminar " + file.getName());
        }
    }

    /**
     * Copy-on-write: copy the snapshot, change it, then publish a new immutable copy. A recipe
     * with the same key is replaced.
     */
    private void putRecipe(ProtectionCraftingRecipe recipe) {
        Map<String, ProtectionCraftingRecipe> updated = new LinkedHashMap<>(recipesByBlockId);
        updated.put(recipe.blockId(), recipe);
        this.recipesByBlockId = Map.copyOf(updated);
    }

    /**
     * The id is normalized before removal, so only a normalized key is matched.
     */
    private void removeRecipeFromMemory(String blockId) {
        Map<String, ProtectionCraftingRecipe> updated = new LinkedHashMap<>(recipesByBlockId);
        updated.remove(normalizeBlockId(blockId));
        this.recipesByBlockId = Map.copyOf(updated);
    }

    /**
     * Removes every tracked key from the server, then clears the tracking map.
     */
    private void unregisterAll() {
        for (NamespacedKey key : registeredBlockByKey.keySet()) {
            unregister(key);
        }
        this.registeredBlockByKey = Map.of();
    }

    /**
     * Failures are logged and not propagated, so removing one recipe cannot abort a loop over
     * many. It is also called for keys that were never registered.
     */
    private void unregister(NamespacedKey key) {
        try {
            Bukkit.removeRecipe(key);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("No se pudo desregistrar la receta " + key + ": " + exception.getMessage());
        }
    }

    /**
     * Shows a barrier when the draft's block type no longer exists. Otherwise it builds a recipe
     * from the draft so that the preview uses the draft's amount.
     */
    private ItemStack resultItem(Player player, RecipeDraft draft) {
        ProtectionBlockType type = protectionBlockManager.findTypeById(draft.blockId()).orElse(null);
        if (type == null) {
            return new ItemStack(Material.BARRIER);
        }
        return resultItem(player.getName(), draft.toRecipe(), type);
    }

    private ItemStack resultItem(Player player, ProtectionCraftingRecipe recipe, ProtectionBlockType type) {
        return resultItem(player.getName(), recipe, type);
    }

    /**
     * The block item comes from ProtectionBlockManager for the given owner name; the recipe's
     * amount then replaces the stack size.
     */
    private ItemStack resultItem(String ownerName, ProtectionCraftingRecipe recipe, ProtectionBlockType type) {
        ItemStack itemStack = protectionBlockManager.createProtectionBlock(ownerName, type);
        itemStack.setAmount(recipe.amount());
        return itemStack;
    }

    private ItemStack arrow(Player player) {
        return item(player, Material.SPECTRAL_ARROW, "recipe.menu.editor.arrow.name", List.of("recipe.menu.editor.arrow.lore"), Map.of(), false);
    }

    /**
     * A null material falls back to stone. The enchanted flag adds only a glint override, with no
     * real enchantment, and only when the stack has meta.
     */
    private ItemStack item(Player player, Material material, String nameKey, List<String> loreKeys, Map<String, String> placeholders, boolean enchanted) {
        ItemStack itemStack = MenuItemBuilder.item(material == null ? Material.STONE : material)
                .name(text(player, nameKey, placeholders))
                .lore(lines(player, loreKeys, placeholders))
                .build();
        if (enchanted && itemStack.getItemMeta() != null) {
            ItemMeta meta = itemStack.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    private String text(Player player, String key, Map<String, String> placeholders) {
        return menuTexts.text(player, key, placeholders);
    }

    private List<String> lines(Player player, List<String> keys, Map<String, String> placeholders) {
        return menuTexts.lines(player, keys, placeholders);
    }

    /**
     * Puts the filler item in every slot; callers then overwrite the slots they use.
     */
    private void fill(Inventory inventory) {
        ItemStack filler = MenuItemBuilder.filler();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Returns a copy of the player's stored draft, or of the fallback when none is stored. Callers
     * must put the copy back for their changes to persist.
     */
    private RecipeDraft currentDraft(Player player, RecipeDraft fallback) {
        return drafts.getOrDefault(player.getUniqueId(), fallback).copy();
    }

    /**
     * Any one of these permissions opens the browser and editor. Actual changes are checked again
     * by canModifyRecipe, hasRecipeDeletePermission or hasRecipeReloadPermission.
     */
    public boolean canAccessRecipes(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes")
                || sender.hasPermission("axoprotectionblock.admin.recipes.create")
                || sender.hasPermission("axoprotectionblock.admin.recipes.edit")
                || sender.hasPermission("axoprotectionblock.admin.recipes.delete")
                || sender.hasPermission("axoprotectionblock.admin.recipes.reload");
    }

    /**
     * View permission covers the read-only viewer only.
     */
    private boolean canViewRecipes(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.recipes");
    }

    /**
     * Whether create or edit permission is needed depends on whether a saved recipe exists for the
     * block at click time. Example: before the first save, create is required; after it, further
     * changes require edit.
     */
    private boolean canModifyRecipe(CommandSender sender, RecipeDraft draft) {
        if (sender.hasPermission("axoprotectionblock.admin")) {
            return true;
        }
        return hasRecipe(draft.blockId())
                ? sender.hasPermission("axoprotectionblock.admin.recipes.edit")
                : sender.hasPermission("axoprotectionblock.admin.recipes.create");
    }

    /**
     * Edit permission is also enough to delete a recipe.
     */
    private boolean hasRecipeDeletePermission(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes.delete")
                || sender.hasPermission("axoprotectionblock.admin.recipes.edit");
    }

    private boolean hasRecipeReloadPermission(CommandSender sender) {
        return sender.hasPermission("axoprotectionblock.admin")
                || sender.hasPermission("axoprotectionblock.admin.recipes.reload")
                || sender.hasPermission("axoprotectionblock.admin.recipes");
    }

    /**
     * Short click sound after any draft change.
     */
    private void feedbackModify(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6F, 1.35F);
    }

    /**
     * Success feedback: a sound and particles one block above the player's feet.
     */
    private void feedbackSuccess(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.9F, 1.25F);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 12, 0.35, 0.35, 0.35, 0.01);
    }

    private void feedbackError(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7F, 0.75F);
        player.spawnParticle(Particle.CLOUD, player.getLocation().add(0, 1, 0), 8, 0.2, 0.2, 0.2, 0.01);
    }

    /**
     * Saves and deletes always target the normalized id with a .yml extension.
     */
    private File recipeFile(String blockId) {
        return new File(recipesFolder, normalizeBlockId(blockId) + ".yml");
    }

    /**
     * Keys allow only lowercase letters, digits, '.', '_' and '-'. The id is normalized and any
     * other character becomes '_'. Example: " Iron Block " becomes "iron block", then
     * "iron_block", giving the key protection_recipe_iron_block under the plugin's namespace.
     */
    private NamespacedKey recipeKey(String blockId) {
        String normalized = normalizeBlockId(blockId).replaceAll("[^a-z0-9._-]", "_");
        return new NamespacedKey(plugin, "protection_recipe_" + normalized);
    }

    /**
     * Null or blank ids map to "unknown"; every other id is trimmed and lowercased using the root
     * locale.
     */
    private String normalizeBlockId(String blockId) {
        return blockId == null || blockId.isBlank() ? "unknown" : blockId.trim().toLowerCase(Locale.ROOT);
    }

    private String alias(String blockId) {
        return protectionBlockManager.findTypeById(blockId).map(ProtectionBlockType::alias).orElse(blockId);
    }

    /**
     * ".yaml" is checked before ".yml" because the two suffixes have different lengths. Example:
     * "Gold.YAML" becomes "Gold" (5 characters removed); "stone.yml" becomes "stone" (4 removed).
     * The original case is kept.
     */
    private String fileNameWithoutExtension(File file) {
        String name = file.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yaml")) {
            return name.substring(0, name.length() - 5);
        }
        if (lower.endsWith(".yml")) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * A failure to create a folder is only logged. Callers carry on, and any later write failure
     * surfaces from the save itself.
     */
    private void ensureRecipesFolder() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return;
        }
        if (!recipesFolder.exists() && !recipesFolder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta recipes.");
        }
    }

    /**
     * rows is passed to ShapedRecipe.shape, and ingredients maps each letter used in rows to its
     * item.
     */
    private record ShapeData(String[] rows, Map<Character, ItemStack> ingredients) {
    }

    /**
     * messageKey is empty when valid. invalid() replaces null placeholders with an empty map, so
     * callers can pass them straight to messagesManager.
     */
    private record ValidationResult(boolean valid, String messageKey, Map<String, String> placeholders) {
        private static ValidationResult ok() {
            return new ValidationResult(true, "", Map.of());
        }

        private static ValidationResult invalid(String messageKey, Map<String, String> placeholders) {
            return new ValidationResult(false, messageKey, placeholders == null ? Map.of() : placeholders);
        }
    }

    /**
     * Mutable working copy of a recipe while it is being edited, plus the browser page to return
     * to.
     */
    private static final class RecipeDraft {
        private final String blockId;
        private final int page;
        private ProtectionCraftingRecipe.CraftingType type;
        private int amount;
        private final ItemStack[] matrix;

        /**
         * Clamps the page to at least 0 and the amount to 1..64, defaults to shaped, and creates
         * an empty matrix when none is given. Example: amount 0 becomes 1 and 100 becomes 64. The
         * matrix array passed in is kept as given, not copied.
         */
        private RecipeDraft(String blockId, int page, ProtectionCraftingRecipe.CraftingType type, int amount, ItemStack[] matrix) {
            this.blockId = blockId;
            this.page = Math.max(0, page);
            this.type = type == null ? ProtectionCraftingRecipe.CraftingType.SHAPED : type;
            this.amount = Math.max(1, Math.min(64, amount));
            this.matrix = matrix == null ? new ItemStack[ProtectionCraftingRecipe.MATRIX_SIZE] : matrix;
        }

        private static RecipeDraft empty(String blockId, int page) {
            return from(ProtectionCraftingRecipe.empty(blockId), page);
        }

        private static RecipeDraft from(ProtectionCraftingRecipe recipe, int page) {
            return new RecipeDraft(recipe.blockId(), page, recipe.craftingType(), recipe.amount(), recipe.matrix());
        }

        /**
         * A deep copy: matrix() clones every item, so changes to the copy do not reach this draft.
         */
        private RecipeDraft copy() {
            return new RecipeDraft(blockId, page, type, amount, matrix());
        }

        private String blockId() {
            return blockId;
        }

        private int page() {
            return page;
        }

        private ProtectionCraftingRecipe.CraftingType type() {
            return type;
        }

        private int amount() {
            return amount;
        }

        /**
         * Out-of-range indices give null. Items are returned as clones of amount 1, so putting
         * them in a menu slot cannot alter the draft.
         */
        private ItemStack ingredient(int index) {
            if (index < 0 || index >= matrix.length) {
                return null;
            }
            return cloneItem(matrix[index]);
        }

        /**
         * Stores a clone of amount 1. Example: a stack of 32 is saved as one item, because a
         * recipe cell takes a single item. An empty item clears the cell through cloneItem.
         */
        private void setIngredient(int index, ItemStack itemStack) {
            if (index < 0 || index >= matrix.length) {
                return;
            }
            matrix[index] = cloneItem(itemStack);
        }

        private void clearIngredient(int index) {
            if (index < 0 || index >= matrix.length) {
                return;
            }
            matrix[index] = null;
        }

        private void toggleType() {
            type = type == ProtectionCraftingRecipe.CraftingType.SHAPED
                    ? ProtectionCraftingRecipe.CraftingType.SHAPELESS
                    : ProtectionCraftingRecipe.CraftingType.SHAPED;
        }

        private void setAmount(int amount) {
            this.amount = Math.max(1, Math.min(64, amount));
        }

        /**
         * Fresh array of MATRIX_SIZE, each entry cloned. copy() uses it to avoid sharing items.
         */
        private ItemStack[] matrix() {
            ItemStack[] copy = new ItemStack[ProtectionCraftingRecipe.MATRIX_SIZE];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = cloneItem(matrix[i]);
            }
            return copy;
        }

        /**
         * Passes this draft's own matrix array, not a copy, to the recipe constructor.
         */
        private ProtectionCraftingRecipe toRecipe() {
            return new ProtectionCraftingRecipe(blockId, type, amount, matrix);
        }

        /**
         * Every kind of empty stack becomes null, and every real item becomes a clone of amount 1.
         */
        private static ItemStack cloneItem(ItemStack itemStack) {
            if (ProtectionCraftingRecipe.isEmpty(itemStack)) {
                return null;
            }
            ItemStack copy = itemStack.clone();
            copy.setAmount(1);
            return copy;
        }
    }

    /**
     * Marks an inventory as one of these menus, since both listeners test for this holder type.
     * Each holder carries its slot-to-action map. blockId and the editor flag let the click
     * listener route grid clicks to ingredient edits.
     */
    private static final class RecipeMenuHolder implements InventoryHolder {
        private final String id;
        private final String blockId;
        private final int page;
        private final boolean editor;
        /**
         * One action per slot. A new setAction call on the same slot replaces the old one.
         * refreshEditor redraws items but does not re-register actions.
         */
        private final Map<Integer, BiConsumer<Player, InventoryClickEvent>> actions = new HashMap<>();
        private Inventory inventory;

        private RecipeMenuHolder(String id, String blockId, int page, boolean editor) {
            this.id = id;
            this.blockId = blockId;
            this.page = Math.max(0, page);
            this.editor = editor;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        private boolean editor() {
            return editor;
        }

        private String blockId() {
            return blockId;
        }

        private int page() {
            return page;
        }

        /**
         * Uses GRID_SLOTS whatever menu this is. The listener consults it only when editor is
         * true.
         */
        private boolean isGridSlot(int slot) {
            return matrixIndex(slot) >= 0;
        }

        /**
         * Linear search of GRID_SLOTS. Example: slot 20 returns 4, the centre cell; a slot outside
         * the grid returns -1.
         */
        private int matrixIndex(int slot) {
            for (int i = 0; i < GRID_SLOTS.length; i++) {
                if (GRID_SLOTS[i] == slot) {
                    return i;
                }
            }
            return -1;
        }

        private void setAction(int slot, BiConsumer<Player, InventoryClickEvent> action) {
            actions.put(slot, action);
        }

        /**
         * Looks up the action by raw slot. Slots without an action do nothing beyond the
         * cancellation already applied by the listener.
         */
        private void handleClick(Player player, InventoryClickEvent event) {
            BiConsumer<Player, InventoryClickEvent> action = actions.get(event.getRawSlot());
            if (action != null) {
                action.accept(player, event);
            }
        }
    }
}
