// Stand-in for the host.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Runs the game on the folder args[0], printing the screen at start and after each command line:
 * screen, click LABEL, clickat X Y, type TEXT, key CODE, scroll DELTA, hover X Y, clipboard TEXT,
 * wait, mods, connect HOST:PORT, pause, lang CODE, quit. Ends at quit, end of input or stop().
 */
public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Host.start(Path.of(args[0]));
        out.print(Host.render());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !Host.stopped() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] p = (line.trim() + " ").split(" ", 2), xy = (p[1] + " 0").split(" ");
            String a = p[1].trim();
            try {
                switch (p[0]) {
                    case "screen" -> { }
                    case "click" -> Host.click(a);
                    case "clickat" -> Host.clickAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    case "type" -> Host.type(a);
                    case "key" -> Host.key(Integer.parseInt(a));
                    case "scroll" -> Host.scroll(Double.parseDouble(a));
                    case "hover" -> Host.hover(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    case "clipboard" -> Host.clipboard(a);
                    case "wait" -> Host.settle();
                    case "mods" -> Host.mods();
                    case "connect" -> Host.connect(a);
                    case "pause" -> Host.pause();
                    case "lang" -> Host.lang(a);
                    default -> out.println("unknown command " + p[0]);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.println("error " + e);
            }
            out.print(Host.render());
        }
        System.exit(0);
    }
}
