// Stand-in for the host.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Where a mod registers extension points (the config screen factory). */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) { extensions.put(point, extension); }

    /** Stand-in: the extension registered for the point, or null. */
    public <T> T extension(Class<T> point) { return extensions.containsKey(point) ? point.cast(extensions.get(point).get()) : null; }
}
