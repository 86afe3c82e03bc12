// Stand-in for the host.
package net.minecraft.network.chat;

import java.util.Optional;

/** Styled pieces of text, visited until the consumer returns a value. */
public interface FormattedText {
    <T> Optional<T> m_5651_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        m_5651_((style, s) -> {
            b.append(s);
            return Optional.empty();
        }, Style.f_131099_);
        return b.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
