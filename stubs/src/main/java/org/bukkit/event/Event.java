// Stand-in for the Paper API (no registry here serves it): something plug-ins can listen to.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    /** A synchronous event: it may only be called on the main thread. */
    public Event() {
        this(false);
    }

    /** An asynchronous event may only be called off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
