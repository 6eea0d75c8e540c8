// Stand-in for the EternalCombat type com.eternalcode.combat.EternalCombatApi: what EternalCombat offers other plug-ins.
package com.eternalcode.combat;

import com.eternalcode.combat.fight.FightManager;

public interface EternalCombatApi {
	FightManager getFightManager();
}
