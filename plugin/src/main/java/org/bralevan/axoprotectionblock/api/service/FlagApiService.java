/*
 * Contract for checking whether a player passes a flag at a location, and for reading, setting or
 * listing a region's flag states by region UUID.
 */
package org.bralevan.axoprotectionblock.api.service;

import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface FlagApiService {

    boolean checkFlag(Player player, Location location, ProtectionFlag flag);

    FlagState getFlagState(UUID regionId, ProtectionFlag flag);

    void setFlagState(UUID regionId, ProtectionFlag flag, FlagState state);

    Map<ProtectionFlag, FlagState> getAllFlagStates(UUID regionId);
}
