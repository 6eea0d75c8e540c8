// Stand-in for the Geyser type org.geysermc.geyser.api.GeyserApi, which the code reaches by reflection.
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.api.Geyser;
import org.geysermc.cumulus.form.Form;

/**
 * Looked up by name: api(), isBedrockPlayer(UUID) and sendForm(UUID, Form).
 */
public interface GeyserApi {
	/** The loaded Geyser; null if Geyser is not loaded. */
	static GeyserApi api() {
		return Geyser.api();
	}

	boolean isBedrockPlayer(UUID uuid);

	boolean sendForm(UUID uuid, Form form);
}
