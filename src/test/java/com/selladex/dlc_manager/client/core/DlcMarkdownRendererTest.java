/*
 * Checks DlcMarkdownRenderer's two outputs for the same Markdown subset: wrapMarkdown, which
 * splits text into width-limited lines for drawing, and renderMarkdownComponent, which builds one
 * Component. The first test walks one changelog line by line, reading each line's style at an x
 * position through font.m_92865_() to find bold text and click events. The second visits the
 * component's styled pieces and compares their text and styles. Both tests use a Font built with
 * its no-argument constructor and its GLYPH width.
 */
package com.selladex.dlc_manager.client.core;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcMarkdownRendererTest {
    private final Font font = new Font();

    /** A changelog as the pack release screen wraps it: heading, link, list, rule, inline marks. */
    @Test
    void wrapsChangelogIntoScaledHeadingIndentedItemsRuleAndClickableLink() {
        String changelog = "# Release 2\nIntro with a [guide](https://example.com/guide) here.\n"
                + "- first item that wraps twice\n---\n**bold** and `code`";
        int width = 120;
        // The plain line step the renderer is given: a heading's height must exceed it, and an
        // ordinary line's height must equal it.
        int lineStep = font.f_92710_ + 2;
        List<FormattedCharSequence> lines = DlcMarkdownRenderer.wrapMarkdown(font, changelog, width);
        // Plain texts drop styles, so lines can be found by their words.
        List<String> texts = lines.stream().map(GuiGraphics::plain).toList();

        // The heading is bold, drawn larger on a taller line, and fits the width once scaled.
        FormattedCharSequence heading = lines.get(0);
        assertEquals("Release 2", texts.get(0));
        assertTrue(DlcMarkdownRenderer.getHeadingScale(font, heading, width) > 1.0f);
        assertTrue(DlcMarkdownRenderer.getLineHeight(font, heading, lineStep, width) > lineStep);
        // The scaled width, not the raw width, is what must fit within width.
        assertTrue(font.m_92724_(heading) * DlcMarkdownRenderer.getHeadingScale(font, heading, width) <= width);
        assertTrue(font.m_92865_().m_92338_(heading, 1).m_131154_());

        // The link text carries a click event that opens its URL.
        int linkLine = indexOfLineContaining(texts, "guide");
        // The character index times Font.GLYPH gives the word's left edge, and the extra 1 puts
        // the probe inside its first glyph rather than on the boundary.
        int x = texts.get(linkLine).indexOf("guide") * Font.GLYPH + 1;
        ClickEvent click = font.m_92865_().m_92338_(lines.get(linkLine), x).m_131182_();
        assertEquals(ClickEvent.Action.OPEN_URL, click.m_130622_());
        assertEquals("https://example.com/guide", click.m_130623_());
        assertEquals(1.0f, DlcMarkdownRenderer.getHeadingScale(font, lines.get(linkLine), width));
        assertEquals(lineStep, DlcMarkdownRenderer.getLineHeight(font, lines.get(linkLine), lineStep, width));

        // The list item gets a bullet and is indented; its wrapped part lines up under the text.
        int item = indexOfLineContaining(texts, "first");
        assertTrue(texts.get(item).startsWith("  \u2022 first"), texts.get(item));
        // Four spaces match the width of the two-space indent plus the bullet and its space, so
        // the continuation text lines up under the item's words.
        assertTrue(texts.get(item + 1).startsWith("    ") && !texts.get(item + 1).isBlank(), texts.get(item + 1));

        // The rule comes right after the item and is the only hr line.
        assertTrue(DlcMarkdownRenderer.isHrLine(lines.get(item + 2)));
        assertEquals(1, lines.stream().filter(DlcMarkdownRenderer::isHrLine).count());
        for (FormattedCharSequence line : lines) assertTrue(font.m_92724_(line) <= width);

        int last = lines.size() - 1;
        assertEquals("bold and code", texts.get(last));
        assertTrue(font.m_92865_().m_92338_(lines.get(last), 1).m_131154_());
        // Position 1 falls in "bold", and 10 glyphs in falls on the o of "code", so only the first
        // word is bold.
        assertFalse(font.m_92865_().m_92338_(lines.get(last), 10 * Font.GLYPH).m_131154_());
    }

    /** The confirm message form: one component, same styles, lines joined by newlines. */
    @Test
    void rendersOneComponentWithStylesAndNewlines() {
        Component component = DlcMarkdownRenderer.renderMarkdownComponent(
                "## Title\n1. *it* and https://a.example/x.\n\n---");
        List<String> pieces = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        // Returning Optional.empty() lets the visit continue over every styled piece.
        component.m_5651_((style, text) -> {
            pieces.add(text);
            styles.add(style);
            return Optional.empty();
        }, Style.f_131099_);

        String text = component.getString();
        // The ordered item gets the same two-space indent as a bullet, and the sentence's final
        // period stays outside the link text.
        assertTrue(text.startsWith("Title\n  1. it and https://a.example/x.\n\n---"), text);
        // Splitting with -1 keeps empty pieces, so four pieces mean exactly three newlines, with
        // none after the rule.
        assertEquals(3, text.split("\n", -1).length - 1);
        assertTrue(styles.get(pieces.indexOf("Title")).m_131154_());
        assertTrue(styles.get(pieces.indexOf("it")).m_131161_());
        Style link = styles.get(pieces.indexOf("https://a.example/x"));
        assertTrue(link.m_131171_());
        assertEquals("https://a.example/x", link.m_131182_().m_130623_());
    }

    private static int indexOfLineContaining(List<String> texts, String part) {
        for (int i = 0; i < texts.size(); i++) if (texts.get(i).contains(part)) return i;
        throw new AssertionError(part + " not in " + texts);
    }
}
