// Stand-in for the host.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.net.URL;
import java.nio.file.*;
import java.util.*;

/** Translations from assets/(namespace)/lang/en_us.json of the class path folders, the selected language over them. */
public class Language {
    private static final Language INSTANCE = new Language();
    private volatile Map<String, String> map = Map.of();

    static {
        load("en_us");
    }

    public static Language m_128107_() { return INSTANCE; }

    /** The translation, or the key itself. */
    public String m_6834_(String key) { return map.getOrDefault(key, key); }

    /** Stand-in: loads en_us, then the code's files over it. */
    public static void load(String code) {
        Map<String, String> m = new HashMap<>();
        for (String c : new LinkedHashSet<>(List.of("en_us", code))) {
            try {
                for (URL u : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                    // Jar entries are skipped, so only folder resources are read; the game reads
                    // language files from every loaded resource pack.
                    if (!u.getProtocol().equals("file")) continue;
                    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Path.of(u.toURI()))) {
                        for (Path d : dirs) {
                            Path f = d.resolve("lang/" + c + ".json");
                            if (Files.isRegularFile(f)) JsonParser.parseString(Files.readString(f)).getAsJsonObject()
                                    .entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read lang " + c, e);
            }
        }
        INSTANCE.map = m;
    }
}
