// Stand-in for the host.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.*;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** The game: screen, client task queue, toasts, clipboard, language, server; GUI size 960x540 (a 1080p window at GUI scale 2). */
public class Minecraft {
    public static final int WIDTH = 960, HEIGHT = 540;
    private static volatile Minecraft instance;
    public Screen f_91080_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font f_91062_ = new Font();
    private final ToastComponent toasts = new ToastComponent();
    private final LanguageManager languages = new LanguageManager();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;
    private volatile ServerData server;

    /** Stand-in: a new game becomes the instance. */
    public Minecraft() { instance = this; }

    public static Minecraft m_91087_() { return instance; }

    /** setScreen: null is the title screen (none on a server); Forge's Opening may swap it; then init. */
    public void m_91152_(Screen screen) {
        if (screen == null && server == null) screen = new TitleScreen();
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
            // The result of post is ignored, so a cancelled Opening still opens the screen here,
            // unlike the game, which then keeps the current screen; the old screen also gets no
            // Closing event or removed() call here.
            MinecraftForge.EVENT_BUS.post(event);
            screen = event.getNewScreen();
        }
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, WIDTH, HEIGHT);
    }

    /** Queues the task for the client thread (standin.Host runs the queue); never runs it at once. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in: runs the queued tasks; true when any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable r; (r = tasks.poll()) != null; ran = true) r.run();
        return ran;
    }

    public ToastComponent m_91300_() { return toasts; }

    public void m_91395_() { stopped = true; }

    /** Stand-in: whether stop() was called. */
    public boolean stopped() { return stopped; }

    public LanguageManager m_91102_() { return languages; }

    public ServerData m_91089_() { return server; }

    /** Stand-in: joins a multiplayer server (null leaves it). */
    public void connect(ServerData data) { server = data; }
}
