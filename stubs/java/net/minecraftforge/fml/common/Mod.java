// Stand-in for the host.
package net.minecraftforge.fml.common;

import java.lang.annotation.*;

/** Marks the mod's main class, which the loader constructs. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
