// Stand-in for the Cumulus type org.geysermc.cumulus.response.CustomFormResponse: what a player filled in.
package org.geysermc.cumulus.response;

public interface CustomFormResponse extends FormResponse {
	/** The text of the input field at that position. */
	String asInput(int index);
}
