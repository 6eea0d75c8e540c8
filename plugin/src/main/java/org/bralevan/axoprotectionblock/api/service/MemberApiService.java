/*
 * Contract for listing a region's members, testing a player UUID for membership or ownership, and
 * adding or removing members by region UUID.
 */
package org.bralevan.axoprotectionblock.api.service;

import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.api.model.MemberSnapshot;

public interface MemberApiService {

    Set<MemberSnapshot> getMembers(UUID regionId);

    boolean isMember(UUID regionId, UUID playerUuid);

    boolean isOwner(UUID regionId, UUID playerUuid);

    void addMember(UUID regionId, UUID playerUuid, String playerName, String role);

    void removeMember(UUID regionId, UUID playerUuid);
}
