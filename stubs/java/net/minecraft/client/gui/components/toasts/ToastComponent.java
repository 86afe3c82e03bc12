// Stand-in for the host.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: records each toast shown as "title: description". */
public class ToastComponent {
    public final List<String> shown = new CopyOnWriteArrayList<>();
}
