package org.bralevan.axoprotectionblock.menu;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Identifica inventarios propios del plugin y conserva acciones, metadatos y
 * acciones equivalentes para ediciones Bedrock.
 */
public final class MenuHolder implements InventoryHolder {
    private final String id;
    /**
     * Keyed by raw slot, matching the lookup in handleClick.
     */
    private final Map<Integer, BiConsumer<Player, InventoryClickEvent>> actions = new HashMap<>();
    private final Map<Integer, List<BedrockAction>> bedrockActions = new HashMap<>();
    private final Map<String, String> placeholders = new HashMap<>();
    private Inventory inventory;
    /**
     * Never null; setNavigationContext maps null to "".
     */
    private String navigationContext = "";

    /**
     * Crea una instancia con el identificador de la pantalla.
     */
    public MenuHolder(String id) {
        this.id = id;
    }

    /**
     * Reemplaza los placeholders asociados a esta pantalla.
     */
    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders.clear();
        if (placeholders != null) {
            this.placeholders.putAll(placeholders);
        }
    }

    /**
     * Expone los placeholders asociados a la pantalla sin permitir modificar el
     * estado interno desde fuera.
     */
    public Map<String, String> getPlaceholders() {
        // A read-only view that still reflects later setPlaceholders calls.
        return Collections.unmodifiableMap(placeholders);
    }

    /**
     * Devuelve el {@link Inventory} subyacente.
     *
     * @return inventario asociado actualmente a esta pantalla.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Asocia el inventario gestionado por esta pantalla.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Devuelve el identificador de la pantalla asociada.
     */
    public String getId() {
        return id;
    }

    /**
     * Devuelve el contexto que identifica la subpantalla actual para decidir si
     * una recreación completa es necesaria.
     */
    public String navigationContext() {
        return navigationContext;
    }

    /**
     * Guarda el contexto de navegación de esta pantalla; {@code null} se
     * guarda como cadena vacía.
     */
    public void setNavigationContext(String context) {
        this.navigationContext = context == null ? "" : context;
    }

    /**
     * Relaciona una ranura con la acción Java y registra el clic Bedrock
     * normal equivalente.
     */
    public void setAction(int slot, BiConsumer<Player, InventoryClickEvent> action) {
        // Every Java action gets a plain left-click Bedrock counterpart with an empty label.
        setAction(slot, action, new BedrockAction(ClickType.LEFT, ""));
    }

    /**
     * Relaciona una ranura con una acción Java y equivalentes Bedrock
     * específicos para cada tipo de clic.
     */
    public void setAction(int slot, BiConsumer<Player, InventoryClickEvent> action, BedrockAction... formActions) {
        // Registering a slot again replaces both its Java action and its Bedrock actions.
        actions.put(slot, action);
        // A null array or no arguments falls back to a single left-click entry, so every slot with
        // an action has at least one Bedrock action. A null element makes List.of throw.
        List<BedrockAction> configured = formActions == null
                ? List.of()
                : List.of(formActions);
        bedrockActions.put(slot, configured.isEmpty()
                ? List.of(new BedrockAction(ClickType.LEFT, ""))
                : configured);
    }

    /**
     * Elimina todas las acciones Java y Bedrock registradas.
     */
    public void clearActions() {
        actions.clear();
        bedrockActions.clear();
    }

    /**
     * Indica si la ranura tiene una acción registrada.
     */
    public boolean hasAction(int slot) {
        return actions.containsKey(slot);
    }

    /**
     * Devuelve las acciones Bedrock equivalentes registradas para una ranura.
     */
    public List<BedrockAction> bedrockActions(int slot) {
        // Slots without an action return an empty list, never null.
        return bedrockActions.getOrDefault(slot, List.of());
    }

    /**
     * Resuelve el evento recibido contra la acción disponible en esta pantalla,
     * sin asumir una respuesta para interacciones no reconocidas.
     */
    public void handleClick(Player player, InventoryClickEvent event) {
        // Raw slots past the top inventory belong to the player's own inventory and only match if
        // a slot there was registered.
        BiConsumer<Player, InventoryClickEvent> action = actions.get(event.getRawSlot());
        // Unregistered slots do nothing here; the event is not cancelled by this method.
        if (action != null) action.accept(player, event);
    }

    /**
     * Describe una acción de formulario Bedrock con el clic normal equivalente
     * de la pantalla nativa.
     */
    public record BedrockAction(ClickType click, String labelKey) {
        public BedrockAction {
            if (click == null) {
                throw new IllegalArgumentException("El tipo de clic Bedrock no puede ser null.");
            }
            // A null label is stored as "", so labelKey is never null.
            labelKey = labelKey == null ? "" : labelKey;
        }
    }
}
