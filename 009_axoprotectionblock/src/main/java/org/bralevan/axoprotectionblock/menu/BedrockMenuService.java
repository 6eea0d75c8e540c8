/*
 * Replaces chest menus with Bedrock forms for players detected through Floodgate or the Geyser
 * API, while every button still ends in the menu's own Java click handler. When a MenuHolder
 * inventory opens, onOpen cancels it, starts a session token and schedules a SimpleForm built from
 * the inventory's non-empty slots. A button press goes through respond, which checks that the
 * token is still current and then passes a synthetic InventoryClickEvent to the holder. The
 * sessions, positions and responding maps are keyed by player UUID and tie a form reply to the
 * menu page it came from, so refreshAfterAction can reopen the same page. If a form cannot be
 * built or sent, the real inventory is opened instead, and javaFallback stops onOpen from
 * intercepting that reopen.
 */
package org.bralevan.axoprotectionblock.menu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/** Optional Geyser/Floodgate frontend. All actions still run through the existing Java handlers. */
public final class BedrockMenuService implements Listener {

    /**
     * Serializes components to legacy section-sign text, the format in which form titles, contents
     * and buttons are passed here.
     */
    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.legacySection();
    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final MessagesManager messages;
    private final SchedulerAdapter scheduler;
    /**
     * Latest form token per player; a newer form replaces it, so replies from an older form fail
     * the check in current and are dropped.
     */
    private final Map<UUID, UUID> sessions = new ConcurrentHashMap<>();
    /**
     * Menu id, navigation context, title and page of the form last built by menu, kept until the
     * session ends so that a reply can be tied to its page.
     */
    private final Map<UUID, MenuPosition> positions = new ConcurrentHashMap<>();
    /**
     * Holds a position only while a form reply's action runs; onOpen and refreshAfterAction read
     * it to restore the same page when the action reopens the menu.
     */
    private final Map<UUID, MenuPosition> responding = new ConcurrentHashMap<>();
    /**
     * Players whose real inventory is being opened by fallback; onOpen skips them so the fallback
     * is not turned back into a form.
     */
    private final Set<UUID> javaFallback = ConcurrentHashMap.newKeySet();
    /**
     * Set on the first fallback so the warning is logged once in total, not once per player.
     */
    private boolean warned;

    public BedrockMenuService(JavaPlugin plugin, ConfigManager config, MessagesManager messages, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
    }

    /**
     * Forms are used only when the config switch is on (default true), the Cumulus form class
     * loads, and Floodgate or Geyser reports the player as Bedrock. The class is looked up without
     * initializing it, so a server without Geyser or Floodgate yields false instead of an error.
     */
    public boolean enabled(Player player) {
        if (!this.config.config().getBoolean("bedrock-forms.enabled", true)) return false;
        try {
            Class.forName("org.geysermc.cumulus.form.SimpleForm", false, getClass().getClassLoader());
            return Forms.isBedrock(player);
        } catch (LinkageError | ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Runs at HIGHEST priority and skips opens that are already cancelled. Any open clears the
     * player's earlier session and position, which makes any pending form stale. For a Bedrock
     * player opening a MenuHolder inventory, the open is cancelled and the form is built later on
     * the player's scheduler task. The page is restored only while a reply is being handled and
     * its saved id, context and title match the new menu; otherwise page 0 is shown.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        this.sessions.remove(player.getUniqueId());
        this.positions.remove(player.getUniqueId());
        if (this.javaFallback.contains(player.getUniqueId()) || !enabled(player)) return;
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        InventoryView view = event.getView();
        MenuPosition previous = this.responding.get(player.getUniqueId());
        int restoredPage = previous != null && previous.matches(holder, view) ? previous.page() : 0;
        UUID token = begin(player);
        event.setCancelled(true);
        // The token is checked again when the task runs, because the player may have quit, the
        // plugin may be disabled, or another menu may have opened in the meantime.
        this.scheduler.runAtEntity(player, () -> {
            if (current(player, token)) showMenu(player, view, holder, restoredPage);
        });
    }

    /**
     * Starts a new session by storing a fresh random token, replacing any earlier one for the
     * player.
     */
    private UUID begin(Player player) {
        UUID token = UUID.randomUUID();
        this.sessions.put(player.getUniqueId(), token);
        return token;
    }

    /**
     * True only while the player is online, the plugin is enabled, and the token is still the
     * player's latest.
     */
    private boolean current(Player player, UUID token) {
        return player.isOnline() && this.plugin.isEnabled() && token.equals(this.sessions.get(player.getUniqueId()));
    }

    /**
     * Runs a form reply on the player's scheduler task. The conditional remove consumes the token,
     * so a reply runs at most once and only if no newer form has started. While the action runs,
     * the saved position sits in responding. Afterwards responding is cleared, and the position is
     * dropped unless the action started a new session, for example by reopening a menu.
     */
    private void respond(Player player, UUID token, Runnable action) {
        this.scheduler.runAtEntity(player, () -> {
            if (!current(player, token) || !this.sessions.remove(player.getUniqueId(), token)) return;
            MenuPosition position = this.positions.get(player.getUniqueId());
            if (position != null) this.responding.put(player.getUniqueId(), position);
            try {
                if (enabled(player)) action.run();
            } finally {
                this.responding.remove(player.getUniqueId());
                if (!this.sessions.containsKey(player.getUniqueId())) this.positions.remove(player.getUniqueId());
            }
        });
    }

    /**
     * Lets a handler that changed state reopen its menu on the same page. It reopens only while a
     * reply for a form with this menu id is running, the position is the same object that was
     * saved (not replaced by another menu), and no new session has started. Otherwise it returns
     * false and the caller handles the refresh itself.
     */
    public boolean refreshAfterAction(Player player, String menuId, Runnable reopen) {
        MenuPosition position = this.responding.get(player.getUniqueId());
        if (position == null || !position.id().equals(menuId) || position != this.positions.get(player.getUniqueId())
            || this.sessions.containsKey(player.getUniqueId())) return false;
        reopen.run();
        return true;
    }

    /**
     * Called when a form is closed or invalid. The conditional remove ignores tokens already
     * replaced by a newer form, so it cannot clear the newer session's position.
     */
    private void close(Player player, UUID token) {
        if (this.sessions.remove(player.getUniqueId(), token)) this.positions.remove(player.getUniqueId());
    }

    /**
     * Reads the message under the bedrock-forms. prefix and converts it to legacy text for use as
     * a form label.
     */
    private String label(Player player, String key) {
        return TEXT.serialize(TextUtil.component(this.messages.plain(player, "bedrock-forms." + key)));
    }

    private String text(Component value) {
        return value == null ? "" : TEXT.serialize(value);
    }

    /**
     * Collects the top inventory's non-air items in slot order. Glass panes without Bedrock
     * actions are treated as filler and skipped; other items without actions are kept as
     * information text. A missing display name or lore becomes an empty string, and lore lines are
     * joined with newlines.
     */
    private List<Entry> entries(InventoryView view, MenuHolder holder) {
        List<Entry> result = new ArrayList<>();
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            List<MenuHolder.BedrockAction> actions = holder.bedrockActions(slot);
            boolean actionable = !actions.isEmpty();
            if (!actionable && item.getType().name().endsWith("GLASS_PANE")) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "";
            List<String> lore = meta == null ? null : meta.getLore();
            String description = lore == null ? "" : String.join("\n", lore);
            result.add(new Entry(slot, name, description, actions));
        }
        return result;
    }

    /**
     * Any runtime or linkage failure while building or sending the form falls back to the Java
     * inventory.
     */
    private void showMenu(Player player, InventoryView view, MenuHolder holder, int requestedPage) {
        try {
            Forms.menu(this, player, view, holder, requestedPage);
        } catch (RuntimeException | LinkageError exception) {
            fallback(player, view, exception);
        }
    }

    /**
     * Clears the session first, then opens the original top inventory with the player marked in
     * javaFallback so that onOpen lets it through. The finally block removes the mark even if
     * opening throws.
     */
    private void fallback(Player player, InventoryView view, Throwable failure) {
        this.sessions.remove(player.getUniqueId());
        this.positions.remove(player.getUniqueId());
        if (!this.warned) {
            this.warned = true;
            this.plugin.getLogger().warning("No se pudo abrir el formulario Bedrock; se usará el menú Java. "
                + failure.getClass().getSimpleName());
        }
        this.javaFallback.add(player.getUniqueId());
        try {
            player.openInventory(view.getTopInventory());
        } finally {
            this.javaFallback.remove(player.getUniqueId());
        }
    }

    /**
     * Asks a Bedrock player for text through a CustomForm. It returns false when forms are off,
     * the send fails or an error occurs, clearing the session so the caller can fall back to its
     * own input method. When it returns true, the reply later runs the callback or sends the
     * cancelled message.
     */
    public boolean requestInput(Player player, BiConsumer<Player, String> callback) {
        if (!enabled(player)) return false;
        try {
            boolean sent = Forms.input(this, player, callback);
            if (!sent) this.sessions.remove(player.getUniqueId());
            return sent;
        } catch (RuntimeException | LinkageError exception) {
            this.sessions.remove(player.getUniqueId());
            return false;
        }
    }

    /**
     * Drops every session, position and in-flight reply, so any outstanding form reply fails its
     * token check.
     */
    public void clear() {
        this.sessions.clear();
        this.positions.clear();
        this.responding.clear();
    }

    /**
     * Clears the player's state on quit, so a late form reply finds no token and is ignored.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        this.sessions.remove(id);
        this.positions.remove(id);
        this.responding.remove(id);
    }

    /**
     * Records where a form was opened: menu id, holder navigation context, inventory title and
     * page. matches compares everything except the page, so a page is restored only onto the same
     * menu view.
     */
    private record MenuPosition(String id, String context, String title, int page) {
        boolean matches(MenuHolder holder, InventoryView view) {
            return this.id.equals(holder.getId()) && this.context.equals(holder.navigationContext())
                && this.title.equals(view.getTitle());
        }
    }

    /**
     * One form entry per kept slot. Name and lore are legacy text, and actions is empty for
     * information-only items.
     */
    private record Entry(int slot, String name, String lore, List<MenuHolder.BedrockAction> actions) {
    }

    /**
     * Gathers the calls that use Cumulus, Floodgate or Geyser types. Callers reach it only after
     * enabled and catch LinkageError around it.
     */
    private static final class Forms {
        /**
         * Checks Floodgate first. If Floodgate is absent, throws or says no, it asks Geyser's API
         * by reflection, and any failure there counts as not Bedrock.
         */
        static boolean isBedrock(Player player) {
            try {
                FloodgateApi api = FloodgateApi.getInstance();
                if (api != null && api.isFloodgatePlayer(player.getUniqueId())) return true;
            } catch (RuntimeException | LinkageError exception) {
                // Fall back to the Geyser-native API below.
            }
            try {
                Class<?> geyserClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
                Object api = geyserClass.getMethod("api").invoke(null);
                return api != null && Boolean.TRUE.equals(
                    geyserClass.getMethod("isBedrockPlayer", UUID.class).invoke(api, player.getUniqueId()));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        /**
         * Sends through Floodgate when it knows the player and accepts the form. Otherwise it
         * finds by reflection a two-argument Geyser sendForm that takes a UUID and a type the form
         * is an instance of. It returns true only if that call returns TRUE.
         */
        static boolean send(Player player, Form form) {
            try {
                FloodgateApi api = FloodgateApi.getInstance();
                if (api != null && api.isFloodgatePlayer(player.getUniqueId())
                    && api.sendForm(player.getUniqueId(), form)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError exception) {
                // Try the Geyser-native API below.
            }
            try {
                Class<?> geyserClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
                Object api = geyserClass.getMethod("api").invoke(null);
                if (api == null) return false;
                Method sendForm = Arrays.stream(geyserClass.getMethods())
                    .filter(method -> method.getName().equals("sendForm"))
                    .filter(method -> method.getParameterCount() == 2)
                    .filter(method -> method.getParameterTypes()[0] == UUID.class)
                    .filter(method -> method.getParameterTypes()[1].isInstance(form))
                    .findFirst().orElse(null);
                return sendForm != null && Boolean.TRUE.equals(sendForm.invoke(api, player.getUniqueId(), form));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        /**
         * Builds a paged SimpleForm. Page size comes from config, clamped to 1..40, and the page
         * is clamped to the last one. For example, 25 entries at 12 per page give pages 0..2, so a
         * request for page 5 shows page 2, which holds only entry 24. Buttons are the actioned
         * entries, then previous, next and close, with a parallel list of runnables indexed by
         * button id.
         */
        static void menu(BedrockMenuService service, Player player, InventoryView view, MenuHolder holder, int requestedPage) {
            List<Entry> all = service.entries(view, holder);
            int size = Math.clamp(service.config.config().getInt("bedrock-forms.buttons-per-page", 12), 1, 40);
            int page = Math.clamp(requestedPage, 0, Math.max(0, (all.size() - 1) / size));
            // Stored before begin; begin leaves positions alone, so respond can find this position
            // when the reply arrives.
            service.positions.put(player.getUniqueId(), new MenuPosition(
                holder.getId(), holder.navigationContext(), view.getTitle(), page));
            List<Entry> shown = all.subList(page * size, Math.min(all.size(), (page + 1) * size));
            StringBuilder content = new StringBuilder(service.label(player, "choose"));
            for (Entry entry : shown) {
                // Actioned entries without lore are left out of the text, since their name already
                // appears as a button.
                if (!entry.actions.isEmpty() && entry.lore.isBlank()) continue;
                content.append("\n\n").append(entry.name);
                if (!entry.lore.isBlank()) content.append('\n').append(entry.lore);
            }
            SimpleForm.Builder form = SimpleForm.builder()
                .title(service.text(TextUtil.component(view.getTitle())))
                .content(content.toString());
            List<Runnable> actions = new ArrayList<>();
            for (Entry entry : shown) {
                if (entry.actions.isEmpty()) continue;
                form.button(entry.name);
                actions.add(() -> {
                    // A single plain left-click action runs immediately; anything else opens a
                    // detail form listing each click choice.
                    if (entry.actions.size() == 1 && entry.actions.getFirst().click() == ClickType.LEFT) {
                        execute(player, view, holder, entry.slot, entry.actions.getFirst().click());
                    } else detail(service, player, view, holder, entry, page);
                });
            }
            if (page > 0) { form.button(service.label(player, "previous")); actions.add(() -> service.showMenu(player, view, holder, page - 1)); }
            if ((page + 1) * size < all.size()) { form.button(service.label(player, "next")); actions.add(() -> service.showMenu(player, view, holder, page + 1)); }
            // Close gets a no-op action so its button id stays in range and its reply still
            // consumes the session through respond.
            form.button(service.label(player, "close")); actions.add(() -> {});
            // Created after the position is stored and replaces any older token, so replies to
            // earlier forms are ignored.
            UUID token = service.begin(player);
            form.validResultHandler(response -> service.respond(player, token, () -> {
                int index = response.clickedButtonId();
                // Button ids outside the action list are ignored.
                if (index >= 0 && index < actions.size()) actions.get(index).run();
            }));
            form.closedOrInvalidResultHandler(() -> service.close(player, token));
            // If the send is refused, the Java inventory opens instead.
            if (!send(player, form.build())) service.fallback(player, view, new IllegalStateException("sendForm returned false"));
        }

        /**
         * Second-level form for a slot with several click types or a non-left click. Each action
         * becomes a button labelled from its label key or, when that is blank, from the lowercased
         * click type name. A final back button reshows the parent page: a button id equal to the
         * action count means back, and other out-of-range ids do nothing.
         */
        static void detail(BedrockMenuService service, Player player, InventoryView view, MenuHolder holder, Entry entry, int page) {
            try {
                SimpleForm.Builder form = SimpleForm.builder().title(entry.name).content(entry.lore);
                List<MenuHolder.BedrockAction> actions = entry.actions;
                for (MenuHolder.BedrockAction action : actions) {
                    String label = action.labelKey().isBlank()
                        ? service.label(player, action.click().name().toLowerCase(Locale.ROOT))
                        : service.label(player, action.labelKey());
                    form.button(label);
                }
                form.button(service.label(player, "back"));
                UUID token = service.begin(player);
                form.validResultHandler(response -> service.respond(player, token, () -> {
                    int index = response.clickedButtonId();
                    if (index == actions.size()) { service.showMenu(player, view, holder, page); return; }
                    if (index < 0 || index >= actions.size()) return;
                    execute(player, view, holder, entry.slot, actions.get(index).click());
                }));
                form.closedOrInvalidResultHandler(() -> service.close(player, token));
                if (!send(player, form.build())) service.fallback(player, view, new IllegalStateException("sendForm returned false"));
            } catch (RuntimeException | LinkageError exception) {
                service.fallback(player, view, exception);
            }
        }

        /**
         * Builds a click on the top-inventory slot and hands it, already marked cancelled, only to
         * the holder's handler; it is not fired to other listeners. This lets forms reuse the Java
         * menu logic.
         */
        private static void execute(Player player, InventoryView view, MenuHolder holder, int slot, ClickType type) {
            InventoryClickEvent click = new InventoryClickEvent(view,
                InventoryType.SlotType.CONTAINER, slot, type, InventoryAction.NOTHING);
            click.setCancelled(true);
            holder.handleClick(player, click);
        }

        /**
         * Single text-field form. The text is read in the result handler and trimmed inside
         * respond. "cancel" or "cancelar" in any case, or closing the form, sends the cancelled
         * message; any other text, including empty, goes to the callback. Returns whether the form
         * was sent.
         */
        static boolean input(BedrockMenuService service, Player player, BiConsumer<Player, String> callback) {
            UUID token = service.begin(player);
            CustomForm.Builder form = CustomForm.builder().title(service.label(player, "input-title"))
                .input(service.label(player, "input-label"), service.label(player, "input-placeholder"));
            form.validResultHandler(response -> {
                String input = response.asInput(0);
                service.respond(player, token, () -> {
                    String value = input == null ? "" : input.trim();
                    if (value.equalsIgnoreCase("cancel") || value.equalsIgnoreCase("cancelar")) {
                        service.messages.send(player, "chat-input-cancelled");
                    } else {
                        callback.accept(player, value);
                    }
                });
            });
            form.closedOrInvalidResultHandler(() -> service.respond(player, token, () -> service.messages.send(player, "chat-input-cancelled")));
            return send(player, form.build());
        }
    }
}
