package org.bralevan.axoprotectionblock.menu;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Provides short-lived chat prompts used by GUI menus.
 * Paper's AsyncChatEvent is looked up and read reflectively when present; otherwise the Bukkit
 * AsyncPlayerChatEvent handler is registered instead.
 */
public final class ChatInputManager implements Listener {
    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * At most one pending chat callback per player. The map is concurrent because the async chat
     * handlers and the menu code both touch it. Whichever path removes an entry first owns that
     * reply.
     */
    private final Map<UUID, BiConsumer<Player, String>> pendingInputs = new ConcurrentHashMap<>();
    /**
     * This default never shows a form, so every prompt goes through chat until a handler is set.
     */
    private BiPredicate<Player, BiConsumer<Player, String>> formInput = (player, callback) -> false;

    /**
     * Register a platform-specific form input handler.
     * The handler should attempt to present a form UI to the given player.
     * If a form is shown successfully it should return {@code true} and be responsible for
     * calling the callback when input is received; otherwise return {@code false} to fall back
     * to chat input.
     * @param handler handler that attempts to present a form; receives player and callback
     */
    public void setFormInput(java.util.function.BiPredicate<Player, java.util.function.BiConsumer<Player, String>> handler) {
        this.formInput = handler;
    }

    public ChatInputManager(MessagesManager messagesManager, SchedulerAdapter schedulerAdapter) {
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * Registers exactly one chat path. Paper's AsyncChatEvent is used if its class loads;
     * otherwise this class's Bukkit handler is used. Both run at LOWEST so a prompt reply is
     * claimed before later listeners see it. Class.forName with initialize false only checks that
     * the class exists.
     */
    public void register(JavaPlugin plugin) {
        try {
            Class<?> paperEvent = Class.forName(
                    "io.papermc.paper.event.player.AsyncChatEvent",
                    false,
                    plugin.getClass().getClassLoader());
            // registerEvent needs a Listener instance, so this empty one only acts as the owner;
            // the executor lambda does the work. The final false is ignoreCancelled, so chat that
            // is already cancelled is still delivered.
            Listener bridge = new Listener() {
            };
            plugin.getServer().getPluginManager().registerEvent(
                    paperEvent.asSubclass(Event.class),
                    bridge,
                    EventPriority.LOWEST,
                    (listener, event) -> handlePaperEvent(event),
                    plugin,
                false);
        } catch (ClassNotFoundException | LinkageError exception) {
            // Spigot and other Bukkit-compatible platforms do not provide the Paper event class.
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    /** Opens a cancellable prompt. */
    public void request(Player player, BiConsumer<Player, String> callback) {
        // Any earlier prompt is dropped first, so a form-handled request cannot leave an older
        // chat callback waiting.
        pendingInputs.remove(player.getUniqueId());
        // Allow platform-specific handlers to intercept and present a form.
        // If the form handler handles the input it will deliver the callback itself.
        if (formInput.test(player, callback)) {
            return;
        }
        // Stored only when no form took the input; otherwise the form handler delivers the
        // callback.
        pendingInputs.put(player.getUniqueId(), callback);
        // Only shown when the input goes through chat.
        messagesManager.send(player, "chat-input-cancel");
    }

    public void cancel(Player player) {
        pendingInputs.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // Removing instead of reading makes each reply consumed once. Chat from players with no
        // prompt returns here untouched and is not cancelled.
        BiConsumer<Player, String> callback = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (callback == null) {
            return;
        }
        Player player = event.getPlayer();
        String input = event.getMessage().trim();
        handleInput(player, input, event, callback);
    }

    private void handlePaperEvent(Event event) {
        try {
            // Looked up by reflection so the plugin does not link against the Paper API; message()
            // returns an Adventure component.
            java.lang.reflect.Method getPlayer = event.getClass().getMethod("getPlayer");
            java.lang.reflect.Method message = event.getClass().getMethod("message");
            Player player = (Player) getPlayer.invoke(event);
            BiConsumer<Player, String> callback = pendingInputs.remove(player.getUniqueId());
            if (callback == null) {
                return;
            }
            // The event is cancelled as soon as a prompt claims it, so the reply is not broadcast.
            // handleInput then gets null and does not cancel it again.
            if (event instanceof Cancellable cancellable) {
                cancellable.setCancelled(true);
            }

            Object component = message.invoke(event);
            Class<?> componentType = message.getReturnType();
            // The serializer is loaded through the component type's class loader so it matches the
            // Component class the server actually uses.
            ClassLoader componentLoader = componentType.getClassLoader();
            Class<?> serializerType = Class.forName(
                    "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer",
                    true,
                    componentLoader);
            Object serializer = serializerType.getMethod("plainText").invoke(null);
            String input = (String) serializerType
                    .getMethod("serialize", componentType)
                    .invoke(serializer, component);
            input = input.trim();
            handleInput(player, input, null, callback);
        } catch (ReflectiveOperationException exception) {
            // Reflection failures become an unchecked exception in the event executor.
            throw new IllegalStateException("No se pudo leer el mensaje de AsyncChatEvent.", exception);
        }
    }

    private void handleInput(Player player, String input, Cancellable event) {
        BiConsumer<Player, String> callback = pendingInputs.remove(player.getUniqueId());
        handleInput(player, input, event, callback);
    }

    /**
     * The prompt is already removed when this runs, so typing "cancel" or "cancelar" ends it. The
     * comparison ignores case after trimming; for example, " CANCEL " cancels. Both the cancel
     * check and the callback go to schedulerAdapter.runAtEntity for this player instead of running
     * inline in the chat handler.
     */
    private void handleInput(Player player, String input, Cancellable event, BiConsumer<Player, String> callback) {
        if (callback == null) {
            return;
        }
        if (event != null) {
            event.setCancelled(true);
        }
        schedulerAdapter.runAtEntity(player, () -> {
            if (input.equalsIgnoreCase("cancelar") || input.equalsIgnoreCase("cancel")) {
                messagesManager.send(player, "chat-input-cancelled");
                return;
            }
            callback.accept(player, input);
        });
    }
}
