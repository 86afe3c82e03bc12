// Stand-in for the host.
package net.minecraft;

public class Util {
    /**
     * This stub always returns LINUX, unlike the game, which detects the running OS.
     */
    public static OS m_137581_() { return OS.LINUX; }

    public enum OS {
        LINUX;

        /** openUri: the stand-in records the address (standin.Host.openedUrls()), opens no browser. */
        public void m_137646_(String uri) { standin.Host.openedUrls().add(uri); }
    }
}
