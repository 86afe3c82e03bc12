// Stand-in for the host.
package standin;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.*;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Plays the game's and Forge's part for tests and the runner; the calling thread is the client thread. */
public final class Host {
    private static final List<String> URLS = new CopyOnWriteArrayList<>();
    private static Set<Thread> known = Set.of();
    private static GuiGraphics last = new GuiGraphics();
    private static int mouseX = -1, mouseY = -1, toastsShown, urlsShown;

    private Host() {
    }

    /** A new game on the folder: constructs the @Mod classes of the class path folders, opens the title screen. */
    public static void start(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        MinecraftForge.EVENT_BUS.clear();
        URLS.clear();
        last = new GuiGraphics();
        mouseX = mouseY = -1;
        toastsShown = urlsShown = 0;
        new Minecraft().m_91102_().select("en_us");
        known = Set.copyOf(Thread.getAllStackTraces().keySet());
        ClassLoader cl = Host.class.getClassLoader();
        try {
            for (URL u : Collections.list(cl.getResources(""))) {
                if (!u.getProtocol().equals("file")) continue;
                Path root = Path.of(u.toURI());
                List<Path> files;
                try (Stream<Path> s = Files.walk(root)) {
                    files = s.filter(f -> f.toString().endsWith(".class")).toList();
                }
                for (Path f : files) {
                    // Mod classes are found by the annotation's type descriptor in the raw class
                    // bytes, and all are constructed; Forge instead matches its annotation scan
                    // against the mod ids in mods.toml.
                    if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) continue;
                    String name = root.relativize(f).toString().replace(File.separatorChar, '.');
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6), true, cl);
                    if (c.isAnnotationPresent(Mod.class)) c.getDeclaredConstructor().newInstance();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot construct the mod", e);
        }
        mc().m_91152_(new TitleScreen());
    }

    private static Minecraft mc() { return Minecraft.m_91087_(); }

    /** Runs client tasks until for 200 ms none is queued, the common pool idles and no non-daemon thread started since start() lives; 15 s at most. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15_000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 200) {
            // Workers before the queue they fill; quiet counts from after the sleep, so a slow turn never ends a busy wait.
            boolean busy = !ForkJoinPool.commonPool().isQuiescent();
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.isAlive() && !t.isDaemon() && !known.contains(t);
            busy |= mc().runTasks();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (busy) quiet = System.currentTimeMillis();
        }
    }

    public static Screen screen() { return mc().f_91080_; }

    private static List<? extends GuiEventListener> widgets() { return screen() == null ? List.of() : screen().m_6702_(); }

    /** Clicks the centre of the first visible widget labelled so. */
    public static void click(String label) {
        for (GuiEventListener l : widgets()) {
            if (l instanceof AbstractWidget w && w.f_93624_ && w.m_6035_().getString().equals(label)) {
                clickAt(w.m_252754_() + w.m_5711_() / 2, w.m_252907_() + w.m_93694_() / 2);
                return;
            }
        }
        throw new IllegalStateException("no visible widget \"" + label + "\"");
    }

    /** Left button pressed, then released, there. */
    public static void clickAt(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (screen() != null) screen().m_6375_(x, y, 0);
        if (screen() != null) screen().m_6348_(x, y, 0);
    }

    public static void type(String text) {
        // Only the character call is sent here; the game also sends key press and release events
        // for each keystroke.
        for (char c : text.toCharArray()) if (screen() != null) screen().m_5534_(c, 0);
    }

    public static void key(int code) {
        // Scan code and modifiers are always 0 and no release follows, unlike the game's key
        // events.
        if (screen() != null) screen().m_7933_(code, 0, 0);
    }

    /** Scrolls at the mouse (last click or hover). */
    public static void scroll(double delta) {
        if (screen() != null) screen().m_6050_(mouseX, mouseY, delta);
    }

    /** Moves the mouse, renders, returns the tooltip lines. */
    public static List<String> hover(int x, int y) {
        mouseX = x;
        mouseY = y;
        render();
        return last.tooltip;
    }

    public static void clipboard(String text) { mc().f_91068_.m_90911_(text); }

    /** Joins the server HOST:PORT: in game, no screen. */
    public static void connect(String hostPort) {
        mc().connect(new ServerData("Minecraft Server", hostPort, false));
        mc().m_91152_(null);
    }

    public static void pause() { mc().m_91152_(new PauseScreen()); }

    /** Switches the language, re-inits the screen. */
    public static void lang(String code) {
        mc().m_91102_().select(code);
        if (screen() != null) screen().m_6574_(mc(), Minecraft.WIDTH, Minecraft.HEIGHT);
    }

    /** Opens the mod's config screen over the current one, as the mod list does. */
    public static void mods() {
        ConfigScreenFactory f = ModLoadingContext.get().extension(ConfigScreenFactory.class);
        if (f == null) throw new IllegalStateException("no mod registered a config screen");
        mc().m_91152_(f.screenFunction().apply(mc(), screen()));
    }

    /** Runs queued client tasks (a frame), renders at the mouse, returns the printout. */
    public static String render() {
        mc().runTasks();
        Screen s = screen();
        last = new GuiGraphics();
        StringBuilder b = new StringBuilder("screen: " + (s == null ? "none (in game)" : s.getClass().getSimpleName() + " \"" + s.m_96636_().getString() + "\"") + "\n");
        if (s != null) s.m_88315_(last, mouseX, mouseY, 0);
        for (GuiGraphics.Text t : last.texts) b.append("text " + t.x() + "," + t.y() + " \"" + t.s() + (t.scale() == 1 ? "\"\n" : "\" scale " + t.scale() + "\n"));
        b.append("fills " + last.fills + "\n");
        last.tooltip.forEach(l -> b.append("tooltip \"" + l + "\"\n"));
        for (GuiEventListener l : widgets()) {
            if (l instanceof AbstractWidget w) b.append("widget [" + (w instanceof EditBox e ? e.m_94155_() : w.m_6035_().getString()) + "] " + w.m_252754_() + ","
                    + w.m_252907_() + " " + w.m_5711_() + "×" + w.m_93694_() + (w.f_93623_ ? " active" : " inactive") + (w.f_93624_ ? " visible\n" : " hidden\n"));
        }
        while (toastsShown < toasts().size()) b.append("toast \"" + toasts().get(toastsShown++) + "\"\n");
        while (urlsShown < URLS.size()) b.append("url " + URLS.get(urlsShown++) + "\n");
        return b.append(stopped() ? "stopped\n" : "").toString();
    }

    /** Plain strings drawn by the last render. */
    public static List<String> texts() { return last.texts.stream().map(GuiGraphics.Text::s).toList(); }

    /** Every toast so far, "title: description". */
    public static List<String> toasts() { return mc().m_91300_().shown; }

    /** Every URL opened so far (Util.OS.openUri adds to it). */
    public static List<String> openedUrls() { return URLS; }

    public static boolean stopped() { return mc() != null && mc().stopped(); }
}
