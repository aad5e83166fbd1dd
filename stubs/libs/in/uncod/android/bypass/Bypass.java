// Stand-in for Bypass (a Markdown renderer, not served by any registry): turns Markdown into styled
// text in plain Java. It knows headings, bold, italic, bullet and numbered lists and paragraphs.
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links, images, inline code, code blocks, block quotes and horizontal rules are not parsed and
 * come out as their literal Markdown text, whereas the library styles them.
 */
public class Bypass {
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*$");
    private static final Pattern BULLET_ITEM = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED_ITEM = Pattern.compile("^\\s*(\\d+)[.)]\\s+(.*)$");
    private static final float[] HEADING_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};
    private static final String ESCAPABLE = "\\`*_{}[]()#+-.!";

    private static final int NONE = 0;
    private static final int PARAGRAPH = 1;
    private static final int HEADING_BLOCK = 2;
    private static final int BULLET = 3;
    private static final int NUMBERED = 4;

    private final int bulletGap;

    public Bypass(Context context) {
        bulletGap = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the text without its Markdown markers, styled as they say. Blocks are separated by
     * an empty line, list items that follow each other by a line break.
     */
    public CharSequence markdownToSpannable(String markdown) {
        Renderer renderer = new Renderer();
        if (markdown != null) {
            for (String line : markdown.split("\r\n|\r|\n")) {
                renderer.line(line);
            }
            renderer.flush();
        }
        return renderer.out;
    }

    private final class Renderer {
        final SpannableStringBuilder out = new SpannableStringBuilder();
        // The block being read: its kind, its text so far, and the heading level or item number.
        private int kind = NONE;
        private final StringBuilder text = new StringBuilder();
        private String number;
        private int level;
        private int lastKind = NONE;
        private boolean blankBefore;

        void line(String line) {
            Matcher m;
            if (line.trim().isEmpty()) {
                flush();
                blankBefore = true;
            } else if ((m = HEADING.matcher(line)).matches()) {
                flush();
                kind = HEADING_BLOCK;
                level = m.group(1).length();
                text.append(m.group(2));
                flush();
            } else if ((m = BULLET_ITEM.matcher(line)).matches()) {
                flush();
                kind = BULLET;
                text.append(m.group(1).trim());
            } else if ((m = NUMBERED_ITEM.matcher(line)).matches()) {
                flush();
                kind = NUMBERED;
                number = m.group(1);
                text.append(m.group(2).trim());
            } else {
                // A plain line continues the paragraph or list item before it.
                if (kind == NONE) {
                    kind = PARAGRAPH;
                } else {
                    text.append(' ');
                }
                text.append(line.trim());
            }
        }

        void flush() {
            if (kind == NONE) {
                return;
            }
            boolean item = kind == BULLET || kind == NUMBERED;
            boolean lastItem = lastKind == BULLET || lastKind == NUMBERED;
            if (out.length() > 0) {
                out.append(item && lastItem && !blankBefore ? "\n" : "\n\n");
            }
            int start = out.length();
            if (kind == NUMBERED) {
                out.append(number).append(". ");
            }
            appendInline(out, text.toString());
            int end = out.length();
            if (kind == HEADING_BLOCK) {
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(HEADING_SIZES[level - 1]), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (kind == BULLET) {
                out.setSpan(new BulletSpan(bulletGap), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lastKind = kind;
            kind = NONE;
            text.setLength(0);
            blankBefore = false;
        }
    }

    /**
     * Appends text, turning **bold**, __bold__, *italic* and _italic_ into styles; a backslash
     * keeps the character after it as it is.
     */
    private static void appendInline(SpannableStringBuilder out, String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && ESCAPABLE.indexOf(text.charAt(i + 1)) >= 0) {
                out.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '*' || c == '_') {
                int count = i + 1 < text.length() && text.charAt(i + 1) == c ? 2 : 1;
                int from = i + count;
                boolean opens = from < text.length()
                        && !Character.isWhitespace(text.charAt(from))
                        && !(c == '_' && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)));
                int close = opens ? findClose(text, from, c, count) : -1;
                if (close > 0) {
                    int start = out.length();
                    appendInline(out, text.substring(from, close));
                    out.setSpan(new StyleSpan(count == 2 ? Typeface.BOLD : Typeface.ITALIC),
                            start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = close + count;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
    }

    /**
     * Finds the run of exactly count markers c that closes an emphasis opened just before from,
     * or returns -1.
     */
    private static int findClose(String text, int from, char c, int count) {
        int i = from;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i += 2;
                continue;
            }
            if (ch != c) {
                i++;
                continue;
            }
            int run = i;
            while (run < text.length() && text.charAt(run) == c) {
                run++;
            }
            if (run - i == count && i > from && !Character.isWhitespace(text.charAt(i - 1))
                    && !(c == '_' && run < text.length()
                    && Character.isLetterOrDigit(text.charAt(run)))) {
                return i;
            }
            i = run;
        }
        return -1;
    }
}
