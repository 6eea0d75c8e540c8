// Stand-in for the Cumulus type org.geysermc.cumulus.response.FormResponse: the answer to a form.
package org.geysermc.cumulus.response;

public interface FormResponse {
}
