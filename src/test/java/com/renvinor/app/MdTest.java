/*
 * Renders Markdown snippets and checks both the plain text that results and which ranges carry
 * which span types: fences, headings, lists, quotes, tables, inline styles, links and blank lines.
 * md renders with fixed colours, and spanned flattens one span type into a single comparable
 * string.
 */
package com.renvinor.app;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdTest {
    private static Spanned md(String source) {
        return (Spanned) Md.render(RuntimeEnvironment.getApplication(), source, 0xFFEEEEEE, 0xFF0000FF);
    }

    /** The text under the spans of type, joined by |. */
    private static String spanned(Spanned s, Class<?> type) {
        StringBuilder out = new StringBuilder();
        for (Object span : s.getSpans(0, s.length(), type))
            out.append(out.length() > 0 ? "|" : "").append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)));
        return out.toString();
    }

    @Test public void fencesClosedAndUnclosedBecomeCodeBlocks() {
        Spanned closed = md("Run:\n```sh\nls -l\n```\nDone");
        assertEquals("Run:\nls -l\nDone", closed.toString());
        assertEquals("ls -l", spanned(closed, BackgroundColorSpan.class));
        // Here the backticks follow other text on the line, and the expected output is the source
        // unchanged, blank line included.
        Spanned open = md("Text ```\na\n\nb");
        assertEquals("Text ```\na\n\nb", open.toString());
        // Markup inside a fence stays literal, so no StyleSpan appears.
        assertEquals("", spanned(md("```\n**x**\n```"), StyleSpan.class));
        // A fence with no closing line still runs to the end, keeping the leading spaces of y
        // under a TypefaceSpan.
        assertEquals("x\n  y", md("x\n```\n  y").toString());
        assertEquals("  y", spanned(md("x\n```\n  y"), TypefaceSpan.class));
    }

    @Test public void headingsListsQuotesAndTables() {
        Spanned s = md("# Big\n### Small\n- one\n  * nested\n3) three\n> said *this*\n| a | b |\n|---|:-:|\n| 1 | 2 |\n---");
        // Expected output: bullets replace list markers (a hollow one, deeper, for the nested
        // item), numbered items get a dot, quotes get a bar, table cells are joined by two spaces,
        // and the separator row and trailing rule vanish.
        assertEquals("Big\nSmall\n  \u2022 one\n      \u25e6 nested\n  3. three\n\u258e said this\na  b\n1  2", s.toString());
        RelativeSizeSpan[] sizes = s.getSpans(0, s.length(), RelativeSizeSpan.class);
        // The first two size spans belong to the # and ### headings, larger for the first.
        assertEquals(1.30f, sizes[0].getSizeChange(), 0);
        assertEquals(1.07f, sizes[1].getSizeChange(), 0);
        // The quote yields two StyleSpans, one for the emphasised word and one over the whole
        // quoted line, bar included.
        assertEquals("Big|Small|this|\u258e said this", spanned(s, StyleSpan.class));
        assertEquals("a  b|1  2", spanned(s, TypefaceSpan.class));
    }

    @Test public void inlineBoldCodeLinksAndEmphasis() {
        // snake_case_name and 2*3*4 check that underscores and stars between word characters are
        // not read as emphasis.
        Spanned s = md("**bold** `code` [site](https://example.com) *em* _it_ snake_case_name 2*3*4");
        assertEquals("bold code site em it snake_case_name 2*3*4", s.toString());
        assertEquals("bold|em|it", spanned(s, StyleSpan.class));
        assertEquals("code", spanned(s, BackgroundColorSpan.class));
        assertEquals("site", spanned(s, ClickableSpan.class));
    }

    @Test public void blankLinesCollapseAndTrim() {
        // Leading and trailing blank lines are dropped, and a run of blank lines shrinks to one.
        assertEquals("a\n\nb", md("\n\na\n\n\n\nb\n\n").toString());
    }
}
