/*
 * Renders a ProtectionDraft as indented YAML-style text, writing every key into one StringBuilder
 * in a fixed section order. Each value goes through a small formatter first: quoted escapes
 * strings, decimal trims doubles, inlineStrings and inlineShape build flow lists, yamlValue
 * renders arbitrary WorldGuard flag values, and several integers are clamped to a floor. Fallback
 * values such as BEACON and END_ROD fill in when the draft is null or blank. The provider sections
 * for craftengine, itemsadder and nexo, and the item-template line, are written only when the
 * draft supplies data for them. The class keeps no fields, so repeated calls share no state.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.util.ItemStackCodec;
import org.bukkit.Material;

public final class ProtectionSerializer {

    /**
     * Nesting is expressed only by the literal leading spaces in each key and by section headers
     * written just before their children, so moving a line or header changes which section a key
     * belongs to.
     */
    public String serialize(ProtectionDraft draft) {
        StringBuilder builder = new StringBuilder(4096);
        line(builder, "type", protectionMaterial(draft));
        line(builder, "alias", quoted(draft.displayAlias()));
        line(builder, "description", quoted(blank(draft.description)));
        line(builder, "restrict-obtaining", Boolean.toString(draft.restrictObtaining));
        builder.append("worlds:").append('\n');
        line(builder, "  list-type", quoted(blank(draft.worldsListType, "blacklist")));
        line(builder, "  list", inlineStrings(draft.worlds));
        line(builder, "prevent-block-place-in-restricted-world", Boolean.toString(draft.preventBlockPlaceInRestrictedWorld));
        line(builder, "allow-placing-in-wild", Boolean.toString(draft.allowPlacingInWild));
        builder.append("region:").append('\n');
        // The x and z radii are floored at 0 but y at -1, so a yRadius of -5 is written as -1 and
        // -1 stays -1.
        line(builder, "  x_radius", Integer.toString(Math.max(0, draft.xRadius)));
        line(builder, "  y_radius", Integer.toString(Math.max(-1, draft.yRadius)));
        line(builder, "  z_radius", Integer.toString(Math.max(0, draft.zRadius)));
        builder.append("  home-offset:").append('\n');
        line(builder, "    x", decimal(draft.homeX));
        line(builder, "    y", decimal(draft.homeY));
        line(builder, "    z", decimal(draft.homeZ));
        line(builder, "    yaw", decimal(draft.homeYaw));
        line(builder, "    pitch", decimal(draft.homePitch));
        builder.append("  flags:").append('\n');
        // Every ProtectionFlag constant is written, not just the draft's map entries; a flag
        // missing from draft.flags gets flag.defaultAllowed(), so the output always holds the full
        // flag list.
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            line(builder, "    " + flag.name(), Boolean.toString(draft.flags.getOrDefault(flag, flag.defaultAllowed())));
        }
        builder.append("  worldguard:").append('\n');
        line(builder, "    enabled", Boolean.toString(draft.worldGuardEnabled));
        line(builder, "    priority", Integer.toString(Math.max(0, draft.worldGuardPriority)));
        builder.append("    flags:").append('\n');
        // A null worldGuardFlags map still leaves an empty flags header; keys are written raw,
        // unquoted, and only values are formatted.
        if (draft.worldGuardFlags != null) {
            for (Map.Entry<String, Object> entry : draft.worldGuardFlags.entrySet()) {
                line(builder, "      " + entry.getKey(), yamlValue(entry.getValue()));
            }
        }
        builder.append("  fly-flag:").append('\n');
        // The fly-flag section always reports enabled true whatever the draft holds; only the fly
        // value varies.
        line(builder, "    enabled", Boolean.toString(true));
        line(builder, "    fly", Boolean.toString(draft.allowFlight));
        builder.append("  messages:").append('\n');
        line(builder, "    enter", quoted(blank(draft.enterMessage)));
        line(builder, "    leave", quoted(blank(draft.leaveMessage)));
        builder.append("block-data:").append('\n');
        line(builder, "  display-name", quoted(blank(draft.blockDisplayName)));
        line(builder, "  lore", inlineStrings(draft.blockLore));
        line(builder, "  enchanted-effect", Boolean.toString(draft.blockGlow));
        line(builder, "  custom-model-data", Integer.toString(draft.blockCustomModelData));
        line(builder, "  price", decimal(draft.blockPrice));
        // The template line is skipped for a null or air item, so no encoded empty stack is
        // written.
        if (draft.itemTemplate != null && !draft.itemTemplate.getType().isAir()) {
            line(builder, "  item-template-base64", quoted(ItemStackCodec.encode(draft.itemTemplate)));
        }
        builder.append("  head:").append('\n');
        line(builder, "    enabled", Boolean.toString(draft.headEnabled));
        line(builder, "    owner", quoted(blank(draft.headOwner)));
        line(builder, "    texture", quoted(blank(draft.headTexture)));
        builder.append("  recipe:").append('\n');
        line(builder, "    enabled", Boolean.toString(draft.recipeEnabled));
        // The recipe amount is at least 1, so 0 or a negative amount is written as 1.
        line(builder, "    amount", Integer.toString(Math.max(1, draft.recipeAmount)));
        line(builder, "    shape", inlineShape(draft.recipeShape));
        // blank(...).isBlank() treats null, empty and whitespace-only ids alike as absent; when
        // one id is set, the other is still written, as an empty quoted string if null.
        if (!blank(draft.craftEngineItemId).isBlank() || !blank(draft.craftEngineBlockId).isBlank()) {
            builder.append("craftengine:").append('\n');
            line(builder, "  item-id", quoted(blank(draft.craftEngineItemId)));
            line(builder, "  block-id", quoted(blank(draft.craftEngineBlockId)));
        }
        if (!blank(draft.itemsAdderItemId).isBlank() || !blank(draft.itemsAdderBlockId).isBlank()) {
            builder.append("itemsadder:").append('\n');
            line(builder, "  item-id", quoted(blank(draft.itemsAdderItemId)));
            line(builder, "  block-id", quoted(blank(draft.itemsAdderBlockId)));
        }
        if (!blank(draft.nexoItemId).isBlank() || !blank(draft.nexoBlockId).isBlank()) {
            builder.append("nexo:").append('\n');
            line(builder, "  item-id", quoted(blank(draft.nexoItemId)));
            line(builder, "  block-id", quoted(blank(draft.nexoBlockId)));
        }
        builder.append("shop:").append('\n');
        line(builder, "  enabled", Boolean.toString(draft.shopEnabled));
        line(builder, "  price", decimal(draft.shopPrice));
        line(builder, "  material", material(draft.shopMaterial));
        line(builder, "  custom-model-data", Integer.toString(draft.shopCustomModelData));
        line(builder, "  glow", Boolean.toString(draft.shopGlow));
        // A null slot is written as the bare word auto instead of a number.
        line(builder, "  slot", draft.shopSlot == null ? "auto" : Integer.toString(draft.shopSlot));
        line(builder, "  priority", Integer.toString(Math.max(0, draft.shopPriority)));
        line(builder, "  vip-item", Boolean.toString(draft.shopVipItem));
        line(builder, "  name", quoted(blank(draft.shopName)));
        line(builder, "  lore", inlineStrings(draft.shopLore));
        builder.append("behaviour:").append('\n');
        line(builder, "  no-drop", Boolean.toString(draft.noDrop));
        line(builder, "  prevent-piston-push", Boolean.toString(draft.preventPistonPush));
        line(builder, "  prevent-explode", Boolean.toString(draft.preventExplode));
        line(builder, "  destroy-region-when-explode", Boolean.toString(draft.destroyRegionWhenExplode));
        line(builder, "  prevent-silk-touch", Boolean.toString(draft.preventSilkTouch));
        line(builder, "  cost-to-place", decimal(draft.costToPlace));
        line(builder, "  allow-smelt-item", Boolean.toString(draft.allowSmeltItem));
        line(builder, "  allow-use-in-crafting", Boolean.toString(draft.allowUseInCrafting));
        builder.append("player:").append('\n');
        line(builder, "  permission", quoted(blank(draft.permission)));
        line(builder, "  allow-shift-right-break", Boolean.toString(draft.allowShiftRightBreak));
        line(builder, "  prevent-teleport-in", Boolean.toString(draft.preventTeleportIn));
        line(builder, "  no-moving-when-tp-waiting", Boolean.toString(draft.noMovingWhenTpWaiting));
        line(builder, "  tp-waiting-seconds", Integer.toString(Math.max(0, draft.tpWaitingSeconds)));
        line(builder, "  prevent-protection-get", Boolean.toString(draft.preventProtectionGet));
        line(builder, "  prevent-protection-home", Boolean.toString(draft.preventProtectionHome));
        builder.append("event:").append('\n');
        line(builder, "  enable", Boolean.toString(draft.eventEnabled));
        line(builder, "  on-region-create", inlineStrings(draft.onRegionCreate));
        line(builder, "  on-region-destroy", inlineStrings(draft.onRegionDestroy));
        builder.append("limits:").append('\n');
        line(builder, "  max-members", Integer.toString(Math.max(0, draft.maxMembers)));
        line(builder, "  max-homes", Integer.toString(Math.max(0, draft.maxHomes)));
        builder.append("hologram:").append('\n');
        line(builder, "  enabled", Boolean.toString(draft.hologramEnabled));
        line(builder, "  lines", inlineStrings(draft.hologramLines));
        builder.append("particles:").append('\n');
        line(builder, "  enabled", Boolean.toString(draft.particlesEnabled));
        line(builder, "  type", quoted(blank(draft.particleType, "END_ROD")));
        builder.append("effects:").append('\n');
        line(builder, "  enabled", Boolean.toString(draft.effectsEnabled));
        line(builder, "  on-enter", inlineStrings(draft.enterEffects));
        line(builder, "  on-leave", inlineStrings(draft.leaveEffects));
        return builder.toString();
    }

    /**
     * No escaping happens here, so callers must pass values that are already quoted or otherwise
     * safe as a plain scalar.
     */
    private void line(StringBuilder builder, String key, String value) {
        builder.append(key).append(": ").append(value).append('\n');
    }

    /**
     * A null or air shop material falls back to BEACON.
     */
    private String material(Material material) {
        return material == null || material.isAir() ? "BEACON" : material.name();
    }

    /**
     * Any non-blank custom block id from the three providers marks the draft as a custom block,
     * which only matters when the vanilla type is unusable.
     */
    private String protectionMaterial(ProtectionDraft draft) {
        Material material = draft.type;
        boolean customBlock = !blank(draft.itemsAdderBlockId).isBlank()
                || !blank(draft.nexoBlockId).isBlank()
                || !blank(draft.craftEngineBlockId).isBlank();
        String materialName = material == null ? "" : material.name();
        return protectionMaterialName(materialName, material != null && material.isBlock(), material == null || material.isAir(), customBlock);
    }

    /**
     * The vanilla name wins only for a non-air block with a non-blank name. For example, ("STONE",
     * true, false, false) returns STONE, a non-block item with a custom block id returns
     * NOTE_BLOCK, and a null type arrives as "" with air true and returns BEACON unless a custom
     * block id is set.
     */
    static String protectionMaterialName(String materialName, boolean block, boolean air, boolean customBlock) {
        if (block && !air && materialName != null && !materialName.isBlank()) {
            return materialName;
        }
        return customBlock ? "NOTE_BLOCK" : "BEACON";
    }

    /**
     * Values within 1e-6 of a whole number print as integers (2.0000004 gives "2"). Others use
     * four decimals under Locale.ROOT so the separator is always a dot, then lose trailing zeros
     * and a dangling dot: 1.5 gives "1.5000" then "1.5", and 1.00004 gives "1.0000" then "1." then
     * "1".
     */
    private String decimal(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.000001D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * A null or empty list gives [], and a null element is written as "". For example, [a, b"c]
     * becomes ["a", "b\"c"].
     */
    private String inlineStrings(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return "[" + values.stream().map(this::quoted).reduce((a, b) -> a + ", " + b).orElse("") + "]";
    }

    /**
     * Each row is rendered by inlineStrings, so [["A","B"],[]] becomes [["A", "B"], []].
     */
    private String inlineShape(List<List<String>> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return "[" + values.stream().map(this::inlineStrings).reduce((a, b) -> a + ", " + b).orElse("") + "]";
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslashes just added for quotes. For example, a\"b becomes a\\\"b inside the quotes.
     */
    private String quoted(String value) {
        String text = value == null ? "" : value;
        text = text.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + text + "\"";
    }

    /**
     * Booleans and numbers stay bare, and lists and maps recurse into flow form with map keys
     * written raw via toString. Anything else, including null, becomes a quoted string.
     */
    private String yamlValue(Object value) {
        if (value instanceof Boolean || value instanceof Number) {
            return value.toString();
        }
        if (value instanceof List<?> list) {
            return "[" + list.stream().map(this::yamlValue).reduce((a, b) -> a + ", " + b).orElse("") + "]";
        }
        if (value instanceof Map<?, ?> map) {
            return "{" + map.entrySet().stream().map(entry -> entry.getKey() + ": " + yamlValue(entry.getValue())).reduce((a, b) -> a + ", " + b).orElse("") + "}";
        }
        return quoted(value == null ? "" : value.toString());
    }

    private String blank(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whitespace-only text is also replaced by the fallback, so "  " yields the fallback rather
     * than spaces.
     */
    private String blank(String value, String fallback) {
        String text = blank(value);
        return text.isBlank() ? fallback : text;
    }
}
