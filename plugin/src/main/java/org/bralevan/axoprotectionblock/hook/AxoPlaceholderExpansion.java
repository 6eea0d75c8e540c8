/*
 * Answers PlaceholderAPI requests under the "axoprotectionblock" identifier with a player's region
 * and chunk counts and limits, per-block-type limits, and details of the region and subzone the
 * player stands in. onPlaceholderRequest normalizes the key and handles "prefix" itself. It then
 * tries the location-independent player placeholders, which fall back to per-block-type prefixed
 * keys. A null from that chain means no match, so the region at the player's location is looked up
 * next. Limits of -1 mean unlimited. Remaining counts are clamped at 0.
 */
package org.bralevan.axoprotectionblock.hook;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class AxoPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Every value is read live through the plugin's managers on each request; nothing is cached
     * here.
     */
    private final AxoProtectionBlock plugin;

    public AxoPlaceholderExpansion(AxoProtectionBlock plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "axoprotectionblock";
    }

    @Override
    public String getAuthor() {
        // Multiple authors from the plugin description are joined as "A, B".
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps PlaceholderAPI from unregistering this expansion when PlaceholderAPI
     * reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (params == null) {
            return "";
        }
        // Trimming and lowercasing make keys such as " Region_Name " match the lowercase cases
        // below.
        String normalized = params.trim().toLowerCase();
        // The prefix is the only key that works without a player, using the non-player message
        // lookup in that case.
        if (normalized.equals("prefix")) {
            return player == null
                ? plugin.messagesManager().rawString("prefix")
                : plugin.messagesManager().rawString(player, "prefix");
        }
        if (player == null) {
            return "";
        }

        // Player-wide keys are checked before any region lookup because they do not depend on
        // location. A non-null result is final, while null means the key was not recognized there.
        String playerPlaceholder = resolvePlayerPlaceholder(player, normalized);
        if (playerPlaceholder != null) {
            return playerPlaceholder;
        }

        // Any key that reaches this point triggers a region lookup at the player's current
        // location, including keys that match nothing.
        ProtectionRegion region = plugin.regionManager().getRegionAt(player.getLocation()).orElse(null);
        if (normalized.equals("in_region")) {
            return Boolean.toString(region != null);
        }
        // Outside a region, only the two "none" keys give a value, the literal "Ninguna"; every
        // other key becomes an empty string.
        if (region == null) {
            return switch (normalized) {
                case "region_none", "region_or_none" -> "Ninguna";
                default -> "";
            };
        }

        return switch (normalized) {
            case "region_name", "region" -> region.getName();
            case "region_id", "id" -> region.getId().toString();
            case "region_short_id", "short_id" -> region.getShortId();
            case "region_owner", "owner" -> region.getOwnerName();
            case "region_radius", "radius" -> Integer.toString(region.getRadius());
            case "region_x_radius", "x_radius" -> Integer.toString(region.getXRadius());
            case "region_y_radius", "y_radius" -> Integer.toString(region.getYRadius());
            case "region_z_radius", "z_radius" -> Integer.toString(region.getZRadius());
            case "region_world", "world" -> region.getWorldName();
            // Counts every subzone of the region, whether or not subzones are enabled in the
            // config.
            case "subzone_count" -> Integer.toString(region.getSubzones().zones().size());
            case "subzone_name" -> {
                Location l = player.getLocation();
                // A missing "subzones.enabled" setting counts as true. When it is false, no
                // subzone lookup is made and the result is an empty string. The lookup uses the
                // player's block coordinates.
                Subzone z = plugin.configManager().config().getBoolean("subzones.enabled", true)
                    ? region.getSubzones().at(l.getBlockX(), l.getBlockY(), l.getBlockZ())
                    : null;
                yield z == null ? "" : z.name();
            }
            case "subzone_id" -> {
                Location l = player.getLocation();
                Subzone z = plugin.configManager().config().getBoolean("subzones.enabled", true)
                    ? region.getSubzones().at(l.getBlockX(), l.getBlockY(), l.getBlockZ())
                    : null;
                yield z == null ? "" : z.id().toString();
            }
            // Inside a region, the "none" keys fall back to the region name, so "region_or_none"
            // gives either the name or "Ninguna".
            case "region_none", "region_or_none" -> region.getName();
            default -> "";
        };
    }

    /**
     * Returns null when neither this switch nor the block-specific prefixes recognize the key,
     * which lets the caller go on to region placeholders.
     */
    private String resolvePlayerPlaceholder(Player player, String normalized) {
        return switch (normalized) {
            case "regions", "regions_count", "regions_amount", "count", "amount", "placed" ->
                Integer.toString(plugin.regionManager().countOwnedRegions(player.getUniqueId()));
            case "regions_limit", "regions_max", "limit", "max" ->
                Integer.toString(plugin.regionLimitManager().getPlayerRegionLimit(player));
            case "regions_limit_formatted", "regions_max_formatted", "limit_formatted", "max_formatted" -> {
                int limit = plugin.regionLimitManager().getPlayerRegionLimit(player);
                // The formatted variants replace the -1 "unlimited" value with the player's
                // "region-limit-unlimited" message; any other limit is printed as a number.
                yield limit == -1
                    ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                    : Integer.toString(limit);
            }
            case "regions_remaining", "regions_available", "remaining", "available" -> {
                int limit = plugin.regionLimitManager().getPlayerRegionLimit(player);
                // Unlimited stays "-1". Otherwise, for example, a limit of 5 with 2 owned gives
                // "3", and a limit of 5 with 7 owned gives max(0, -2) = "0".
                yield limit == -1
                    ? "-1"
                    : Integer.toString(Math.max(0, limit - plugin.regionManager().countOwnedRegions(player.getUniqueId())));
            }
            case "regions_remaining_formatted", "regions_available_formatted", "remaining_formatted", "available_formatted" -> {
                int limit = plugin.regionLimitManager().getPlayerRegionLimit(player);
                yield limit == -1
                    ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                    : Integer.toString(Math.max(0, limit - plugin.regionManager().countOwnedRegions(player.getUniqueId())));
            }
            case "can_create", "can_create_region", "can_place", "can_claim" ->
                Boolean.toString(plugin.regionLimitManager().canCreateMoreRegions(player));
            case "has_reached_limit", "is_limit_reached" ->
                Boolean.toString(!plugin.regionLimitManager().canCreateMoreRegions(player));
            // Chunk claims are optional, so every chunk key checks for a null manager. With no
            // manager, a count gives "0" and a limit gives "-1".
            case "chunks_amount", "chunks_count", "chunks_claimed", "chunks_total" ->
                plugin.chunkClaimManager() == null ? "0" : Integer.toString(plugin.chunkClaimManager().totalClaimedChunks(player.getUniqueId()));
            case "chunks_limit", "chunks_max" ->
                plugin.chunkClaimManager() == null ? "-1" : Integer.toString(plugin.chunkClaimManager().playerChunkLimit(player));
            case "chunks_limit_formatted", "chunks_max_formatted" -> {
                if (plugin.chunkClaimManager() == null) {
                    yield plugin.messagesManager().plain(player, "region-limit-unlimited");
                }
                int limit = plugin.chunkClaimManager().playerChunkLimit(player);
                yield limit == -1
                    ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                    : Integer.toString(limit);
            }
            case "chunks_remaining", "chunks_available" -> {
                if (plugin.chunkClaimManager() == null) {
                    yield "-1";
                }
                int limit = plugin.chunkClaimManager().playerChunkLimit(player);
                yield limit == -1
                    ? "-1"
                    : Integer.toString(Math.max(0, limit - plugin.chunkClaimManager().totalClaimedChunks(player.getUniqueId())));
            }
            case "chunks_remaining_formatted", "chunks_available_formatted" -> {
                if (plugin.chunkClaimManager() == null) {
                    yield plugin.messagesManager().plain(player, "region-limit-unlimited");
                }
                int limit = plugin.chunkClaimManager().playerChunkLimit(player);
                yield limit == -1
                    ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                    : Integer.toString(Math.max(0, limit - plugin.chunkClaimManager().totalClaimedChunks(player.getUniqueId())));
            }
            // True when the limit is -1 or the claimed total is still below the limit. With no
            // chunk manager it is "false".
            case "chunks_can_claim" -> {
                if (plugin.chunkClaimManager() == null) {
                    yield "false";
                }
                int limit = plugin.chunkClaimManager().playerChunkLimit(player);
                yield Boolean.toString(limit == -1 || plugin.chunkClaimManager().totalClaimedChunks(player.getUniqueId()) < limit);
            }
            // Keys that match none of the exact names, such as "amount_stone", go on to the prefix
            // parser.
            default -> resolveBlockSpecificPlaceholder(player, normalized);
        };
    }

    /**
     * Parses "<prefix><type>" keys. The text after the prefix is passed to findType, and an
     * unknown type gives null, just as a key with no known prefix does.
     */
    private String resolveBlockSpecificPlaceholder(Player player, String normalized) {
        String rest;
        // 7 is the length of "amount_". The "count_" and "placed_" prefixes below are aliases that
        // give the same per-type owned count.
        if (normalized.startsWith("amount_")) {
            rest = normalized.substring(7);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null ? null : Integer.toString(plugin.regionManager().countOwnedRegions(player.getUniqueId(), type));
        }

        if (normalized.startsWith("count_")) {
            rest = normalized.substring(6);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null ? null : Integer.toString(plugin.regionManager().countOwnedRegions(player.getUniqueId(), type));
        }

        if (normalized.startsWith("placed_")) {
            rest = normalized.substring(7);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null ? null : Integer.toString(plugin.regionManager().countOwnedRegions(player.getUniqueId(), type));
        }

        // This must be checked before "limit_", because "limit_formatted_stone" also starts with
        // "limit_" and would otherwise look up the type "formatted_stone". The same ordering
        // applies to "max_formatted_" before "max_".
        if (normalized.startsWith("limit_formatted_")) {
            rest = normalized.substring(16);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            if (type == null) {
                return null;
            }
            // Per-type limits come from getPlayerBlockLimit, with -1 meaning unlimited.
            int limit = plugin.regionLimitManager().getPlayerBlockLimit(player, type);
            return limit == -1
                ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                : Integer.toString(limit);
        }

        if (normalized.startsWith("limit_")) {
            // 6 is the length of "limit_". The raw -1 is returned as is for unlimited.
            rest = normalized.substring(6);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null ? null : Integer.toString(plugin.regionLimitManager().getPlayerBlockLimit(player, type));
        }

        if (normalized.startsWith("max_formatted_")) {
            rest = normalized.substring(14);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            if (type == null) {
                return null;
            }
            int limit = plugin.regionLimitManager().getPlayerBlockLimit(player, type);
            return limit == -1
                ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                : Integer.toString(limit);
        }

        if (normalized.startsWith("max_")) {
            // 4 is the length of "max_"; "max_" is an alias of "limit_".
            rest = normalized.substring(4);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null ? null : Integer.toString(plugin.regionLimitManager().getPlayerBlockLimit(player, type));
        }

        // Both prefixes are 20 characters long
        if (normalized.startsWith("remaining_formatted_") || normalized.startsWith("available_formatted_")) {
            // For example, "available_formatted_stone" becomes substring(20) = "stone". This check
            // precedes the shorter "remaining_" and "available_" prefixes, which would otherwise
            // take these keys.
            rest = normalized.substring(20);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            if (type == null) {
                return null;
            }
            int limit = plugin.regionLimitManager().getPlayerBlockLimit(player, type);
            return limit == -1
                ? plugin.messagesManager().plain(player, "region-limit-unlimited")
                : Integer.toString(Math.max(0, limit - plugin.regionManager().countOwnedRegions(player.getUniqueId(), type)));
        }

        // Both prefixes are 10 characters long
        if (normalized.startsWith("remaining_") || normalized.startsWith("available_")) {
            rest = normalized.substring(10);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            if (type == null) {
                return null;
            }
            int limit = plugin.regionLimitManager().getPlayerBlockLimit(player, type);
            // The unformatted variant keeps "-1" for unlimited; finite limits minus the owned
            // count of that type are clamped at 0.
            return limit == -1
                ? "-1"
                : Integer.toString(Math.max(0, limit - plugin.regionManager().countOwnedRegions(player.getUniqueId(), type)));
        }

        if (normalized.startsWith("can_create_") || normalized.startsWith("can_place_")) {
            // "can_create_" is 11 characters and "can_place_" is 10, so the prefix that matched
            // decides the cut.
            rest = normalized.startsWith("can_create_") ? normalized.substring(11) : normalized.substring(10);
            ProtectionBlockType type = plugin.protectionBlockManager().findType(rest).orElse(null);
            return type == null
                ? null
                : Boolean.toString(plugin.regionLimitManager().canCreateMoreRegions(player, type));
        }

        // Reaching here means no prefix matched, and the caller then treats the key as a region
        // placeholder.
        return null;
    }
}
