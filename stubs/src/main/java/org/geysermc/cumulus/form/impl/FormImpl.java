// Stand-in for Cumulus's own org.geysermc.cumulus.form.impl.FormImpl: a built form with its handlers.
package org.geysermc.cumulus.form.impl;

import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

/**
 * A built form keeps its handlers until it is answered (from a console line in the stand-in server) or closed.
 */
public abstract class FormImpl<R extends FormResponse> implements Form {
	private final String title;
	private final Consumer<R> validHandler;
	private final Runnable closedOrInvalidHandler;

	protected FormImpl(String title, Consumer<R> validHandler, Runnable closedOrInvalidHandler) {
		this.title = title == null ? "" : title;
		this.validHandler = validHandler;
		this.closedOrInvalidHandler = closedOrInvalidHandler;
	}

	@Override
	public String title() {
		return title;
	}

	/** The form as a player would read it, line by line. */
	public abstract List<String> describe();

	/** The answer a typed line stands for; null if it does not fit the form. */
	protected abstract R parse(String line);

	/** The player answers with the line: the valid handler gets it, or, if it does not fit, the closed handler runs. */
	public final void answer(String line) {
		R response = parse(line);
		if (response == null) {
			close();
		} else if (validHandler != null) {
			validHandler.accept(response);
		}
	}

	/** The player closes the form. */
	public final void close() {
		if (closedOrInvalidHandler != null) {
			closedOrInvalidHandler.run();
		}
	}

	/** The handlers every builder keeps. */
	protected abstract static class BuilderImpl<T, R extends FormResponse> {
		protected String title = "";
		protected Consumer<R> validHandler;
		protected Runnable closedOrInvalidHandler;

		protected abstract T self();

		public T title(String title) {
			this.title = title;
			return self();
		}

		public T validResultHandler(Consumer<R> handler) {
			this.validHandler = handler;
			return self();
		}

		public T closedOrInvalidResultHandler(Runnable handler) {
			this.closedOrInvalidHandler = handler;
			return self();
		}
	}
}
