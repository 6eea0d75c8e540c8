// Example of the plug-in's public API (not a stand-in): another plug-in that uses AxoProtectionBlockApi.
package apiexample;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.bralevan.axoprotectionblock.api.ProtectionMutationResult;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bralevan.axoprotectionblock.api.event.ProtectionChunkChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionFlagChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionMemberChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionCreateEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionRemoveEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionUpdateEvent;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ejemplo de uso de la API pública: toma {@link AxoProtectionBlockApi} del services manager,
 * escribe en la consola cada evento de la API con la protección y el jugador, y con
 * {@code /apiexample} llama a la API con los argumentos escritos y muestra lo que devuelve.
 */
public final class ApiExample extends JavaPlugin implements Listener {
    private static final String USAGE = "/apiexample at <jugador> | list <jugador> | create <jugador> <tipo> <x> <y> <z>"
            + " | member <protección> <jugador> | flag <protección> <flag> <true|false>";

    private AxoProtectionBlockApi api;

    @Override
    public void onEnable() {
        api = getServer().getServicesManager().getRegistration(AxoProtectionBlockApi.class).getProvider();
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getCommandMap().register("apiexample", new Command("apiexample", "Llama a la API de AxoProtectionBlock", USAGE, List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(run(args));
                return true;
            }
        });
        getLogger().info("API de AxoProtectionBlock " + api.version() + " encontrada.");
    }

    private String run(String[] args) {
        try {
            switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
                case "at" -> {
                    return api.regionAt(online(args[1]).getLocation()).map(ApiExample::describe)
                            .orElse("No hay protección en la posición de " + args[1]);
                }
                case "list" -> {
                    List<String> regions = api.regionsByOwner(getServer().getOfflinePlayer(args[1]).getUniqueId()).stream()
                            .map(ApiExample::describe).toList();
                    return args[1] + " tiene " + regions.size() + " protecciones: " + String.join("; ", regions);
                }
                case "create" -> {
                    Player owner = online(args[1]);
                    return result(api.createProtection(owner, owner.getWorld().getBlockAt(Integer.parseInt(args[3]),
                            Integer.parseInt(args[4]), Integer.parseInt(args[5])), args[2]));
                }
                case "member" -> {
                    OfflinePlayer member = getServer().getOfflinePlayer(args[2]);
                    return result(api.addMember(regionId(args[1]), member.getUniqueId(), member.getName(), null));
                }
                case "flag" -> {
                    return result(api.setFlag(regionId(args[1]), ProtectionFlag.valueOf(args[2].toUpperCase(Locale.ROOT)),
                            Boolean.parseBoolean(args[3]), null));
                }
                default -> {
                    return USAGE;
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            return (exception.getMessage() == null ? "" : exception.getMessage() + ". ") + USAGE;
        }
    }

    private Player online(String name) {
        Player player = getServer().getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " no está conectado");
        }
        return player;
    }

    private UUID regionId(String reference) {
        return api.findRegion(reference).map(ProtectionRegionSnapshot::id).orElse(null);
    }

    private static String result(ProtectionMutationResult result) {
        return result.success()
                ? "OK " + result.code() + ": " + describe(result.region())
                : "FALLO " + result.code() + ": " + result.message();
    }

    private static String describe(ProtectionRegionSnapshot region) {
        return region.shortId() + " \"" + region.name() + "\" de " + region.ownerName() + " en " + region.worldName() + " "
                + region.protectorX() + " " + region.protectorY() + " " + region.protectorZ()
                + ", miembros " + region.members().values();
    }

    private void log(Event event, ProtectionRegionSnapshot region, Player player, String detail) {
        getLogger().info(event.getEventName() + ": " + describe(region) + ", jugador " + (player == null ? "-" : player.getName())
                + (detail.isEmpty() ? "" : ", " + detail));
    }

    @EventHandler
    public void onCreate(ProtectionRegionCreateEvent event) {
        log(event, event.region(), event.owner(), "");
    }

    @EventHandler
    public void onRemove(ProtectionRegionRemoveEvent event) {
        log(event, event.region(), event.actor(), "");
    }

    @EventHandler
    public void onUpdate(ProtectionRegionUpdateEvent event) {
        log(event, event.region(), event.actor(), event.updateType() + " " + event.previousValue() + " -> " + event.newValue());
    }

    @EventHandler
    public void onFlag(ProtectionFlagChangeEvent event) {
        log(event, event.region(), event.actor(), event.target() + " " + event.flag() + " " + event.previousAllowed() + " -> " + event.newAllowed());
    }

    @EventHandler
    public void onMember(ProtectionMemberChangeEvent event) {
        log(event, event.region(), event.actor(), event.action() + " " + event.targetName());
    }

    @EventHandler
    public void onChunks(ProtectionChunkChangeEvent event) {
        log(event, event.region(), event.actor(), event.previousChunks().size() + " -> " + event.newChunks().size() + " chunks");
    }
}
