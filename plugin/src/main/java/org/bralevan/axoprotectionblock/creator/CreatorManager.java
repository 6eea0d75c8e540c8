/*
 * Keeps one protection draft per player and routes the player between the browser, the main and
 * advanced editors, the flag and shop editors, and item and chat prompts, all of which read and
 * change that shared draft. Saving and deleting write files on an async task. Then the protection
 * types are reloaded on the global scheduler, and messages and menus go back to the player on
 * their entity scheduler. It also builds the localized menu inventories and items that the editors
 * use, and checks ids for format, clashes and duplicates.
 */
package org.bralevan.axoprotectionblock.creator;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHook;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.menu.ChatInputManager;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.menu.MenuItemBuilder;
import org.bralevan.axoprotectionblock.menu.MenuTextCatalog;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orchestrates the dynamic protection block creator and saves or deletes
 * protection definitions asynchronously.
 */
public final class CreatorManager {

    /**
     * browserPageFor divides a type's position in the sorted list by this, so the type at index 21
     * is placed on page 1.
     */
    private static final int BROWSER_PAGE_SIZE = 21;

    private final JavaPlugin plugin;
    private final MessagesManager messagesManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final ItemsAdderHook itemsAdderHook;
    private final CraftEngineHook craftEngineHook;
    private final SchedulerAdapter schedulerAdapter;
    private final ChatInputManager chatInputManager;

    private final ProtectionYamlManager yamlManager;
    private final MenuTextCatalog menuTexts;
    private final CreatorItemSelector itemSelector;
    private final CreatorGuiEditor guiEditor;
    private final CreatorFlagEditor flagEditor;
    private final CreatorShopEditor shopEditor;
    /**
     * Replaced by openNew, openExisting and the duplicate methods, removed by clearSession, and
     * read by every editor through currentDraft.
     */
    private final ConcurrentMap<UUID, ProtectionDraft> drafts = new ConcurrentHashMap<>();

    public CreatorManager(JavaPlugin plugin,
                          MessagesManager messagesManager,
                          ProtectionBlockManager protectionBlockManager,
                          ItemsAdderHook itemsAdderHook,
                          SchedulerAdapter schedulerAdapter,
                          ChatInputManager chatInputManager) {
        this(plugin, messagesManager, protectionBlockManager, itemsAdderHook,
                CraftEngineHook.disabled(), schedulerAdapter, chatInputManager);
    }

    public CreatorManager(JavaPlugin plugin,
                          MessagesManager messagesManager,
                          ProtectionBlockManager protectionBlockManager,
                          ItemsAdderHook itemsAdderHook,
                          CraftEngineHook craftEngineHook,
                          SchedulerAdapter schedulerAdapter,
                          ChatInputManager chatInputManager) {
        this.plugin = plugin;
        this.messagesManager = messagesManager;
        this.protectionBlockManager = protectionBlockManager;
        // Null hooks become disabled ones, so the ItemsAdder and CraftEngine calls below need no
        // null checks.
        this.itemsAdderHook = itemsAdderHook == null ? ItemsAdderHook.disabled() : itemsAdderHook;
        this.craftEngineHook = craftEngineHook == null ? CraftEngineHook.disabled() : craftEngineHook;
        this.schedulerAdapter = schedulerAdapter;
        this.chatInputManager = chatInputManager;
        this.yamlManager = new ProtectionYamlManager(plugin, protectionBlockManager, new ProtectionSerializer());
        this.menuTexts = new MenuTextCatalog(plugin, messagesManager.languageManager(), "creator.yml");
        // The selector receives the already-normalised hook fields rather than the raw parameters.
        this.itemSelector = new CreatorItemSelector(messagesManager, this.itemsAdderHook, this.craftEngineHook);
        this.guiEditor = new CreatorGuiEditor(this);
        this.flagEditor = new CreatorFlagEditor(this);
        this.shopEditor = new CreatorShopEditor(this);
    }

    public CreatorItemSelector itemSelector() { return itemSelector; }
    ItemsAdderHook itemsAdderHook() { return itemsAdderHook; }
    CraftEngineHook craftEngineHook() { return craftEngineHook; }

    public void openBrowser(Player player, int page) { guiEditor.openBrowser(player, page); }

    public void openNew(Player player) {
        // Any draft in progress for this player is discarded without saving.
        drafts.put(player.getUniqueId(), ProtectionDraft.createNew());
        messagesManager.send(player, "creator-opened");
        guiEditor.openEditor(player);
    }

    public void openExisting(Player player, String id) {
        // The saved YAML definition takes precedence, and a loaded type is only converted into a
        // draft when no YAML draft exists for that id.
        ProtectionDraft draft = yamlManager.loadDraft(id);
        if (draft == null) {
            ProtectionBlockType type = protectionBlockManager.findTypeById(id).orElse(null);
            if (type != null) draft = ProtectionDraft.fromType(type);
        }
        if (draft == null) {
            messagesManager.send(player, "creator-not-found", Map.of("protection_id", id));
            return;
        }
        drafts.put(player.getUniqueId(), draft);
        messagesManager.send(player, "creator-opened");
        guiEditor.openEditor(player);
    }

    public void duplicate(Player player, String id) {
        ProtectionDraft sourceDraft = yamlManager.loadDraft(id);
        if (sourceDraft == null) {
            ProtectionBlockType type = protectionBlockManager.findTypeById(id).orElse(null);
            if (type != null) sourceDraft = ProtectionDraft.fromType(type);
        }
        if (sourceDraft == null) {
            messagesManager.send(player, "creator-not-found", Map.of("protection_id", id));
            return;
        }
        // Unlike openExisting, no "creator-opened" message is sent; the copy gets a fresh id from
        // nextDuplicateId.
        ProtectionDraft copy = sourceDraft.copyAsDuplicate(nextDuplicateId(sourceDraft.displayId()));
        drafts.put(player.getUniqueId(), copy);
        guiEditor.openEditor(player);
    }

    public void duplicateCurrent(Player player) {
        ProtectionDraft current = currentDraft(player);
        if (current == null) { openNew(player); return; }
        ProtectionDraft copy = current.copyAsDuplicate(nextDuplicateId(current.displayId()));
        drafts.put(player.getUniqueId(), copy);
        guiEditor.openEditor(player);
    }

    public void deleteCurrent(Player player, int returnPage) {
        ProtectionDraft draft = currentDraft(player);
        if (draft == null) { openBrowser(player, returnPage); return; }
        // A draft that was never saved has nothing on disk, so the session is simply dropped.
        if (!draft.isExisting()) {
            clearSession(player);
            openBrowser(player, returnPage);
            return;
        }
        // The id loaded from disk is preferred, so a draft whose id was edited but not saved still
        // deletes the file it came from.
        String targetId = draft.originalId != null && !draft.originalId.isBlank() ? draft.originalId : draft.displayId();
        delete(targetId, player, returnPage);
    }

    public void delete(String id, Player player, int returnPage) {
        // The file is deleted off the main thread, types are reloaded globally, and the session is
        // cleared and the menu reopened on the player's own scheduler.
        schedulerAdapter.runAsync(() -> {
            try {
                boolean deleted = yamlManager.delete(id);
                // A false result is reported as not found, and the player's draft is left in
                // place.
                if (!deleted) {
                    schedulerAdapter.runAtEntity(player, () -> messagesManager.send(player, "creator-not-found", Map.of("protection_id", id)));
                    return;
                }
                schedulerAdapter.runGlobal(() -> {
                    protectionBlockManager.reload();
                    schedulerAdapter.runAtEntity(player, () -> {
                        clearSession(player);
                        messagesManager.send(player, "creator-deleted", Map.of("protection_id", id));
                        openBrowser(player, returnPage);
                    });
                });
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo eliminar " + id + ": " + exception.getMessage());
                schedulerAdapter.runAtEntity(player, () -> messagesManager.send(player, "creator-delete-failed", Map.of("protection_id", id)));
            }
        });
    }

    public void saveCurrent(Player player) {
        ProtectionDraft draft = currentDraft(player);
        if (draft == null) {
            openNew(player);
            return;
        }
        // This runs before validation, so ItemsAdder ids and a usable block type are already in
        // the draft that gets written.
        prepareItemsAdderDraft(draft);
        String normalizedId = draft.normalizedId();
        // The format check uses the raw id, so "Spawn_Core" passes but "spawn core" fails on the
        // space.
        if (!isValidId(draft.id)) {
            messagesManager.send(player, "creator-invalid-id");
            return;
        }
        // Saving is allowed only if an existing draft keeps its original id (ignoring case) or the
        // normalised id is free among loaded types and YAML files; renaming to an id that is
        // already taken fails here.
        if (!((draft.isExisting() && normalizedId.equalsIgnoreCase(draft.originalId))
                || (!protectionBlockManager.findTypeById(normalizedId).isPresent() && !yamlManager.exists(normalizedId)))) {
            messagesManager.send(player, "creator-id-exists", Map.of("protection_id", normalizedId));
            return;
        }
        // The normalised id is assigned only after both checks pass, so a rejected save leaves the
        // id as the player typed it.
        draft.id = normalizedId;
        // The alias falls back to the id, and an existing draft's own loaded type is excluded so
        // it doesn't clash with itself.
        String alias = draft.alias == null || draft.alias.isBlank() ? normalizedId : draft.alias.trim();
        boolean duplicateAlias = protectionBlockManager.loadedTypes().stream()
                .anyMatch(type -> type.alias().equalsIgnoreCase(alias)
                        && (!draft.isExisting() || !type.id().equalsIgnoreCase(draft.originalId)));
        if (duplicateAlias) {
            plugin.getLogger().warning("No se pudo guardar " + normalizedId + ": alias duplicado '" + alias + "'.");
            messagesManager.send(player, "creator-save-failed", Map.of("protection_id", normalizedId));
            return;
        }
        // Read before the async chain, which assigns draft.originalId further down.
        boolean newProtection = !draft.isExisting();
        schedulerAdapter.runAsync(() -> {
            try {
                yamlManager.save(draft);
                schedulerAdapter.runGlobal(() -> {
                    try {
                        // If the reload throws, the file has already been written; the player only
                        // sees save-failed.
                        protectionBlockManager.reload();
                    } catch (RuntimeException reloadException) {
                        plugin.getLogger().log(Level.SEVERE, "No se pudo recargar " + normalizedId, reloadException);
                        schedulerAdapter.runAtEntity(player, () ->
                                messagesManager.send(player, "creator-save-failed", Map.of("protection_id", normalizedId)));
                        return;
                    }
                    // The file was written but no loaded type has the id after the reload, so the
                    // editor reopens with originalId pointing at the written id.
                    if (protectionBlockManager.findTypeById(normalizedId).isEmpty()) {
                        draft.originalId = normalizedId;
                        schedulerAdapter.runAtEntity(player, () -> {
                            messagesManager.send(player, "creator-save-failed", Map.of("protection_id", normalizedId));
                            guiEditor.openEditor(player);
                        });
                        return;
                    }
                    draft.originalId = normalizedId;
                    schedulerAdapter.runAtEntity(player, () -> {
                        messagesManager.send(player, "creator-saved", Map.of("protection_id", normalizedId));
                        // A new protection opens the browser page where it now sorts, and an edit
                        // returns to the editor.
                        if (newProtection) openBrowser(player, browserPageFor(normalizedId));
                        else guiEditor.openEditor(player);
                    });
                });
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo guardar " + normalizedId + ": " + exception.getMessage());
                schedulerAdapter.runAtEntity(player, () -> messagesManager.send(player, "creator-save-failed", Map.of("protection_id", normalizedId)));
            }
        });
    }

    /**
     * An ItemsAdder block detected on the template overwrites both ItemsAdder ids with the same
     * value. When a block id is set and the draft's type is null, air or not a block, the material
     * is resolved from that id, and NOTE_BLOCK is used if that also fails.
     */
    private void prepareItemsAdderDraft(ProtectionDraft draft) {
        ItemStack template = draft.itemTemplate;
        if (template != null && !MaterialCompatibility.isAir(template.getType())) {
            String detectedId = itemsAdderHook.customBlockId(template);
            if (!detectedId.isBlank()) {
                draft.itemsAdderItemId = detectedId;
                draft.itemsAdderBlockId = detectedId;
            }
        }
        if (draft.itemsAdderBlockId == null || draft.itemsAdderBlockId.isBlank()) return;
        if (draft.type == null || !draft.type.isBlock() || MaterialCompatibility.isAir(draft.type)) {
            Material resolved = itemsAdderHook.resolveBlockMaterial(draft.itemsAdderBlockId);
            draft.type = resolved == null || !resolved.isBlock() || MaterialCompatibility.isAir(resolved) ? Material.NOTE_BLOCK : resolved;
        }
    }

    /**
     * The reload runs on the global scheduler and the reply on the sender's scheduler; a
     * RuntimeException gets logged and reported as reload-failed.
     */
    public void reloadProtections(CommandSender sender) {
        schedulerAdapter.runGlobal(() -> {
            try {
                protectionBlockManager.reload();
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "creator-reload"));
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Error al recargar los bloques de protección", exception);
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "reload-failed"));
            }
        });
    }

    public void reloadMenuTexts() { menuTexts.reload(); }
    public void openFlagsEditor(Player player) { flagEditor.open(player); }

    public void openShopEditor(Player player) { shopEditor.open(player); }

    public void openEditor(Player player) { guiEditor.openEditor(player); }

    public void openAdvancedEditor(Player player) { guiEditor.openAdvancedEditor(player); }

    public void reopenAfterItemSelection(Player player) { guiEditor.openEditor(player); }

    public void clearSession(Player player) { if (player != null) drafts.remove(player.getUniqueId()); }
    public ProtectionDraft currentDraft(Player player) { return player == null ? null : drafts.get(player.getUniqueId()); }
    /**
     * Sorted by id ignoring case; browserPageFor depends on this same order to compute pages.
     */
    public List<ProtectionBlockType> loadedTypes() { return protectionBlockManager.loadedTypes().stream().sorted(Comparator.comparing(ProtectionBlockType::id, String.CASE_INSENSITIVE_ORDER)).toList(); }
    public LanguageManager language() { return messagesManager.languageManager(); }
    public MessagesManager messages() { return messagesManager; }
    public ProtectionBlockManager protectionBlockManager() { return protectionBlockManager; }
    /**
     * The holder is linked to the inventory so the editors can cast getHolder() back to MenuHolder
     * and register slot actions; the title comes from the creator.yml text key.
     */
    public Inventory createInventory(Player player, String holderId, String titleKey, Map<String, String> placeholders, int size) {
        MenuHolder holder = new MenuHolder(holderId);
        Inventory inventory = Bukkit.createInventory(holder, size, TextUtil.legacy(TextUtil.component(text(player, titleKey, placeholders))));
        holder.setInventory(inventory);
        return inventory;
    }

    public ItemStack item(Player player, Material material, String nameKey, List<String> loreKeys, Map<String, String> placeholders) {
        return item(player, material, nameKey, loreKeys, placeholders, false);
    }

    /**
     * A null material falls back to STONE, and glow is applied through the glint override only
     * when the item has meta.
     */
    public ItemStack item(Player player, Material material, String nameKey, List<String> loreKeys, Map<String, String> placeholders, boolean glow) {
        ItemStack itemStack = MenuItemBuilder.item(material == null ? Material.STONE : material)
                .name(text(player, nameKey, placeholders))
                .lore(lines(player, loreKeys, placeholders))
                .build();
        if (glow && itemStack.getItemMeta() != null) {
            ItemMeta meta = itemStack.getItemMeta();
            meta.setEnchantmentGlintOverride(true);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }
    public String text(Player player, String key, Map<String, String> placeholders) { return menuTexts.text(player, key, placeholders); }
    public List<String> lines(Player player, List<String> keys, Map<String, String> placeholders) { return menuTexts.lines(player, keys, placeholders); }

    public void promptText(Player player, Consumer<String> consumer, Runnable reopen) {
        player.closeInventory();
        messagesManager.send(player, "creator-edit-prompt");
        // The consumer runs before reopen, so the reopened menu shows the new value.
        chatInputManager.request(player, (inputPlayer, input) -> { consumer.accept(input); reopen.run(); });
    }

    public void promptInteger(Player player, Consumer<Integer> consumer, Runnable reopen) {
        player.closeInventory();
        messagesManager.send(player, "creator-edit-prompt");
        chatInputManager.request(player, (inputPlayer, input) -> {
            // Input that isn't a number sends invalid-value and skips the consumer, but the menu
            // still reopens.
            try { consumer.accept(Integer.parseInt(input)); }
            catch (NumberFormatException exception) { messagesManager.send(inputPlayer, "invalid-value"); }
            reopen.run();
        });
    }


    public void promptDouble(Player player, Consumer<Double> consumer, Runnable reopen) {
        player.closeInventory();
        messagesManager.send(player, "creator-edit-prompt");
        chatInputManager.request(player, (inputPlayer, input) -> {
            try { consumer.accept(Double.parseDouble(input)); }
            catch (NumberFormatException exception) { messagesManager.send(inputPlayer, "invalid-value"); }
            reopen.run();
        });
    }

    public void promptList(Player player, Consumer<List<String>> consumer, Runnable reopen) {
        player.closeInventory();
        messagesManager.send(player, "creator-edit-prompt");
        chatInputManager.request(player, (inputPlayer, input) -> {
            // Values are split on "|", trimmed and stripped of empties, so "a | | b" gives [a, b]
            // and blank input gives an empty list.
            List<String> values = List.of(input.split("\\|")).stream().map(String::trim).filter(value -> !value.isEmpty()).toList();
            consumer.accept(values);
            reopen.run();
        });
    }

    public ItemStack previewItem(Player player, ProtectionDraft draft) {
        // Builds the real protection item from the draft's current type, named for the viewing
        // player.
        return protectionBlockManager.createProtectionBlock(player.getName(), draft.toProtectionType());
    }

    public String booleanValue(Player player, boolean value) {
        return messagesManager.plain(player, value ? "common.enabled" : "common.disabled");
    }

    public void openNewIfMissingOrEditor(Player player) {
        if (currentDraft(player) == null) openNew(player);
        else openEditor(player);
    }

    /**
     * The delete and duplicate click sets don't overlap, so one click can't trigger both.
     */
    boolean isDeleteClick(ClickType click) {
        return click == ClickType.SHIFT_RIGHT || click == ClickType.DROP || click == ClickType.CONTROL_DROP;
    }

    boolean isDuplicateClick(ClickType click) {
        return click == ClickType.RIGHT || click == ClickType.SHIFT_LEFT;
    }

    /**
     * Tries "<id>_copy", then "<id>_copy_2", "<id>_copy_3" and so on until neither YAML nor a
     * loaded type uses the name; a blank base id becomes "protection".
     */
    private String nextDuplicateId(String baseId) {
        String normalizedBase = baseId == null || baseId.isBlank() ? "protection" : baseId;
        String candidate = normalizedBase + "_copy";
        int index = 2;
        while (yamlManager.exists(candidate) || protectionBlockManager.findType(candidate).isPresent()) {
            candidate = normalizedBase + "_copy_" + index++;
        }
        return candidate;
    }

    private boolean isValidId(String rawId) {
        // Only ASCII letters, digits, underscore and hyphen are allowed, at least one character.
        return rawId != null && rawId.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Returns the zero-based page of the id in the sorted list; index 45 gives page 2, and an
     * unknown id gives page 0.
     */
    private int browserPageFor(String id) {
        List<ProtectionBlockType> types = loadedTypes();
        for (int index = 0; index < types.size(); index++) {
            if (types.get(index).id().equalsIgnoreCase(id)) return index / BROWSER_PAGE_SIZE;
        }
        return 0;
    }
}
