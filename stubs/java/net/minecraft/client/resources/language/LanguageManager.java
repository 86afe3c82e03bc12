// Stand-in for the host.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class LanguageManager {
    private volatile String selected = "en_us";

    public String m_264236_() { return selected; }

    /** Stand-in for choosing a language in the options. */
    public void select(String code) {
        selected = code;
        // Translations reload at once here; in the game a language change takes effect through a
        // resource reload.
        Language.load(code);
    }
}
