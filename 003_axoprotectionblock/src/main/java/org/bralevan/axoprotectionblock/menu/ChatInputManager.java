/*
 * Captures a player's next chat line as input for a waiting callback. A request stores one
 * callback per player UUID, and a second request replaces the first. The async chat handler
 * removes the callback, hides the message and runs the callback with the trimmed plain text on the
 * player's scheduler. The words "cancel" or "cancelar" drop the request instead.
 */
package org.bralevan.axoprotectionblock.menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatInputManager implements Listener {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * A concurrent map is used because it is written from request and cancel and read from the
     * asynchronous chat thread.
     */
    private final Map<UUID, BiConsumer<Player, String>> pendingInputs = new ConcurrentHashMap<>();

    public ChatInputManager(MessagesManager messagesManager, SchedulerAdapter schedulerAdapter) {
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
    }

    public void request(Player player, BiConsumer<Player, String> callback) {
        pendingInputs.put(player.getUniqueId(), callback);
        messagesManager.send(player, "chat-input-cancel");
    }

    public void cancel(Player player) {
        pendingInputs.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncChatEvent event) {
        // Removing rather than reading makes each request one-shot, so the player's next message
        // after this is ordinary chat.
        BiConsumer<Player, String> callback = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (callback == null) {
            return;
        }

        // Cancelling keeps the typed input out of public chat; LOWEST priority runs this before
        // other chat listeners see it.
        event.setCancelled(true);
        Player player = event.getPlayer();
        String input = PLAIN.serialize(event.message()).trim();
        // The work moves off the async chat thread onto the player's own scheduler; the cancel
        // words are compared ignoring case.
        schedulerAdapter.runAtEntity(player, () -> {
            if (input.equalsIgnoreCase("cancelar") || input.equalsIgnoreCase("cancel")) {
                messagesManager.send(player, "chat-input-cancelled");
                return;
            }
            callback.accept(player, input);
        });
    }
}
