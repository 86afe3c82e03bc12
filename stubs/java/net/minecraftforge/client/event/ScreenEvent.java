// Stand-in for the host.
package net.minecraftforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public class ScreenEvent {
    private final Screen screen;

    public ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    /** A screen is opening; a listener may open another one instead. */
    public static class Opening extends ScreenEvent {
        private Screen next;

        public Opening(Screen current, Screen screen) {
            // The current screen passed in is dropped; Forge's event keeps it.
            super(screen);
            next = screen;
        }

        public Screen getNewScreen() { return next; }

        public void setNewScreen(Screen screen) { next = screen; }
    }

    public static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        public Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        /** Adds a widget to the screen. */
        public void addListener(GuiEventListener listener) { add.accept(listener); }

        /** The screen was initialised. */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) { super(screen, add); }
        }
    }
}
