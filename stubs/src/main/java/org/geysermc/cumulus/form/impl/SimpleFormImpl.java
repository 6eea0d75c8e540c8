// Stand-in for Cumulus's own org.geysermc.cumulus.form.impl.simple.SimpleFormImpl: text and buttons; answered by a number.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;

public final class SimpleFormImpl extends FormImpl<SimpleFormResponse> implements SimpleForm {
	private final String content;
	private final List<String> buttons;

	private SimpleFormImpl(Builder builder) {
		super(builder.title, builder.validHandler, builder.closedOrInvalidHandler);
		this.content = builder.content;
		this.buttons = List.copyOf(builder.buttons);
	}

	@Override
	public String content() {
		return content;
	}

	@Override
	public List<String> describe() {
		List<String> lines = new ArrayList<>();
		lines.add("[Form] " + title());
		if (!content.isEmpty()) {
			lines.addAll(List.of(content.split("\n")));
		}
		for (int index = 0; index < buttons.size(); index++) {
			lines.add("  " + index + ") " + buttons.get(index));
		}
		return lines;
	}

	/** The number of a button. */
	@Override
	protected SimpleFormResponse parse(String line) {
		try {
			// Unlike Cumulus, where the client sends the pressed button, the typed number is the
			// button id. With three buttons, ' 1 ' gives 1, while 3, -1 or text give null and so
			// close the form as invalid.
			int id = Integer.parseInt(line.trim());
			if (id < 0 || id >= buttons.size()) {
				return null;
			}
			return () -> id;
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	public static final class Builder extends FormImpl.BuilderImpl<SimpleForm.Builder, SimpleFormResponse>
			implements SimpleForm.Builder {
		private String content = "";
		private final List<String> buttons = new ArrayList<>();

		@Override
		protected SimpleForm.Builder self() {
			return this;
		}

		@Override
		public SimpleForm.Builder title(String title) {
			return super.title(title);
		}

		@Override
		public SimpleForm.Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
			return super.validResultHandler(handler);
		}

		@Override
		public SimpleForm.Builder closedOrInvalidResultHandler(Runnable handler) {
			return super.closedOrInvalidResultHandler(handler);
		}

		@Override
		public SimpleForm.Builder content(String content) {
			this.content = content == null ? "" : content;
			return this;
		}

		@Override
		public SimpleForm.Builder button(String text) {
			buttons.add(text == null ? "" : text);
			return this;
		}

		@Override
		public SimpleForm build() {
			return new SimpleFormImpl(this);
		}
	}
}
