// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.StateFlag: an allow/deny flag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
	public enum State {
		ALLOW,
		DENY
	}

	private final boolean defaultValue;

	public StateFlag(String name, boolean defaultValue, RegionGroup defaultGroup) {
		super(name, defaultGroup);
		this.defaultValue = defaultValue;
	}

	public StateFlag(String name, boolean defaultValue) {
		super(name);
		this.defaultValue = defaultValue;
	}

	@Override
	public State getDefault() {
		return defaultValue ? State.ALLOW : null;
	}

	@Override
	public State unmarshal(Object value) {
		if (value instanceof String text) {
			if (text.equalsIgnoreCase("allow")) {
				return State.ALLOW;
			}
			if (text.equalsIgnoreCase("deny")) {
				return State.DENY;
			}
		}
		return null;
	}

	/** DENY wins over ALLOW; null if none of the states is set. */
	public static State combine(State... states) {
		State result = null;
		for (State state : states) {
			if (state == State.DENY) {
				return State.DENY;
			}
			if (state == State.ALLOW) {
				result = State.ALLOW;
			}
		}
		return result;
	}
}
