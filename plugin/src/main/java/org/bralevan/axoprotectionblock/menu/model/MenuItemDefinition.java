/*
 * Holds one configurable GUI menu item as an immutable record and builds it from a Bukkit
 * ConfigurationSection. fromConfiguration reads each setting from the item's own section and from
 * an optional nested "item" block, falling back to caller defaults, and passes the results to the
 * compact constructor, which replaces nulls and clamps ranges. Static helpers handle slot lists
 * and ranges, custom model data aliases, head data and action entries. Map-shaped action entries
 * become prefixed command strings, and a permission can be pulled from requirement blocks. Callers
 * then read slots through primarySlot and occupiesSlot.
 */
package org.bralevan.axoprotectionblock.menu.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Item configurable de un menú GUI.
 */
public record MenuItemDefinition(
    String id,
    List<Integer> slots,
    Material material,
    int amount,
    String name,
    List<String> lore,
    Integer customModelData,
    boolean glow,
    HeadData head,
    String sound,
    float soundVolume,
    float soundPitch,
    List<String> commands,
    List<String> messages,
    String permission,
    String permissionMessage,
    List<String> conditions,
    List<String> actions,
    boolean enabled
) {

    /**
     * Normalizes every component so consumers never see null strings or lists. customModelData is
     * the only component left nullable. List.copyOf makes immutable copies and throws on null
     * elements. Material falls back to STONE. Non-positive volume or pitch becomes 1.0, with no
     * upper bound applied.
     */
    public MenuItemDefinition {
        id = id == null ? "" : id.trim();
        slots = slots == null ? List.of() : List.copyOf(slots);
        material = material == null ? Material.STONE : material;
        // Clamps the stack size to 1..64, so 0 becomes 1 and 100 becomes 64.
        amount = Math.max(1, Math.min(64, amount));
        name = name == null ? "" : name;
        lore = lore == null ? List.of() : List.copyOf(lore);
        head = head == null ? HeadData.disabled() : head;
        sound = sound == null ? "" : sound.trim();
        soundVolume = soundVolume <= 0.0F ? 1.0F : soundVolume;
        soundPitch = soundPitch <= 0.0F ? 1.0F : soundPitch;
        commands = commands == null ? List.of() : List.copyOf(commands);
        messages = messages == null ? List.of() : List.copyOf(messages);
        permission = permission == null ? "" : permission.trim();
        permissionMessage = permissionMessage == null ? "" : permissionMessage;
        conditions = conditions == null ? List.of() : List.copyOf(conditions);
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    /**
     * Returns the first slot in insertion order, which fromConfiguration puts in place as extra
     * slots first, then configured ones. Returns -1 when the item has no slots at all.
     */
    public int primarySlot() {
        return this.slots.isEmpty() ? -1 : this.slots.getFirst();
    }

    /**
     * Does a linear search of the slot list, which is fine for the small sizes menus use.
     */
    public boolean occupiesSlot(int slot) {
        return this.slots.contains(slot);
    }

    /**
     * Both checks below require enabled. A disabled head with a texture still reports no texture.
     */
    public record HeadData(boolean enabled, String owner, String texture) {
        public HeadData {
            owner = owner == null ? "" : owner.trim();
            texture = texture == null ? "" : texture.trim();
        }

        public static HeadData disabled() {
            return new HeadData(false, "", "");
        }

        public boolean hasCustomTexture() {
            return enabled && !texture.isBlank();
        }

        public boolean hasOwner() {
            return enabled && !owner.isBlank();
        }
    }

    /**
     * Delegates with an empty extra-slot list.
     */
    public static MenuItemDefinition fromConfiguration(String id, ConfigurationSection section, int defaultSlot, Material defaultMaterial) {
        return fromConfiguration(id, section, defaultSlot, defaultMaterial, List.of());
    }

    /**
     * Block-specific keys override flat section keys for material, amount, name, lore, glow and
     * custom model data. The section takes priority for sound, head and permission.
     */
    public static MenuItemDefinition fromConfiguration(String id, ConfigurationSection section, int defaultSlot, Material defaultMaterial, List<Integer> extraSlots) {
        // Without a section the item uses defaults only. Slots are the default slot, if
        // non-negative, followed by the extra slots, deduplicated in order. For example, default 4
        // with extras [4, 5] gives [4, 5].
        if (section == null) {
            Set<Integer> initialSlots = new LinkedHashSet<>();
            if (defaultSlot >= 0) {
                initialSlots.add(defaultSlot);
            }
            if (extraSlots != null) {
                initialSlots.addAll(extraSlots);
            }
            return new MenuItemDefinition(
                    id, List.copyOf(initialSlots), defaultMaterial, 1, "", List.of(), null, false, HeadData.disabled(),
                    "", 1.0F, 1.0F, List.of(), List.of(), "", "", List.of(), List.of(), true
            );
        }

        // Extra slots are inserted before the configured ones. With extras [0] and slots "3-5",
        // the result is [0, 3, 4, 5]. Here the default slot is only used when the section has no
        // slot keys and there are no extras.
        Set<Integer> slotSet = new LinkedHashSet<>();
        if (extraSlots != null) {
            slotSet.addAll(extraSlots);
        }
        parseSlotsInto(section, slotSet, defaultSlot);

        // Item parsing keys
        ConfigurationSection itemBlock = section.getConfigurationSection("item");
        // Material lookup order is item.material, then the section's material, then the default
        // material's name, then "STONE".
        String rawMat = null;
        if (itemBlock != null && itemBlock.contains("material")) {
            rawMat = itemBlock.getString("material");
        } else if (section.contains("material")) {
            rawMat = section.getString("material");
        } else {
            rawMat = defaultMaterial == null ? "STONE" : defaultMaterial.name();
        }

        // An unknown name or any air variant reverts to defaultMaterial, or STONE, so the item is
        // always visible.
        Material mat = Material.matchMaterial(rawMat == null ? "STONE" : rawMat.trim());
        if (mat == null || isAirMaterial(mat)) {
            mat = defaultMaterial == null ? Material.STONE : defaultMaterial;
        }

        int amount = 1;
        // The item block only wins when it actually contains "amount". Otherwise the section value
        // or 1 is used.
        if (itemBlock != null && itemBlock.contains("amount")) {
            amount = itemBlock.getInt("amount", 1);
        } else {
            amount = section.getInt("amount", 1);
        }
        amount = Math.max(1, Math.min(64, amount));

        String name = "";
        // Within one block, "name" is preferred over "display_name". The item block wins only if
        // it has either key.
        if (itemBlock != null && (itemBlock.contains("name") || itemBlock.contains("display_name"))) {
            name = itemBlock.getString("name", itemBlock.getString("display_name", ""));
        } else {
            name = section.getString("name", section.getString("display_name", ""));
        }

        List<String> lore = List.of();
        // Lore is accepted only in list form. A single string under "lore" is ignored.
        if (itemBlock != null && itemBlock.isList("lore")) {
            lore = itemBlock.getStringList("lore");
        } else if (section.isList("lore")) {
            lore = section.getStringList("lore");
        }

        // Custom model data from the item block takes priority. The section is read only when the
        // block yields nothing.
        Integer cmd = readCustomModelData(itemBlock);
        if (cmd == null) {
            cmd = readCustomModelData(section);
        }

        boolean glow = false;
        // "glow" takes precedence over "enchanted" inside the same block.
        if (itemBlock != null && (itemBlock.contains("glow") || itemBlock.contains("enchanted"))) {
            glow = itemBlock.getBoolean("glow", itemBlock.getBoolean("enchanted", false));
        } else {
            glow = section.getBoolean("glow", section.getBoolean("enchanted", false));
        }

        HeadData headData = parseHeadData(section, itemBlock);

        // "sound.name" is preferred, with a plain "sound" string as fallback. The item block is
        // consulted only if the section gives a blank sound. Its volume and pitch then default to
        // the section's values.
        String sound = section.getString("sound.name", section.getString("sound", ""));
        float volume = (float) section.getDouble("sound.volume", 1.0);
        float pitch = (float) section.getDouble("sound.pitch", 1.0);
        if (sound.isBlank() && itemBlock != null) {
            sound = itemBlock.getString("sound.name", itemBlock.getString("sound", ""));
            volume = (float) itemBlock.getDouble("sound.volume", volume);
            pitch = (float) itemBlock.getDouble("sound.pitch", pitch);
        }

        // Commands, messages and actions accumulate from both the section and the item block, with
        // section entries first, rather than one replacing the other.
        List<String> commands = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        List<String> actions = new ArrayList<>();

        // Parse from base section
        parseActionsAndCommands(section, commands, messages, actions);

        // Parse from item block
        if (itemBlock != null) {
            parseActionsAndCommands(itemBlock, commands, messages, actions);
        }

        // An explicit permission wins. Otherwise one is searched for in requirement blocks. The
        // requirement message is only used when no explicit message was set.
        String perm = section.getString("permission", "");
        String permMsg = section.getString("permission-message", section.getString("no-permission-message", ""));

        if (perm.isBlank()) {
            perm = extractRequirementPermission(section);
            if (permMsg.isBlank()) {
                permMsg = extractRequirementPermissionMessage(section);
            }
        }

        // Conditions are read from the section only, and only in list form.
        List<String> conditions = section.isList("conditions") ? section.getStringList("conditions") : List.of();
        // Items default to enabled when the key is absent.
        boolean enabled = section.getBoolean("enabled", true);

        return new MenuItemDefinition(
                id,
                Collections.unmodifiableList(new ArrayList<>(slotSet)),
                mat,
                amount,
                name,
                Collections.unmodifiableList(lore),
                cmd,
                glow,
                headData,
                sound,
                volume,
                pitch,
                Collections.unmodifiableList(commands),
                Collections.unmodifiableList(messages),
                perm,
                permMsg,
                Collections.unmodifiableList(conditions),
                Collections.unmodifiableList(actions),
                enabled
        );
    }

    /**
     * "slots" takes precedence over "slot". If either key exists but holds nothing usable, such as
     * "auto", no default is added and the item may end up slotless.
     */
    private static void parseSlotsInto(ConfigurationSection section, Set<Integer> target, int defaultSlot) {
        if (section.contains("slots")) {
            Object raw = section.get("slots");
            if (raw instanceof List<?> list) {
                for (Object entry : list) {
                    addParsedSlotEntry(target, entry);
                }
            } else {
                addParsedSlotEntry(target, raw);
            }
        } else if (section.contains("slot")) {
            Object raw = section.get("slot");
            addParsedSlotEntry(target, raw);
        } else {
            if (target.isEmpty() && defaultSlot >= 0) {
                target.add(defaultSlot);
            }
        }
    }

    /**
     * Numbers are added directly. Text is split on commas into single numbers or inclusive ranges,
     * and "auto" or blank text adds nothing. For example, "0-2, 8" adds 0, 1, 2 and 8, and "5-3"
     * adds 3, 4 and 5. Unparsable parts are skipped silently.
     */
    private static void addParsedSlotEntry(Set<Integer> target, Object raw) {
        if (raw == null) {
            return;
        }
        if (raw instanceof Number number) {
            target.add(number.intValue());
            return;
        }
        String text = raw.toString().trim();
        if (text.equalsIgnoreCase("auto") || text.isBlank()) {
            return;
        }

        String[] parts = text.split(",");
        for (String part : parts) {
            part = part.trim();
            // Any part containing a hyphen is treated as a range. "-1" splits into "" and "1", the
            // empty start fails to parse, and the part is dropped.
            if (part.contains("-")) {
                String[] range = part.split("-");
                if (range.length == 2) {
                    try {
                        int start = Integer.parseInt(range[0].trim());
                        int end = Integer.parseInt(range[1].trim());
                        int min = Math.min(start, end);
                        int max = Math.max(start, end);
                        // Ranges have no upper limit, so "0-53" adds all 54 slots of a six-row
                        // chest.
                        for (int i = min; i <= max; i++) {
                            target.add(i);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                try {
                    target.add(Integer.parseInt(part));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Returns null for a missing section. The first alias present decides the result, even if it
     * is negative or non-numeric (getInt then gives -1). The result is then null without trying
     * later aliases.
     */
    private static Integer readCustomModelData(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        for (String key : List.of("custom-model-data", "custom_model_data", "cmd", "model-data", "model_data")) {
            if (section.contains(key)) {
                int val = section.getInt(key, -1);
                return val >= 0 ? val : null;
            }
        }
        return null;
    }

    /**
     * A "head" subsection in the section is used before one in the item block. With a subsection,
     * enabled defaults to true. Owner comes from owner or player, and texture from texture,
     * base64, value or url, first non-blank wins.
     */
    private static HeadData parseHeadData(ConfigurationSection section, ConfigurationSection itemBlock) {
        ConfigurationSection headSection = section.getConfigurationSection("head");
        if (headSection == null && itemBlock != null) {
            headSection = itemBlock.getConfigurationSection("head");
        }

        if (headSection != null) {
            return new HeadData(
                    headSection.getBoolean("enabled", true),
                    firstNonBlank(headSection.getString("owner"), headSection.getString("player")),
                    firstNonBlank(headSection.getString("texture"), headSection.getString("base64"), headSection.getString("value"), headSection.getString("url"))
            );
        }

        // Check flat keys
        String owner = firstNonBlank(
                itemBlock != null ? itemBlock.getString("skull_owner") : null,
                itemBlock != null ? itemBlock.getString("skull_name") : null,
                section.getString("skull_owner"),
                section.getString("skull_name")
        );
        String texture = firstNonBlank(
                itemBlock != null ? itemBlock.getString("skull_texture") : null,
                itemBlock != null ? itemBlock.getString("skull_url") : null,
                section.getString("skull_texture"),
                section.getString("skull_url")
        );

        if (owner.isBlank() && texture.isBlank()) {
            return HeadData.disabled();
        }
        return new HeadData(true, owner, texture);
    }

    /**
     * For each kind, the list form takes precedence over the single-value form.
     */
    private static void parseActionsAndCommands(ConfigurationSection section, List<String> commandsTarget, List<String> messagesTarget, List<String> actionsTarget) {
        if (section.isList("commands")) {
            commandsTarget.addAll(section.getStringList("commands"));
        } else if (section.isString("command")) {
            commandsTarget.add(section.getString("command"));
        }

        if (section.isList("messages")) {
            messagesTarget.addAll(section.getStringList("messages"));
        } else if (section.isString("message")) {
            messagesTarget.add(section.getString("message"));
        }

        // String entries are kept verbatim. Map entries are translated, so they may add to
        // commands or messages as well as actions.
        if (section.isList("actions")) {
            for (Object obj : section.getList("actions")) {
                if (obj instanceof String text) {
                    actionsTarget.add(text);
                } else if (obj instanceof Map<?, ?> map) {
                    parseZMenuActionMap(map, commandsTarget, messagesTarget, actionsTarget);
                }
            }
        } else if (section.isString("action")) {
            actionsTarget.add(section.getString("action"));
        }

        // Entries under left_click and right_click go into the same targets as the generic
        // actions. Which button they came from is not recorded.
        for (String clickKey : List.of("left_click", "right_click")) {
            if (section.isList(clickKey)) {
                for (Object obj : section.getList(clickKey)) {
                    if (obj instanceof String text) {
                        actionsTarget.add(text);
                    } else if (obj instanceof Map<?, ?> map) {
                        parseZMenuActionMap(map, commandsTarget, messagesTarget, actionsTarget);
                    }
                }
            }
        }
    }

    /**
     * The type string is lowercased and matched by substring in a fixed order. Player commands are
     * checked before console, then message, sound and close, and unknown types are dropped. For
     * example, {type: console_command, command: say hi} adds "[console] say hi". A sound entry
     * goes into commands as "[sound] <value>". A close entry adds the bare action "close".
     */
    private static void parseZMenuActionMap(Map<?, ?> map, List<String> commandsTarget, List<String> messagesTarget, List<String> actionsTarget) {
        Object typeObj = map.get("type");
        if (typeObj == null) return;
        String type = typeObj.toString().toLowerCase(Locale.ROOT);

        if (type.contains("player_command") || type.contains("playercommand") || type.equals("player")) {
            extractStrings(map, "commands", "command").forEach(cmd -> commandsTarget.add("[player] " + cmd));
        } else if (type.contains("console_command") || type.contains("consolecommand") || type.equals("console")) {
            extractStrings(map, "commands", "command").forEach(cmd -> commandsTarget.add("[console] " + cmd));
        } else if (type.contains("message")) {
            extractStrings(map, "messages", "message").forEach(messagesTarget::add);
        } else if (type.contains("sound")) {
            Object snd = map.get("sound");
            if (snd != null) {
                commandsTarget.add("[sound] " + snd.toString());
            }
        } else if (type.contains("close")) {
            actionsTarget.add("close");
        }
    }

    /**
     * A list under listKey wins, skipping null elements. The singular key is read only when the
     * list key does not hold a list.
     */
    private static List<String> extractStrings(Map<?, ?> map, String listKey, String singleKey) {
        List<String> result = new ArrayList<>();
        Object listVal = map.get(listKey);
        if (listVal instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        } else if (map.containsKey(singleKey)) {
            Object val = map.get(singleKey);
            if (val != null) {
                result.add(val.toString());
            }
        }
        return result;
    }

    /**
     * Requirement keys are scanned in the order click_requirements, requirements,
     * view_requirements. In list form, the first map with a non-blank permission wins. In section
     * form, a direct "permission" wins, then the first child section that sets one, in key order.
     * A set but blank value returns "" and ends the search.
     */
    private static String extractRequirementPermission(ConfigurationSection section) {
        for (String reqKey : List.of("click_requirements", "requirements", "view_requirements")) {
            if (section.isList(reqKey)) {
                for (Object obj : section.getList(reqKey)) {
                    if (obj instanceof Map<?, ?> map) {
                        Object perm = map.get("permission");
                        if (perm != null && !perm.toString().isBlank()) {
                            return perm.toString().trim();
                        }
                    }
                }
            } else if (section.isConfigurationSection(reqKey)) {
                ConfigurationSection reqSec = section.getConfigurationSection(reqKey);
                if (reqSec.isSet("permission")) {
                    return reqSec.getString("permission", "").trim();
                }
                for (String childKey : reqSec.getKeys(false)) {
                    if (reqSec.isConfigurationSection(childKey)) {
                        ConfigurationSection child = reqSec.getConfigurationSection(childKey);
                        if (child.isSet("permission")) {
                            return child.getString("permission", "").trim();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Uses the same key order as the permission search, with four message aliases per requirement.
     * In list form, if a requirement has no alias message, the first deny_actions entry that
     * carries messages supplies its first message. Section form checks the aliases directly, then
     * in each child section.
     */
    private static String extractRequirementPermissionMessage(ConfigurationSection section) {
        for (String reqKey : List.of("click_requirements", "requirements", "view_requirements")) {
            if (section.isList(reqKey)) {
                for (Object obj : section.getList(reqKey)) {
                    if (obj instanceof Map<?, ?> map) {
                        for (String msgKey : List.of("message", "deny_message", "no_permission_message", "permission_message")) {
                            Object msg = map.get(msgKey);
                            if (msg != null && !msg.toString().isBlank()) {
                                return msg.toString().trim();
                            }
                        }
                        Object deny = map.get("deny_actions");
                        if (deny instanceof List<?> denyList) {
                            for (Object d : denyList) {
                                if (d instanceof Map<?, ?> denyMap) {
                                    List<String> msgs = extractStrings(denyMap, "messages", "message");
                                    if (!msgs.isEmpty()) {
                                        return msgs.getFirst().trim();
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (section.isConfigurationSection(reqKey)) {
                ConfigurationSection reqSec = section.getConfigurationSection(reqKey);
                for (String msgKey : List.of("message", "deny_message", "no_permission_message", "permission_message")) {
                    if (reqSec.isSet(msgKey)) {
                        return reqSec.getString(msgKey, "").trim();
                    }
                }
                for (String childKey : reqSec.getKeys(false)) {
                    if (reqSec.isConfigurationSection(childKey)) {
                        ConfigurationSection child = reqSec.getConfigurationSection(childKey);
                        for (String msgKey : List.of("message", "deny_message", "no_permission_message", "permission_message")) {
                            if (child.isSet(msgKey)) {
                                return child.getString(msgKey, "").trim();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or "" when none qualify.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String val : values) {
            if (val != null && !val.isBlank()) {
                return val.trim();
            }
        }
        return "";
    }

    /**
     * Catches AIR and the other air variants, such as CAVE_AIR and VOID_AIR, by name suffix. These
     * cannot be shown as menu icons.
     */
    private static boolean isAirMaterial(Material material) {
        if (material == null) {
            return true;
        }
        return material == Material.AIR || material.name().endsWith("_AIR");
    }
}
