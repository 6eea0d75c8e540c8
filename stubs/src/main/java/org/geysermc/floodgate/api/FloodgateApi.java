// Stand-in for the Floodgate type org.geysermc.floodgate.api.FloodgateApi: tells Bedrock players apart and sends them forms.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

public interface FloodgateApi {
	/** The loaded Floodgate; null if Floodgate is not loaded. */
	static FloodgateApi getInstance() {
		return InstanceHolder.getApi();
	}

	boolean isFloodgatePlayer(UUID uuid);

	/** Sends the form to the Bedrock player; false if the player is not one. */
	boolean sendForm(UUID uuid, Form form);
}
