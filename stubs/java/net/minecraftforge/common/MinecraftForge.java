// Stand-in for the host.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MinecraftForge {
    public static final Bus EVENT_BUS = new Bus();

    /**
     * A lambda's event type cannot be read, so every event goes to every listener; a listener of
     * another type fails the cast of the call itself (no frame of its own) and is skipped.
     */
    public static class Bus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) { listeners.add((Consumer<Object>) listener); }

        /** Returns false: nothing cancels in the stand-in. */
        public boolean post(Object event) {
            for (Consumer<Object> l : listeners) {
                try {
                    l.accept(event);
                } catch (ClassCastException e) {
                    String top = e.getStackTrace().length == 0 ? "" : e.getStackTrace()[0].getClassName();
                    if (!top.equals(Bus.class.getName()) && !top.contains("$$Lambda")) throw e;
                }
            }
            return false;
        }

        /** Stand-in: drops the listeners (a new game). */
        public void clear() { listeners.clear(); }
    }
}
