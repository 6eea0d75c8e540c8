/*
 * Immutable copy of a protection region for API callers. It covers identity, owner, bounds, radii,
 * timestamps, state switches, claimed chunks, player roles, flags at region, public and member
 * level, messages and home. from reads the internal ProtectionRegion once. The compact constructor
 * then freezes every collection, including the per-member flag maps. contains answers point tests
 * from the copied fields alone, without going back to the live region.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;

public record ProtectionRegionSnapshot(
        UUID id,
        String shortId,
        String name,
        UUID ownerUuid,
        String ownerName,
        String worldName,
        int protectorX,
        int protectorY,
        int protectorZ,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        int radius,
        int xRadius,
        int yRadius,
        int zRadius,
        long createdAt,
        long lastActivity,
        boolean active,
        boolean hidden,
        boolean flightEnabled,
        boolean chunkClaim,
        Set<ProtectionChunkSnapshot> claimedChunks,
        Map<UUID, String> coOwners,
        Map<UUID, String> members,
        Map<UUID, String> bannedPlayers,
        Map<ProtectionFlag, Boolean> flags,
        Map<ProtectionFlag, Boolean> configuredFlags,
        Map<ProtectionFlag, Boolean> publicGuestFlags,
        Map<UUID, Map<ProtectionFlag, Boolean>> memberFlags,
        Map<UUID, Boolean> memberFlightAllowed,
        boolean publicGuestFlightAllowed,
        boolean defaultMemberFlightAllowed,
        Map<ProtectionFlag, Boolean> configuredDefaultMemberFlags,
        Set<ProtectionFlag> unlockedFlagUpgrades,
        String protectionBlockTypeId,
        Material protectionBlockMaterial,
        String enterMessage,
        boolean enterMessageEnabled,
        String leaveMessage,
        boolean leaveMessageEnabled,
        ProtectionLocationSnapshot homeLocation,
        boolean refunded,
        long volume
) {
    // Each collection is replaced by an immutable copy, and null becomes empty. Set.copyOf does
    // not keep iteration order, so claimedChunks is not sorted even though from builds it sorted;
    // callers needing order must sort it themselves.
    public ProtectionRegionSnapshot {
        claimedChunks = claimedChunks == null ? Set.of() : Set.copyOf(claimedChunks);
        coOwners = coOwners == null ? Map.of() : Map.copyOf(coOwners);
        members = members == null ? Map.of() : Map.copyOf(members);
        bannedPlayers = bannedPlayers == null ? Map.of() : Map.copyOf(bannedPlayers);
        flags = flags == null ? Map.of() : Map.copyOf(flags);
        configuredFlags = configuredFlags == null ? Map.of() : Map.copyOf(configuredFlags);
        publicGuestFlags = publicGuestFlags == null ? Map.of() : Map.copyOf(publicGuestFlags);
        // The nested flag maps need their own helper, because Map.copyOf on the outer map alone
        // would leave each member's inner map mutable.
        memberFlags = immutableNestedFlagMap(memberFlags);
        memberFlightAllowed = memberFlightAllowed == null ? Map.of() : Map.copyOf(memberFlightAllowed);
        unlockedFlagUpgrades = unlockedFlagUpgrades == null ? Set.of() : Set.copyOf(unlockedFlagUpgrades);
        configuredDefaultMemberFlags = configuredDefaultMemberFlags == null ? Map.of() : Map.copyOf(configuredDefaultMemberFlags);
    }

    // Claimed chunks go through a TreeSet, which drops any duplicate coordinates. The region-level
    // flag maps are copied into EnumMaps before the constructor freezes them.
    public static ProtectionRegionSnapshot from(ProtectionRegion region) {
        Set<ProtectionChunkSnapshot> chunks = new TreeSet<>();
        region.getClaimedChunks().forEach(chunk -> chunks.add(ProtectionChunkSnapshot.from(chunk)));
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
                new EnumMap<>(region.getFlags()),
                new EnumMap<>(region.getConfiguredFlags()),
                new EnumMap<>(region.getPublicGuestFlags()),
                region.getMemberFlags(),
                region.getMemberFlightAllowed(),
                region.isPublicGuestFlightAllowed(),
                region.isDefaultMemberFlightAllowed(),
                new EnumMap<>(region.getConfiguredDefaultMemberFlags()),
                region.getUnlockedFlagUpgrades(),
                region.getProtectionBlockTypeId(),
                region.getProtectionBlockMaterial(),
                region.getEnterMessage(),
                region.isEnterMessageEnabled(),
                region.getLeaveMessage(),
                region.isLeaveMessageEnabled(),
                ProtectionLocationSnapshot.from(region.getHomeLocation()),
                region.isRefunded(),
                region.volume()
        );
    }

    // The world name must match exactly, and y must lie within minY..maxY inclusive, in both claim
    // modes. A chunk-claim region then checks only whether the point's chunk is claimed. For
    // example, x -17 and z 5 map to chunk (-2, 0). Otherwise the point must fall inside the
    // inclusive x/z box, so with minX 0 and maxX 10, x 10 is inside and x 11 is not.
    public boolean contains(String worldName, int x, int y, int z) {
        if (!this.worldName.equals(worldName) || y < minY || y > maxY) {
            return false;
        }
        if (chunkClaim) {
            int chunkX = Math.floorDiv(x, 16);
            int chunkZ = Math.floorDiv(z, 16);
            return claimedChunks.contains(new ProtectionChunkSnapshot(chunkX, chunkZ));
        }
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    // The owner always comes first. The co-owners follow in the unspecified order of the immutable
    // coOwners map.
    public List<UUID> managerIds() {
        return Stream.concat(Stream.of(ownerUuid), coOwners.keySet().stream()).toList();
    }

    // A null or empty source gives Map.of(). A null inner map becomes an empty map. Each inner map
    // is frozen with Map.copyOf before the outer map is frozen, so neither level can be changed. A
    // null member key would make the final Map.copyOf throw.
    private static Map<UUID, Map<ProtectionFlag, Boolean>> immutableNestedFlagMap(Map<UUID, Map<ProtectionFlag, Boolean>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
        source.forEach((uuid, flags) -> copy.put(uuid, flags == null ? Map.of() : Map.copyOf(flags)));
        return Map.copyOf(copy);
    }
}
