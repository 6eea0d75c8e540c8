/*
 * Computes whether a protection flag is allowed by layering a built-in default, a global setting,
 * a block-type setting and a region setting. Each INHERIT layer passes the lower result up. The
 * record keeps the final value, the state of the last layer consulted, a source label and a lock
 * bit. A global lock stops resolution at the global layer. withUpgradeLock and withRole then
 * adjust a resolved result, and both leave a locked result unchanged.
 */
package org.bralevan.axoprotectionblock.flag;

public record FlagResolution(boolean allowed, FlagState state, String source, boolean locked) {

    /**
     * A null state becomes INHERIT and a null or blank source becomes "built-in".
     */
    public FlagResolution {
        state = state == null ? FlagState.INHERIT : state;
        source = source == null || source.isBlank() ? "built-in" : source;
    }

    /**
     * Example: a flag that defaults to allowed, global DENY unlocked, type INHERIT and region
     * ALLOW gives global false, then type false with source global-flag, then region true with
     * source region-flag. The stored state is always the region layer's, so INHERIT can be paired
     * with a source from a lower layer.
     */
    public static FlagResolution resolve(ProtectionFlag flag, FlagState globalState, boolean globalLocked,
            FlagState typeState, FlagState regionState) {
        boolean builtInAllowed = flag != null && flag.defaultAllowed();
        FlagState globalResolvedState = globalState == null ? FlagState.INHERIT : globalState;
        boolean globalResolved = globalResolvedState.resolve(builtInAllowed);
        String globalSource = globalResolvedState == FlagState.INHERIT ? "built-in" : "global-flag";
        if (globalLocked) {
            return new FlagResolution(globalResolved, globalResolvedState, "global-locked", true);
        }
        FlagState typeResolvedState = typeState == null ? FlagState.INHERIT : typeState;
        boolean typeResolved = typeResolvedState.resolve(globalResolved);
        String typeSource = typeResolvedState == FlagState.INHERIT ? globalSource : "block-type-flag";
        FlagState regionResolvedState = regionState == null ? FlagState.INHERIT : regionState;
        boolean regionResolved = regionResolvedState.resolve(typeResolved);
        String regionSource = regionResolvedState == FlagState.INHERIT ? typeSource : "region-flag";
        return new FlagResolution(regionResolved, regionResolvedState, regionSource, false);
    }

    /**
     * The upgrade's value replaces the result and sets locked, so any later withRole call returns
     * it untouched.
     */
    public FlagResolution withUpgradeLock(boolean upgradeAllows) {
        if (locked) return this;
        return new FlagResolution(upgradeAllows, FlagState.fromBoolean(upgradeAllows), "upgrade-locked", true);
    }

    /**
     * An unlocked DENY role always denies. An ALLOW role grants only when the result is already
     * allowed or the flag permits role override; otherwise the result is returned as is.
     */
    public FlagResolution withRole(ProtectionFlag flag, FlagState roleState, String roleSource) {
        FlagState safeRoleState = roleState == null ? FlagState.INHERIT : roleState;
        if (locked || safeRoleState == FlagState.INHERIT) return this;
        if (safeRoleState == FlagState.DENY) {
            return new FlagResolution(false, FlagState.DENY, roleSource, false);
        }
        if (allowed || flag != null && flag.allowsRoleOverride()) {
            return new FlagResolution(true, FlagState.ALLOW, roleSource, false);
        }
        return this;
    }
}
