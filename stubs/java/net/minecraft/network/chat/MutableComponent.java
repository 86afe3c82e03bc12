// Stand-in for the host.
package net.minecraft.network.chat;

import java.util.*;
import java.util.regex.*;
import net.minecraft.locale.Language;

/** A component whose siblings and style can change; a key is translated whenever it is read. */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args).m_6270_(style);
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    public MutableComponent m_6270_(Style s) {
        style = s;
        return this;
    }

    public <T> Optional<T> m_5651_(StyledContentConsumer<T> c, Style parent) {
        Style s = style.m_131146_(parent);
        Optional<T> r = key == null ? c.m_7164_(s, text) : translated(c, s);
        for (int i = 0; i < siblings.size() && r.isEmpty(); i++) r = siblings.get(i).m_5651_(c, s);
        return r;
    }

    /** Fills %s, %N$s and %% of the translation; a component argument keeps its own style. */
    private <T> Optional<T> translated(StyledContentConsumer<T> c, Style s) {
        String f = Language.m_128107_().m_6834_(key);
        Matcher m = ARG.matcher(f);
        int at = 0, next = 0;
        Optional<T> r = Optional.empty();
        while (r.isEmpty() && m.find()) {
            r = c.m_7164_(s, f.substring(at, m.start()));
            at = m.end();
            // Any letter is filled like %s here; the game allows only %s and %% and otherwise
            // shows the raw translation.
            int i = m.group(2).equals("%") ? -1 : m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An out-of-range number keeps its placeholder here; the game then shows the raw
            // translation.
            Object a = i >= 0 && i < args.length ? args[i] : m.group();
            if (r.isEmpty()) r = a instanceof Component comp ? comp.m_5651_(c, s) : c.m_7164_(s, i < 0 ? "%" : String.valueOf(a));
        }
        return r.isPresent() ? r : c.m_7164_(s, f.substring(at));
    }
}
