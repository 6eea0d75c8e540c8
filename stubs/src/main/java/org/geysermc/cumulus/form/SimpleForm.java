// Stand-in for the Cumulus type org.geysermc.cumulus.form.SimpleForm: a form of text and buttons.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.impl.SimpleFormImpl;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;

public interface SimpleForm extends Form {
	String content();

	static Builder builder() {
		return new SimpleFormImpl.Builder();
	}

	interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
		Builder content(String content);

		Builder button(String text);
	}
}
