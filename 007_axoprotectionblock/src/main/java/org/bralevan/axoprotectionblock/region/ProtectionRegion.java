/*
 * Models one protected area anchored on a protector block: its world, an inclusive block box or,
 * whenever the chunk set is non-empty, a set of claimed 16x16 chunk columns, together with owner,
 * co-owners, members, bans, region flags and per-player permission overrides. The geometry queries
 * contains, intersects and volume switch to the chunk set as soon as it has entries, while the Y
 * range always comes from the box. Per-member, public-guest and member-wide permissions share the
 * guestFlags and guestFlightAllowed maps and are told apart by the two reserved UUID keys. Each
 * collection is guarded by its own monitor and handed out only as a copy, scalar fields are
 * volatile, and most mutators call touchActivity so that lastActivity follows the latest change.
 */
package org.bralevan.axoprotectionblock.region;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Region protegida alrededor de un bloque protector.
 *
 * Internamente tambien puede quedar representada por chunks 16x16 de largo y ancho.
 */
public final class ProtectionRegion {
    /**
     * Fallback texts that normalizeMessage stores when a null or blank enter or leave message is
     * given; they are kept verbatim, with the %prefix% and %owner% tokens left in place.
     */
    public static final String DEFAULT_ENTER_MESSAGE = "%prefix%&aEntrando a la protección de &f%owner%&a.";
    public static final String DEFAULT_LEAVE_MESSAGE = "%prefix%&eSaliendo de la protección de &f%owner%&e.";

    /**
     * Reserved keys in guestFlags and guestFlightAllowed: PUBLIC_GUEST_ID holds the values read by
     * the public-guest getters and setters, and DEFAULT_MEMBER_ID holds the member-wide values
     * that memberFlagValue and memberFlightValue fall back on when a member has no entry of their
     * own.
     */
    public static final UUID PUBLIC_GUEST_ID = new UUID(0L, 0L);
    public static final UUID DEFAULT_MEMBER_ID = new UUID(0L, 1L);

    private final UUID id;
    /**
     * Replaced only by transferOwnership; isOwner calls equals on it, so it must not be null.
     */
    private volatile UUID ownerUuid;
    private volatile String ownerName;

    private final String worldName;

    /**
     * Protector block position; moveProtectorBlock changes it without touching the bounds, and
     * resizeInternal recentres the box on whatever position is stored here.
     */
    private volatile int protectorX;
    private volatile int protectorY;
    private volatile int protectorZ;

    /**
     * Inclusive bounds, kept ordered with min <= max by the constructor. When chunks are claimed,
     * X and Z hold the bounding box of those chunks.
     */
    private volatile int minX;
    private volatile int minY;
    private volatile int minZ;
    private volatile int maxX;
    private volatile int maxY;
    private volatile int maxZ;

    /**
     * radius is always max(xRadius, zRadius). A yRadius of -1 means the box spans the whole world
     * height instead of protectorY plus or minus a value.
     */
    private volatile int radius;
    private volatile int xRadius;
    private volatile int yRadius;
    private volatile int zRadius;

    private final long createdAt;
    /**
     * Kept at or above createdAt by the constructor and setLastActivity; touchActivity overwrites
     * it with the current epoch milliseconds without that clamp.
     */
    private volatile long lastActivity;
    private volatile boolean active;
    private volatile boolean hidden;
    private volatile boolean flightEnabled;

    /**
     * Each role map links a UUID to a display name and keeps insertion order. A player is meant to
     * hold one role at a time: adding a role removes the conflicting ones.
     */
    private final Map<UUID, String> coOwners;
    private final Map<UUID, String> members;
    private final Map<UUID, String> guests;
    /**
     * Per-UUID permission overrides for members, plus the public-guest and member-wide entries
     * under the reserved keys. guestFlightAllowed follows the same keying.
     */
    private final Map<UUID, EnumMap<ProtectionFlag, Boolean>> guestFlags;
    private final Map<UUID, Boolean> guestFlightAllowed;
    private final Map<UUID, String> bannedPlayers;
    /**
     * flags holds a value for every ProtectionFlag, while configuredFlags records which of them
     * were set explicitly. This lets flagValue tell a chosen value apart from a default one.
     */
    private final EnumMap<ProtectionFlag, Boolean> flags;
    private final Set<ProtectionFlag> configuredFlags;
    private final Set<ProtectionFlag> unlockedFlagUpgrades;

    private volatile String name;
    private volatile RegionLocation homeLocation;
    private volatile Material protectionBlockMaterial;
    private volatile String protectionBlockTypeId;
    private volatile String enterMessage;
    private volatile String leaveMessage;
    private volatile boolean enterMessageEnabled;
    private volatile boolean leaveMessageEnabled;
    private volatile boolean refunded;
    /**
     * Sorted set of claimed chunk columns. An empty set means the region is a plain box.
     */
    private final Set<ProtectionChunk> claimedChunks = new TreeSet<>();

    public ProtectionRegion(
            UUID id,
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
            long createdAt,
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Single-radius form: the radius is used for X and Z, yRadius is -1 (full height),
        // lastActivity equals createdAt, the region is active, and there are no co-owners or bans.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                radius, -1, radius, createdAt, createdAt, true, false, false,
                Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            int xRadius,
            int yRadius,
            int zRadius,
            long createdAt,
            long lastActivity,
            boolean active,
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Keeps explicit radii and the given activity state; hidden and flight are off, and there
        // are no co-owners or bans.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                xRadius, yRadius, zRadius, createdAt, lastActivity, active, false, false,
                Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            int xRadius,
            int yRadius,
            int zRadius,
            long createdAt,
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Explicit radii with lastActivity equal to createdAt, the region active, and hidden and
        // flight off.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                xRadius, yRadius, zRadius, createdAt, createdAt, true, false, false,
                Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            long createdAt,
            long lastActivity,
            boolean active,
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Single-radius form with stored activity state; Y becomes full height through the -1
        // yRadius.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                radius, -1, radius, createdAt, lastActivity, active, false, false,
                Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            long createdAt,
            long lastActivity,
            boolean active,
            boolean hidden,
            boolean flightEnabled,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            Map<UUID, String> bannedPlayers,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Single-radius form that also restores hidden, flight, co-owners and bans; Y is still
        // forced to full height.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                radius, -1, radius, createdAt, lastActivity, active, hidden, flightEnabled,
                coOwners, members, bannedPlayers, flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId,
                enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            int xRadius,
            int yRadius,
            int zRadius,
            long createdAt,
            long lastActivity,
            boolean active,
            boolean hidden,
            boolean flightEnabled,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            Map<UUID, String> bannedPlayers,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Delegates with empty guest, guest-flag and flight maps, so this form carries no
        // per-player permission overrides.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members,
                Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), bannedPlayers, flags, name,
                homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    public ProtectionRegion(
            UUID id,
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
            int xRadius,
            int yRadius,
            int zRadius,
            long createdAt,
            long lastActivity,
            boolean active,
            boolean hidden,
            boolean flightEnabled,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            Map<UUID, String> guests,
            Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
            Map<UUID, Boolean> guestFlightAllowed,
            Map<UUID, String> bannedPlayers,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        // Delegates with an empty unlocked-upgrade set.
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ,
                xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members,
                guests, guestFlags, guestFlightAllowed, bannedPlayers, Collections.emptySet(), flags, name, homeLocation,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Full constructor that every other constructor reaches. The coOwners, members and
     * bannedPlayers maps are copied through the LinkedHashMap copy constructor, so they must be
     * non-null; flags, guestFlags, guestFlightAllowed and unlockedFlagUpgrades may be null and are
     * then treated as empty.
     */
    public ProtectionRegion(
            UUID id,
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
            int xRadius,
            int yRadius,
            int zRadius,
            long createdAt,
            long lastActivity,
            boolean active,
            boolean hidden,
            boolean flightEnabled,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            Map<UUID, String> guests,
            Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
            Map<UUID, Boolean> guestFlightAllowed,
            Map<UUID, String> bannedPlayers,
            Set<ProtectionFlag> unlockedFlagUpgrades,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;

        this.worldName = worldName;

        this.protectorX = protectorX;
        this.protectorY = protectorY;
        this.protectorZ = protectorZ;

        // Each pair is reordered so inverted input still gives a valid box; for example minX 10
        // with maxX 4 is stored as 4..10.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);

        // Clamps negative X and Z radii to 0, turns any negative yRadius into -1, and derives
        // radius.
        setRadii(xRadius, yRadius, zRadius);

        this.createdAt = createdAt;
        // A lastActivity older than createdAt is raised to createdAt.
        this.lastActivity = Math.max(createdAt, lastActivity);
        this.active = active;
        this.hidden = hidden;
        this.flightEnabled = flightEnabled;

        this.coOwners = new LinkedHashMap<>(coOwners);
        this.members = new LinkedHashMap<>(members);
        this.guests = new LinkedHashMap<>();
        // Drops null keys, null values, flags that are not allowed for the key's kind of entry,
        // and entries that end up empty.
        this.guestFlags = normalizePermissionFlags(guestFlags);
        this.guestFlightAllowed = normalizePermissionFlight(guestFlightAllowed);
        this.bannedPlayers = new LinkedHashMap<>(bannedPlayers);

        // A null flags map behaves like an empty one, so every flag takes its defaultAllowed value
        // and none is marked as configured.
        Map<ProtectionFlag, Boolean> sourceFlags = flags == null ? Map.of() : flags;
        this.flags = new EnumMap<>(ProtectionFlag.class);
        this.configuredFlags = EnumSet.noneOf(ProtectionFlag.class);

        // Fills every enum constant, so later lookups in flags always find a value; a source
        // holding only one flag still yields a full map.
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            this.flags.put(flag, sourceFlags.getOrDefault(flag, flag.defaultAllowed()));
        }
        // Any key present in the source counts as configured, even one whose value matches the
        // default. Passing a complete map therefore marks every flag as configured.
        for (ProtectionFlag flag : sourceFlags.keySet()) {
            if (flag != null) {
                configuredFlags.add(flag);
            }
        }
        this.unlockedFlagUpgrades = normalizeUnlockedFlagUpgrades(unlockedFlagUpgrades);

        // Has to run after ownerName is assigned, because normalizeName builds the default name
        // from ownerName.
        this.name = normalizeName(name);
        this.homeLocation = homeLocation;
        // A null or non-block material falls back to BEACON.
        this.protectionBlockMaterial = protectionBlockMaterial == null || !protectionBlockMaterial.isBlock()
                ? Material.BEACON
                : protectionBlockMaterial;
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(protectionBlockTypeId);
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
        // Both messages start enabled; loadMessageSettings can override this later without
        // touching lastActivity.
        this.enterMessageEnabled = true;
        this.leaveMessageEnabled = true;
    }

    /**
     * Uses the same radius for X and Z and -1 for Y, so the region spans the full world height.
     */
    public static ProtectionRegion create(Player owner, Block protectorBlock, int radius, Map<ProtectionFlag, Boolean> defaultFlags) {
        return create(owner, protectorBlock, radius, -1, radius, defaultFlags);
    }

    public static ProtectionRegion create(Player owner, Block protectorBlock, int xRadius, int yRadius, int zRadius, Map<ProtectionFlag, Boolean> defaultFlags) {
        World world = protectorBlock.getWorld();
        int blockX = protectorBlock.getX();
        int blockY = protectorBlock.getY();
        int blockZ = protectorBlock.getZ();
        int minHeight = world.getMinHeight();
        // The last usable block layer is one below getMaxHeight, and maxY is inclusive.
        int maxHeight = world.getMaxHeight() - 1;
        int effectiveXRadius = Math.max(0, xRadius);
        int effectiveYRadius = normalizeYRadius(yRadius);
        int effectiveZRadius = Math.max(0, zRadius);

        // Example: a block at (100, 64, 200) with X radius 5, Y radius -1 and Z radius 3 gives X
        // 95..105, Y from the world minimum to maxHeight-1, and Z 197..203.
        ProtectionRegion region = new ProtectionRegion(
                UUID.randomUUID(),
                owner.getUniqueId(),
                owner.getName(),
                world.getName(),
                blockX,
                blockY,
                blockZ,
                blockX - effectiveXRadius,
                effectiveYRadius < 0 ? minHeight : blockY - effectiveYRadius,
                blockZ - effectiveZRadius,
                blockX + effectiveXRadius,
                effectiveYRadius < 0 ? maxHeight : blockY + effectiveYRadius,
                blockZ + effectiveZRadius,
                effectiveXRadius,
                effectiveYRadius,
                effectiveZRadius,
                Instant.now().toEpochMilli(),
                Collections.emptyMap(),
                defaultFlags,
                null,
                null,
                protectorBlock.getType(),
                null,
                null,
                null
        );
        // The default flags stay stored as values, but none counts as configured, so flagValue
        // returns empty for each one until setFlag is called.
        region.clearConfiguredFlags();
        return region;
    }

    /**
     * Builds an independent region with the same id. Every collection comes through a getter that
     * returns a fresh copy, so later changes on either object do not reach the other.
     */
    public ProtectionRegion copy() {
        ProtectionRegion copy = new ProtectionRegion(
                id,
                ownerUuid,
                ownerName,
                worldName,
                protectorX,
                protectorY,
                protectorZ,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                xRadius,
                yRadius,
                zRadius,
                createdAt,
                lastActivity,
                active,
                hidden,
                flightEnabled,
                getCoOwners(),
                getMembers(),
                getGuests(),
                getGuestFlags(),
                getGuestFlightAllowed(),
                getBannedPlayers(),
                getUnlockedFlagUpgrades(),
                getFlags(),
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
        // Needed because getFlags returns every flag, which makes the constructor mark them all as
        // configured; this line restores the real configured set.
        copy.setConfiguredFlags(getConfiguredFlagSet());
        // Message toggles, the refund mark and claimed chunks are not constructor arguments, so
        // they are copied afterwards without touching activity.
        copy.loadMessageSettings(enterMessageEnabled, leaveMessageEnabled);
        copy.setRefunded(refunded);
        // A null world keeps the Y bounds just copied, while X, Z and the radii are recomputed
        // from the chunks.
        copy.loadClaimedChunks(getClaimedChunks(), null);
        return copy;
    }

    /**
     * World and Y range are checked first in both modes. While chunks are claimed, X and Z are
     * tested only against the chunk set, not against minX/maxX.
     */
    public boolean contains(String worldName, int x, int y, int z) {
        if (!this.worldName.equals(worldName) || y < minY || y > maxY) {
            return false;
        }
        if (isChunkClaim()) {
            // floorDiv rounds toward negative infinity, so x = -1 falls in chunk -1 and x = 16 in
            // chunk 1; plain division would put -1 in chunk 0.
            return hasClaimedChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
        return this.worldName.equals(worldName)
                && x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    /**
     * Same world and an overlapping Y range are required first. After that, a chunk claim on
     * either side decides the result through claimedChunksIntersect, and otherwise the two boxes
     * are compared on all three axes.
     */
    public boolean intersects(ProtectionRegion other) {
        if (!worldName.equals(other.worldName)) {
            return false;
        }
        if (minY > other.maxY || maxY < other.minY) {
            return false;
        }
        if (isChunkClaim()) {
            return claimedChunksIntersect(other);
        }
        if (other.isChunkClaim()) {
            // Reversing the call lets the chunk-based side drive the test against this box.
            return other.claimedChunksIntersect(this);
        }
        return minX <= other.maxX
                && maxX >= other.minX
                && minY <= other.maxY
                && maxY >= other.minY
                && minZ <= other.maxZ
                && maxZ >= other.minZ;
    }

    /**
     * Each claimed chunk is skipped when its block extent lies outside the other region's X/Z
     * bounds. A chunk that overlaps counts as a hit when the other region is a box, or when the
     * other region also claims that same chunk.
     */
    private boolean claimedChunksIntersect(ProtectionRegion other) {
        for (ProtectionChunk chunk : getClaimedChunks()) {
            if (chunk.maxBlockX() < other.minX
                    || chunk.minBlockX() > other.maxX
                    || chunk.maxBlockZ() < other.minZ
                    || chunk.minBlockZ() > other.maxZ) {
                continue;
            }
            if (!other.isChunkClaim() || other.hasClaimedChunk(chunk.x(), chunk.z())) {
                return true;
            }
        }
        return false;
    }

    public boolean isProtectorBlock(String worldName, int x, int y, int z) {
        return this.worldName.equals(worldName)
                && protectorX == x
                && protectorY == y
                && protectorZ == z;
    }

    public boolean isOwner(UUID uuid) {
        return ownerUuid.equals(uuid);
    }

    public boolean isCoOwner(UUID uuid) {
        synchronized (coOwners) {
            return coOwners.containsKey(uuid);
        }
    }

    public boolean isMember(UUID uuid) {
        synchronized (members) {
            return members.containsKey(uuid);
        }
    }

    public boolean isGuest(UUID uuid) {
        synchronized (guests) {
            return guests.containsKey(uuid);
        }
    }

    /**
     * Roles nest: a manager is the owner or a co-owner, and trusted adds members on top. Guests
     * and banned players are neither.
     */
    public boolean isManager(UUID uuid) {
        return isOwner(uuid) || isCoOwner(uuid);
    }

    public boolean isTrusted(UUID uuid) {
        return isManager(uuid) || isMember(uuid);
    }

    public boolean isBanned(UUID uuid) {
        synchronized (bannedPlayers) {
            return bannedPlayers.containsKey(uuid);
        }
    }

    /**
     * Refuses null and the owner, and returns false when the player is already a co-owner. On
     * success the player's member entry, guest entry, per-player permission overrides and any ban
     * are dropped.
     */
    public boolean addCoOwner(UUID uuid, String name) {
        if (uuid == null || isOwner(uuid)) {
            return false;
        }
        synchronized (coOwners) {
            if (coOwners.containsKey(uuid)) {
                return false;
            }
            coOwners.put(uuid, normalizePlayerName(name));
        }
        // These removals run after the coOwners lock is released, so no two role monitors are held
        // at once.
        removeMember(uuid);
        removeGuest(uuid);
        removeBan(uuid);
        touchActivity();
        return true;
    }

    public boolean removeCoOwner(UUID uuid) {
        synchronized (coOwners) {
            boolean removed = coOwners.remove(uuid) != null;
            if (removed) {
                touchActivity();
            }
            return removed;
        }
    }

    /**
     * Refuses null, the owner, co-owners and banned players; a duplicate returns false without
     * changing anything.
     */
    public boolean addMember(UUID uuid, String name) {
        if (uuid == null || isOwner(uuid) || isCoOwner(uuid) || isBanned(uuid)) {
            return false;
        }
        synchronized (members) {
            if (members.containsKey(uuid)) {
                return false;
            }
            members.put(uuid, normalizePlayerName(name));
        }
        removeGuest(uuid);
        touchActivity();
        return true;
    }

    /**
     * Always clears the player's per-player flag and flight overrides, even when the player was
     * not a member. Only an actual removal updates lastActivity.
     */
    public boolean removeMember(UUID uuid) {
        boolean removed;
        synchronized (members) {
            removed = members.remove(uuid) != null;
        }
        synchronized (guestFlags) {
            guestFlags.remove(uuid);
        }
        synchronized (guestFlightAllowed) {
            guestFlightAllowed.remove(uuid);
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    public boolean addGuest(UUID uuid, String name) {
        return false;
    }

    /**
     * Clears the same per-player override entries as removeMember; lastActivity changes only when
     * a guest entry was really removed.
     */
    public boolean removeGuest(UUID uuid) {
        boolean removed;
        synchronized (guests) {
            removed = guests.remove(uuid) != null;
        }
        synchronized (guestFlags) {
            guestFlags.remove(uuid);
        }
        synchronized (guestFlightAllowed) {
            guestFlightAllowed.remove(uuid);
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    /**
     * Only the owner and null are refused, so a co-owner or member can be banned and is then
     * stripped of every role and override.
     */
    public boolean addBan(UUID uuid, String name) {
        if (uuid == null || isOwner(uuid)) {
            return false;
        }
        synchronized (bannedPlayers) {
            if (bannedPlayers.containsKey(uuid)) {
                return false;
            }
            bannedPlayers.put(uuid, normalizePlayerName(name));
        }
        removeMember(uuid);
        removeCoOwner(uuid);
        removeGuest(uuid);
        touchActivity();
        return true;
    }

    public boolean removeBan(UUID uuid) {
        synchronized (bannedPlayers) {
            boolean removed = bannedPlayers.remove(uuid) != null;
            if (removed) {
                touchActivity();
            }
            return removed;
        }
    }

    /**
     * The constructor fills every flag, so the default here applies only if a key is missing from
     * the map.
     */
    public boolean isFlagAllowed(ProtectionFlag flag) {
        synchronized (flags) {
            return flags.getOrDefault(flag, flag.defaultAllowed());
        }
    }

    /**
     * Empty means the flag was never set explicitly. Locks are taken in the order flags then
     * configuredFlags, the same order used by setFlag and getConfiguredFlags.
     */
    public Optional<Boolean> flagValue(ProtectionFlag flag) {
        if (flag == null) {
            return Optional.empty();
        }
        synchronized (flags) {
            synchronized (configuredFlags) {
                if (!configuredFlags.contains(flag)) {
                    return Optional.empty();
                }
                return Optional.of(Boolean.TRUE.equals(flags.get(flag)));
            }
        }
    }

    /**
     * Storing the value also marks the flag as configured, so flagValue reports it from then on.
     */
    public void setFlag(ProtectionFlag flag, boolean value) {
        if (flag == null) {
            return;
        }
        synchronized (flags) {
            flags.put(flag, value);
            synchronized (configuredFlags) {
                configuredFlags.add(flag);
            }
            touchActivity();
        }
    }

    public boolean isFlagUpgradeUnlocked(ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        synchronized (unlockedFlagUpgrades) {
            return unlockedFlagUpgrades.contains(flag);
        }
    }

    /**
     * Returns true and updates lastActivity only the first time a flag is unlocked.
     */
    public boolean unlockFlagUpgrade(ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        synchronized (unlockedFlagUpgrades) {
            boolean added = unlockedFlagUpgrades.add(flag);
            if (added) {
                touchActivity();
            }
            return added;
        }
    }

    /**
     * Chooses among three sources. The public key accepts only public-guest flags and uses their
     * defaults. A member uses their own entry, then the member-wide entry, then true. Any other
     * UUID uses its own entry, or false when there is none.
     */
    public boolean isGuestFlagAllowed(UUID uuid, ProtectionFlag flag) {
        if (uuid == null || flag == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                return false;
            }
            return isPublicGuestFlagAllowed(flag);
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return false;
        }
        if (isMember(uuid)) {
            return memberFlagValue(uuid, flag).orElse(true);
        }
        synchronized (guestFlags) {
            // The fresh EnumMap serves only as an empty default for the lookup and is never
            // stored.
            return guestFlags.getOrDefault(uuid, new EnumMap<>(ProtectionFlag.class)).getOrDefault(flag, false);
        }
    }

    /**
     * Sends the public key to setPublicGuestFlag and members to setMemberFlag; any other UUID gets
     * an override stored under its own key.
     */
    public boolean setGuestFlag(UUID uuid, ProtectionFlag flag, boolean allowed) {
        if (uuid == null || flag == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                return false;
            }
            setPublicGuestFlag(flag, allowed);
            return true;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return false;
        }
        if (isMember(uuid)) {
            return setMemberFlag(uuid, flag, allowed);
        }
        synchronized (guestFlags) {
            guestFlags.computeIfAbsent(uuid, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, allowed);
        }
        touchActivity();
        return true;
    }

    /**
     * Members fall back to the member-wide value and then to true; other UUIDs are allowed only
     * when an explicit true is stored.
     */
    public boolean isGuestFlightAllowed(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            return isPublicGuestFlightAllowed();
        }
        if (isMember(uuid)) {
            return memberFlightValue(uuid).orElse(true);
        }
        synchronized (guestFlightAllowed) {
            return guestFlightAllowed.getOrDefault(uuid, false);
        }
    }

    public boolean setGuestFlightAllowed(UUID uuid, boolean allowed) {
        if (uuid == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            setPublicGuestFlightAllowed(allowed);
            return true;
        }
        if (isMember(uuid)) {
            return setMemberFlightAllowed(uuid, allowed);
        }
        synchronized (guestFlightAllowed) {
            // For non-members only true is stored, and false removes the entry, since a missing
            // entry already reads as false.
            if (allowed) {
                guestFlightAllowed.put(uuid, true);
            } else {
                guestFlightAllowed.remove(uuid);
            }
        }
        touchActivity();
        return true;
    }

    /**
     * When no value is stored, only ENTRY defaults to allowed (see defaultPublicGuestFlag).
     */
    public boolean isPublicGuestFlagAllowed(ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return false;
        }
        synchronized (guestFlags) {
            return guestFlags.getOrDefault(PUBLIC_GUEST_ID, new EnumMap<>(ProtectionFlag.class))
                    .getOrDefault(flag, defaultPublicGuestFlag(flag));
        }
    }

    /**
     * Unlike isPublicGuestFlagAllowed, this returns empty instead of a default when the flag has
     * no stored value.
     */
    public Optional<Boolean> publicGuestFlagValue(ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return Optional.empty();
        }
        synchronized (guestFlags) {
            EnumMap<ProtectionFlag, Boolean> publicFlags = guestFlags.get(PUBLIC_GUEST_ID);
            if (publicFlags == null || !publicFlags.containsKey(flag)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(publicFlags.get(flag)));
        }
    }

    public void setPublicGuestFlag(ProtectionFlag flag, boolean allowed) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return;
        }
        synchronized (guestFlags) {
            guestFlags.computeIfAbsent(PUBLIC_GUEST_ID, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, allowed);
        }
        touchActivity();
    }

    /**
     * Public guests may fly only after an explicit true is stored.
     */
    public boolean isPublicGuestFlightAllowed() {
        synchronized (guestFlightAllowed) {
            return guestFlightAllowed.getOrDefault(PUBLIC_GUEST_ID, false);
        }
    }

    public void setPublicGuestFlightAllowed(boolean allowed) {
        synchronized (guestFlightAllowed) {
            if (allowed) {
                guestFlightAllowed.put(PUBLIC_GUEST_ID, true);
            } else {
                guestFlightAllowed.remove(PUBLIC_GUEST_ID);
            }
        }
        touchActivity();
    }

    /**
     * A member's own entry wins; otherwise the member-wide entry is used, which may itself be
     * empty. The defaultMemberFlagValue call happens while the guestFlags monitor is held, which
     * works because Java monitors are reentrant.
     */
    public Optional<Boolean> memberFlagValue(UUID uuid, ProtectionFlag flag) {
        if (uuid == null || flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag) || !isMember(uuid)) {
            return Optional.empty();
        }
        synchronized (guestFlags) {
            EnumMap<ProtectionFlag, Boolean> flagsForMember = guestFlags.get(uuid);
            if (flagsForMember == null || !flagsForMember.containsKey(flag)) {
                return defaultMemberFlagValue(flag);
            }
            return Optional.of(Boolean.TRUE.equals(flagsForMember.get(flag)));
        }
    }

    public boolean setMemberFlag(UUID uuid, ProtectionFlag flag, boolean allowed) {
        if (uuid == null || flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag) || !isMember(uuid)) {
            return false;
        }
        synchronized (guestFlags) {
            guestFlags.computeIfAbsent(uuid, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, allowed);
        }
        touchActivity();
        return true;
    }

    /**
     * With no member-wide entry, members are allowed by default.
     */
    public boolean isDefaultMemberFlagAllowed(ProtectionFlag flag) {
        return defaultMemberFlagValue(flag).orElse(true);
    }

    public Optional<Boolean> defaultMemberFlagValue(ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return Optional.empty();
        }
        synchronized (guestFlags) {
            EnumMap<ProtectionFlag, Boolean> defaultFlags = guestFlags.get(DEFAULT_MEMBER_ID);
            if (defaultFlags == null || !defaultFlags.containsKey(flag)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(defaultFlags.get(flag)));
        }
    }

    /**
     * Only denials are stored: allowing removes the flag, and removes the whole entry once it is
     * empty, because a missing value already reads as allowed.
     */
    public void setDefaultMemberFlag(ProtectionFlag flag, boolean allowed) {
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return;
        }
        synchronized (guestFlags) {
            if (allowed) {
                EnumMap<ProtectionFlag, Boolean> defaultFlags = guestFlags.get(DEFAULT_MEMBER_ID);
                if (defaultFlags != null) {
                    defaultFlags.remove(flag);
                    if (defaultFlags.isEmpty()) {
                        guestFlags.remove(DEFAULT_MEMBER_ID);
                    }
                }
            } else {
                guestFlags.computeIfAbsent(DEFAULT_MEMBER_ID, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, false);
            }
        }
        touchActivity();
    }

    /**
     * An explicit per-member value wins; otherwise this falls back to the member-wide value, still
     * under the same reentrant lock.
     */
    public Optional<Boolean> memberFlightValue(UUID uuid) {
        if (uuid == null || !isMember(uuid)) {
            return Optional.empty();
        }
        synchronized (guestFlightAllowed) {
            if (guestFlightAllowed.containsKey(uuid)) {
                return Optional.of(Boolean.TRUE.equals(guestFlightAllowed.get(uuid)));
            }
            return defaultMemberFlightValue();
        }
    }

    /**
     * Unlike the non-member path, an explicit false is kept here, because a missing entry would
     * fall back to the member-wide value, which defaults to true.
     */
    public boolean setMemberFlightAllowed(UUID uuid, boolean allowed) {
        if (uuid == null || !isMember(uuid)) {
            return false;
        }
        synchronized (guestFlightAllowed) {
            guestFlightAllowed.put(uuid, allowed);
        }
        touchActivity();
        return true;
    }

    public boolean isDefaultMemberFlightAllowed() {
        return defaultMemberFlightValue().orElse(true);
    }

    public Optional<Boolean> defaultMemberFlightValue() {
        synchronized (guestFlightAllowed) {
            if (!guestFlightAllowed.containsKey(DEFAULT_MEMBER_ID)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(guestFlightAllowed.get(DEFAULT_MEMBER_ID)));
        }
    }

    /**
     * Mirrors setDefaultMemberFlag: only a denial is stored, and allowing removes the entry.
     */
    public void setDefaultMemberFlightAllowed(boolean allowed) {
        synchronized (guestFlightAllowed) {
            if (allowed) {
                guestFlightAllowed.remove(DEFAULT_MEMBER_ID);
            } else {
                guestFlightAllowed.put(DEFAULT_MEMBER_ID, false);
            }
        }
        touchActivity();
    }

    /**
     * Effective values, with defaults included, for every public-guest flag.
     * getConfiguredPublicGuestFlags below returns only explicitly stored values.
     */
    public Map<ProtectionFlag, Boolean> getPublicGuestFlags() {
        EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
        for (ProtectionFlag flag : ProtectionFlag.publicGuestPermissionFlags()) {
            copy.put(flag, isPublicGuestFlagAllowed(flag));
        }
        return copy;
    }

    public Map<ProtectionFlag, Boolean> getConfiguredPublicGuestFlags() {
        synchronized (guestFlags) {
            EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
            EnumMap<ProtectionFlag, Boolean> publicFlags = guestFlags.get(PUBLIC_GUEST_ID);
            if (publicFlags != null) {
                publicFlags.forEach((flag, value) -> {
                    if (ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                        copy.put(flag, value);
                    }
                });
            }
            return copy;
        }
    }

    /**
     * The member list is copied before guestFlags is locked, so the two monitors are never held
     * together. Entries for the reserved keys and for former members are left out.
     */
    public Map<UUID, Map<ProtectionFlag, Boolean>> getMemberFlags() {
        Map<UUID, String> currentMembers = getMembers();
        synchronized (guestFlags) {
            Map<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
            for (UUID memberId : currentMembers.keySet()) {
                EnumMap<ProtectionFlag, Boolean> flagsForMember = guestFlags.get(memberId);
                if (flagsForMember == null || flagsForMember.isEmpty()) {
                    continue;
                }
                EnumMap<ProtectionFlag, Boolean> filteredFlags = filterSecondaryPermissionFlags(flagsForMember);
                if (!filteredFlags.isEmpty()) {
                    copy.put(memberId, filteredFlags);
                }
            }
            return copy;
        }
    }

    public Map<ProtectionFlag, Boolean> getConfiguredDefaultMemberFlags() {
        synchronized (guestFlags) {
            EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
            EnumMap<ProtectionFlag, Boolean> defaultFlags = guestFlags.get(DEFAULT_MEMBER_ID);
            if (defaultFlags != null) {
                copy.putAll(filterSecondaryPermissionFlags(defaultFlags));
            }
            return copy;
        }
    }

    /**
     * Contains only members with an explicit flight value; members that rely on the member-wide
     * value are absent.
     */
    public Map<UUID, Boolean> getMemberFlightAllowed() {
        Map<UUID, String> currentMembers = getMembers();
        synchronized (guestFlightAllowed) {
            Map<UUID, Boolean> copy = new LinkedHashMap<>();
            for (UUID memberId : currentMembers.keySet()) {
                if (guestFlightAllowed.containsKey(memberId)) {
                    copy.put(memberId, Boolean.TRUE.equals(guestFlightAllowed.get(memberId)));
                }
            }
            return copy;
        }
    }

    /**
     * The single-radius form sets yRadius to -1, which resets Y to the full world height.
     */
    public void resize(World world, int newRadius) {
        resize(world, newRadius, -1, newRadius);
    }

    public void resize(World world, int newXRadius, int newYRadius, int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, true);
    }

    /**
     * Applies new radii without updating lastActivity.
     */
    void syncRadiiFromDefinition(World world, int newXRadius, int newYRadius, int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, false);
    }

    /**
     * A null or non-block material is ignored, but the type id is always replaced, with null or
     * blank stored as an empty string; lastActivity is not updated.
     */
    void syncDefinition(Material material, String typeId) {
        if (material != null && material.isBlock()) {
            this.protectionBlockMaterial = material;
        }
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(typeId);
    }

    /**
     * Recentres the box on the protector position using the clamped radii. While chunks are
     * claimed, contains ignores the X/Z bounds written here.
     */
    private void resizeInternal(World world, int newXRadius, int newYRadius, int newZRadius, boolean touch) {
        // With no world, fixed Y bounds of -64 and 319 are used.
        int minHeight = world == null ? -64 : world.getMinHeight();
        int maxHeight = world == null ? 319 : world.getMaxHeight() - 1;
        setRadii(newXRadius, newYRadius, newZRadius);
        minX = protectorX - xRadius;
        minY = yRadius < 0 ? minHeight : protectorY - yRadius;
        minZ = protectorZ - zRadius;
        maxX = protectorX + xRadius;
        maxY = yRadius < 0 ? maxHeight : protectorY + yRadius;
        maxZ = protectorZ + zRadius;
        if (touch) {
            touchActivity();
        }
    }

    public UUID getId() {
        return id;
    }

    /**
     * The first eight characters of a UUID string are its first group of hex digits.
     */
    public String getShortId() {
        return id.toString().substring(0, 8);
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Returns false for null or the current owner. Both the old and the new owner lose every role,
     * override and ban entry, so neither keeps a leftover role after the swap.
     */
    public boolean transferOwnership(UUID newOwnerUuid, String newOwnerName) {
        if (newOwnerUuid == null || newOwnerUuid.equals(ownerUuid)) {
            return false;
        }

        String previousOwnerName = ownerName;
        // Computed before ownerName changes, so it compares the current name with the old owner's
        // default name (accented or not); only such a default name is regenerated for the new
        // owner.
        boolean updateDefaultName = name == null
                || name.isBlank()
                || name.equals("Protección de " + previousOwnerName)
                || name.equals("Proteccion de " + previousOwnerName);

        synchronized (coOwners) {
            coOwners.remove(newOwnerUuid);
            coOwners.remove(ownerUuid);
        }
        synchronized (members) {
            members.remove(newOwnerUuid);
            members.remove(ownerUuid);
        }
        removeGuest(newOwnerUuid);
        removeGuest(ownerUuid);
        removeBan(newOwnerUuid);
        removeBan(ownerUuid);

        ownerUuid = newOwnerUuid;
        ownerName = normalizePlayerName(newOwnerName);
        if (updateDefaultName) {
            // normalizeName(null) now reads the new ownerName, so the name becomes "Protección de"
            // followed by the new owner's name.
            name = normalizeName(null);
        }
        touchActivity();
        return true;
    }

    public String getWorldName() {
        return worldName;
    }

    public int getProtectorX() {
        return protectorX;
    }

    public int getProtectorY() {
        return protectorY;
    }

    public int getProtectorZ() {
        return protectorZ;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getMaxZ() {
        return maxZ;
    }

    public int getRadius() {
        return radius;
    }

    public int getXRadius() {
        return xRadius;
    }

    public int getYRadius() {
        return yRadius;
    }

    public int getZRadius() {
        return zRadius;
    }

    /**
     * A non-empty chunk set switches contains, intersects and volume to chunk mode.
     */
    public boolean isChunkClaim() {
        synchronized (claimedChunks) {
            return !claimedChunks.isEmpty();
        }
    }

    public Set<ProtectionChunk> getClaimedChunks() {
        synchronized (claimedChunks) {
            return Collections.unmodifiableSet(new TreeSet<>(claimedChunks));
        }
    }

    public int getClaimedChunkCount() {
        synchronized (claimedChunks) {
            return claimedChunks.size();
        }
    }

    public boolean hasClaimedChunk(int chunkX, int chunkZ) {
        synchronized (claimedChunks) {
            return claimedChunks.contains(new ProtectionChunk(chunkX, chunkZ));
        }
    }

    /**
     * Counted in long to avoid int overflow. A chunk claim of 3 chunks with Y 0..99 gives
     * 3*16*16*100 = 76800; a box X 95..105, Y 0..9, Z 197..203 gives 11*10*7 = 770.
     */
    public long volume() {
        if (isChunkClaim()) {
            return getClaimedChunkCount() * 16L * 16L * ((long) maxY - minY + 1L);
        }
        return ((long) maxX - minX + 1L)
                * ((long) maxY - minY + 1L)
                * ((long) maxZ - minZ + 1L);
    }

    /**
     * Load variant that replaces the chunks without updating lastActivity; setClaimedChunks
     * updates it.
     */
    public void loadClaimedChunks(Collection<ProtectionChunk> chunks, World world) {
        replaceClaimedChunks(chunks, world, false);
    }

    public void setClaimedChunks(Collection<ProtectionChunk> chunks, World world) {
        replaceClaimedChunks(chunks, world, true);
    }

    /**
     * Bounds and radii stay as they were; a later resize recentres them on the new position. The
     * material is changed only for a non-air block material.
     */
    public void moveProtectorBlock(int x, int y, int z, Material material) {
        this.protectorX = x;
        this.protectorY = y;
        this.protectorZ = z;
        if (material != null && material.isBlock() && !material.isAir()) {
            this.protectionBlockMaterial = material;
        }
        touchActivity();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * Clamped so that lastActivity is never earlier than createdAt.
     */
    public void setLastActivity(long lastActivity) {
        this.lastActivity = Math.max(this.createdAt, lastActivity);
    }

    public void touchActivity() {
        this.lastActivity = Instant.now().toEpochMilli();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        touchActivity();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        touchActivity();
    }

    public boolean isFlightEnabled() {
        return flightEnabled;
    }

    public void setFlightEnabled(boolean flightEnabled) {
        this.flightEnabled = flightEnabled;
        touchActivity();
    }

    public Map<UUID, String> getCoOwners() {
        synchronized (coOwners) {
            return new LinkedHashMap<>(coOwners);
        }
    }

    public Map<UUID, String> getMembers() {
        synchronized (members) {
            return new LinkedHashMap<>(members);
        }
    }

    public Map<UUID, String> getGuests() {
        return Map.of();
    }

    /**
     * Copies each entry filtered by its key: public-guest flags for the public key and secondary
     * permission flags for every other key. Entries that end up empty are dropped.
     */
    public Map<UUID, Map<ProtectionFlag, Boolean>> getGuestFlags() {
        synchronized (guestFlags) {
            Map<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
            for (Map.Entry<UUID, EnumMap<ProtectionFlag, Boolean>> entry : guestFlags.entrySet()) {
                EnumMap<ProtectionFlag, Boolean> filteredFlags = PUBLIC_GUEST_ID.equals(entry.getKey())
                        ? filterPublicGuestPermissionFlags(entry.getValue())
                        : filterSecondaryPermissionFlags(entry.getValue());
                if (!filteredFlags.isEmpty()) {
                    copy.put(entry.getKey(), filteredFlags);
                }
            }
            return copy;
        }
    }

    /**
     * Raw copy that includes the reserved public and member-wide keys.
     */
    public Map<UUID, Boolean> getGuestFlightAllowed() {
        synchronized (guestFlightAllowed) {
            return new LinkedHashMap<>(guestFlightAllowed);
        }
    }

    public Map<UUID, String> getBannedPlayers() {
        synchronized (bannedPlayers) {
            return new LinkedHashMap<>(bannedPlayers);
        }
    }

    public Map<ProtectionFlag, Boolean> getFlags() {
        synchronized (flags) {
            return new EnumMap<>(flags);
        }
    }

    /**
     * Lists only explicitly set flags, with their current values.
     */
    public Map<ProtectionFlag, Boolean> getConfiguredFlags() {
        synchronized (flags) {
            synchronized (configuredFlags) {
                EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
                for (ProtectionFlag flag : configuredFlags) {
                    copy.put(flag, Boolean.TRUE.equals(flags.get(flag)));
                }
                return copy;
            }
        }
    }

    /**
     * EnumSet.copyOf throws on an empty plain collection, hence the separate empty branch.
     */
    private Set<ProtectionFlag> getConfiguredFlagSet() {
        synchronized (configuredFlags) {
            return configuredFlags.isEmpty()
                    ? EnumSet.noneOf(ProtectionFlag.class)
                    : EnumSet.copyOf(configuredFlags);
        }
    }

    private void clearConfiguredFlags() {
        synchronized (configuredFlags) {
            configuredFlags.clear();
        }
    }

    /**
     * Replaces the whole set; null clears it, and null elements are skipped.
     */
    private void setConfiguredFlags(Collection<ProtectionFlag> flags) {
        synchronized (configuredFlags) {
            configuredFlags.clear();
            if (flags == null) {
                return;
            }
            for (ProtectionFlag flag : flags) {
                if (flag != null) {
                    configuredFlags.add(flag);
                }
            }
        }
    }

    public Set<ProtectionFlag> getUnlockedFlagUpgrades() {
        synchronized (unlockedFlagUpgrades) {
            return unlockedFlagUpgrades.isEmpty()
                    ? EnumSet.noneOf(ProtectionFlag.class)
                    : EnumSet.copyOf(unlockedFlagUpgrades);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = normalizeName(name);
        touchActivity();
    }

    public RegionLocation getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(RegionLocation homeLocation) {
        this.homeLocation = homeLocation;
        touchActivity();
    }

    public Material getProtectionBlockMaterial() {
        return protectionBlockMaterial;
    }

    /**
     * A null or non-block material is ignored silently, and lastActivity is left unchanged in that
     * case.
     */
    public void setProtectionBlockMaterial(Material protectionBlockMaterial) {
        if (protectionBlockMaterial != null && protectionBlockMaterial.isBlock()) {
            this.protectionBlockMaterial = protectionBlockMaterial;
            touchActivity();
        }
    }

    public String getProtectionBlockTypeId() {
        return protectionBlockTypeId;
    }

    public void setProtectionBlockTypeId(String protectionBlockTypeId) {
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(protectionBlockTypeId);
        touchActivity();
    }

    public String getEnterMessage() {
        return enterMessage;
    }

    public void setEnterMessage(String enterMessage) {
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        touchActivity();
    }

    public boolean isEnterMessageEnabled() {
        return enterMessageEnabled;
    }

    public void setEnterMessageEnabled(boolean enterMessageEnabled) {
        this.enterMessageEnabled = enterMessageEnabled;
        touchActivity();
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
        touchActivity();
    }

    public boolean isLeaveMessageEnabled() {
        return leaveMessageEnabled;
    }

    public void setLeaveMessageEnabled(boolean leaveMessageEnabled) {
        this.leaveMessageEnabled = leaveMessageEnabled;
        touchActivity();
    }

    /**
     * Restores the toggles without updating lastActivity; copy uses it for this reason.
     */
    void loadMessageSettings(boolean enterMessageEnabled, boolean leaveMessageEnabled) {
        this.enterMessageEnabled = enterMessageEnabled;
        this.leaveMessageEnabled = leaveMessageEnabled;
    }

    public boolean isRefunded() {
        return refunded;
    }

    /**
     * Unlike the other setters, this one does not update lastActivity.
     */
    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    /**
     * Null, blank, or "region" followed by eight hex digits (case-insensitive) becomes the
     * owner-based default name. Other names are trimmed and cut to 32 characters, so "  Casa  " is
     * stored as "Casa".
     */
    private String normalizeName(String rawName) {
        if (rawName == null || rawName.isBlank() || isGeneratedDefaultName(rawName)) {
            return ownerName == null || ownerName.isBlank()
                    ? "Protección"
                    : "Protección de " + ownerName;
        }
        String trimmed = rawName.trim();
        return trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
    }

    private boolean isGeneratedDefaultName(String rawName) {
        // The pattern is anchored and tested on the trimmed text, so extra words before or after
        // do not match.
        return rawName != null && rawName.trim().matches("(?i)^region [0-9a-f]{8}$");
    }

    private String normalizeMessage(String rawMessage, String defaultMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return defaultMessage;
        }
        return rawMessage.trim();
    }

    /**
     * Null or blank is stored as an empty string, so the getter never returns null.
     */
    private String normalizeProtectionBlockTypeId(String rawTypeId) {
        if (rawTypeId == null || rawTypeId.isBlank()) {
            return "";
        }
        return rawTypeId.trim();
    }

    /**
     * Null or blank player names are stored as "Unknown".
     */
    private String normalizePlayerName(String name) {
        return name == null || name.isBlank() ? "Unknown" : name.trim();
    }

    /**
     * Keeps only secondary permission flags with non-null values; null input gives an empty map.
     */
    private EnumMap<ProtectionFlag, Boolean> normalizeGuestFlagValues(Map<ProtectionFlag, Boolean> sourceFlags) {
        EnumMap<ProtectionFlag, Boolean> normalized = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isSecondaryPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                normalized.put(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    /**
     * Same as the filter above, but keeps public-guest permission flags instead.
     */
    private EnumMap<ProtectionFlag, Boolean> normalizePublicGuestFlagValues(Map<ProtectionFlag, Boolean> sourceFlags) {
        EnumMap<ProtectionFlag, Boolean> normalized = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isPublicGuestPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                normalized.put(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    private EnumMap<ProtectionFlag, Boolean> filterSecondaryPermissionFlags(Map<ProtectionFlag, Boolean> sourceFlags) {
        EnumMap<ProtectionFlag, Boolean> filtered = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return filtered;
        }
        for (Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isSecondaryPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    private EnumMap<ProtectionFlag, Boolean> filterPublicGuestPermissionFlags(Map<ProtectionFlag, Boolean> sourceFlags) {
        EnumMap<ProtectionFlag, Boolean> filtered = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return filtered;
        }
        for (Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isPublicGuestPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    private Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalizeGuestFlags(
            Map<UUID, String> guests,
            Map<UUID, Map<ProtectionFlag, Boolean>> sourceFlags
    ) {
        return normalizePermissionFlags(sourceFlags);
    }

    private Map<UUID, Boolean> normalizeGuestFlight(Map<UUID, String> guests, Map<UUID, Boolean> sourceFlight) {
        return normalizePermissionFlight(sourceFlight);
    }

    /**
     * The reserved DEFAULT_MEMBER_ID goes through the secondary-flag filter, the same as any
     * member key.
     */
    private Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalizePermissionFlags(Map<UUID, Map<ProtectionFlag, Boolean>> sourceFlags) {
        Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalized = new LinkedHashMap<>();
        if (sourceFlags == null) {
            return normalized;
        }
        for (Map.Entry<UUID, Map<ProtectionFlag, Boolean>> entry : sourceFlags.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            EnumMap<ProtectionFlag, Boolean> flagsForPlayer = PUBLIC_GUEST_ID.equals(entry.getKey())
                    ? normalizePublicGuestFlagValues(entry.getValue())
                    : normalizeGuestFlagValues(entry.getValue());
            if (!flagsForPlayer.isEmpty()) {
                normalized.put(entry.getKey(), flagsForPlayer);
            }
        }
        return normalized;
    }

    /**
     * Skips null keys and null values.
     */
    private Map<UUID, Boolean> normalizePermissionFlight(Map<UUID, Boolean> sourceFlight) {
        Map<UUID, Boolean> normalized = new LinkedHashMap<>();
        if (sourceFlight == null) {
            return normalized;
        }
        for (Map.Entry<UUID, Boolean> entry : sourceFlight.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                normalized.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
            }
        }
        return normalized;
    }

    /**
     * Without a stored value, ENTRY is the only public-guest flag allowed by default.
     */
    private boolean defaultPublicGuestFlag(ProtectionFlag flag) {
        return flag == ProtectionFlag.ENTRY;
    }

    private Set<ProtectionFlag> normalizeUnlockedFlagUpgrades(Set<ProtectionFlag> sourceFlags) {
        Set<ProtectionFlag> normalized = EnumSet.noneOf(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (ProtectionFlag flag : sourceFlags) {
            if (flag != null) {
                normalized.add(flag);
            }
        }
        return normalized;
    }

    /**
     * Null elements are dropped before the swap, so the stored set never holds null.
     */
    private void replaceClaimedChunks(Collection<ProtectionChunk> chunks, World world, boolean touch) {
        TreeSet<ProtectionChunk> normalized = new TreeSet<>();
        if (chunks != null) {
            for (ProtectionChunk chunk : chunks) {
                if (chunk != null) {
                    normalized.add(chunk);
                }
            }
        }
        synchronized (claimedChunks) {
            claimedChunks.clear();
            claimedChunks.addAll(normalized);
        }
        // An empty set leaves the current bounds in place, so the region goes back to box mode
        // using its last bounds.
        if (!normalized.isEmpty()) {
            syncBoundsFromClaimedChunks(normalized, world);
        }
        if (touch) {
            touchActivity();
        }
    }

    /**
     * X and Z become the union of the chunks' block extents; Y becomes the full world height when
     * a world is given.
     */
    private void syncBoundsFromClaimedChunks(Set<ProtectionChunk> chunks, World world) {
        int newMinX = Integer.MAX_VALUE;
        int newMinZ = Integer.MAX_VALUE;
        int newMaxX = Integer.MIN_VALUE;
        int newMaxZ = Integer.MIN_VALUE;

        for (ProtectionChunk chunk : chunks) {
            newMinX = Math.min(newMinX, chunk.minBlockX());
            newMinZ = Math.min(newMinZ, chunk.minBlockZ());
            newMaxX = Math.max(newMaxX, chunk.maxBlockX());
            newMaxZ = Math.max(newMaxZ, chunk.maxBlockZ());
        }

        this.minX = newMinX;
        this.minY = world == null ? this.minY : world.getMinHeight();
        this.minZ = newMinZ;
        this.maxX = newMaxX;
        this.maxY = world == null ? this.maxY : world.getMaxHeight() - 1;
        this.maxZ = newMaxZ;
        // Each radius is the protector's larger distance to an edge. For example, protectorX 100
        // with X bounds 96..127 gives max(4, 27) = 27, and Y is marked full height with -1.
        setRadii(
                Math.max(Math.abs(protectorX - minX), Math.abs(maxX - protectorX)),
                -1,
                Math.max(Math.abs(protectorZ - minZ), Math.abs(maxZ - protectorZ))
        );
    }

    /**
     * Negative X and Z radii clamp to 0, and radius takes the larger of the two. For example, x 5
     * and z 8 give radius 8.
     */
    private void setRadii(int xRadius, int yRadius, int zRadius) {
        this.xRadius = Math.max(0, xRadius);
        this.yRadius = normalizeYRadius(yRadius);
        this.zRadius = Math.max(0, zRadius);
        this.radius = Math.max(this.xRadius, this.zRadius);
    }

    /**
     * Every negative value becomes -1, which is the single marker for full world height.
     */
    private static int normalizeYRadius(int yRadius) {
        return yRadius < 0 ? -1 : yRadius;
    }

}
