// Stand-in for the WorldGuard type com.sk89q.worldguard.domains.Association: how a subject relates to regions.
package com.sk89q.worldguard.domains;

public enum Association {
	OWNER,
	MEMBER,
	NON_MEMBER
}
