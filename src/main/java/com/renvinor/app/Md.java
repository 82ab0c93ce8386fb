/*
 * Converts a small markdown subset into a styled CharSequence for text views. render walks the
 * text one line at a time, keeping a flag and a buffer for fenced code; inside a fence lines are
 * gathered raw and handed to block when the closing fence or the end of input arrives. Outside a
 * fence each line is classified in a fixed order (blank, rule, table, heading, bullet, numbered,
 * quote, plain), and its text goes through inline, which turns bold, code, links and emphasis into
 * spans. The caller supplies the code background color and the link color.
 */
package com.renvinor.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lightweight markdown-ish SpannableStringBuilder renderer (bold, inline code,
 *  fenced code blocks, basic list/quote lines). */
final class Md {

    private Md() {
    }

    /**
     * Alternatives in match order: group 1 bold, 2 inline code, 3 and 4 link text and http or
     * https address, 5 and 6 star and underscore emphasis. Bold is tried before the single star so
     * **x** is not read as emphasis, and the lookarounds reject markers touching word characters,
     * so snake_case_name and 2*3*4 stay literal.
     */
    private static final Pattern INLINE = Pattern.compile(

            "\\*\\*(.+?)\\*\\*"

                    + "|`([^`\\n]+)`"

                    + "|\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)"

                    + "|(?<![\\w*])\\*([^*\\s][^*\\n]*?)\\*(?![\\w*])"

                    + "|(?<![\\w_])_([^_\\s][^_\\n]*?)_(?![\\w_])");

    /** Tables turn into aligned mono columns; links are tappable and styled. */
    static CharSequence render(final Context context, String source, final int codeWash,
                               final int linkColor) {

        SpannableStringBuilder out = new SpannableStringBuilder();

        // Carriage returns are dropped so CRLF text splits cleanly, and the -1 limit keeps
        // trailing empty lines.
        String[] lines = source.replace("\r", "").split("\n", -1);

        boolean fence = false;

        StringBuilder fenceLines = new StringBuilder();

        for (String line : lines) {

            String trim = line.trim();

            // A fence line only toggles code mode; any language tag on it is discarded with the
            // line.
            if (trim.startsWith("```")) {

                if (!fence) {

                    fence = true;

                    fenceLines.setLength(0);
                } else {

                    block(out, fenceLines.toString(), codeWash);

                    fence = false;
                }

                continue;
            }

            if (fence) {

                if (fenceLines.length() > 0) {

                    fenceLines.append('\n');
                }

                fenceLines.append(line);

                continue;
            }

            // Blank runs collapse to one empty line and leading blanks add nothing: after line a
            // the output ends a plus newline, one blank adds a second newline, and further blanks
            // find two newlines already and are skipped.
            if (trim.isEmpty()) {

                if (out.length() > 0 && !endsWithBlank(out)) {

                    out.append('\n');
                }

                continue;
            }

            // Horizontal rules such as --- or *** are dropped entirely.
            if (trim.matches("^[-*_]{3,}$")) {

                continue;
            }

            if (trim.startsWith("|")) {

                /* GFM table row: draw the separator-less rows in mono, aligned. */
                if (trim.matches("^\\|[\\s:|-]+\\|?$")) {

                    continue;
                }

                int start = out.length();

                // Pipes and their surrounding spaces become two spaces, e.g. | a | b | becomes a
                // b.
                out.append(trim.replaceAll("\\s*\\|\\s*", "  ").trim()).append('\n');

                /* An exclusive span cannot be empty, so a row with no cells gets none. */
                if (out.length() - 1 > start) {

                    out.setSpan(new TypefaceSpan("monospace"), start, out.length() - 1,

                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                continue;
            }

            // Heading levels 1 and 2 get 1.30x and 1.18x size, levels 3 to 6 share 1.07x, and all
            // are bold over their inline-rendered text.
            Matcher heading = Pattern.compile("^(#{1,6})\\s+(.*)$").matcher(trim);

            if (heading.matches()) {

                int start = out.length();

                inline(context, out, heading.group(2), codeWash, linkColor);

                int level = heading.group(1).length();

                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                out.setSpan(new RelativeSizeSpan(level == 1 ? 1.30f : level == 2 ? 1.18f : 1.07f),
                        start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                out.append('\n');

                continue;
            }

            // Matched on the untrimmed line so indentation counts: two or more leading whitespace
            // characters give the nested hollow marker, fewer give a top-level bullet.
            Matcher bullet = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$").matcher(line);

            if (bullet.matches()) {

                out.append(bullet.group(1).length() >= 2 ? "      ◦ " : "  • ");

                inline(context, out, bullet.group(2), codeWash, linkColor);

                out.append('\n');

                continue;
            }

            // The number is kept and a closing parenthesis becomes a period, e.g. 3) go renders as
            // 3. go after two spaces.
            Matcher ordered = Pattern.compile("^\\s*(\\d+)[.)]\\s+(.*)$").matcher(line);

            if (ordered.matches()) {

                out.append("  ").append(ordered.group(1)).append(". ");

                inline(context, out, ordered.group(2), codeWash, linkColor);

                out.append('\n');

                continue;
            }

            // A quote loses its > and one following space, gets a bar prefix, and the whole line,
            // bar included, is italic.
            if (trim.startsWith(">")) {

                int start = out.length();

                out.append("▎ ");

                inline(context, out, trim.replaceFirst("^>\\s?", ""), codeWash, linkColor);

                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                out.append('\n');

                continue;
            }

            inline(context, out, line, codeWash, linkColor);

            out.append('\n');
        }

        // An unclosed fence still renders its gathered lines as code.
        if (fence) {

            block(out, fenceLines.toString(), codeWash);
        }

        // Trailing newlines are stripped so the result ends on its last visible line.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {

            out.delete(out.length() - 1, out.length());
        }

        return out;
    }

    /**
     * True when the text already ends in an empty line, i.e. two newlines in a row.
     */
    private static boolean endsWithBlank(CharSequence text) {

        int l = text.length();

        return l >= 2 && text.charAt(l - 1) == '\n' && text.charAt(l - 2) == '\n';
    }

    /**
     * Code always starts on its own line, and its spans stop before the final newline so the
     * background stays off the next line. Empty content becomes one space so the spans have a
     * range, and size is 0.88x against 0.92x for inline code.
     */
    private static void block(SpannableStringBuilder out, String content, int codeWash) {

        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {

            out.append('\n');
        }

        int start = out.length();

        out.append(content.isEmpty() ? " " : content).append('\n');

        int end = out.length() - 1;

        out.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        out.setSpan(new BackgroundColorSpan(codeWash), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        out.setSpan(new RelativeSizeSpan(0.88f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void inline(final Context context, SpannableStringBuilder out, String line,
                               int codeWash, final int linkColor) {

        // Text between matches is copied unchanged, while a match's inner text is appended without
        // further parsing, so in **a `b`** the backticks stay visible.
        Matcher matcher = INLINE.matcher(line);

        int last = 0;

        while (matcher.find()) {

            out.append(line, last, matcher.start());

            int start = out.length();

            if (matcher.group(1) != null) {

                out.append(matcher.group(1));

                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(2) != null) {

                out.append(matcher.group(2));

                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                out.setSpan(new BackgroundColorSpan(codeWash), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                out.setSpan(new RelativeSizeSpan(0.92f), start, out.length(),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(3) != null) {

                out.append(matcher.group(3));

                final String url = matcher.group(4);

                out.setSpan(new ClickableSpan() {

                    @Override
                    public void onClick(View view) {

                        // NEW_TASK lets the start work from a context that is not an Activity;
                        // with no app to open the link, the tap has no effect.
                        try {

                            context.startActivity(new Intent(

                                    Intent.ACTION_VIEW, Uri.parse(url))

                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException ignored) {

                            /* No handler installed */
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {

                        paint.setColor(linkColor);

                        paint.setUnderlineText(true);
                    }
                }, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The clickable span handles taps and underline, and this span also colors the
                // link text.
                out.setSpan(new ForegroundColorSpan(linkColor), start, out.length(),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {

                /* Single * or _ emphasis. */
                out.append(matcher.group(matcher.group(5) != null ? 5 : 6));

                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(),

                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            last = matcher.end();
        }

        out.append(line, last, line.length());
    }
}
