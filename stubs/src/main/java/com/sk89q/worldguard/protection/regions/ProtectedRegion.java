// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.regions.ProtectedRegion: a region with owners, members and flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public abstract class ProtectedRegion implements Comparable<ProtectedRegion> {
	private static final Pattern VALID_ID = Pattern.compile("^[A-Za-z0-9_,'\\-\\+/]{1,}$");

	private final String id;
	private int priority;
	private DefaultDomain owners = new DefaultDomain();
	private DefaultDomain members = new DefaultDomain();
	private final Map<Flag<?>, Object> flags = new HashMap<>();
	protected BlockVector3 min;
	protected BlockVector3 max;

	protected ProtectedRegion(String id) {
		Objects.requireNonNull(id, "id");
		if (!isValidId(id)) {
			throw new IllegalArgumentException("Invalid region ID: " + id);
		}
		this.id = id;
	}

	public static boolean isValidId(String id) {
		return VALID_ID.matcher(id).matches();
	}

	public String getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public DefaultDomain getOwners() {
		return owners;
	}

	public void setOwners(DefaultDomain owners) {
		this.owners = Objects.requireNonNull(owners, "owners");
	}

	public DefaultDomain getMembers() {
		return members;
	}

	public void setMembers(DefaultDomain members) {
		this.members = Objects.requireNonNull(members, "members");
	}

	public boolean isOwner(LocalPlayer player) {
		// Only this region's own owners are checked: regions here have no parent, whereas
		// WorldGuard's isOwner and isMember also count the owners and members of the parent
		// regions up the chain.
		return owners.contains(player);
	}

	/** Owners count as members, as in WorldGuard. */
	public boolean isMember(LocalPlayer player) {
		return isOwner(player) || members.contains(player);
	}

	@SuppressWarnings("unchecked")
	public <T extends Flag<V>, V> V getFlag(T flag) {
		return (V) flags.get(flag);
	}

	/** Sets a flag; a null value removes it. */
	public <T extends Flag<V>, V> void setFlag(T flag, V value) {
		if (value == null) {
			flags.remove(flag);
		} else {
			flags.put(flag, value);
		}
	}

	public Map<Flag<?>, Object> getFlags() {
		return Collections.unmodifiableMap(flags);
	}

	public void setFlags(Map<Flag<?>, Object> flags) {
		this.flags.clear();
		flags.forEach((flag, value) -> {
			if (value != null) {
				this.flags.put(flag, value);
			}
		});
	}

	public BlockVector3 getMinimumPoint() {
		return min;
	}

	public BlockVector3 getMaximumPoint() {
		return max;
	}

	/** Whether the region covers blocks of the world (the global region does not). */
	public abstract boolean isPhysicalArea();

	public abstract boolean contains(BlockVector3 point);

	/** Higher priority first, then by id. */
	@Override
	public int compareTo(ProtectedRegion other) {
		int byPriority = Integer.compare(other.priority, priority);
		return byPriority != 0 ? byPriority : id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProtectedRegion that && id.equalsIgnoreCase(that.id);
	}

	@Override
	public int hashCode() {
		return id.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id='" + id + "', priority=" + priority + ", min=" + min + ", max=" + max
				+ ", owners=" + owners + ", members=" + members + ", flags=" + flags.size() + "}";
	}
}
