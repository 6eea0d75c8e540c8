/*
 * Contract for looking up protections as snapshots by id, by location, by owner or all at once. It
 * also offers a protected-location test and a count of protections per owner.
 */
package org.bralevan.axoprotectionblock.api.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.api.model.ProtectionSnapshot;
import org.bukkit.Location;

public interface ProtectionApiService {

    Optional<ProtectionSnapshot> findById(UUID protectionId);

    Optional<ProtectionSnapshot> findAt(Location location);

    List<ProtectionSnapshot> findByOwner(UUID ownerUuid);

    List<ProtectionSnapshot> allProtections();

    boolean isProtected(Location location);

    int countByOwner(UUID ownerUuid);
}
