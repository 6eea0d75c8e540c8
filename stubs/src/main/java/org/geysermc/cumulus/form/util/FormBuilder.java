// Stand-in for the Cumulus type org.geysermc.cumulus.form.util.FormBuilder: what every form builder offers.
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

public interface FormBuilder<T extends FormBuilder<T, F, R>, F extends Form, R extends FormResponse> {
	T title(String title);

	/** Called with the answer when the player answers the form validly. */
	T validResultHandler(Consumer<R> handler);

	/** Called when the player closes the form or sends an answer that does not fit it. */
	T closedOrInvalidResultHandler(Runnable handler);

	F build();
}
