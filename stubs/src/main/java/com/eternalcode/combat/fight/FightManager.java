// Stand-in for the EternalCombat type com.eternalcode.combat.fight.FightManager: who is in combat.
package com.eternalcode.combat.fight;

import java.util.UUID;

public interface FightManager {
	boolean isInCombat(UUID player);
}
