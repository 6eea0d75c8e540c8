// Stand-in for the Cumulus type org.geysermc.cumulus.response.SimpleFormResponse: the button a player pressed.
package org.geysermc.cumulus.response;

public interface SimpleFormResponse extends FormResponse {
	int clickedButtonId();
}
