// Stand-in for the Bedrock players' game clients (no Cumulus type): the forms they have on screen.
package org.geysermc.cumulus.form.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.geysermc.cumulus.form.Form;

/**
 * Floodgate and Geyser send forms here; each player's form is kept until a console line answers or closes it.
 */
public final class BedrockClients {
	private static final Map<UUID, FormImpl<?>> OPEN = new ConcurrentHashMap<>();
	private static volatile BiConsumer<UUID, FormImpl<?>> display = (player, form) -> { };

	private BedrockClients() {
	}

	/** Where a shown form is printed (the stand-in server's console). */
	public static void setDisplay(BiConsumer<UUID, FormImpl<?>> shown) {
		display = shown;
	}

	/** The client shows the form; a form still open before is closed, as a new form replaces it on screen. */
	public static boolean show(UUID player, Form form) {
		if (!(form instanceof FormImpl<?> impl)) {
			return false;
		}
		FormImpl<?> previous = OPEN.put(player, impl);
		if (previous != null && previous != impl) {
			previous.close();
		}
		display.accept(player, impl);
		return true;
	}

	/** The form the player has open, or null. */
	public static FormImpl<?> open(UUID player) {
		return OPEN.get(player);
	}

	/** The player answers the open form with the line; false if none is open. */
	public static boolean answer(UUID player, String line) {
		FormImpl<?> form = OPEN.remove(player);
		if (form == null) {
			return false;
		}
		form.answer(line);
		return true;
	}

	/** The player closes the open form (or leaves); false if none is open. */
	public static boolean close(UUID player) {
		FormImpl<?> form = OPEN.remove(player);
		if (form == null) {
			return false;
		}
		form.close();
		return true;
	}
}
