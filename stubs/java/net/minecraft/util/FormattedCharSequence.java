// Stand-in for the host.
package net.minecraft.util;

/** Styled characters handed one by one to a sink (false: the sink stopped). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(FormattedCharSink sink);
}
