// Stand-in for Fabric API Event: callbacks kept in order, invoker() calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The factory builds the invoker over the live list of handlers. */
    public Event(Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(handlers); }

    public void register(T listener) { handlers.add(listener); }

    public T invoker() { return invoker; }
}
