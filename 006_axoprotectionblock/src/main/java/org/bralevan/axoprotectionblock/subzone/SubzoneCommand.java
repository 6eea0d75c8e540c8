/*
 * Parses the subzone subcommand for a player, picks the protection region they stand in as parent,
 * checks the action against it, and then resolves a subzone by name and sends the action to the
 * subzone service or the menu manager. Each change to a subzone is an edit that copies its current
 * fields with one field replaced and hands that copy to the service's update. Errors are raised as
 * IllegalArgumentException carrying a message key inside svc.safely. The tab completer follows the
 * same argument positions and permission names.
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
    private SubzoneCommand() {}
    /**
     * Permission checks in both methods use these names, with move-block checked as block.
     */
    private static final List<String> ACTIONS = List.of("wand","create","delete","list","info","edit","mode","view","redefine","flag","trust","untrust","rename","block","move-block","priority");

    public static void handle(AxoProtectionBlock plugin, CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) { plugin.messagesManager().send(sender, "only-player"); return; }
        var svc = plugin.subzoneService();
        svc.safely(p, () -> {
            // args[1] holds the action, and with no action given the subzone list is opened.
            String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
            if (!ACTIONS.contains(action)) throw new IllegalArgumentException("subzone-usage");
            // Wand and mode do not depend on where the player stands, so they run before the
            // parent lookup.
            if (action.equals("wand")) { svc.giveWand(p); return; }
            if (action.equals("mode")) {
                if (args.length != 3 || !List.of("2d","3d").contains(args[2].toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("subzone-usage");
                svc.mode(p, args[2].equalsIgnoreCase("2d")); return;
            }
            ProtectionRegion parent = svc.parentAt(p);
            svc.require(p, parent, action.equals("move-block") ? "block" : action);
            // With no name argument, null is passed instead of the empty string join would give.
            if (action.equals("create")) { svc.create(p, parent.getId(), args.length < 3 ? null : join(args,2,args.length)); return; }
            if (action.equals("list")) { plugin.menuManager().openSubzonesMenu(p, parent.getId()); return; }
            if (args.length < 3) throw new IllegalArgumentException("subzone-usage");
            // number of trailing arguments that follow the subzone name
            int tail = action.equals("flag") ? 2 : List.of("trust","untrust","priority").contains(action) ? 1 : 0;
            if (args.length < 3 + tail) throw new IllegalArgumentException("subzone-usage");
            // Rename takes only the single word args[2] as the current name, because everything
            // from args[3] on is the new name.
            Subzone z = svc.find(parent, action.equals("rename") ? args[2] : join(args,2,args.length-tail));
            switch (action) {
                case "edit", "info" -> plugin.menuManager().openSubzoneMenu(p, parent.getId(), z.id());
                case "delete" -> plugin.menuManager().openSubzoneDelete(p, parent.getId(), z.id());
                case "rename" -> { if (args.length < 4) throw new IllegalArgumentException("subzone-usage"); svc.update(p, parent.getId(), z.id(), "rename", x -> x.rename(join(args,3,args.length))); }
                case "view" -> svc.toggleView(p, parent.getId(), z.id());
                case "redefine" -> svc.redefine(p, parent.getId(), z.id());
                case "block" -> svc.recoverMarker(p, parent.getId(), z.id());
                case "move-block" -> svc.manualMarker(p, parent.getId(), z.id());
                // A priority that does not parse as an int is reported as a usage error rather
                // than a number error.
                case "priority" -> { int value; try { value = Integer.parseInt(args[args.length-1]); } catch (NumberFormatException e) { throw new IllegalArgumentException("subzone-usage"); } svc.update(p, parent.getId(), z.id(), "priority", x -> x.edit(x.name(), x.description(), x.bounds(), x.fullHeight(), x.enabled(), value, x.flags(), x.members(), x.memberFlags(), x.marker())); }
                case "flag" -> {
                    // The flag name and value are always the last two arguments, whatever the
                    // name's length.
                    ProtectionFlag flag = ProtectionFlag.fromName(args[args.length-2]).orElseThrow(() -> new IllegalArgumentException("subzone-usage"));
                    String value = args[args.length-1].toLowerCase(Locale.ROOT);
                    if (!List.of("true","false","inherit","allow","deny").contains(value)) throw new IllegalArgumentException("subzone-usage");
                    // true and allow store true, false and deny store false, and inherit removes
                    // the entry so the subzone has no value of its own for that flag.
                    svc.update(p, parent.getId(), z.id(), "flag", x -> { HashMap<ProtectionFlag, Boolean> flags = new HashMap<>(x.flags()); if (value.equals("inherit")) flags.remove(flag); else flags.put(flag, value.equals("true") || value.equals("allow")); return x.edit(x.name(), x.description(), x.bounds(), x.fullHeight(), x.enabled(), x.priority(), flags, x.members(), x.memberFlags(), x.marker()); });
                }
                case "trust", "untrust" -> {
                    String targetName = args[args.length-1];
                    OfflinePlayer target = KnownPlayerResolver.resolve(targetName);
                    if (target == null) throw new IllegalArgumentException("player-not-found");
                    // The typed name is stored when the resolved player has no known name.
                    UUID id = target.getUniqueId(); String name = target.getName() == null ? targetName : target.getName();
                    // Untrusting also drops the player's per-member flags, so no flags are left
                    // for a non-member.
                    svc.update(p, parent.getId(), z.id(), action, x -> { HashMap<UUID, String> members = new HashMap<>(x.members()); HashMap<UUID, Map<ProtectionFlag, Boolean>> flags = new HashMap<>(x.memberFlags()); if (action.equals("trust")) members.put(id, name); else {members.remove(id); flags.remove(id);} return x.edit(x.name(), x.description(), x.bounds(), x.fullHeight(), x.enabled(), x.priority(), x.flags(), members, flags, x.marker()); });
                }
                default -> throw new IllegalArgumentException("subzone-usage");
            }
        });
    }

    public static List<String> complete(AxoProtectionBlock plugin, CommandSender sender, String[] args) {
        // Non-players and a disabled subzone service get no suggestions.
        if (!(sender instanceof Player p) || !plugin.subzoneService().enabled()) return List.of();
        String q = args[args.length - 1].toLowerCase(Locale.ROOT); List<String> out = List.of();
        if (args.length == 2) out = ACTIONS.stream().filter(x -> p.hasPermission("axoprotectionblock.subzone." + (x.equals("move-block") ? "block" : x)) || p.hasPermission("axoprotectionblock.admin")).toList();
        else if (args.length == 3 && args[1].equalsIgnoreCase("mode")) out = List.of("2d", "3d");
        else if (args.length >= 3) {
            ProtectionRegion parent = plugin.regionManager().getRegionAt(p.getLocation()).orElse(null);
            // Subzone names are only offered to managers of the region the player stands in, or to
            // admins.
            if (parent == null || !parent.isManager(p.getUniqueId()) && !p.hasPermission("axoprotectionblock.admin")) return List.of();
            // A name with a space would be split into several arguments, so such subzones are
            // offered by their id instead.
            if (args.length == 3) out = parent.getSubzones().zones().stream().map(z -> z.name().contains(" ") ? z.id().toString() : z.name()).toList();
            else if (args[1].equalsIgnoreCase("flag")) out = args.length == 4 ? Arrays.stream(ProtectionFlag.values()).map(f -> f.name().toLowerCase(Locale.ROOT).replace('_', '-')).toList() : List.of("true","false","inherit");
            else if (args[1].equalsIgnoreCase("trust")) out = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        // Suggestions are kept only when they start with the partly typed last argument, ignoring
        // case.
        return out.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(q)).toList();
    }
    /**
     * Joins args from index from up to but not including to with single spaces, and gives the
     * empty string when from equals to.
     */
    private static String join(String[] args, int from, int to) { return String.join(" ", Arrays.copyOfRange(args, from, to)); }
}
