/*
 * Converts internal plugin objects into the public API snapshot records: flag check results,
 * regions, chunks, locations, protection block types and backups. Each converter returns null for
 * null input. Converters call one another: toCheckResult maps every matched and blocking region
 * through toSnapshot, and toSnapshot builds its chunk set with toChunkSnapshot and its home
 * location with a toLocationSnapshot overload. The class holds no state, so calls can come in any
 * order.
 */
package org.bralevan.axoprotectionblock.api.impl;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bralevan.axoprotectionblock.api.ProtectionBackupSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionBlockTypeSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionCheckResult;
import org.bralevan.axoprotectionblock.api.ProtectionChunkSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionLocationSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bralevan.axoprotectionblock.backup.ProtectionBackup;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupMetadata;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bukkit.Location;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class SnapshotMapper {

    private SnapshotMapper() {
    }

    /**
     * Both region lists are mapped in order through toSnapshot into unmodifiable lists from
     * Stream.toList. matchedRegions() and blockingRegions() must not return null, or the stream
     * call throws NullPointerException.
     */
    public static ProtectionCheckResult toCheckResult(FlagCheckResult result) {
        if (result == null) {
            return null;
        }
        return new ProtectionCheckResult(
                result.allowed(),
                result.flag(),
                result.messageKey(),
                result.reason(),
                result.matchedRegions().stream().map(SnapshotMapper::toSnapshot).toList(),
                result.blockingRegions().stream().map(SnapshotMapper::toSnapshot).toList()
        );
    }

    /**
     * Copies only the chunk's x and z coordinates.
     */
    public static ProtectionChunkSnapshot toChunkSnapshot(ProtectionChunk chunk) {
        if (chunk == null) {
            return null;
        }
        return new ProtectionChunkSnapshot(chunk.x(), chunk.z());
    }

    /**
     * Copies the world and the position and rotation values one to one, with no null handling on
     * the fields.
     */
    public static ProtectionLocationSnapshot toLocationSnapshot(RegionLocation loc) {
        if (loc == null) {
            return null;
        }
        return new ProtectionLocationSnapshot(
                loc.getWorld(),
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                loc.getYaw(),
                loc.getPitch()
        );
    }

    /**
     * A Bukkit Location can carry no world, and that case is stored as an empty world name. So a
     * non-null Location always yields a non-null world string.
     */
    public static ProtectionLocationSnapshot toLocationSnapshot(Location loc) {
        if (loc == null) {
            return null;
        }
        return new ProtectionLocationSnapshot(
                loc.getWorld() != null ? loc.getWorld().getName() : "",
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                loc.getYaw(),
                loc.getPitch()
        );
    }

    public static ProtectionRegionSnapshot toSnapshot(ProtectionRegion region) {
        if (region == null) {
            return null;
        }

        // The TreeSet orders chunks by ProtectionChunkSnapshot's natural ordering, so that type
        // must be Comparable. Chunks that compare equal collapse into one entry. A null chunk maps
        // to null, and adding it makes TreeSet throw NullPointerException.
        Set<ProtectionChunkSnapshot> chunks = new TreeSet<>();
        // A null claimed-chunk collection gives an empty set instead of failing.
        if (region.getClaimedChunks() != null) {
            region.getClaimedChunks().forEach(chunk -> chunks.add(toChunkSnapshot(chunk)));
        }

        // Four flag maps are handled the same way: a null map becomes an immutable empty Map.of(),
        // and any other map is copied into a new EnumMap. The EnumMap copy constructor throws
        // IllegalArgumentException when its source is neither an EnumMap nor non-empty. Member,
        // co-owner, banned-player, member-flag and upgrade collections are passed exactly as the
        // region returns them. The home location goes through the matching toLocationSnapshot
        // overload, so a null home stays null.
        return new ProtectionRegionSnapshot(
                region.getId(),
                region.getShortId(),
                region.getName(),
                region.getOwnerUuid(),
                region.getOwnerName(),
                region.getWorldName(),
                region.getProtectorX(),
                region.getProtectorY(),
                region.getProtectorZ(),
                region.getMinX(),
                region.getMinY(),
                region.getMinZ(),
                region.getMaxX(),
                region.getMaxY(),
                region.getMaxZ(),
                region.getRadius(),
                region.getXRadius(),
                region.getYRadius(),
                region.getZRadius(),
                region.getCreatedAt(),
                region.getLastActivity(),
                region.isActive(),
                region.isHidden(),
                region.isFlightEnabled(),
                region.isChunkClaim(),
                chunks,
                region.getCoOwners(),
                region.getMembers(),
                region.getBannedPlayers(),
                region.getFlags() == null ? Map.of() : new EnumMap<>(region.getFlags()),
                region.getConfiguredFlags() == null ? Map.of() : new EnumMap<>(region.getConfiguredFlags()),
                region.getPublicGuestFlags() == null ? Map.of() : new EnumMap<>(region.getPublicGuestFlags()),
                region.getMemberFlags(),
                region.getMemberFlightAllowed(),
                region.isPublicGuestFlightAllowed(),
                region.isDefaultMemberFlightAllowed(),
                region.getConfiguredDefaultMemberFlags() == null ? Map.of() : new EnumMap<>(region.getConfiguredDefaultMemberFlags()),
                region.getUnlockedFlagUpgrades(),
                region.getProtectionBlockTypeId(),
                region.getProtectionBlockMaterial(),
                region.getEnterMessage(),
                region.isEnterMessageEnabled(),
                region.getLeaveMessage(),
                region.isLeaveMessageEnabled(),
                toLocationSnapshot(region.getHomeLocation()),
                region.isRefunded(),
                region.volume()
        );
    }

    /**
     * Each nested config section (worlds, player, shop, refund, behaviour and the three
     * item-plugin sections) may be null and then falls back to a default. A missing worlds section
     * gives list type "blacklist" with an empty list. A missing player section gives an empty
     * permission. A missing shop gives shop disabled at price 0.0. For example, a shop with price
     * 50.0 and a null refund yields shop enabled, price 50.0, refund disabled and refund
     * percentage 0.0. The hasItem and hasBlock flags are false whenever their section is absent.
     */
    public static ProtectionBlockTypeSnapshot toBlockTypeSnapshot(ProtectionBlockType type) {
        if (type == null) {
            return null;
        }
        return new ProtectionBlockTypeSnapshot(
                type.id(),
                type.alias(),
                type.description(),
                type.type(),
                type.radius(),
                type.xRadius(),
                type.yRadius(),
                type.zRadius(),
                type.flags(),
                type.restrictObtaining(),
                type.preventBlockPlaceInRestrictedWorld(),
                type.allowPlacingInWild(),
                type.worlds() != null ? type.worlds().listType() : "blacklist",
                type.worlds() != null ? type.worlds().list() : List.of(),
                type.player() != null ? type.player().permission() : "",
                type.shop() != null && type.shop().enabled(),
                type.shop() != null ? type.shop().price() : 0.0,
                type.shop() != null && type.shop().refund() != null && type.shop().refund().enabled(),
                type.shop() != null && type.shop().refund() != null ? type.shop().refund().percentage() : 0.0,
                type.behaviour() != null && type.behaviour().noDrop(),
                type.craftEngine() != null && type.craftEngine().hasItem(),
                type.craftEngine() != null && type.craftEngine().hasBlock(),
                type.itemsAdder() != null && type.itemsAdder().hasItem(),
                type.itemsAdder() != null && type.itemsAdder().hasBlock(),
                type.nexo() != null && type.nexo().hasItem(),
                type.nexo() != null && type.nexo().hasBlock(),
                type.limit()
        );
    }

    /**
     * Copies the metadata fields one to one in constructor order. The bounding box is passed as
     * min corner then max corner.
     */
    public static ProtectionBackupSnapshot toBackupSnapshot(ProtectionBackupMetadata metadata) {
        if (metadata == null) {
            return null;
        }
        return new ProtectionBackupSnapshot(
                metadata.id(),
                metadata.regionId(),
                metadata.regionName(),
                metadata.ownerName(),
                metadata.worldName(),
                metadata.createdAt(),
                metadata.source(),
                metadata.blockCount(),
                metadata.volume(),
                metadata.minX(),
                metadata.minY(),
                metadata.minZ(),
                metadata.maxX(),
                metadata.maxY(),
                metadata.maxZ()
        );
    }

    /**
     * Delegates to the metadata overload, so a backup whose metadata() is null also maps to null.
     */
    public static ProtectionBackupSnapshot toBackupSnapshot(ProtectionBackup backup) {
        if (backup == null) {
            return null;
        }
        return toBackupSnapshot(backup.metadata());
    }
}
