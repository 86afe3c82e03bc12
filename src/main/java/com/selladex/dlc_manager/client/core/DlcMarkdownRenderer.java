/*
 * Parses Markdown one source line at a time into a Block (rule, blank, heading, list item or
 * text), then either wraps each block to a pixel width or joins all blocks into one Component.
 * Inline marks are resolved recursively by appendInline, so a span inside bold can also be italic
 * or a link and keeps both styles. Heading and rule lines come back from wrapMarkdown as
 * MarkdownLine objects, and isHrLine, getHeadingScale and getLineHeight only recognise those same
 * objects through instanceof. A line that is copied or rebuilt after wrapping reads as plain text
 * at scale 1. The class keeps no state between calls.
 */
package com.selladex.dlc_manager.client.core;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the Markdown of a changelog into styled text: headings (#, ##, ###), **bold**, *italic*,
 * `code`, list items (-, *, 1.), [text](url) links and bare http(s):// URLs, rules (---, ***, ___)
 * and blank lines. Each source line stays its own line.
 */
public final class DlcMarkdownRenderer {
    // Scales of heading levels 1, 2 and 3 (deeper levels use the last one).
    private static final float[] HEADING_SCALES = {1.5f, 1.3f, 1.15f};
    /**
     * Up to six hashes followed by whitespace; "#Title" without the space, or seven hashes, stays
     * plain text.
     */
    private static final Pattern HEADING = Pattern.compile("^\\s*(#{1,6})\\s+(.*)$");
    /**
     * Three or more of one character, spaces allowed between them: "- - -" and "*****" match,
     * "-*-" does not.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    /**
     * Group 1 is the indent, group 2 the marker (dash, star, or digits ending in "." or ")"),
     * group 3 the text; whitespace must follow the marker, so "*bold*" is not an item.
     */
    private static final Pattern LIST_ITEM = Pattern.compile("^(\\s*)([-*]|\\d+[.)])\\s+(.*)$");
    /**
     * Shared by the dash rows of wrapMarkdown and renderMarkdownComponent.
     */
    private static final Style RULE_STYLE = Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY);

    private DlcMarkdownRenderer() {
    }

    /**
     * Wraps the Markdown to lines of at most width pixels. Heading lines are wrapped to width/scale
     * so they still fit once drawn larger; list items are indented, their later lines under the text.
     */
    public static List<FormattedCharSequence> wrapMarkdown(Font font, String markdown, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String raw : splitLines(markdown)) {
            Block block = parse(raw);
            if (block.hr) {
                // Dashes show the rule where the lines are drawn as text (tooltips, lists); the
                // pack release screen asks isHrLine and draws its own rule.
                int dashes = Math.max(3, Math.min(width, 120) / Math.max(1, font.m_92895_("-")));
                out.add(new MarkdownLine(prefixed("-".repeat(dashes), RULE_STYLE, FormattedCharSequence.f_13691_), 1.0f, true));
                continue;
            }
            // A blank source line becomes one empty line, so paragraph gaps survive wrapping.
            if (block.content == null) {
                out.add(FormattedCharSequence.f_13691_);
                continue;
            }
            // The prefix is taken off before dividing by the scale; width 200, a prefix value of
            // 12 and scale 1.3 give (200 - 12) / 1.3 = 144. The result is never below 1.
            int textWidth = Math.max(1, (int) ((width - font.m_92895_(block.prefix)) / block.scale));
            List<FormattedCharSequence> wrapped = font.m_92923_(block.content, textWidth);
            // If wrapping yields nothing (for example for a heading with no text), one empty line
            // keeps the block's place.
            if (wrapped.isEmpty()) wrapped = List.of(FormattedCharSequence.f_13691_);
            // Continuation lines get one space per prefix character (four for "  • "), not a
            // measured width.
            String indent = " ".repeat(block.prefix.length());
            for (int i = 0; i < wrapped.size(); i++) {
                FormattedCharSequence line = wrapped.get(i);
                if (!block.prefix.isEmpty()) line = prefixed(i == 0 ? block.prefix : indent, Style.f_131099_, line);
                // Only scaled heading lines are wrapped in MarkdownLine; lines at scale 1 go out
                // unchanged, which getHeadingScale reads as 1.0.
                out.add(block.scale > 1.0f ? new MarkdownLine(line, block.scale, false) : line);
            }
        }
        return out;
    }

    /** True for the line wrapMarkdown made for a rule (---, ***, ___). */
    public static boolean isHrLine(FormattedCharSequence line) {
        return line instanceof MarkdownLine markdownLine && markdownLine.hr;
    }

    /** The scale a wrapped heading line is drawn at; 1.0 for any other line. */
    public static float getHeadingScale(Font font, FormattedCharSequence line, int width) {
        // The font and width are not used; the scale was fixed when wrapMarkdown made the line.
        return line instanceof MarkdownLine markdownLine ? markdownLine.scale : 1.0f;
    }

    /** The height of a wrapped line: lineStep, or lineStep times the heading scale rounded up. */
    public static int getLineHeight(Font font, FormattedCharSequence line, int lineStep, int width) {
        // lineStep 9 with scale 1.3 gives ceil(11.7) = 12.
        return (int) Math.ceil(lineStep * getHeadingScale(font, line, width));
    }

    /**
     * The Markdown as one component with the same styles as wrapMarkdown, lines joined by "\n",
     * headings bold but not scaled and rules as a row of dashes.
     */
    public static Component renderMarkdownComponent(String markdown) {
        MutableComponent out = Component.m_237119_();
        List<String> lines = splitLines(markdown);
        for (int i = 0; i < lines.size(); i++) {
            // Newlines go between lines only, so n source lines give n - 1 newlines, and blank
            // lines still count.
            if (i > 0) out.m_130946_("\n");
            Block block = parse(lines.get(i));
            if (block.hr) {
                // A fixed 20 dashes, as there is no width to fit here.
                out.m_7220_(Component.m_237113_("-".repeat(20)).m_6270_(RULE_STYLE));
            } else if (block.content != null) {
                // The list prefix is plain unstyled text ahead of the styled content; blank lines
                // add nothing beyond their newline.
                out.m_130946_(block.prefix).m_7220_(block.content);
            }
        }
        return out;
    }

    private static List<String> splitLines(String markdown) {
        // Null reads as "", giving one empty line; the -1 limit keeps trailing empty strings, so
        // "a\n" gives two lines, and both "\n" and "\r\n" split.
        return List.of((markdown == null ? "" : markdown).split("\\r?\\n", -1));
    }

    /** Reads one source line: a rule, a blank line (no content), a heading, a list item or text. */
    private static Block parse(String raw) {
        // Rules are tested first, so "***" or "- - -" is never read as bold marks or a list item.
        if (RULE.matcher(raw).matches()) return new Block(1.0f, true, "", null);
        if (raw.isBlank()) return new Block(1.0f, false, "", null);
        Matcher heading = HEADING.matcher(raw);
        if (heading.matches()) {
            // The number of hashes picks the scale, capped at the last entry: "##" gives 1.3 and
            // "#####" gives 1.15.
            float scale = HEADING_SCALES[Math.min(heading.group(1).length(), HEADING_SCALES.length) - 1];
            return new Block(scale, false, "", inline(heading.group(2).trim(), Style.f_131099_.m_131136_(true)));
        }
        Matcher item = LIST_ITEM.matcher(raw);
        if (item.matches()) {
            // "- a" gives "  • a"; "1. a" keeps its number; leading spaces nest the item deeper.
            String marker = item.group(2);
            String bullet = Character.isDigit(marker.charAt(0)) ? marker + " " : "\u2022 ";
            // The indent is two spaces plus the leading whitespace, with a tab counted as four:
            // "\t- a" gives six spaces, then "• ".
            String prefix = " ".repeat(2 + item.group(1).replace("\t", "    ").length()) + bullet;
            return new Block(1.0f, false, prefix, inline(item.group(3).trim(), Style.f_131099_));
        }
        // Plain text keeps its leading spaces and loses only trailing ones.
        return new Block(1.0f, false, "", inline(raw.stripTrailing(), Style.f_131099_));
    }

    private static MutableComponent inline(String text, Style style) {
        MutableComponent out = Component.m_237119_();
        appendInline(out, text, style);
        return out;
    }

    /** Appends text with its inline marks (code, bold, italic, links, bare URLs) resolved. */
    private static void appendInline(MutableComponent out, String text, Style style) {
        // Unmarked characters collect in plain and go out as one piece before each styled span, so
        // a run of text does not become one component per character.
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end;
            // Code text is taken as written, with no marks inside, in gray; a lone backtick stays
            // a plain character, and "``" adds an empty piece.
            if (c == '`' && (end = text.indexOf('`', i + 1)) > i) {
                flush(out, plain, style);
                appendText(out, text.substring(i + 1, end), style.m_131140_(ChatFormatting.GRAY));
                i = end + 1;
                continue;
            }
            // Bold needs at least one character between the pairs, so "****" stays plain; the
            // inside is parsed again, so it can hold italic, code or links.
            if (text.startsWith("**", i) && (end = text.indexOf("**", i + 2)) > i + 2) {
                flush(out, plain, style);
                appendInline(out, text.substring(i + 2, end), style.m_131136_(true));
                i = end + 2;
                continue;
            }
            // "*x*" is italic, but "* " or "2 * 3" is not.
            if (c == '*' && i + 1 < text.length() && !Character.isWhitespace(text.charAt(i + 1)) && text.charAt(i + 1) != '*'
                    && (end = text.indexOf('*', i + 1)) > i && !Character.isWhitespace(text.charAt(end - 1))) {
                // For "*a* b" the end is 2, "a" is parsed again in italic, and scanning resumes at
                // index 3.
                flush(out, plain, style);
                appendInline(out, text.substring(i + 1, end), style.m_131155_(true));
                i = end + 1;
                continue;
            }
            // The first "](" after the "[" and the first ")" after that bound the link; the label
            // is not parsed for marks, and without both the "[" stays plain.
            int close = c == '[' ? text.indexOf("](", i) : -1;
            int paren = close < 0 ? -1 : text.indexOf(')', close + 2);
            if (paren > 0) {
                flush(out, plain, style);
                appendText(out, text.substring(i + 1, close), linkStyle(style, text.substring(close + 2, paren).trim()));
                i = paren + 1;
                continue;
            }
            if (text.startsWith("http://", i) || text.startsWith("https://", i)) {
                end = i;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
                // Punctuation ending a sentence or closing a bracket is not part of the URL.
                while (end > i && ".,;:!?)".indexOf(text.charAt(end - 1)) >= 0) end--;
                flush(out, plain, style);
                String url = text.substring(i, end);
                appendText(out, url, linkStyle(style, url));
                i = end;
                continue;
            }
            plain.append(c);
            i++;
        }
        // Whatever plain text is left after the last mark.
        flush(out, plain, style);
    }

    /** Underlined, link-coloured, and opening the URL when the screen handles a click on it. */
    private static Style linkStyle(Style style, String url) {
        return style.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
    }

    private static void flush(MutableComponent out, StringBuilder plain, Style style) {
        // An empty buffer adds nothing; after appending, the buffer is cleared so the next run
        // starts fresh.
        if (plain.length() == 0) return;
        appendText(out, plain.toString(), style);
        plain.setLength(0);
    }

    private static void appendText(MutableComponent out, String text, Style style) {
        out.m_7220_(Component.m_237113_(text).m_6270_(style));
    }

    /** The prefix characters in the given style, then the rest of the line. */
    private static FormattedCharSequence prefixed(String prefix, Style style, FormattedCharSequence rest) {
        // A false from the sink stops the walk before rest is reached.
        return sink -> {
            for (int i = 0; i < prefix.length(); i++) {
                if (!sink.m_6411_(i, style, prefix.charAt(i))) return false;
            }
            return rest.m_13731_(sink);
        };
    }

    /**
     * content is null for blank lines and rules, prefix is "" except on list items, and scale is
     * above 1 only for headings.
     */
    private record Block(float scale, boolean hr, String prefix, MutableComponent content) {
    }

    /** A wrapped line that carries its heading scale or rule flag back to the screen's questions. */
    private static final class MarkdownLine implements FormattedCharSequence {
        private final FormattedCharSequence line;
        private final float scale;
        private final boolean hr;

        private MarkdownLine(FormattedCharSequence line, float scale, boolean hr) {
            this.line = line;
            this.scale = scale;
            this.hr = hr;
        }

        /**
         * Drawing passes straight through; the scale and hr flag matter only to callers that check
         * the type.
         */
        @Override
        public boolean m_13731_(FormattedCharSink sink) {
            return line.m_13731_(sink);
        }
    }
}
