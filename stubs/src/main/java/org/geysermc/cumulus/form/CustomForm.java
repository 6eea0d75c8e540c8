// Stand-in for the Cumulus type org.geysermc.cumulus.form.CustomForm: a form of input fields.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.impl.CustomFormImpl;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

public interface CustomForm extends Form {
	static Builder builder() {
		return new CustomFormImpl.Builder();
	}

	interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
		/** A text field with its label and the grey text shown while it is empty. */
		Builder input(String text, String placeholder);
	}
}
