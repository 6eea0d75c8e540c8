/*
 * Declares the persistence contract for protection regions: bulk load and save, single-region
 * insert, update and delete, and per-region members, flags and home location stored under the
 * region's UUID. Implementations report a storage name and may override the player-accessible and
 * by-id lookups. It extends AutoCloseable with a no-op default close.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

public interface ProtectionStorage extends AutoCloseable {

    List<ProtectionRegion> load();

    void save(List<ProtectionRegion> regions);

    void saveRegion(ProtectionRegion region);

    void updateRegion(ProtectionRegion region);

    void deleteRegion(UUID regionId);

    Set<UUID> regionIds();

    /**
     * Members come back keyed by UUID with a String value per entry.
     */
    Map<UUID, String> loadMembers(UUID regionId);

    void saveMembers(UUID regionId, Map<UUID, String> members);

    Map<ProtectionFlag, Boolean> loadFlags(UUID regionId);

    void saveFlags(UUID regionId, Map<ProtectionFlag, Boolean> flags);

    RegionLocation loadHome(UUID regionId);

    void saveHome(UUID regionId, RegionLocation home);

    String storageName();

    /**
     * Regions the player can access; empty unless the storage supports this lookup.
     */
    default List<ProtectionRegion> loadPlayerAccessibleRegions(UUID playerUuid) {
        return List.of();
    }

    /**
     * Loads one region by id; empty unless the storage supports this lookup.
     */
    default Optional<ProtectionRegion> loadRegionById(UUID regionId) {
        return Optional.empty();
    }

    /**
     * The empty default lets storages without open resources skip overriding close, while callers
     * can still use try-with-resources.
     */
    @Override
    default void close() {
    }
}
