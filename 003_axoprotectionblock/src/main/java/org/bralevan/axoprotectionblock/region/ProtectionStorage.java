/*
 * Persistence contract for regions: whole-list load and save, per-region writes and deletes, and
 * separate reads and writes of a region's members, flags and home.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.List;
import java.util.Map;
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

    Map<UUID, String> loadMembers(UUID regionId);

    void saveMembers(UUID regionId, Map<UUID, String> members);

    Map<ProtectionFlag, Boolean> loadFlags(UUID regionId);

    void saveFlags(UUID regionId, Map<ProtectionFlag, Boolean> flags);

    RegionLocation loadHome(UUID regionId);

    void saveHome(UUID regionId, RegionLocation homeLocation);

    String storageName();

    /**
     * Overrides close without a checked exception and does nothing by default, so implementations
     * that hold no resources need not override it.
     */
    @Override
    default void close() {
    }
}
