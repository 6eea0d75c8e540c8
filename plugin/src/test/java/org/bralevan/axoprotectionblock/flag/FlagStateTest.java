/*
 * Checks FlagState parsing and inheritance directly, without a server: words in either language,
 * trimmed and in any case, map to a state, numbers do too, and unknown input gives an empty
 * Optional.
 */
package org.bralevan.axoprotectionblock.flag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class FlagStateTest {
	@Test
	void parsesSpanishAndEnglishWordsAndRejectsAmbiguousOnes() {
		assertEquals(Optional.of(FlagState.ALLOW), FlagState.parse("permitir"));
		assertEquals(Optional.of(FlagState.DENY), FlagState.parse(" Bloquear "));
		assertEquals(Optional.of(FlagState.INHERIT), FlagState.parse("heredar"));
		// 0 maps to DENY, while 2 has no state.
		assertEquals(Optional.of(FlagState.DENY), FlagState.parse(0));
		assertTrue(FlagState.parse(2).isEmpty());
		assertTrue(FlagState.parse("quizas").isEmpty());
		// With a null default, an unknown word falls back to INHERIT.
		assertEquals(FlagState.INHERIT, FlagState.parseOrDefault("quizas", null));
	}

	@Test
	void inheritFollowsTheNextLayer() {
		// INHERIT returns whatever the next layer gives, while DENY ignores it.
		assertTrue(FlagState.INHERIT.resolve(true));
		assertFalse(FlagState.INHERIT.resolve(false));
		assertFalse(FlagState.DENY.resolve(true));
	}
}
