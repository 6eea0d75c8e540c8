/*
 * Runs the player-only subzone subcommand and supplies its tab completions. handle reads the
 * action from args[1], with "list" as the default. It deals with wand and mode directly. Every
 * other action first finds the region the player stands in, checks permission on it, and then
 * looks up the named subzone before passing work to the service or the menu manager. All of this
 * runs inside service.safely, and bad input is thrown as an IllegalArgumentException whose message
 * is a message key such as subzone-usage.
 */
package org.bralevan.axoprotectionblock.subzone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.util.KnownPlayerResolver;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SubzoneCommand {
    private SubzoneCommand() {
    }

    /**
     * handle checks input against this list first, and complete offers it at the second argument.
     * An action added here also needs its own branch below, or it reaches the default usage error.
     */
    private static final List<String> ACTIONS = List.of("wand", "create", "delete", "list", "info",
        "edit", "mode", "view", "redefine", "flag", "trust", "untrust", "rename", "block",
        "move-block", "priority");

    public static void handle(AxoProtectionBlock plugin, CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messagesManager().send(sender, "only-player");
            return;
        }
        final SubzoneService service = plugin.subzoneService();
        service.safely(p, () -> {
            // args[0] is the subcommand word itself, so the action sits at args[1].
            String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
            if (!ACTIONS.contains(action)) {
                throw new IllegalArgumentException("subzone-usage");
            }
            if (action.equals("wand")) {
                // firstEmpty returns -1 when no slot is free, so a full inventory is refused
                // before addItem is called.
                if (p.getInventory().firstEmpty() < 0) {
                    throw new IllegalArgumentException("subzone-inventory-full");
                }
                p.getInventory().addItem(service.wand(p));
                return;
            }
            if (action.equals("mode")) {
                if (args.length != 3 || !List.of("2d", "3d").contains(args[2].toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("subzone-usage");
                }
                service.mode(p, args[2].equalsIgnoreCase("2d"));
                return;
            }
            // Every remaining action works on the region at the player's position. move-block is
            // checked under the block permission, the same node complete uses for it.
            ProtectionRegion parent = service.parentAt(p);
            service.require(p, parent, action.equals("move-block") ? "block" : action);
            if (action.equals("create")) {
                // All words after "create" become the name, joined with single spaces. With no
                // words, the service receives null.
                service.create(p, parent.getId(), args.length < 3 ? null : join(args, 2, args.length));
                return;
            }
            if (action.equals("list")) {
                plugin.menuManager().openSubzonesMenu(p, parent.getId());
                return;
            }
            if (args.length < 3) {
                throw new IllegalArgumentException("subzone-usage");
            }
            // Number of trailing arguments that follow the subzone name
            int tail = action.equals("flag") ? 2 : List.of("trust", "untrust", "priority").contains(action) ? 1 : 0;
            // For example, "flag Market Hall pvp deny" has six arguments and a tail of 2, so the
            // name is args[2..4), which is "Market Hall".
            if (args.length < 3 + tail) {
                throw new IllegalArgumentException("subzone-usage");
            }
            // rename takes only one word as the current name, because the rest of the line is the
            // new name. For names with spaces, complete suggests the subzone id instead.
            Subzone zone = service.find(parent, action.equals("rename") ? args[2] : join(args, 2, args.length - tail));
            switch (action) {
                case "edit", "info" -> plugin.menuManager().openSubzoneMenu(p, parent.getId(), zone.id());
                case "view" -> service.toggleView(p, parent.getId(), zone.id());
                case "redefine" -> service.redefine(p, parent.getId(), zone.id());
                case "delete" -> plugin.menuManager().openSubzoneDelete(p, parent.getId(), zone.id());
                case "block" -> service.recoverMarker(p, parent.getId(), zone.id());
                case "move-block" -> service.manualMarker(p, parent.getId(), zone.id());
                case "priority" -> {
                    int value;
                    try {
                        // The priority is the last argument. Non-numeric text becomes the usage
                        // error rather than escaping as a NumberFormatException.
                        value = Integer.parseInt(args[args.length - 1]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("subzone-usage");
                    }
                    // edit receives every field of the current subzone, so only the priority slot
                    // changes.
                    service.update(p, parent.getId(), zone.id(), "priority", z -> z.edit(z.name(),
                        z.description(), z.bounds(), z.fullHeight(), z.enabled(), value, z.flags(),
                        z.members(), z.memberFlags(), z.marker()));
                }
                case "rename" -> {
                    if (args.length < 4) {
                        throw new IllegalArgumentException("subzone-usage");
                    }
                    service.update(p, parent.getId(), zone.id(), "rename", z -> z.rename(join(args, 3, args.length)));
                }
                case "flag" -> {
                    // The flag name is the second-to-last argument and its value is the last one,
                    // so a multi-word subzone name fits in front of them.
                    ProtectionFlag flag = ProtectionFlag.fromName(args[args.length - 2])
                        .orElseThrow(() -> new IllegalArgumentException("subzone-usage"));
                    String value = args[args.length - 1].toLowerCase(Locale.ROOT);
                    // "true" and "allow" store true, "false" and "deny" store false, and "inherit"
                    // removes the subzone's own setting for that flag.
                    if (!List.of("true", "false", "inherit", "allow", "deny").contains(value)) {
                        throw new IllegalArgumentException("subzone-usage");
                    }
                    service.update(p, parent.getId(), zone.id(), "flag", z -> {
                        // The flags are copied into a new map, and only that copy is changed
                        // before it is handed to edit.
                        HashMap<ProtectionFlag, Boolean> flags = new HashMap<>(z.flags());
                        if (value.equals("inherit")) {
                            flags.remove(flag);
                        } else {
                            flags.put(flag, value.equals("true") || value.equals("allow"));
                        }
                        return z.edit(z.name(), z.description(), z.bounds(), z.fullHeight(), z.enabled(),
                            z.priority(), flags, z.members(), z.memberFlags(), z.marker());
                    });
                }
                case "trust", "untrust" -> {
                    String name = args[args.length - 1];
                    // An unresolved name sends player-not-found and returns without throwing, so
                    // no update runs.
                    OfflinePlayer target = KnownPlayerResolver.resolve(name);
                    if (target == null) {
                        plugin.messagesManager().send(p, "player-not-found", Map.of("player", name));
                        return;
                    }
                    UUID uuid = target.getUniqueId();
                    // When the resolved player has no stored name, the name as typed is kept as
                    // the member's label.
                    String targetName = target.getName() == null ? name : target.getName();
                    service.update(p, parent.getId(), zone.id(), action, z -> {
                        HashMap<UUID, String> members = new HashMap<>(z.members());
                        HashMap<UUID, Map<ProtectionFlag, Boolean>> flags = new HashMap<>(z.memberFlags());
                        if (action.equals("trust")) {
                            members.put(uuid, targetName);
                        } else {
                            members.remove(uuid);
                            // Untrusting also drops that player's per-member flag overrides, so
                            // none remain attached to a removed member.
                            flags.remove(uuid);
                        }
                        return z.edit(z.name(), z.description(), z.bounds(), z.fullHeight(), z.enabled(),
                            z.priority(), z.flags(), members, flags, z.marker());
                    });
                }
                default -> throw new IllegalArgumentException("subzone-usage");
            }
        });
    }

    /**
     * Returns nothing for non-players or when subzones are disabled. Otherwise it keeps only the
     * candidates that start with the last argument, ignoring case.
     */
    public static List<String> complete(AxoProtectionBlock plugin, CommandSender sender, String[] args) {
        if (!(sender instanceof Player p) || !plugin.subzoneService().enabled()) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> choices = List.of();
        if (args.length == 2) {
            // An action is listed only when the player has its own subzone permission node or the
            // admin node.
            choices = ACTIONS.stream().filter(a -> p.hasPermission("axoprotectionblock.subzone."
                + (a.equals("move-block") ? "block" : a)) || p.hasPermission("axoprotectionblock.admin")).toList();
        } else if (args.length == 3 && args[1].equalsIgnoreCase("mode")) {
            choices = List.of("2d", "3d");
        } else if (args.length >= 3) {
            ProtectionRegion parent = plugin.regionManager().getRegionAt(p.getLocation()).orElse(null);
            // Completions that name subzones need a region at the player's position, and the
            // player must be its manager or hold admin.
            if (parent == null || (!parent.isManager(p.getUniqueId()) && !p.hasPermission("axoprotectionblock.admin"))) {
                return List.of();
            }
            if (args.length == 3) {
                choices = parent.getSubzones().zones().stream()
                    .map(z -> z.name().contains(" ") ? z.id().toString() : z.name()).toList();
            } else if (args[1].equalsIgnoreCase("flag")) {
                // At the fourth argument, flag constants are shown in lower case with underscores
                // turned into dashes. After that, values are offered.
                choices = args.length == 4 ? Arrays.stream(ProtectionFlag.values())
                    .map(f -> f.name().toLowerCase(Locale.ROOT).replace('_', '-')).toList()
                    : List.of("true", "false", "inherit");
            } else if (args[1].equalsIgnoreCase("trust")) {
                // trust suggests the names of online players. Other actions get no suggestions
                // past the subzone name.
                choices = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
        }
        return choices.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    /**
     * from is inclusive and to is exclusive. For example, join(args, 2, 4) on "subzone flag Market
     * Hall pvp deny" gives "Market Hall".
     */
    private static String join(String[] args, int from, int to) {
        return String.join(" ", Arrays.copyOfRange(args, from, to));
    }
}
