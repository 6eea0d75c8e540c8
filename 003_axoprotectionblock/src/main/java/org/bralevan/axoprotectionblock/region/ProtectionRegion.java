/*
 * Models one protected cuboid in a single world, anchored at the protector block, with inclusive
 * min/max bounds, per-axis radii, player roles (owner, co-owners, members, bans), per-flag
 * permissions and display settings. Every public constructor delegates to the last one, which
 * orders the bounds, copies the maps, fills every flag and normalizes the text fields. Scalar
 * fields are volatile, and each map is guarded by synchronizing on the map itself, so callers on
 * different threads see current values. The role-changing methods keep the co-owner, member and
 * ban maps apart. Most mutators call touchActivity, so lastActivity tracks the latest change.
 */
package org.bralevan.axoprotectionblock.region;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class ProtectionRegion {
    /**
     * Used whenever a null or blank enter message is given; the %prefix% and %owner% tokens are
     * kept verbatim, and this class does not replace them.
     */
    public static final String DEFAULT_ENTER_MESSAGE = "%prefix%&aEntrando a la protección de &f%owner%&a.";
    /**
     * Leave-message counterpart, applied through the same normalizeMessage fallback.
     */
    public static final String DEFAULT_LEAVE_MESSAGE = "%prefix%&eSaliendo de la protección de &f%owner%&e.";

    /**
     * Region identity; copy() keeps it, and getShortId takes its first eight characters.
     */
    private final UUID id;

    private final UUID ownerUuid;

    /**
     * setOwnerName stores a new value without trimming and without touching activity, and a
     * default name that is already stored is not rebuilt from it.
     */
    private volatile String ownerName;

    private final String worldName;

    /**
     * Protector block position, fixed for the region's life; resizeInternal recomputes every bound
     * from it, whatever the previous bounds were.
     */
    private final int protectorX;

    private final int protectorY;

    private final int protectorZ;

    /**
     * Inclusive bounds, kept with min <= max on each axis; contains and intersects compare against
     * them directly.
     */
    private volatile int minX;

    private volatile int minY;

    private volatile int minZ;

    private volatile int maxX;

    private volatile int maxY;

    private volatile int maxZ;

    /**
     * Derived rather than set directly: setRadii makes it the larger of xRadius and zRadius.
     */
    private volatile int radius;

    /**
     * Never negative; setRadii clamps it.
     */
    private volatile int xRadius;

    /**
     * -1 means full world height (see normalizeYRadius); any other value is a non-negative
     * half-height around protectorY.
     */
    private volatile int yRadius;

    private volatile int zRadius;

    /**
     * Epoch milliseconds; also the lower limit for lastActivity.
     */
    private final long createdAt;

    /**
     * Epoch milliseconds of the latest change; never below createdAt when set through the
     * constructor or setLastActivity.
     */
    private volatile long lastActivity;

    private volatile boolean active;

    private volatile boolean hidden;

    private volatile boolean flightEnabled;

    /**
     * Role maps from player UUID to the name given when the player was added; each is a
     * LinkedHashMap that iterates in insertion order and is locked on itself for every read and
     * write.
     */
    private final Map<UUID, String> coOwners;

    private final Map<UUID, String> members;

    private final Map<UUID, String> bannedPlayers;

    /**
     * Holds an entry for every ProtectionFlag constant from construction on; guarded by
     * synchronizing on the map itself.
     */
    private final EnumMap<ProtectionFlag, Boolean> flags;

    /**
     * Always non-blank after normalizeName, and at most 32 characters.
     */
    private volatile String name;

    private volatile RegionLocation homeLocation;

    /**
     * Always a block material, falling back to BEACON in the constructor.
     */
    private volatile Material protectionBlockMaterial;
    /**
     * Never null; blank input becomes an empty string.
     */
    private volatile String protectionBlockTypeId;

    /**
     * Never null or blank; falls back to the matching default constant.
     */
    private volatile String enterMessage;

    private volatile String leaveMessage;

    /**
     * Single-radius form for a new region: the radius applies to X and Z, yRadius is -1 (full
     * height), lastActivity equals createdAt, and the region starts active, not hidden, without
     * flight, and with no co-owners or bans. The bounds are stored as given after ordering and are
     * not recomputed from the radius.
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
        this(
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
                radius,
                -1,
                radius,
                createdAt,
                createdAt,
                true,
                false,
                false,
                Collections.emptyMap(),
                members,
                Collections.emptyMap(),
                flags,
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Per-axis form that carries saved activity state; hidden and flight start off, and the
     * co-owner and ban maps start empty.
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
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        this(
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
                false,
                false,
                Collections.emptyMap(),
                members,
                Collections.emptyMap(),
                flags,
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Per-axis form for a fresh region, with the same new-region defaults as the single-radius
     * one; create uses this overload.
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
            Map<UUID, String> members,
            Map<ProtectionFlag, Boolean> flags,
            String name,
            RegionLocation homeLocation,
            Material protectionBlockMaterial,
            String protectionBlockTypeId,
            String enterMessage,
            String leaveMessage
    ) {
        this(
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
                createdAt,
                true,
                false,
                false,
                Collections.emptyMap(),
                members,
                Collections.emptyMap(),
                flags,
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Single-radius form that carries saved activity state; the radius maps to X and Z, and Y
     * spans full height.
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
        this(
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
                radius,
                -1,
                radius,
                createdAt,
                lastActivity,
                active,
                false,
                false,
                Collections.emptyMap(),
                members,
                Collections.emptyMap(),
                flags,
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Single-radius form that carries the full role and display state; only the vertical radius is
     * fixed at -1.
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
        this(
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
                radius,
                -1,
                radius,
                createdAt,
                lastActivity,
                active,
                hidden,
                flightEnabled,
                coOwners,
                members,
                bannedPlayers,
                flags,
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Canonical constructor. Every map argument must be non-null, because the LinkedHashMap copy
     * constructor and getOrDefault on a null reference throw NullPointerException.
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
            Map<UUID, String> bannedPlayers,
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
        // Min and max are taken pairwise, so swapped corners are accepted: minX 50 with maxX 10 is
        // stored as 10..50.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
        // The radii are clamped but not checked against the bounds above; only resize derives
        // bounds from radii.
        setRadii(xRadius, yRadius, zRadius);
        this.createdAt = createdAt;
        // A saved lastActivity older than createdAt is raised to createdAt.
        this.lastActivity = Math.max(createdAt, lastActivity);
        this.active = active;
        this.hidden = hidden;
        this.flightEnabled = flightEnabled;
        // The copies decouple the region from the caller's maps, so later changes on either side
        // do not show on the other.
        this.coOwners = new LinkedHashMap<>(coOwners);
        this.members = new LinkedHashMap<>(members);
        this.bannedPlayers = new LinkedHashMap<>(bannedPlayers);
        this.flags = new EnumMap<>(ProtectionFlag.class);
        // Values from the given map win, and any missing flag takes its defaultAllowed(), so data
        // that lacks a flag still gets a value.
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            this.flags.put(flag, flags.getOrDefault(flag, flag.defaultAllowed()));
        }
        // Must run after ownerName is assigned, because normalizeName builds its fallback from
        // ownerName; run earlier, it would produce only the plain "Protección" default.
        this.name = normalizeName(name);
        this.homeLocation = homeLocation;
        // A null material or a non-block material falls back to BEACON.
        this.protectionBlockMaterial = protectionBlockMaterial != null && protectionBlockMaterial.isBlock()
                ? protectionBlockMaterial
                : Material.BEACON;
        this.protectionBlockTypeId = normalizeProtectionBlockTypeId(protectionBlockTypeId);
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
    }

    /**
     * Single-radius factory: the radius applies to X and Z, and the region spans full world
     * height.
     */
    public static ProtectionRegion create(Player owner, Block protectorBlock, int radius, Map<ProtectionFlag, Boolean> defaultFlags) {
        return create(owner, protectorBlock, radius, -1, radius, defaultFlags);
    }

    /**
     * Builds a new region centred on the protector block and owned by the player, with a random
     * UUID, the current time, no members and the block's own material; the name, home, type id and
     * messages are left to the constructor's defaults.
     */
    public static ProtectionRegion create(Player owner, Block protectorBlock, int xRadius, int yRadius, int zRadius, Map<ProtectionFlag, Boolean> defaultFlags) {
        World world = protectorBlock.getWorld();
        int centerX = protectorBlock.getX();
        int centerY = protectorBlock.getY();
        int centerZ = protectorBlock.getZ();
        int minWorldY = world.getMinHeight();
        // getMaxHeight is exclusive, so the top usable Y is one less.
        int maxWorldY = world.getMaxHeight() - 1;
        // A negative horizontal radius is clamped to 0, which leaves a region one block wide on
        // that axis.
        int safeXRadius = Math.max(0, xRadius);
        int safeYRadius = normalizeYRadius(yRadius);
        int safeZRadius = Math.max(0, zRadius);

        // Example: a protector at (100, 64, -20) with radii 10, 5 and 10 gives X 90..110, Y 59..69
        // and Z -30..-10; with yRadius -1, Y runs from the world's min height to max height minus
        // 1.
        return new ProtectionRegion(
                UUID.randomUUID(),
                owner.getUniqueId(),
                owner.getName(),
                world.getName(),
                centerX,
                centerY,
                centerZ,
                centerX - safeXRadius,
                safeYRadius < 0 ? minWorldY : centerY - safeYRadius,
                centerZ - safeZRadius,
                centerX + safeXRadius,
                safeYRadius < 0 ? maxWorldY : centerY + safeYRadius,
                centerZ + safeZRadius,
                safeXRadius,
                safeYRadius,
                safeZRadius,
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
    }

    /**
     * Builds an independent snapshot through the canonical constructor. The getters hand over
     * fresh map copies, while the id, timestamps and homeLocation reference are kept. The text
     * fields pass through normalization again, which leaves values that are already normalized
     * unchanged.
     */
    public ProtectionRegion copy() {
        return new ProtectionRegion(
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
                getBannedPlayers(),
                getFlags(),
                name,
                homeLocation,
                protectionBlockMaterial,
                protectionBlockTypeId,
                enterMessage,
                leaveMessage
        );
    }

    /**
     * Every axis is inclusive at both ends, and the world name must match exactly: minX 90 with
     * maxX 110 contains x 110 but not x 111.
     */
    public boolean contains(String worldName, int x, int y, int z) {
        return this.worldName.equals(worldName)
                && x >= minX
                && x <= maxX
                && y >= minY
                && y <= maxY
                && z >= minZ
                && z <= maxZ;
    }

    /**
     * Boxes in the same world overlap when their ranges overlap on all three axes; the ranges are
     * inclusive, so regions that share only a boundary (one with maxX 110, the other with minX
     * 110) count as intersecting.
     */
    public boolean intersects(ProtectionRegion other) {
        if (!worldName.equals(other.worldName)) {
            return false;
        }

        return minX <= other.maxX
                && maxX >= other.minX
                && minY <= other.maxY
                && maxY >= other.minY
                && minZ <= other.maxZ
                && maxZ >= other.minZ;
    }

    /**
     * Matches only the single protector block position, not the region's area.
     */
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

    /**
     * Roles widen step by step: a manager is the owner or a co-owner, and a trusted player also
     * includes members; bans are checked separately and are part of neither.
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
     * Returns false for null, for the owner or for an existing co-owner, and then leaves state and
     * lastActivity untouched. A banned player can be promoted, and the ban is lifted. The member
     * and ban removals run after the coOwners lock is released, so only one map lock is held at a
     * time.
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

        removeMember(uuid);
        removeBan(uuid);
        touchActivity();
        return true;
    }

    /**
     * lastActivity changes only when an entry was actually removed; removeMember and removeBan
     * follow the same rule.
     */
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
     * Unlike addCoOwner, this rejects banned players instead of lifting their ban, and it rejects
     * co-owners instead of demoting them. Each role check takes and releases its own lock before
     * the members lock is taken.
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
            touchActivity();
            return true;
        }
    }

    public boolean removeMember(UUID uuid) {
        synchronized (members) {
            boolean removed = members.remove(uuid) != null;
            if (removed) {
                touchActivity();
            }

            return removed;
        }
    }

    /**
     * Banning strips member and co-owner status, and the owner can't be banned; as in addCoOwner,
     * the other maps change only after the bannedPlayers lock is released.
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
     * Every constant has an entry from construction on, and entries are only ever overwritten, so
     * the getOrDefault fallback is not reached for a non-null flag.
     */
    public boolean isFlagAllowed(ProtectionFlag flag) {
        synchronized (flags) {
            return flags.getOrDefault(flag, flag.defaultAllowed());
        }
    }

    /**
     * A per-region override; a later syncDefinition overwrites every flag, including this one.
     */
    public void setFlag(ProtectionFlag flag, boolean allowed) {
        synchronized (flags) {
            flags.put(flag, allowed);
            touchActivity();
        }
    }

    /**
     * Single-radius resize, with full-height Y as in create.
     */
    public void resize(World world, int newRadius) {
        resize(world, newRadius, -1, newRadius);
    }

    /**
     * Public resize, which records activity, unlike syncRadiiFromDefinition.
     */
    public void resize(World world, int newXRadius, int newYRadius, int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, true);
    }

    /**
     * Package-private path that applies new radii without changing lastActivity.
     */
    void syncRadiiFromDefinition(World world, int newXRadius, int newYRadius, int newZRadius) {
        resizeInternal(world, newXRadius, newYRadius, newZRadius, false);
    }

    /**
     * Re-applies a region-type definition. The material is replaced only by a valid block, so an
     * invalid one keeps the current material instead of using the BEACON fallback. The flags are
     * rebuilt from the definition with per-flag defaults, so earlier setFlag overrides are lost,
     * and lastActivity is not touched.
     */
    void syncDefinition(
            Material material,
            String typeId,
            Map<ProtectionFlag, Boolean> definitionFlags,
            String enterMessage,
            String leaveMessage
    ) {
        if (material != null && material.isBlock()) {
            protectionBlockMaterial = material;
        }
        protectionBlockTypeId = normalizeProtectionBlockTypeId(typeId);
        // A null definition map is treated as empty, so every flag falls back to its
        // defaultAllowed().
        Map<ProtectionFlag, Boolean> sourceFlags = definitionFlags == null ? Map.of() : definitionFlags;
        synchronized (flags) {
            for (ProtectionFlag flag : ProtectionFlag.values()) {
                flags.put(flag, sourceFlags.getOrDefault(flag, flag.defaultAllowed()));
            }
        }
        this.enterMessage = normalizeMessage(enterMessage, DEFAULT_ENTER_MESSAGE);
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
    }

    /**
     * The bounds are recomputed from the protector position and the clamped radii, not adjusted
     * from the old bounds; for example, a protector at Y 70 with yRadius 8 gives Y 62..78, and
     * with yRadius -1 the region spans the world's full height.
     */
    private void resizeInternal(World world, int newXRadius, int newYRadius, int newZRadius, boolean touchActivity) {
        // With a null world, the vertical limits are the fixed values -64 and 319.
        int minWorldY = world == null ? -64 : world.getMinHeight();
        int maxWorldY = world == null ? 319 : world.getMaxHeight() - 1;
        // Must run first, because the lines below read the clamped radius fields, not the
        // arguments.
        setRadii(newXRadius, newYRadius, newZRadius);
        minX = protectorX - xRadius;
        minY = yRadius < 0 ? minWorldY : protectorY - yRadius;
        minZ = protectorZ - zRadius;
        maxX = protectorX + xRadius;
        maxY = yRadius < 0 ? maxWorldY : protectorY + yRadius;
        maxZ = protectorZ + zRadius;
        if (touchActivity) {
            touchActivity();
        }
    }

    public UUID getId() {
        return id;
    }

    /**
     * The first eight hex digits of the UUID's string form, which is the same shape
     * isGeneratedDefaultName looks for.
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

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * Takes a given time instead of the current one, clamped so a value before createdAt becomes
     * createdAt.
     */
    public void setLastActivity(long lastActivity) {
        this.lastActivity = Math.max(createdAt, lastActivity);
    }

    public void touchActivity() {
        this.lastActivity = Instant.now().toEpochMilli();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * This setter and the other state and display setters below also refresh lastActivity.
     */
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

    /**
     * Returns a copy taken under the lock, so changing it does not affect the region; use the add
     * and remove methods to change roles.
     */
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

    public String getName() {
        return name;
    }

    /**
     * Builds the fallback from the current ownerName, so a default name stays fixed if the owner's
     * name changes later.
     */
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
     * A null or non-block material is ignored without notice, and lastActivity then stays as it
     * was.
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

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = normalizeMessage(leaveMessage, DEFAULT_LEAVE_MESSAGE);
        touchActivity();
    }

    /**
     * Null or blank names, and names of the form "region" plus eight hex digits, become
     * "Protección de " plus the owner name, or just "Protección" when the owner name is blank.
     * Other names are trimmed and cut to 32 characters, so a 40-character name keeps its first 32.
     */
    private String normalizeName(String rawName) {
        if (rawName == null || rawName.isBlank() || isGeneratedDefaultName(rawName)) {
            return ownerName == null || ownerName.isBlank() ? "Protección" : "Protección de " + ownerName;
        }

        String cleanName = rawName.trim();
        return cleanName.length() > 32 ? cleanName.substring(0, 32) : cleanName;
    }

    private boolean isGeneratedDefaultName(String rawName) {
        // Matching is case-insensitive and done after trimming, so "Region 1a2b3c4d" matches,
        // while seven or nine hex digits do not.
        return rawName != null && rawName.trim().matches("(?i)^region [0-9a-f]{8}$");
    }

    private String normalizeMessage(String rawMessage, String fallback) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return fallback;
        }

        return rawMessage.trim();
    }

    /**
     * Returns an empty string instead of null, so getProtectionBlockTypeId never returns null.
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
     * radius keeps the larger horizontal extent, and the vertical radius never counts: X 10 with Z
     * 25 gives radius 25.
     */
    private void setRadii(int xRadius, int yRadius, int zRadius) {
        this.xRadius = Math.max(0, xRadius);
        this.yRadius = normalizeYRadius(yRadius);
        this.zRadius = Math.max(0, zRadius);
        this.radius = Math.max(this.xRadius, this.zRadius);
    }

    // A negative vertical radius means the region spans the full world height.
    private static int normalizeYRadius(int yRadius) {
        // Any negative input, such as -5, collapses to -1, so callers only need to test yRadius <
        // 0.
        return yRadius < 0 ? -1 : yRadius;
    }
}
