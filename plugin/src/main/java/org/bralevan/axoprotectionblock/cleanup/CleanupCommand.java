/*
 * Parses and tab-completes the admin cleanup subcommands, and passes preview, remove and reload to
 * the cleanup manager after a permission check for each action. handle picks the action from the
 * first argument. parseRequest turns the remaining tokens into a request holding days, an optional
 * world filter and an optional type filter. On bad input it sends a message key and returns null.
 * Tab completion reads the same token grammar through completionState, so it stops suggesting once
 * the typed tokens could not parse. Default days and the type list are read fresh from the cleanup
 * manager's config and the block manager's loaded types on each call.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CleanupCommand {

  private final MessagesManager messagesManager;
  private final CleanupManager cleanupManager;
  private final ProtectionBlockManager protectionBlockManager;

  public CleanupCommand(
      MessagesManager messagesManager,
      CleanupManager cleanupManager,
      ProtectionBlockManager protectionBlockManager) {
    this.messagesManager = messagesManager;
    this.cleanupManager = cleanupManager;
    this.protectionBlockManager = protectionBlockManager;
  }

  /**
   * No arguments or "help" prints usage. The action name is matched case-insensitively with
   * Locale.ROOT, so behaviour does not depend on the server locale, and unknown actions get
   * invalid-command.
   */
  public void handle(CommandSender sender, String[] args) {
    if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
      sendHelp(sender);
      return;
    }

    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "preview" -> handlePreview(sender, args);
      case "remove" -> handleRemove(sender, args);
      case "reload" -> handleReload(sender);
      default -> messagesManager.send(sender, "invalid-command");
    }
  }

  /**
   * Senders without admin access get no suggestions, and null args are treated as empty. A leading
   * "cleanup" token is dropped, so ["cleanup","preview","3"] is completed as ["preview","3"], and
   * args that are already trimmed work unchanged.
   */
  public List<String> completeAdmin(CommandSender sender, String[] args) {
    if (!PermissionUtil.canAccessAdmin(sender)) {
      return List.of();
    }

    String[] cleanupArgs = args == null ? new String[0] : args;
    if (cleanupArgs.length > 0 && cleanupArgs[0].equalsIgnoreCase("cleanup")) {
      cleanupArgs = Arrays.copyOfRange(cleanupArgs, 1, cleanupArgs.length);
    }
    return completeCleanup(sender, cleanupArgs);
  }

  /**
   * Calls the manager's reload without messaging anyone, unlike handleReload, which calls
   * reloadConfiguration and confirms to the sender.
   */
  public void reloadAfterConfigReload() {
    cleanupManager.reload();
  }

  private void handlePreview(CommandSender sender, String[] args) {
    if (!PermissionUtil.hasCleanupPreview(sender)) {
      messagesManager.send(sender, "no-permission");
      return;
    }

    // A null request means parseRequest has already told the sender what was wrong, so nothing
    // more is sent here.
    CleanupManager.CleanupRequest request = parseRequest(sender, args);
    if (request == null) {
      return;
    }
    cleanupManager.preview(sender, request);
  }

  private void handleRemove(CommandSender sender, String[] args) {
    if (!PermissionUtil.hasCleanupRemove(sender)) {
      messagesManager.send(sender, "no-permission");
      return;
    }

    CleanupManager.CleanupRequest request = parseRequest(sender, args);
    if (request == null) {
      return;
    }
    cleanupManager.remove(sender, request);
  }

  private void handleReload(CommandSender sender) {
    if (!PermissionUtil.hasCleanupReload(sender)) {
      messagesManager.send(sender, "no-permission");
      return;
    }

    cleanupManager.reloadConfiguration();
    messagesManager.send(sender, "cleanup-reload");
  }

  /**
   * Tokens after the action may come in any order. "-t" consumes the next token as the type
   * filter, a non-negative integer is days, and anything else is the world. For example
   * ["remove","-t","x","30","world_nether"] gives days 30, world world_nether, type x. A second
   * days or world token, any other dash token, or a trailing "-t" gives cleanup-invalid-usage. A
   * repeated "-t" replaces the earlier value.
   */
  private CleanupManager.CleanupRequest parseRequest(CommandSender sender, String[] args) {
    CleanupConfig cleanupConfig = cleanupManager.currentConfig();
    Integer days = null;
    String world = null;
    String typeFilter = null;

    for (int index = 1; index < args.length; index++) {
      String argument = args[index];
      if ("-t".equalsIgnoreCase(argument)) {
        if (index + 1 >= args.length) {
          messagesManager.send(sender, "cleanup-invalid-usage");
          return null;
        }
        typeFilter = args[++index];
        if (typeFilter == null || typeFilter.isBlank()) {
          messagesManager.send(sender, "cleanup-invalid-usage");
          return null;
        }
        continue;
      }

      if (argument.startsWith("-")) {
        messagesManager.send(sender, "cleanup-invalid-usage");
        return null;
      }

      OptionalInt parsedDays = parseNonNegativeInteger(argument);
      if (parsedDays.isPresent()) {
        if (days != null) {
          messagesManager.send(sender, "cleanup-invalid-usage");
          return null;
        }
        days = parsedDays.getAsInt();
        continue;
      }

      if (world != null) {
        messagesManager.send(sender, "cleanup-invalid-usage");
        return null;
      }
      world = argument;
    }

    // Typed days can never be negative, because "-5" is rejected above as a dash token, so this
    // check only catches a negative configured default.
    int effectiveDays = days == null ? cleanupConfig.inactiveDays() : days;
    if (effectiveDays < 0) {
      messagesManager.send(sender, "cleanup-invalid-days");
      return null;
    }

    // Without a world argument, a player defaults to the world they stand in, while the console
    // must name one.
    if (world == null) {
      if (!(sender instanceof Player player)) {
        messagesManager.send(sender, "cleanup-console-world-required");
        return null;
      }
      world = player.getWorld().getName();
    }

    // "all" means no world filter
    String worldFilter = world.equalsIgnoreCase("all") ? null : world;
    return new CleanupManager.CleanupRequest(effectiveDays, worldFilter, typeFilter);
  }

  /**
   * With zero or one token, the sender's permitted actions are suggested. Beyond that, only
   * preview and remove take options, and only when the sender holds that action's permission.
   */
  private List<String> completeCleanup(CommandSender sender, String[] args) {
    if (args.length == 0) {
      return availableActions(sender);
    }
    if (args.length == 1) {
      return startsWith(availableActions(sender), args[0]);
    }

    String action = args[0].toLowerCase(Locale.ROOT);
    if ("reload".equals(action)) {
      return List.of();
    }

    if (!"preview".equals(action) && !"remove".equals(action)) {
      return List.of();
    }

    if ("preview".equals(action) && !PermissionUtil.hasCleanupPreview(sender)) {
      return List.of();
    }
    if ("remove".equals(action) && !PermissionUtil.hasCleanupRemove(sender)) {
      return List.of();
    }

    // Since args has at least two tokens here, previous is at worst the action name itself.
    int currentIndex = args.length - 1;
    String previous = args[currentIndex - 1];
    String current = args[args.length - 1];

    // The token being typed is a type value. The tokens before the "-t" are checked first, so a
    // line that is already broken gets no type suggestions.
    if ("-t".equalsIgnoreCase(previous)) {
      CleanupCompletionState previousState = completionState(args, currentIndex - 1);
      return previousState.invalid() ? List.of() : startsWith(availableTypeFilters(), current);
    }

    // State covers only the finished tokens and leaves out the partial one being typed.
    CleanupCompletionState state = completionState(args, currentIndex);
    if (state.invalid()) {
      return List.of();
    }

    // "-t" is the only option, and it is offered just once.
    if (current.startsWith("-")) {
      return state.hasTypeFilter() ? List.of() : startsWith(List.of("-t"), current);
    }

    List<String> suggestions = new ArrayList<>();
    if (!state.hasTypeFilter()) {
      suggestions.add("-t");
    }
    if (!state.hasDays()) {
      suggestions.addAll(daySuggestions());
    }
    if (!state.hasWorld()) {
      suggestions.add("all");
      for (World world : Bukkit.getWorlds()) {
        suggestions.add(world.getName());
      }
    }
    // distinct drops repeats, such as a world named "all" or one that matches a day value.
    return startsWith(suggestions.stream().distinct().toList(), current);
  }

  /**
   * Replays parseRequest's grammar over args[1..endExclusive) to learn which slots are filled. For
   * ["preview","-t","x","7"] with endExclusive 4, the result has a type filter and days but no
   * world. Invalid stops at the first breach.
   */
  private CleanupCompletionState completionState(String[] args, int endExclusive) {
    boolean hasTypeFilter = false;
    boolean hasDays = false;
    boolean hasWorld = false;
    boolean invalid = false;

    for (int index = 1; index < endExclusive; index++) {
      String argument = args[index];
      if ("-t".equalsIgnoreCase(argument)) {
        // The value for "-t" must fall inside the range and must not itself start with "-".
        // Otherwise the line counts as invalid.
        if (index + 1 >= endExclusive || args[index + 1].startsWith("-")) {
          invalid = true;
          break;
        }
        hasTypeFilter = true;
        index += 1;
        continue;
      }

      if (argument.startsWith("-")) {
        invalid = true;
        break;
      }

      if (parseNonNegativeInteger(argument).isPresent()) {
        if (hasDays) {
          invalid = true;
          break;
        }
        hasDays = true;
        continue;
      }

      if (hasWorld) {
        invalid = true;
        break;
      }
      hasWorld = true;
    }

    return new CleanupCompletionState(hasTypeFilter, hasDays, hasWorld, invalid);
  }

  /**
   * The configured default comes first and the fixed choices follow. distinct removes the repeat
   * when the default is already listed, e.g. 30.
   */
  private List<String> daySuggestions() {
    List<String> suggestions = new ArrayList<>();
    suggestions.add(Integer.toString(cleanupManager.currentConfig().inactiveDays()));
    suggestions.addAll(List.of("0", "7", "14", "30", "45", "60", "90", "120", "180", "365"));
    return suggestions.stream().distinct().toList();
  }

  private List<String> availableActions(CommandSender sender) {
    List<String> actions = new ArrayList<>();
    if (PermissionUtil.hasCleanupPreview(sender)) {
      actions.add("preview");
    }
    if (PermissionUtil.hasCleanupRemove(sender)) {
      actions.add("remove");
    }
    if (PermissionUtil.hasCleanupReload(sender)) {
      actions.add("reload");
    }
    return actions;
  }

  /**
   * Both alias and id are offered for each loaded type, in loadedTypes order, and a type whose
   * alias equals its id appears once.
   */
  private List<String> availableTypeFilters() {
    List<String> filters = new ArrayList<>();
    for (ProtectionBlockType type : protectionBlockManager.loadedTypes()) {
      filters.add(type.alias());
      filters.add(type.id());
    }
    return filters.stream().distinct().toList();
  }

  /**
   * Non-numeric, overflowing and negative values all give empty, so they are treated as world
   * names by the callers.
   */
  private OptionalInt parseNonNegativeInteger(String rawValue) {
    try {
      int parsed = Integer.parseInt(rawValue);
      return parsed >= 0 ? OptionalInt.of(parsed) : OptionalInt.empty();
    } catch (NumberFormatException exception) {
      return OptionalInt.empty();
    }
  }

  /**
   * Matching ignores case, and a null prefix matches every value.
   */
  private List<String> startsWith(List<String> values, String prefix) {
    String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
    return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)).toList();
  }

  /**
   * Usage lines are sent raw with an empty placeholder map instead of being looked up by message
   * key.
   */
  private void sendHelp(CommandSender sender) {
    messagesManager.sendRaw(sender, "%prefix%&bCleanup admin:", Map.of());
    messagesManager.sendRaw(sender, "&f/apb admin cleanup preview [-t typealias] [days] [world]", Map.of());
    messagesManager.sendRaw(sender, "&f/apb admin cleanup remove [-t typealias] [days] [world]", Map.of());
    messagesManager.sendRaw(sender, "&f/apb admin cleanup reload", Map.of());
  }

  /**
   * Holds which request slots the finished tokens filled, plus whether they already break the
   * grammar.
   */
  private record CleanupCompletionState(
      boolean hasTypeFilter,
      boolean hasDays,
      boolean hasWorld,
      boolean invalid) {
  }
}
