/*
 * Holds the state of one protected area around a protector block. That state covers its world, its
 * inclusive block bounds or set of claimed chunks, the owner and role lists, region-wide flags,
 * per-player permission overrides, entry and exit messages, and merge-group links. Every
 * constructor funnels into the widest one, which orders the bounds, fills a value for every flag
 * and replaces null or blank text with defaults. Each mutable collection is guarded by its own
 * monitor and handed out only as a copy, while the changeable scalar fields are volatile. Setters
 * for flags, roles, permissions, flight and messages call touchActivity, which also reports a
 * merged region to a static sync listener; per-region changes such as name, bounds or visibility
 * only refresh the activity time.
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
import java.util.function.Consumer;
import java.util.function.Function;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.subzone.SubzoneData;
import org.bralevan.axoprotectionblock.util.MessageSilencer;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Where two monitors are nested, flags is always taken before configuredFlags; every other method
 * holds one collection monitor at a time, apart from re-entering the same one, so keep that order
 * when adding code that locks more than one collection.
 */
public final class ProtectionRegion {
    /**
     * Used by normalizeMessage only when null is passed; the %prefix% and %owner% placeholders are
     * left unexpanded by this class.
     */
    public static final String DEFAULT_ENTER_MESSAGE = "%prefix%&aEntrando a la protección de &f%owner%&a.";
    public static final String DEFAULT_LEAVE_MESSAGE = "%prefix%&eSaliendo de la protección de &f%owner%&e.";
    /**
     * Sentinel key in guestFlags and guestFlightAllowed for the public-guest settings; flag
     * entries stored under it are filtered to public guest permission flags rather than secondary
     * permission flags.
     */
    public static final UUID PUBLIC_GUEST_ID = new UUID(0L, 0L);
    /**
     * Sentinel key in guestFlags and guestFlightAllowed holding the defaults that memberFlagValue
     * and memberFlightValue fall back to when a member has no entry of their own.
     */
    public static final UUID DEFAULT_MEMBER_ID = new UUID(0L, 1L);

    private final UUID id;
    /**
     * Changed only by transferOwnership; isOwner dereferences it, so it must never be null.
     */
    private volatile UUID ownerUuid;
    private volatile String ownerName;
    private final String worldName;

    /**
     * Position of the protector block. moveProtectorBlock changes it without moving the bounds,
     * and resizeInternal centres the bounds on it.
     */
    private volatile int protectorX;
    private volatile int protectorY;
    private volatile int protectorZ;

    /**
     * Inclusive block bounds with min never above max. For chunk claims the X and Z values are the
     * hull of the claimed chunks and act only as a prefilter.
     */
    private volatile int minX;
    private volatile int minY;
    private volatile int minZ;
    private volatile int maxX;
    private volatile int maxY;
    private volatile int maxZ;
    /**
     * Always max(xRadius, zRadius), derived in setRadii. A yRadius of -1 means the bounds span the
     * whole world height instead of protectorY plus or minus a radius.
     */
    private volatile int radius;
    private volatile int xRadius;
    private volatile int yRadius;
    private volatile int zRadius;

    /**
     * lastActivity is kept at or after createdAt by the constructor and setLastActivity; the touch
     * methods set it to the current time.
     */
    private final long createdAt;
    private volatile long lastActivity;
    private volatile boolean active;
    private volatile boolean hidden;
    private volatile boolean flightEnabled;
    /**
     * Role maps go from player UUID to display name and keep insertion order. Each map is its own
     * lock and is never returned directly.
     */
    private final Map<UUID, String> coOwners;
    private final Map<UUID, String> members;
    private final Map<UUID, String> guests;
    /**
     * Per-player flag overrides for both guests and members, plus the PUBLIC_GUEST_ID and
     * DEFAULT_MEMBER_ID sentinel rows. Rows that would become empty are removed rather than
     * stored.
     */
    private final Map<UUID, EnumMap<ProtectionFlag, Boolean>> guestFlags;
    /**
     * Same key layout as guestFlags. A missing key means "use the default": false for guests and
     * the public row, and the DEFAULT_MEMBER_ID row or true for members.
     */
    private final Map<UUID, Boolean> guestFlightAllowed;
    private final Map<UUID, String> bannedPlayers;

    /**
     * flags holds a concrete value for every ProtectionFlag, while configuredFlags records which
     * of them were set explicitly. Flags outside configuredFlags report INHERIT even though flags
     * still stores their default.
     */
    private final EnumMap<ProtectionFlag, Boolean> flags;
    private final Set<ProtectionFlag> configuredFlags;
    /**
     * Set of flags whose upgrade has been unlocked; only ever grows through unlockFlagUpgrade, or
     * is replaced wholesale by copySharedPropertiesFrom.
     */
    private final Set<ProtectionFlag> unlockedFlagUpgrades;
    private volatile String name;
    private volatile RegionLocation homeLocation;
    private volatile Material protectionBlockMaterial;
    /**
     * Stored as an empty string when no type id is given, never null.
     */
    private volatile String protectionBlockTypeId;
    private volatile String enterMessage;
    private volatile String leaveMessage;
    private volatile boolean enterMessageEnabled;
    private volatile boolean leaveMessageEnabled;
    /**
     * Plain stored state; setting it neither refreshes activity nor notifies the sync listener.
     */
    private volatile boolean refunded;
    /**
     * May be null or blank internally; getServerId reports such values as "local".
     */
    private volatile String serverId;

    private volatile boolean hologramEnabled = true;

    // ── Merge group ───────────────────────────────────────────────────────────
    // null = unmerged (single region)
    // non-null = merged with other regions sharing the same groupId
    private volatile UUID mergeGroupId = null;
    // per-region flag: allow this region to be auto-merged
    private volatile boolean autoMergeEnabled = true;

    /**
     * Non-empty set switches contains, intersects and volume from box mode to chunk mode. The
     * TreeSet keeps the chunks ordered and de-duplicated, and the set doubles as its own lock.
     */
    private final Set<ProtectionChunk> claimedChunks = new TreeSet<>();
    /**
     * Never null; setSubzones maps null to SubzoneData.EMPTY.
     */
    private volatile SubzoneData subzones = SubzoneData.EMPTY;
    /**
     * When set, normalizeName uses it to build the default name from ownerName; when null the
     * built-in Spanish default is used.
     */
    private volatile Function<String, String> defaultNameFormatter;

    /**
     * Static and shared by every region; touchActivity calls it synchronously on the caller's
     * thread for regions with a merge group id.
     */
    private static volatile Consumer<ProtectionRegion> syncListener;

    /**
     * Single-radius form with no activity data: lastActivity starts at createdAt, the region is
     * active, visible and without flight, and the Y radius is -1, giving full world height.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int radius,
            final long createdAt,
            final Map<UUID, String> members,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, radius, -1, radius, createdAt, createdAt, true, false, false, Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Per-axis radii with explicit last activity and active state; roles other than members and
     * all bans start empty.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int xRadius,
            final int yRadius,
            final int zRadius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final Map<UUID, String> members,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, lastActivity, active, false, false, Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Per-axis radii without activity data, so lastActivity equals createdAt and the region starts
     * active.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int xRadius,
            final int yRadius,
            final int zRadius,
            final long createdAt,
            final Map<UUID, String> members,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, createdAt, true, false, false, Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Single-radius form with activity data; X and Z take the same radius and Y is passed as -1.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int radius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final Map<UUID, String> members,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, radius, -1, radius, createdAt, lastActivity, active, false, false, Collections.emptyMap(), members, Collections.emptyMap(), flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Single-radius form that also carries hidden, flight, co-owners and bans; forwards with a -1
     * Y radius.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int radius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final boolean hidden,
            final boolean flightEnabled,
            final Map<UUID, String> coOwners,
            final Map<UUID, String> members,
            final Map<UUID, String> bannedPlayers,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, radius, -1, radius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members, bannedPlayers, flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Per-axis form without guests or per-player permissions; those three maps are passed empty to
     * the next constructor.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int xRadius,
            final int yRadius,
            final int zRadius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final boolean hidden,
            final boolean flightEnabled,
            final Map<UUID, String> coOwners,
            final Map<UUID, String> members,
            final Map<UUID, String> bannedPlayers,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), bannedPlayers, flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * Form without unlocked flag upgrades, which start as an empty set.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int xRadius,
            final int yRadius,
            final int zRadius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final boolean hidden,
            final boolean flightEnabled,
            final Map<UUID, String> coOwners,
            final Map<UUID, String> members,
            final Map<UUID, String> guests,
            final Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
            final Map<UUID, Boolean> guestFlightAllowed,
            final Map<UUID, String> bannedPlayers,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ, minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members, guests, guestFlags, guestFlightAllowed, bannedPlayers, Collections.emptySet(), flags, name, homeLocation, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
    }

    /**
     * The one constructor that assigns fields; all others reach it. It normalizes every argument,
     * so callers may pass bounds in either order and null or blank text.
     */
    public ProtectionRegion(
            final UUID id,
            final UUID ownerUuid,
            final String ownerName,
            final String worldName,
            final int protectorX,
            final int protectorY,
            final int protectorZ,
            final int minX,
            final int minY,
            final int minZ,
            final int maxX,
            final int maxY,
            final int maxZ,
            final int xRadius,
            final int yRadius,
            final int zRadius,
            final long createdAt,
            final long lastActivity,
            final boolean active,
            final boolean hidden,
            final boolean flightEnabled,
            final Map<UUID, String> coOwners,
            final Map<UUID, String> members,
            final Map<UUID, String> guests,
            final Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
            final Map<UUID, Boolean> guestFlightAllowed,
            final Map<UUID, String> bannedPlayers,
            final Set<ProtectionFlag> unlockedFlagUpgrades,
            final Map<ProtectionFlag, Boolean> flags,
            final String name,
            final RegionLocation homeLocation,
            final Material protectionBlockMaterial,
            final String protectionBlockTypeId,
            final String enterMessage,
            final String leaveMessage) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.worldName = worldName;
        this.protectorX = protectorX;
        this.protectorY = protectorY;
        this.protectorZ = protectorZ;
        // Each axis is reordered, so minX 10 with maxX -5 becomes bounds -5..10. Radii are stored
        // as given and are not checked against these bounds.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
        this.setRadii(xRadius, yRadius, zRadius);
        this.createdAt = createdAt;
        // Clamps activity to creation time: createdAt 1000 with lastActivity 400 stores 1000.
        this.lastActivity = Math.max(createdAt, lastActivity);
        this.active = active;
        this.hidden = hidden;
        this.flightEnabled = flightEnabled;
        // Unlike guests, these three maps must be non-null, because the LinkedHashMap copy
        // constructor throws NullPointerException on null.
        this.coOwners = new LinkedHashMap<>(coOwners);
        this.members = new LinkedHashMap<>(members);
        this.guests = guests == null ? new LinkedHashMap<>() : new LinkedHashMap<>(guests);
        // Drops null keys, null values, flags not allowed for each row and rows left empty; see
        // normalizePermissionFlags.
        this.guestFlags = normalizePermissionFlags(guestFlags);
        this.guestFlightAllowed = normalizePermissionFlight(guestFlightAllowed);
        this.bannedPlayers = new LinkedHashMap<>(bannedPlayers);
        // Every ProtectionFlag gets a value, taken from the source map or else the flag's
        // defaultAllowed.
        final Map<ProtectionFlag, Boolean> sourceFlags = flags == null ? Map.of() : flags;
        this.flags = new EnumMap<>(ProtectionFlag.class);
        this.configuredFlags = EnumSet.noneOf(ProtectionFlag.class);
        for (final ProtectionFlag flag : ProtectionFlag.values()) {
            this.flags.put(flag, sourceFlags.getOrDefault(flag, flag.defaultAllowed()));
        }
        // Any key present in the source counts as explicitly configured. Passing a full map, as
        // create and copy do, therefore marks every flag, and those callers correct
        // configuredFlags afterwards.
        for (final ProtectionFlag flag : sourceFlags.keySet()) {
            if (flag != null) {
                this.configuredFlags.add(flag);
            }
        }
        this.unlockedFlagUpgrades = normalizeUnlockedFlagUpgrades(unlockedFlagUpgrades);
        // Must run after ownerName is assigned, because default names are built from it.
        // defaultNameFormatter is still null here, so the built-in default text applies.
        this.name = normalizeName(name);
        this.homeLocation = homeLocation;
        // A null or non-block material falls back to BEACON.
        this.protectionBlockMaterial = isSafeBlock(protectionBlockMaterial) ? protectionBlockMaterial : Material.BEACON;
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(protectionBlockTypeId);
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
        // Both messages start enabled; copy restores the real switches through
        // loadMessageSettings.
        this.enterMessageEnabled = true;
        this.leaveMessageEnabled = true;
    }

    /**
     * Convenience form that protects radius blocks on X and Z and the full world height on Y.
     */
    public static ProtectionRegion create(final Player owner, final Block protectorBlock, final int radius, final Map<ProtectionFlag, Boolean> defaultFlags) {
        return create(owner, protectorBlock, radius, -1, radius, defaultFlags);
    }

    /**
     * Builds a new region centred on the block with a random id and the current time. Negative X/Z
     * radii clamp to 0, and a negative Y radius means full height. For example, a block at y 64
     * with yRadius 5 spans y 59..69, while yRadius -1 spans world min height to max height minus
     * 1.
     */
    public static ProtectionRegion create(final Player owner, final Block protectorBlock, final int xRadius, final int yRadius, final int zRadius, final Map<ProtectionFlag, Boolean> defaultFlags) {
        final World world = protectorBlock.getWorld();
        final int blockX = protectorBlock.getX();
        final int blockY = protectorBlock.getY();
        final int blockZ = protectorBlock.getZ();
        final int minHeight = world.getMinHeight();
        final int maxHeight = world.getMaxHeight() - 1;
        final int effectiveXRadius = Math.max(0, xRadius);
        final int effectiveYRadius = normalizeYRadius(yRadius);
        final int effectiveZRadius = Math.max(0, zRadius);
        final ProtectionRegion region = new ProtectionRegion(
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
            null);
        // The constructor marked every key of defaultFlags as configured; clearing keeps their
        // values but makes every flag report INHERIT until set explicitly.
        region.clearConfiguredFlags();
        return region;
    }

    /**
     * Deep-copies roles, permissions, flags and chunks through the snapshot getters. The subzone
     * data and name formatter are shared by reference. The copy keeps the same id and merge group.
     */
    public ProtectionRegion copy() {
        final ProtectionRegion copy = new ProtectionRegion(
            this.id,
            this.ownerUuid,
                this.ownerName,
                this.worldName,
                this.protectorX,
                this.protectorY,
                this.protectorZ,
                this.minX,
                this.minY,
                this.minZ,
                this.maxX,
                this.maxY,
                this.maxZ,
                this.xRadius,
                this.yRadius,
                this.zRadius,
                this.createdAt,
                this.lastActivity,
            this.active,
            this.hidden,
            this.flightEnabled,
                this.getCoOwners(),
                this.getMembers(),
                this.getGuests(),
                this.getGuestFlags(),
                this.getGuestFlightAllowed(),
                this.getBannedPlayers(),
                this.getUnlockedFlagUpgrades(),
                this.getFlags(),
            this.name,
            this.homeLocation,
            this.protectionBlockMaterial,
            this.protectionBlockTypeId,
            this.enterMessage,
            this.leaveMessage);
        // getFlags holds every flag, so the constructor marked them all configured; this resets
        // configuredFlags to the source's real set.
        copy.setConfiguredFlags(this.getConfiguredFlagSet());
        copy.loadMessageSettings(this.enterMessageEnabled, this.leaveMessageEnabled);
        copy.setRefunded(this.refunded);
        copy.setHologramEnabled(this.hologramEnabled);
        copy.setServerId(this.serverId);
        // The copy inherits the merge group id, so touchActivity on the copy also notifies the
        // sync listener.
        copy.mergeGroupId  = this.mergeGroupId;
        copy.autoMergeEnabled = this.autoMergeEnabled;
        // A null world keeps the copied Y bounds while X/Z bounds and radii are recomputed from
        // the chunks. The load variant does not touch activity, so lastActivity stays equal to the
        // source's.
        copy.loadClaimedChunks(this.getClaimedChunks(), null);
        copy.subzones = this.subzones;
        copy.defaultNameFormatter = this.defaultNameFormatter;
        return copy;
    }

    public String getServerId() {
        // A null or blank stored id reads as "local".
        return this.serverId != null && !this.serverId.isBlank() ? this.serverId : "local";
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    /**
     * Checks the world and the Y range first. For a chunk claim the X/Z test is membership of the
     * block's chunk; otherwise it is the inclusive box.
     */
    public boolean contains(final String worldName, final int x, final int y, final int z) {
        if (!this.worldName.equals(worldName) || y < minY || y > maxY) {
            return false;
        }
        // floorDiv keeps negative coordinates in the right chunk: x -1 maps to chunk -1 and x -16
        // to chunk -1, where plain division would give 0 and 1.
        if (isChunkClaim()) {
            return hasClaimedChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
        return this.worldName.equals(worldName)
                && x >= this.minX
                && x <= this.maxX
                && y >= this.minY
                && y <= this.maxY
                && z >= this.minZ
                && z <= this.maxZ;
    }

    /**
     * Fails fast on different worlds or disjoint Y ranges. With a chunk claim on either side it
     * tests chunks; two plain regions use the inclusive box overlap test.
     */
    public boolean intersects(final ProtectionRegion other) {
        if (!this.worldName.equals(other.worldName)) {
            return false;
        }
        if (this.minY > other.maxY || this.maxY < other.minY) {
            return false;
        }
        if (isChunkClaim()) {
            return claimedChunksIntersect(other);
        }
        // Reversing the call lets claimedChunksIntersect treat the chunk side as the iterated
        // region in both cases.
        if (other.isChunkClaim()) {
            return other.claimedChunksIntersect(this);
        }
        return this.minX <= other.maxX
                && this.maxX >= other.minX
                && this.minY <= other.maxY
                && this.maxY >= other.minY
                && this.minZ <= other.maxZ
                && this.maxZ >= other.minZ;
    }

    /**
     * Each of this region's chunks is first tested against the other region's box. If the other is
     * also a chunk claim, the overlap only counts when it claims that exact chunk, since its box
     * is just the hull of its chunks.
     */
    private boolean claimedChunksIntersect(final ProtectionRegion other) {
        for (final ProtectionChunk chunk : getClaimedChunks()) {
            if (chunk.maxBlockX() >= other.minX
                    && chunk.minBlockX() <= other.maxX
                    && chunk.maxBlockZ() >= other.minZ
                    && chunk.minBlockZ() <= other.maxZ) {
                if (!other.isChunkClaim() || other.hasClaimedChunk(chunk.x(), chunk.z())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact match on the world name and all three protector coordinates.
     */
    public boolean isProtectorBlock(final String worldName, final int x, final int y, final int z) {
        return this.worldName.equals(worldName)
                && protectorX == x
                && protectorY == y
                && protectorZ == z;
    }

    public boolean isOwner(final UUID uuid) {
        // A null uuid yields false, since ownerUuid itself is never null.
        return this.ownerUuid.equals(uuid);
    }

    public boolean isCoOwner(final UUID uuid) {
        synchronized (this.coOwners) {
            return this.coOwners.containsKey(uuid);
        }
    }

    public boolean isMember(final UUID uuid) {
        synchronized (this.members) {
            return this.members.containsKey(uuid);
        }
    }

    public boolean isGuest(final UUID uuid) {
        synchronized (this.guests) {
            return this.guests.containsKey(uuid);
        }
    }

    public boolean isManager(final UUID uuid) {
        // Managers are the owner plus co-owners; isTrusted adds members but never guests.
        return isOwner(uuid) || isCoOwner(uuid);
    }

    public boolean isTrusted(final UUID uuid) {
        return isManager(uuid) || isMember(uuid);
    }

    public boolean isBanned(final UUID uuid) {
        synchronized (this.bannedPlayers) {
            return this.bannedPlayers.containsKey(uuid);
        }
    }

    /**
     * Rejects null, the owner and existing co-owners. Promotion then strips any member, guest or
     * ban entry so a player holds at most one role.
     */
    public boolean addCoOwner(final UUID uuid, final String name) {
        if (uuid == null || isOwner(uuid)) {
            return false;
        }
        synchronized (this.coOwners) {
            if (this.coOwners.containsKey(uuid)) {
                return false;
            }
            this.coOwners.put(uuid, normalizePlayerName(name));
        }
        // These run after the coOwners lock is released. Each may call touchActivity, so the sync
        // listener can fire more than once for one promotion.
        removeMember(uuid);
        removeGuest(uuid);
        removeBan(uuid);
        touchActivity();
        return true;
    }

    public boolean removeCoOwner(final UUID uuid) {
        final boolean removed;
        synchronized (this.coOwners) {
            removed = this.coOwners.remove(uuid) != null;
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    /**
     * Rejects null, the owner, co-owners, banned players and existing members.
     */
    public boolean addMember(final UUID uuid, final String name) {
        if (uuid == null || isOwner(uuid) || isCoOwner(uuid)) {
            return false;
        }
        if (isBanned(uuid)) {
            return false;
        }
        synchronized (this.members) {
            if (this.members.containsKey(uuid)) {
                return false;
            }
            this.members.put(uuid, normalizePlayerName(name));
        }
        // Removing the guest entry also drops any guest flag and flight rows for this UUID, so the
        // new member starts from the member defaults.
        removeGuest(uuid);
        touchActivity();
        return true;
    }

    /**
     * Permission and flight rows are deleted even when the player was not a member, which also
     * clears leftover guest rows. Activity is only touched when a membership was actually removed.
     */
    public boolean removeMember(final UUID uuid) {
        final boolean removed;
        synchronized (this.members) {
            removed = this.members.remove(uuid) != null;
        }
        synchronized (this.guestFlags) {
            this.guestFlags.remove(uuid);
        }
        synchronized (this.guestFlightAllowed) {
            this.guestFlightAllowed.remove(uuid);
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    /**
     * Players who already have a trusted role, or are banned, cannot become guests.
     */
    public boolean addGuest(final UUID uuid, final String name) {
        if (uuid == null || isTrusted(uuid)) {
            return false;
        }
        if (isBanned(uuid)) {
            return false;
        }
        synchronized (this.guests) {
            if (this.guests.containsKey(uuid)) {
                return false;
            }
            this.guests.put(uuid, normalizePlayerName(name));
        }
        touchActivity();
        return true;
    }

    /**
     * Also removes the player's permission and flight rows. Both the member and guest paths share
     * guestFlags, so removing either role clears the overrides.
     */
    public boolean removeGuest(final UUID uuid) {
        final boolean removed;
        synchronized (this.guests) {
            removed = this.guests.remove(uuid) != null;
        }
        synchronized (this.guestFlags) {
            this.guestFlags.remove(uuid);
        }
        synchronized (this.guestFlightAllowed) {
            this.guestFlightAllowed.remove(uuid);
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    /**
     * Co-owners and members can be banned, but the owner cannot; returns false if already banned.
     */
    public boolean addBan(final UUID uuid, final String name) {
        if (uuid == null || isOwner(uuid)) {
            return false;
        }
        synchronized (this.bannedPlayers) {
            if (this.bannedPlayers.containsKey(uuid)) {
                return false;
            }
            this.bannedPlayers.put(uuid, normalizePlayerName(name));
        }
        // Stripping roles after recording the ban means addMember and addGuest will refuse this
        // player until removeBan.
        removeMember(uuid);
        removeCoOwner(uuid);
        removeGuest(uuid);
        touchActivity();
        return true;
    }

    public boolean removeBan(final UUID uuid) {
        final boolean removed;
        synchronized (this.bannedPlayers) {
            removed = this.bannedPlayers.remove(uuid) != null;
        }
        if (removed) {
            touchActivity();
        }
        return removed;
    }

    public boolean isFlagAllowed(final ProtectionFlag flag) {
        // Returns the effective value whether or not the flag is configured; flags always holds
        // one, so the defaultAllowed fallback only matters for a null flag.
        synchronized (this.flags) {
            return this.flags.getOrDefault(flag, flag.defaultAllowed());
        }
    }

    /**
     * Empty means INHERIT: the flag was never set explicitly even though flags holds its default.
     */
    public Optional<Boolean> flagValue(final ProtectionFlag flag) {
        if (flag == null) {
            return Optional.empty();
        }
        synchronized (this.flags) {
            synchronized (this.configuredFlags) {
                if (!this.configuredFlags.contains(flag)) {
                    return Optional.empty();
                }
                return Optional.of(Boolean.TRUE.equals(this.flags.get(flag)));
            }
        }
    }

    public FlagState flagState(final ProtectionFlag flag) {
        if (flag == null) {
            return FlagState.INHERIT;
        }
        synchronized (this.flags) {
            synchronized (this.configuredFlags) {
                if (!this.configuredFlags.contains(flag)) {
                    return FlagState.INHERIT;
                }
                return FlagState.fromBoolean(Boolean.TRUE.equals(this.flags.get(flag)));
            }
        }
    }

    public void setFlag(final ProtectionFlag flag, final boolean value) {
        setFlagState(flag, FlagState.fromBoolean(value));
    }

    /**
     * A null state counts as INHERIT. INHERIT removes the flag from configuredFlags and restores
     * its default value; ALLOW or DENY store the boolean and mark it configured.
     */
    public void setFlagState(final ProtectionFlag flag, final FlagState state) {
        if (flag == null) {
            return;
        }
        final FlagState normalizedState = state == null ? FlagState.INHERIT : state;
        synchronized (this.flags) {
            synchronized (this.configuredFlags) {
                if (normalizedState == FlagState.INHERIT) {
                    this.configuredFlags.remove(flag);
                    this.flags.put(flag, flag.defaultAllowed());
                } else {
                    this.flags.put(flag, normalizedState == FlagState.ALLOW);
                    this.configuredFlags.add(flag);
                }
            }
        }
        touchActivity();
    }

    public boolean isFlagUpgradeUnlocked(final ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        synchronized (this.unlockedFlagUpgrades) {
            return this.unlockedFlagUpgrades.contains(flag);
        }
    }

    /**
     * Returns true only on the first unlock of a flag; repeat calls change nothing and do not
     * touch activity.
     */
    public boolean unlockFlagUpgrade(final ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        final boolean added;
        synchronized (this.unlockedFlagUpgrades) {
            added = this.unlockedFlagUpgrades.add(flag);
        }
        if (added) {
            touchActivity();
        }
        return added;
    }

    /**
     * Resolves one player's permission. The public sentinel only answers public guest permission
     * flags; everyone else only answers secondary permission flags. Members resolve through their
     * own row, then the default-member row, then true. Anyone else reads their guest row,
     * defaulting to false.
     */
    public boolean isGuestFlagAllowed(final UUID uuid, final ProtectionFlag flag) {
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
        // Checked before the guest row so a member's stored override or default wins over guest
        // semantics.
        if (isMember(uuid)) {
            return memberFlagValue(uuid, flag).orElse(true);
        }
        synchronized (this.guestFlags) {
            return this.guestFlags.getOrDefault(uuid, new EnumMap<>(ProtectionFlag.class)).getOrDefault(flag, false);
        }
    }

    /**
     * Routes the write the same way isGuestFlagAllowed reads: the public row, a member override or
     * a guest row. Returns false when the flag is not permitted for that target.
     */
    public boolean setGuestFlag(final UUID uuid, final ProtectionFlag flag, final boolean value) {
        if (uuid == null || flag == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                return false;
            }
            setPublicGuestFlag(flag, value);
            return true;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return false;
        }
        if (isMember(uuid)) {
            return setMemberFlag(uuid, flag, value);
        }
        // Writes a guest row for any non-member UUID; removeGuest, removeMember and addMember are
        // what clear these rows.
        synchronized (this.guestFlags) {
            this.guestFlags.computeIfAbsent(uuid, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, value);
        }
        touchActivity();
        return true;
    }

    /**
     * Public flight defaults to false; members use their own value, then the default-member value,
     * then true. Others need an explicit true entry.
     */
    public boolean isGuestFlightAllowed(final UUID uuid) {
        if (uuid == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            return isPublicGuestFlightAllowed();
        }
        if (isMember(uuid)) {
            return memberFlightValue(uuid).orElse(true);
        }
        synchronized (this.guestFlightAllowed) {
            return this.guestFlightAllowed.getOrDefault(uuid, false);
        }
    }

    public boolean setGuestFlightAllowed(final UUID uuid, final boolean value) {
        if (uuid == null) {
            return false;
        }
        if (PUBLIC_GUEST_ID.equals(uuid)) {
            setPublicGuestFlightAllowed(value);
            return true;
        }
        if (isMember(uuid)) {
            return setMemberFlightAllowed(uuid, value);
        }
        // Guests default to false, so false is stored by removing the key rather than keeping a
        // false entry.
        synchronized (this.guestFlightAllowed) {
            if (value) {
                this.guestFlightAllowed.put(uuid, true);
            } else {
                this.guestFlightAllowed.remove(uuid);
            }
        }
        touchActivity();
        return true;
    }

    /**
     * Reads the public row, falling back to defaultPublicGuestFlag, so only ENTRY is allowed when
     * unconfigured.
     */
    public boolean isPublicGuestFlagAllowed(final ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return false;
        }
        synchronized (this.guestFlags) {
            return this.guestFlags.getOrDefault(PUBLIC_GUEST_ID, new EnumMap<>(ProtectionFlag.class)).getOrDefault(flag, defaultPublicGuestFlag(flag));
        }
    }

    /**
     * Empty when the flag is not a public guest permission flag or has no explicit value in the
     * public row.
     */
    public Optional<Boolean> publicGuestFlagValue(final ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return Optional.empty();
        }
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> publicFlags = this.guestFlags.get(PUBLIC_GUEST_ID);
            if (publicFlags == null || !publicFlags.containsKey(flag)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(publicFlags.get(flag)));
        }
    }

    public FlagState publicGuestFlagState(final ProtectionFlag flag) {
        return publicGuestFlagValue(flag).map(FlagState::fromBoolean).orElse(FlagState.INHERIT);
    }

    public void setPublicGuestFlag(final ProtectionFlag flag, final boolean value) {
        setPublicGuestFlagState(flag, FlagState.fromBoolean(value));
    }

    /**
     * INHERIT removes the flag from the public row and drops the row once it is empty, so
     * getGuestFlags never exports empty rows.
     */
    public void setPublicGuestFlagState(final ProtectionFlag flag, final FlagState state) {
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return;
        }
        final FlagState normalizedState = state == null ? FlagState.INHERIT : state;
        synchronized (this.guestFlags) {
            if (normalizedState == FlagState.INHERIT) {
                final EnumMap<ProtectionFlag, Boolean> publicFlags = this.guestFlags.get(PUBLIC_GUEST_ID);
                if (publicFlags != null) {
                    publicFlags.remove(flag);
                    if (publicFlags.isEmpty()) {
                        this.guestFlags.remove(PUBLIC_GUEST_ID);
                    }
                }
            } else {
                this.guestFlags.computeIfAbsent(PUBLIC_GUEST_ID, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, normalizedState == FlagState.ALLOW);
            }
        }
        touchActivity();
    }

    public boolean isPublicGuestFlightAllowed() {
        synchronized (this.guestFlightAllowed) {
            return this.guestFlightAllowed.getOrDefault(PUBLIC_GUEST_ID, false);
        }
    }

    /**
     * Like guests, public flight defaults to false, so false removes the key.
     */
    public void setPublicGuestFlightAllowed(final boolean value) {
        synchronized (this.guestFlightAllowed) {
            if (value) {
                this.guestFlightAllowed.put(PUBLIC_GUEST_ID, true);
            } else {
                this.guestFlightAllowed.remove(PUBLIC_GUEST_ID);
            }
        }
        touchActivity();
    }

    /**
     * Resolution chain for a member: their own row, then the DEFAULT_MEMBER_ID row. Empty means
     * neither holds a value, which callers treat as true.
     */
    public Optional<Boolean> memberFlagValue(final UUID uuid, final ProtectionFlag flag) {
        if (uuid == null || flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag) || !isMember(uuid)) {
            return Optional.empty();
        }
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> flagsForMember = this.guestFlags.get(uuid);
            if (flagsForMember != null && flagsForMember.containsKey(flag)) {
                return Optional.of(Boolean.TRUE.equals(flagsForMember.get(flag)));
            }
            return defaultMemberFlagValue(flag);
        }
    }

    /**
     * Unlike memberFlagValue, this reports only the member's own override and returns INHERIT
     * instead of falling back to the default-member row.
     */
    public FlagState memberFlagState(final UUID uuid, final ProtectionFlag flag) {
        if (uuid == null || flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag) || !isMember(uuid)) {
            return FlagState.INHERIT;
        }
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> flagsForMember = this.guestFlags.get(uuid);
            if (flagsForMember == null || !flagsForMember.containsKey(flag)) {
                return FlagState.INHERIT;
            }
            return FlagState.fromBoolean(Boolean.TRUE.equals(flagsForMember.get(flag)));
        }
    }

    public boolean setMemberFlag(final UUID uuid, final ProtectionFlag flag, final boolean value) {
        return setMemberFlagState(uuid, flag, FlagState.fromBoolean(value));
    }

    /**
     * Refuses non-members and non-secondary flags. INHERIT deletes the override and its row once
     * empty; other states store an explicit value.
     */
    public boolean setMemberFlagState(final UUID uuid, final ProtectionFlag flag, final FlagState state) {
        if (uuid == null || flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag) || !isMember(uuid)) {
            return false;
        }
        final FlagState normalizedState = state == null ? FlagState.INHERIT : state;
        synchronized (this.guestFlags) {
            if (normalizedState == FlagState.INHERIT) {
                final EnumMap<ProtectionFlag, Boolean> flagsForMember = this.guestFlags.get(uuid);
                if (flagsForMember != null) {
                    flagsForMember.remove(flag);
                    if (flagsForMember.isEmpty()) {
                        this.guestFlags.remove(uuid);
                    }
                }
            } else {
                this.guestFlags.computeIfAbsent(uuid, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, normalizedState == FlagState.ALLOW);
            }
        }
        touchActivity();
        return true;
    }

    public boolean isDefaultMemberFlagAllowed(final ProtectionFlag flag) {
        // Members with no default configured are allowed.
        return defaultMemberFlagValue(flag).orElse(true);
    }

    /**
     * Reads only the DEFAULT_MEMBER_ID row; empty when unset or when the flag is not a secondary
     * permission flag.
     */
    public Optional<Boolean> defaultMemberFlagValue(final ProtectionFlag flag) {
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return Optional.empty();
        }
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> defaultFlags = this.guestFlags.get(DEFAULT_MEMBER_ID);
            if (defaultFlags == null || !defaultFlags.containsKey(flag)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(defaultFlags.get(flag)));
        }
    }

    public FlagState defaultMemberFlagState(final ProtectionFlag flag) {
        return defaultMemberFlagValue(flag).map(FlagState::fromBoolean).orElse(FlagState.INHERIT);
    }

    public void setDefaultMemberFlag(final ProtectionFlag flag, final boolean value) {
        setDefaultMemberFlagState(flag, FlagState.fromBoolean(value));
    }

    /**
     * INHERIT clears the default and removes the row once empty; this changes the fallback for
     * every member without an override.
     */
    public void setDefaultMemberFlagState(final ProtectionFlag flag, final FlagState state) {
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return;
        }
        final FlagState normalizedState = state == null ? FlagState.INHERIT : state;
        synchronized (this.guestFlags) {
            if (normalizedState == FlagState.INHERIT) {
                final EnumMap<ProtectionFlag, Boolean> defaultFlags = this.guestFlags.get(DEFAULT_MEMBER_ID);
                if (defaultFlags != null) {
                    defaultFlags.remove(flag);
                    if (defaultFlags.isEmpty()) {
                        this.guestFlags.remove(DEFAULT_MEMBER_ID);
                    }
                }
            } else {
                this.guestFlags.computeIfAbsent(DEFAULT_MEMBER_ID, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, normalizedState == FlagState.ALLOW);
            }
        }
        touchActivity();
    }

    /**
     * A member's explicit entry wins, including an explicit false; otherwise the default-member
     * entry, else empty, which callers read as true.
     */
    public Optional<Boolean> memberFlightValue(final UUID uuid) {
        if (uuid == null || !isMember(uuid)) {
            return Optional.empty();
        }
        synchronized (this.guestFlightAllowed) {
            if (this.guestFlightAllowed.containsKey(uuid)) {
                return Optional.of(Boolean.TRUE.equals(this.guestFlightAllowed.get(uuid)));
            }
            return defaultMemberFlightValue();
        }
    }

    /**
     * Stores both true and false explicitly, since members default to true and an absent key would
     * fall through to the default-member value.
     */
    public boolean setMemberFlightAllowed(final UUID uuid, final boolean value) {
        if (uuid == null || !isMember(uuid)) {
            return false;
        }
        synchronized (this.guestFlightAllowed) {
            this.guestFlightAllowed.put(uuid, value);
        }
        touchActivity();
        return true;
    }

    public boolean isDefaultMemberFlightAllowed() {
        return defaultMemberFlightValue().orElse(true);
    }

    public Optional<Boolean> defaultMemberFlightValue() {
        synchronized (this.guestFlightAllowed) {
            if (!this.guestFlightAllowed.containsKey(DEFAULT_MEMBER_ID)) {
                return Optional.empty();
            }
            return Optional.of(Boolean.TRUE.equals(this.guestFlightAllowed.get(DEFAULT_MEMBER_ID)));
        }
    }

    /**
     * The default is true, so true removes the sentinel key and only false is stored.
     */
    public void setDefaultMemberFlightAllowed(final boolean value) {
        synchronized (this.guestFlightAllowed) {
            if (value) {
                this.guestFlightAllowed.remove(DEFAULT_MEMBER_ID);
            } else {
                this.guestFlightAllowed.put(DEFAULT_MEMBER_ID, false);
            }
        }
        touchActivity();
    }

    /**
     * Effective values for every public guest permission flag, including unconfigured ones filled
     * from defaultPublicGuestFlag.
     */
    public Map<ProtectionFlag, Boolean> getPublicGuestFlags() {
        final EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
        for (final ProtectionFlag flag : ProtectionFlag.publicGuestPermissionFlags()) {
            copy.put(flag, isPublicGuestFlagAllowed(flag));
        }
        return copy;
    }

    /**
     * Only explicitly set public entries, filtered again to public guest permission flags.
     */
    public Map<ProtectionFlag, Boolean> getConfiguredPublicGuestFlags() {
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
            final EnumMap<ProtectionFlag, Boolean> publicFlags = this.guestFlags.get(PUBLIC_GUEST_ID);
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
     * Members are snapshotted before guestFlags is locked, so the two monitors are never held
     * together. Only current members with non-empty secondary overrides appear; guest rows and
     * sentinel rows are excluded.
     */
    public Map<UUID, Map<ProtectionFlag, Boolean>> getMemberFlags() {
        final Map<UUID, String> currentMembers = getMembers();
        synchronized (this.guestFlags) {
            final Map<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
            for (final UUID memberId : currentMembers.keySet()) {
                final EnumMap<ProtectionFlag, Boolean> flagsForMember = this.guestFlags.get(memberId);
                if (flagsForMember == null || flagsForMember.isEmpty()) {
                    continue;
                }
                final EnumMap<ProtectionFlag, Boolean> filteredFlags = filterSecondaryPermissionFlags(flagsForMember);
                if (!filteredFlags.isEmpty()) {
                    copy.put(memberId, filteredFlags);
                }
            }
            return copy;
        }
    }

    /**
     * Explicit default-member values only, filtered to secondary permission flags.
     */
    public Map<ProtectionFlag, Boolean> getConfiguredDefaultMemberFlags() {
        synchronized (this.guestFlags) {
            final EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
            final EnumMap<ProtectionFlag, Boolean> defaultFlags = this.guestFlags.get(DEFAULT_MEMBER_ID);
            if (defaultFlags != null) {
                copy.putAll(filterSecondaryPermissionFlags(defaultFlags));
            }
            return copy;
        }
    }

    /**
     * Explicit flight entries of current members only; guest and sentinel keys are skipped.
     */
    public Map<UUID, Boolean> getMemberFlightAllowed() {
        final Map<UUID, String> currentMembers = getMembers();
        synchronized (this.guestFlightAllowed) {
            final Map<UUID, Boolean> copy = new LinkedHashMap<>();
            for (final UUID memberId : currentMembers.keySet()) {
                if (this.guestFlightAllowed.containsKey(memberId)) {
                    copy.put(memberId, Boolean.TRUE.equals(this.guestFlightAllowed.get(memberId)));
                }
            }
            return copy;
        }
    }

    /**
     * Single-radius resize spans the full world height on Y.
     */
    public void resize(final World world, final int newRadius) {
        resize(world, newRadius, -1, newRadius);
    }

    /**
     * Recomputes box bounds from the protector and refreshes activity without notifying the merge
     * listener. Claimed chunks are not changed.
     */
    public void resize(final World world, final int newXRadius, final int newYRadius, final int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, true);
    }

    /**
     * Same recomputation without touching activity, so it does not count as user activity.
     */
    void syncRadiiFromDefinition(final World world, final int newXRadius, final int newYRadius, final int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, false);
    }

    /**
     * A null or non-block material keeps the current one; the type id is normalized, with blank
     * becoming an empty string. Activity is not touched.
     */
    void syncDefinition(final Material material, final String typeId) {
        if (material != null && material.isBlock()) {
            this.protectionBlockMaterial = material;
        }
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(typeId);
    }

    /**
     * Without a world the height limits fall back to -64 and 319. Example: protector (100, 70,
     * -20) with radii 5, 10, 5 gives x 95..105, y 60..80 and z -25..-15; a Y radius of -1 gives y
     * from min height to max height minus 1.
     */
    private void resizeInternal(final World world, final int newXRadius, final int newYRadius, final int newZRadius, final boolean touch) {
        final int minHeight = world == null ? -64 : world.getMinHeight();
        final int maxHeight = world == null ? 319 : world.getMaxHeight() - 1;
        this.setRadii(newXRadius, newYRadius, newZRadius);
        this.minX = this.protectorX - this.xRadius;
        this.minY = this.yRadius < 0 ? minHeight : this.protectorY - this.yRadius;
        this.minZ = this.protectorZ - this.zRadius;
        this.maxX = this.protectorX + this.xRadius;
        this.maxY = this.yRadius < 0 ? maxHeight : this.protectorY + this.yRadius;
        this.maxZ = this.protectorZ + this.zRadius;
        if (touch) {
            touchIndividualActivity();
        }
    }

    public UUID getId() {
        return this.id;
    }

    public String getShortId() {
        // First 8 hex characters of the id, the same shape isGeneratedDefaultName accepts after
        // "region ".
        return this.id.toString().substring(0, 8);
    }

    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public void setOwnerName(final String ownerName) {
        // Stored as given, without normalization or a refresh of the default name.
        this.ownerName = ownerName;
    }

    /**
     * Rejects null and the current owner. Both the old and new owner lose every role, ban, guest
     * entry and permission row, so the previous owner ends with no access role.
     */
    public boolean transferOwnership(final UUID newOwnerUuid, final String newOwnerName) {
        if (newOwnerUuid == null || newOwnerUuid.equals(this.ownerUuid)) {
            return false;
        }

        final String previousOwnerName = this.ownerName;
        // Computed before ownerName changes, because the default name is derived from it. Both
        // accented and unaccented forms of the old default count, as does a formatter-built
        // default.
        final boolean updateDefaultName = this.name == null
                || this.name.isBlank()
                || this.name.equals("Protección de " + previousOwnerName)
                || this.name.equals("Proteccion de " + previousOwnerName)
                || this.name.equals(normalizeName(null));

        // Direct removals here do not touch activity; the removeGuest and removeBan calls below
        // may, and they fire before ownerUuid is switched.
        synchronized (this.coOwners) {
            this.coOwners.remove(newOwnerUuid);
            this.coOwners.remove(this.ownerUuid);
        }
        synchronized (this.members) {
            this.members.remove(newOwnerUuid);
            this.members.remove(this.ownerUuid);
        }
        this.removeGuest(newOwnerUuid);
        this.removeGuest(this.ownerUuid);
        this.removeBan(newOwnerUuid);
        this.removeBan(this.ownerUuid);

        this.ownerUuid = newOwnerUuid;
        this.ownerName = normalizePlayerName(newOwnerName);
        // Only a name that was still a default is regenerated for the new owner; custom names are
        // kept.
        if (updateDefaultName) {
            this.name = normalizeName(null);
        }
        touchIndividualActivity();
        return true;
    }

    public String getWorldName() {
        return this.worldName;
    }

    public int getProtectorX() {
        return this.protectorX;
    }

    public int getProtectorY() {
        return this.protectorY;
    }

    public int getProtectorZ() {
        return this.protectorZ;
    }

    public int getMinX() {
        return this.minX;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMinZ() {
        return this.minZ;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public int getMaxZ() {
        return this.maxZ;
    }

    public int getRadius() {
        return this.radius;
    }

    public int getXRadius() {
        return this.xRadius;
    }

    public int getYRadius() {
        return this.yRadius;
    }

    public int getZRadius() {
        return this.zRadius;
    }

    public boolean isChunkClaim() {
        // A region counts as a chunk claim as soon as one chunk is stored; the box bounds then
        // only serve as a hull.
        synchronized (this.claimedChunks) {
            return !this.claimedChunks.isEmpty();
        }
    }

    public Set<ProtectionChunk> getClaimedChunks() {
        synchronized (this.claimedChunks) {
            // A sorted, unmodifiable snapshot, so callers can iterate without holding the lock.
            return Collections.unmodifiableSet(new TreeSet<>(this.claimedChunks));
        }
    }

    public int getClaimedChunkCount() {
        synchronized (this.claimedChunks) {
            return this.claimedChunks.size();
        }
    }

    public boolean hasClaimedChunk(final int chunkX, final int chunkZ) {
        synchronized (this.claimedChunks) {
            return this.claimedChunks.contains(new ProtectionChunk(chunkX, chunkZ));
        }
    }

    /**
     * Long arithmetic keeps large regions from overflowing int. A chunk claim counts 256 columns
     * per chunk: 3 chunks with y -64..319 give 3 × 256 × 384 = 294,912. A box with x and z spans
     * of 21 and the same height gives 21 × 384 × 21 = 169,344.
     */
    public long volume() {
        if (isChunkClaim()) {
            return (long) getClaimedChunkCount() * 16L * 16L * ((long) this.maxY - this.minY + 1L);
        }
        return ((long) this.maxX - this.minX + 1L)
                * ((long) this.maxY - this.minY + 1L)
                * ((long) this.maxZ - this.minZ + 1L);
    }

    /**
     * Loading replaces the chunks and bounds without touching activity.
     */
    public void loadClaimedChunks(final Collection<ProtectionChunk> chunks, final World world) {
        replaceClaimedChunks(chunks, world, false);
    }

    /**
     * Replaces the chunks and calls touchActivity, so merged regions notify the sync listener.
     */
    public void setClaimedChunks(final Collection<ProtectionChunk> chunks, final World world) {
        replaceClaimedChunks(chunks, world, true);
    }

    /**
     * Only the protector position moves; bounds and radii stay until resizeInternal recomputes
     * them. Air or non-block materials keep the old material.
     */
    public void moveProtectorBlock(final int x, final int y, final int z, final Material material) {
        this.protectorX = x;
        this.protectorY = y;
        this.protectorZ = z;
        if (material != null && material.isBlock() && !material.isAir()) {
            this.protectionBlockMaterial = material;
        }
        touchIndividualActivity();
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    /**
     * Static, so one listener serves every region; null disables notifications.
     */
    public static void setSyncListener(final Consumer<ProtectionRegion> listener) {
        ProtectionRegion.syncListener = listener;
    }

    public void setLastActivity(final long lastActivity) {
        // Clamped so activity never precedes creation.
        this.lastActivity = Math.max(this.createdAt, lastActivity);
    }

    /**
     * Sets the time and, only for regions with a merge group id, passes this region to the sync
     * listener. The listener is read once into a local so a concurrent reset cannot cause a null
     * call.
     */
    public void touchActivity() {
        this.lastActivity = Instant.now().toEpochMilli();
        if (this.mergeGroupId != null) {
            final Consumer<ProtectionRegion> listener = syncListener;
            if (listener != null) {
                listener.accept(this);
            }
        }
    }

    /**
     * Timestamp only; used for per-region changes that must not propagate to a merge group.
     */
    private void touchIndividualActivity() {
        this.lastActivity = Instant.now().toEpochMilli();
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
        touchIndividualActivity();
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
        touchIndividualActivity();
    }

    public boolean isFlightEnabled() {
        return this.flightEnabled;
    }

    /**
     * Flight is a shared property, so this notifies the merge listener, unlike setActive or
     * setHidden.
     */
    public void setFlightEnabled(final boolean flightEnabled) {
        this.flightEnabled = flightEnabled;
        touchActivity();
    }

    public Map<UUID, String> getCoOwners() {
        synchronized (this.coOwners) {
            return new LinkedHashMap<>(this.coOwners);
        }
    }

    public Map<UUID, String> getMembers() {
        synchronized (this.members) {
            return new LinkedHashMap<>(this.members);
        }
    }

    public Map<UUID, String> getGuests() {
        synchronized (this.guests) {
            return new LinkedHashMap<>(this.guests);
        }
    }

    /**
     * Exports every row, including members, guests and both sentinel rows. The public row is
     * filtered to public guest flags and the others to secondary flags; empty rows are dropped.
     * copy and copySharedPropertiesFrom rely on this to carry the rows across.
     */
    public Map<UUID, Map<ProtectionFlag, Boolean>> getGuestFlags() {
        synchronized (this.guestFlags) {
            final Map<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
            for (final Map.Entry<UUID, EnumMap<ProtectionFlag, Boolean>> entry : this.guestFlags.entrySet()) {
                final EnumMap<ProtectionFlag, Boolean> filteredFlags = PUBLIC_GUEST_ID.equals(entry.getKey())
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
     * Raw snapshot including sentinel keys.
     */
    public Map<UUID, Boolean> getGuestFlightAllowed() {
        synchronized (this.guestFlightAllowed) {
            return new LinkedHashMap<>(this.guestFlightAllowed);
        }
    }

    public Map<UUID, String> getBannedPlayers() {
        synchronized (this.bannedPlayers) {
            return new LinkedHashMap<>(this.bannedPlayers);
        }
    }

    /**
     * Effective values for every flag, configured or not.
     */
    public Map<ProtectionFlag, Boolean> getFlags() {
        synchronized (this.flags) {
            return new EnumMap<>(this.flags);
        }
    }

    /**
     * Explicitly configured flags only, with their stored values.
     */
    public Map<ProtectionFlag, Boolean> getConfiguredFlags() {
        synchronized (this.flags) {
            synchronized (this.configuredFlags) {
                final EnumMap<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
                for (final ProtectionFlag flag : this.configuredFlags) {
                    copy.put(flag, Boolean.TRUE.equals(this.flags.get(flag)));
                }
                return copy;
            }
        }
    }

    /**
     * EnumSet.copyOf throws on an empty plain collection, hence the explicit empty case.
     */
    private Set<ProtectionFlag> getConfiguredFlagSet() {
        synchronized (this.configuredFlags) {
            return this.configuredFlags.isEmpty() ? EnumSet.noneOf(ProtectionFlag.class) : EnumSet.copyOf(this.configuredFlags);
        }
    }

    private void clearConfiguredFlags() {
        synchronized (this.configuredFlags) {
            this.configuredFlags.clear();
        }
    }

    /**
     * Replaces the set, skipping null entries; null input leaves it empty.
     */
    private void setConfiguredFlags(final Collection<ProtectionFlag> flags) {
        synchronized (this.configuredFlags) {
            this.configuredFlags.clear();
            if (flags == null) {
                return;
            }
            for (final ProtectionFlag flag : flags) {
                if (flag != null) {
                    this.configuredFlags.add(flag);
                }
            }
        }
    }

    public Set<ProtectionFlag> getUnlockedFlagUpgrades() {
        synchronized (this.unlockedFlagUpgrades) {
            // Returns a fresh EnumSet; the empty case is separate because copyOf cannot infer the
            // enum type from an empty set.
            return this.unlockedFlagUpgrades.isEmpty() ? EnumSet.noneOf(ProtectionFlag.class) : EnumSet.copyOf(this.unlockedFlagUpgrades);
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Blank names and "region xxxxxxxx" style names become the default name; others are trimmed
     * and cut to 32 characters.
     */
    public void setName(final String name) {
        this.name = normalizeName(name);
        touchIndividualActivity();
    }

    public RegionLocation getHomeLocation() {
        return this.homeLocation;
    }

    public void setHomeLocation(final RegionLocation homeLocation) {
        this.homeLocation = homeLocation;
        touchIndividualActivity();
    }

    public Material getProtectionBlockMaterial() {
        return this.protectionBlockMaterial;
    }

    public void setProtectionBlockMaterial(final Material protectionBlockMaterial) {
        // Non-block materials are silently ignored and do not touch activity.
        if (protectionBlockMaterial != null && protectionBlockMaterial.isBlock()) {
            this.protectionBlockMaterial = protectionBlockMaterial;
            touchIndividualActivity();
        }
    }

    public String getProtectionBlockTypeId() {
        return this.protectionBlockTypeId;
    }

    public void setProtectionBlockTypeId(final String protectionBlockTypeId) {
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(protectionBlockTypeId);
        touchIndividualActivity();
    }

    public String getEnterMessage() {
        return this.enterMessage;
    }

    /**
     * Null restores the default message, and text MessageSilencer treats as disabled is stored as
     * an empty string. Messages are shared, so merge peers are notified.
     */
    public void setEnterMessage(final String enterMessage) {
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        touchActivity();
    }

    public boolean isEnterMessageEnabled() {
        return this.enterMessageEnabled;
    }

    public void setEnterMessageEnabled(final boolean enterMessageEnabled) {
        this.enterMessageEnabled = enterMessageEnabled;
        touchActivity();
    }

    public String getLeaveMessage() {
        return this.leaveMessage;
    }

    public void setLeaveMessage(final String leaveMessage) {
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
        touchActivity();
    }

    public boolean isLeaveMessageEnabled() {
        return this.leaveMessageEnabled;
    }

    public void setLeaveMessageEnabled(final boolean leaveMessageEnabled) {
        this.leaveMessageEnabled = leaveMessageEnabled;
        touchActivity();
    }

    public boolean isHologramEnabled() {
        return this.hologramEnabled;
    }

    public void setHologramEnabled(final boolean hologramEnabled) {
        this.hologramEnabled = hologramEnabled;
        touchIndividualActivity();
    }

    /**
     * Sets both switches without touching activity or notifying the sync listener, as used when
     * restoring saved or copied state.
     */
    void loadMessageSettings(final boolean enterMessageEnabled, final boolean leaveMessageEnabled) {
        this.enterMessageEnabled = enterMessageEnabled;
        this.leaveMessageEnabled = leaveMessageEnabled;
    }

    public boolean isRefunded() {
        return this.refunded;
    }

    public void setRefunded(final boolean refunded) {
        this.refunded = refunded;
    }

    // ── Merge group API ───────────────────────────────────────────────────────

    public UUID getMergeGroupId() { return this.mergeGroupId; }

    /**
     * A non-null id makes touchActivity notify the sync listener for this region.
     */
    public void setMergeGroupId(final UUID mergeGroupId) {
        this.mergeGroupId = mergeGroupId;
    }

    public boolean isMerged() { return this.mergeGroupId != null; }

    public boolean isAutoMergeEnabled() { return this.autoMergeEnabled; }

    public void setAutoMergeEnabled(final boolean autoMergeEnabled) {
        this.autoMergeEnabled = autoMergeEnabled;
    }

    public SubzoneData getSubzones() { return this.subzones; }

    public void setSubzones(final SubzoneData subzones) {
        // Null becomes SubzoneData.EMPTY, so getSubzones never returns null.
        this.subzones = subzones == null ? SubzoneData.EMPTY : subzones;
    }

    public boolean containsAllSubzones() {
        // True when there are no subzones, because allMatch on an empty stream returns true.
        return this.subzones.zones().stream().allMatch(zone -> zone.bounds().inside(this));
    }

    /**
     * Checks whether the current name is a default under the old formatter before swapping, then
     * rebuilds it with the new one; custom names are kept.
     */
    public void setDefaultNameFormatter(final Function<String, String> formatter) {
        final boolean defaultName = this.name.equals(normalizeName(null));
        this.defaultNameFormatter = formatter;
        if (defaultName) {
            this.name = normalizeName(null);
        }
    }

    /**
     * Returns true if this region is part of the same merge group as {@code other}.
     */
    public boolean isSameMergeGroup(final ProtectionRegion other) {
        if (other == null) return false;
        // A region always counts as sharing a group with itself, even when unmerged.
        if (this.id.equals(other.id)) return true;
        return this.mergeGroupId != null && this.mergeGroupId.equals(other.mergeGroupId);
    }

    /** True when {@code other} is in the same world and its bounds share a face
     *  with or intersect this region. */
    public boolean isAdjacentOrOverlapping(final ProtectionRegion other) {
        if (other == null || !this.worldName.equals(other.worldName)) return false;
        if (this.isChunkClaim() || other.isChunkClaim()) {
            return this.intersects(other);
        }
        // Per-axis gap between boxes, 0 when they overlap. Example: this x 0..10 and other x
        // 11..20 give max(0 - 20, 11 - 10) = 1, meaning the faces touch on X. With distY and distZ
        // both 0 the regions count as adjacent.
        final int distX = Math.max(0, Math.max(this.minX - other.maxX, other.minX - this.maxX));
        final int distY = Math.max(0, Math.max(this.minY - other.maxY, other.minY - this.maxY));
        final int distZ = Math.max(0, Math.max(this.minZ - other.maxZ, other.minZ - this.maxZ));
        if (distX > 1 || distY > 1 || distZ > 1) return false;
        // Edge or corner contact alone does not count; at least two axes must overlap.
        return distX == 0 && distY == 0
                || distX == 0 && distZ == 0
                || distY == 0 && distZ == 0;
    }

    /**
     * Copies mergeable (shared) properties from {@code source} into this region.
     * Individual identity fields (id, ownerUuid, ownerName, protectorX/Y/Z,
     * minX/Y/Z, maxX/Y/Z, radius, protectionBlockMaterial, createdAt) are intentionally excluded.
     */
    public void copySharedPropertiesFrom(final ProtectionRegion source) {
        // Snapshots the source first so no source lock is held while this region's monitors are
        // taken. Activity is set directly, so this copy never triggers the sync listener.
        if (source == null || source == this) return;
        final Map<ProtectionFlag, Boolean> sourceFlags = source.getFlags();
        final Set<ProtectionFlag> sourceConfiguredFlags = source.getConfiguredFlagSet();
        final Set<ProtectionFlag> sourceUpgrades = source.getUnlockedFlagUpgrades();
        final Map<UUID, String> sourceCoOwners = source.getCoOwners();
        final Map<UUID, String> sourceMembers = source.getMembers();
        final Map<UUID, String> sourceGuests = source.getGuests();
        final Map<UUID, Map<ProtectionFlag, Boolean>> sourceGuestFlags = source.getGuestFlags();
        final Map<UUID, Boolean> sourceGuestFlight = source.getGuestFlightAllowed();
        final Map<UUID, String> sourceBans = source.getBannedPlayers();
        synchronized (this.flags) {
            this.flags.clear();
            this.flags.putAll(sourceFlags);
        }
        synchronized (this.configuredFlags) {
            this.configuredFlags.clear();
            this.configuredFlags.addAll(sourceConfiguredFlags);
        }
        synchronized (this.unlockedFlagUpgrades) {
            this.unlockedFlagUpgrades.clear();
            this.unlockedFlagUpgrades.addAll(sourceUpgrades);
        }
        synchronized (this.coOwners) {
            this.coOwners.clear();
            this.coOwners.putAll(sourceCoOwners);
        }
        synchronized (this.members) {
            this.members.clear();
            this.members.putAll(sourceMembers);
        }
        synchronized (this.guestFlags) {
            this.guestFlags.clear();
            // The normalization already returns fresh EnumMaps, so no row is shared with the
            // source.
            this.guestFlags.putAll(normalizePermissionFlags(sourceGuestFlags));
        }
        synchronized (this.guests) {
            this.guests.clear();
            this.guests.putAll(sourceGuests);
        }
        synchronized (this.guestFlightAllowed) {
            this.guestFlightAllowed.clear();
            this.guestFlightAllowed.putAll(sourceGuestFlight);
        }
        synchronized (this.bannedPlayers) {
            this.bannedPlayers.clear();
            this.bannedPlayers.putAll(sourceBans);
        }
        this.enterMessage = source.getEnterMessage();
        this.leaveMessage = source.getLeaveMessage();
        this.enterMessageEnabled = source.isEnterMessageEnabled();
        this.leaveMessageEnabled = source.isLeaveMessageEnabled();
        this.flightEnabled = source.isFlightEnabled();
        // Merged peers record the copy as activity at the current time.
        this.lastActivity = Instant.now().toEpochMilli();
    }

    /**
     * Null, blank or generated names become the default: the formatter applied to ownerName if
     * set, else "Protección de" plus the owner, or "Protección" when the owner is blank.
     */
    private String normalizeName(final String rawName) {
        if (rawName == null || rawName.isBlank() || isGeneratedDefaultName(rawName)) {
            final Function<String, String> formatter = this.defaultNameFormatter;
            if (formatter != null) {
                return formatter.apply(this.ownerName);
            }
            return this.ownerName == null || this.ownerName.isBlank() ? "Protección" : "Protección de " + this.ownerName;
        }
        // For example, a 40-character name keeps its first 32 characters after trimming.
        final String trimmed = rawName.trim();
        return trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
    }

    private boolean isGeneratedDefaultName(final String rawName) {
        // Case-insensitive and ignores surrounding whitespace, so " Region 1a2B3c4d " counts as
        // generated.
        return rawName != null && rawName.trim().matches("(?i)^region [0-9a-f]{8}$");
    }

    /**
     * Only null selects the default; text recognized as disabled becomes empty, and anything else
     * is trimmed.
     */
    private String normalizeMessage(final String rawMessage, final String defaultMessage) {
        if (rawMessage == null) {
            return defaultMessage;
        }
        final String normalized = rawMessage.trim();
        return MessageSilencer.isDisabledText(normalized) ? "" : normalized;
    }

    private String normalizeProtectionBlockTypeId(final String rawTypeId) {
        return rawTypeId == null || rawTypeId.isBlank() ? "" : rawTypeId.trim();
    }

    /**
     * Null or blank player names are stored as "Unknown".
     */
    private String normalizePlayerName(final String name) {
        return name == null || name.isBlank() ? "Unknown" : name.trim();
    }

    /**
     * Keeps only secondary permission flags with non-null values; used for member, guest and
     * default-member rows.
     */
    private EnumMap<ProtectionFlag, Boolean> normalizeGuestFlagValues(final Map<ProtectionFlag, Boolean> sourceFlags) {
        final EnumMap<ProtectionFlag, Boolean> normalized = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (final Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isSecondaryPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                normalized.put(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    /**
     * Keeps only public guest permission flags with non-null values; used for the PUBLIC_GUEST_ID
     * row.
     */
    private EnumMap<ProtectionFlag, Boolean> normalizePublicGuestFlagValues(final Map<ProtectionFlag, Boolean> sourceFlags) {
        final EnumMap<ProtectionFlag, Boolean> normalized = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (final Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isPublicGuestPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                normalized.put(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    /**
     * Same filter as normalizeGuestFlagValues, applied when exporting rows.
     */
    private EnumMap<ProtectionFlag, Boolean> filterSecondaryPermissionFlags(final Map<ProtectionFlag, Boolean> sourceFlags) {
        final EnumMap<ProtectionFlag, Boolean> filtered = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return filtered;
        }
        for (final Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isSecondaryPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    private EnumMap<ProtectionFlag, Boolean> filterPublicGuestPermissionFlags(final Map<ProtectionFlag, Boolean> sourceFlags) {
        final EnumMap<ProtectionFlag, Boolean> filtered = new EnumMap<>(ProtectionFlag.class);
        if (sourceFlags == null) {
            return filtered;
        }
        for (final Map.Entry<ProtectionFlag, Boolean> entry : sourceFlags.entrySet()) {
            if (ProtectionFlag.isPublicGuestPermissionFlag(entry.getKey()) && entry.getValue() != null) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * Delegates to normalizePermissionFlags.
     */
    private Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalizeGuestFlags(
            final Map<UUID, String> members,
            final Map<UUID, Map<ProtectionFlag, Boolean>> sourceFlags) {
        return normalizePermissionFlags(sourceFlags);
    }

    private Map<UUID, Boolean> normalizeGuestFlight(
            final Map<UUID, String> members,
            final Map<UUID, Boolean> sourceFlight) {
        return normalizePermissionFlight(sourceFlight);
    }

    /**
     * Skips null keys and picks the filter per key: public guest flags for the public row,
     * secondary flags for every other key. Rows left empty are not stored.
     */
    private Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalizePermissionFlags(final Map<UUID, Map<ProtectionFlag, Boolean>> sourceFlags) {
        final Map<UUID, EnumMap<ProtectionFlag, Boolean>> normalized = new LinkedHashMap<>();
        if (sourceFlags == null) {
            return normalized;
        }
        for (final Map.Entry<UUID, Map<ProtectionFlag, Boolean>> entry : sourceFlags.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            final EnumMap<ProtectionFlag, Boolean> flagsForPlayer = PUBLIC_GUEST_ID.equals(entry.getKey())
                    ? normalizePublicGuestFlagValues(entry.getValue())
                    : normalizeGuestFlagValues(entry.getValue());
            if (!flagsForPlayer.isEmpty()) {
                normalized.put(entry.getKey(), flagsForPlayer);
            }
        }
        return normalized;
    }

    /**
     * Drops entries with a null key or value and copies the rest as plain booleans.
     */
    private Map<UUID, Boolean> normalizePermissionFlight(final Map<UUID, Boolean> sourceFlight) {
        final Map<UUID, Boolean> normalized = new LinkedHashMap<>();
        if (sourceFlight == null) {
            return normalized;
        }
        for (final Map.Entry<UUID, Boolean> entry : sourceFlight.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                normalized.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
            }
        }
        return normalized;
    }

    private boolean defaultPublicGuestFlag(final ProtectionFlag flag) {
        // Unconfigured public guests may enter but get no other permission.
        return flag == ProtectionFlag.ENTRY;
    }

    /**
     * Copies into a fresh EnumSet, skipping null entries; null input gives an empty set.
     */
    private Set<ProtectionFlag> normalizeUnlockedFlagUpgrades(final Set<ProtectionFlag> sourceFlags) {
        final Set<ProtectionFlag> normalized = EnumSet.noneOf(ProtectionFlag.class);
        if (sourceFlags == null) {
            return normalized;
        }
        for (final ProtectionFlag flag : sourceFlags) {
            if (flag != null) {
                normalized.add(flag);
            }
        }
        return normalized;
    }

    /**
     * Null entries are dropped and duplicates merge in the TreeSet. The stored set is swapped
     * under its lock before the bounds are recomputed.
     */
    private void replaceClaimedChunks(final Collection<ProtectionChunk> chunks, final World world, final boolean touch) {
        final TreeSet<ProtectionChunk> normalized = new TreeSet<>();
        if (chunks != null) {
            for (final ProtectionChunk chunk : chunks) {
                if (chunk != null) {
                    normalized.add(chunk);
                }
            }
        }
        synchronized (this.claimedChunks) {
            this.claimedChunks.clear();
            this.claimedChunks.addAll(normalized);
        }
        // An empty set leaves the bounds as they were; the region reverts to box mode because
        // isChunkClaim becomes false.
        if (!normalized.isEmpty()) {
            syncBoundsFromClaimedChunks(normalized, world);
        }
        if (touch) {
            touchActivity();
        }
    }

    /**
     * Takes the X/Z hull of the chunks' block ranges. With a world, Y becomes the full height;
     * without one the current Y bounds are kept.
     */
    private void syncBoundsFromClaimedChunks(final Set<ProtectionChunk> chunks, final World world) {
        int newMinX = Integer.MAX_VALUE;
        int newMinZ = Integer.MAX_VALUE;
        int newMaxX = Integer.MIN_VALUE;
        int newMaxZ = Integer.MIN_VALUE;
        for (final ProtectionChunk chunk : chunks) {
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
        // Radii are the farthest hull edge from the protector. If the chunks span x 0..31 and the
        // protector is at x 5, xRadius is max(5, 26) = 26; Y becomes -1, the full-height marker.
        this.setRadii(
                Math.max(Math.abs(this.protectorX - this.minX), Math.abs(this.maxX - this.protectorX)),
                -1,
                Math.max(Math.abs(this.protectorZ - this.minZ), Math.abs(this.maxZ - this.protectorZ)));
    }

    /**
     * Negative X/Z radii clamp to 0, and any negative Y becomes -1. The overall radius is the
     * larger horizontal one, so x 10 and z 15 give 15.
     */
    private void setRadii(final int xRadius, final int yRadius, final int zRadius) {
        this.xRadius = Math.max(0, xRadius);
        this.yRadius = normalizeYRadius(yRadius);
        this.zRadius = Math.max(0, zRadius);
        this.radius = Math.max(this.xRadius, this.zRadius);
    }

    /**
     * Collapses every negative value to -1, the single full-height marker.
     */
    private static int normalizeYRadius(final int yRadius) {
        return yRadius < 0 ? -1 : yRadius;
    }

    /**
     * Null gives false, so the constructor substitutes BEACON; an exception from isBlock counts as
     * acceptable and keeps the given material.
     */
    private static boolean isSafeBlock(final Material material) {
        if (material == null) {
            return false;
        }
        try {
            return material.isBlock();
        } catch (final Throwable ignored) {
            return true;
        }
    }
}
