// Stand-in for Cumulus's own org.geysermc.cumulus.form.impl.custom.CustomFormImpl: a form of input fields.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;

/**
 * Answered by one line: the fields' texts, separated by '|' when there are several.
 */
public final class CustomFormImpl extends FormImpl<CustomFormResponse> implements CustomForm {
	private record Input(String text, String placeholder) {
	}

	private final List<Input> inputs;

	private CustomFormImpl(Builder builder) {
		super(builder.title, builder.validHandler, builder.closedOrInvalidHandler);
		this.inputs = List.copyOf(builder.inputs);
	}

	@Override
	public List<String> describe() {
		List<String> lines = new ArrayList<>();
		lines.add("[Form] " + title());
		for (int index = 0; index < inputs.size(); index++) {
			Input input = inputs.get(index);
			lines.add("  " + index + ") " + input.text() + " [" + input.placeholder() + "]");
		}
		return lines;
	}

	@Override
	protected CustomFormResponse parse(String line) {
		// Unlike Cumulus, which reads the client's reply, this parses a typed line. With one
		// field, the whole line is its value, '|' included. With two fields, 'a | b' gives a and
		// b, while 'a' alone closes the form as invalid.
		List<String> values = inputs.size() <= 1 ? List.of(line)
				: List.of(line.split(Pattern.quote("|"), -1)).stream().map(String::trim).toList();
		if (values.size() != inputs.size()) {
			return null;
		}
		return index -> index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public static final class Builder extends FormImpl.BuilderImpl<CustomForm.Builder, CustomFormResponse>
			implements CustomForm.Builder {
		private final List<Input> inputs = new ArrayList<>();

		@Override
		protected CustomForm.Builder self() {
			return this;
		}

		@Override
		public CustomForm.Builder title(String title) {
			return super.title(title);
		}

		@Override
		public CustomForm.Builder validResultHandler(Consumer<CustomFormResponse> handler) {
			return super.validResultHandler(handler);
		}

		@Override
		public CustomForm.Builder closedOrInvalidResultHandler(Runnable handler) {
			return super.closedOrInvalidResultHandler(handler);
		}

		@Override
		public CustomForm.Builder input(String text, String placeholder) {
			inputs.add(new Input(text == null ? "" : text, placeholder == null ? "" : placeholder));
			return this;
		}

		@Override
		public CustomForm build() {
			return new CustomFormImpl(this);
		}
	}
}
