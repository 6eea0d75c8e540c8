// Stand-in for the Paper API type org.bukkit.event.Event: only the members this project calls.
package org.bukkit.event;

/** Base of every event: the handlers of its type, its name and whether it is fired off the main thread. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
