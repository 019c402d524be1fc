/*
 * A View that parses a small HTML-like markup into one Word per character, wraps the words into
 * justified lines, draws them and reports taps on linked characters. The markup covers font
 * colour, bold, a links with an optional colour, a font size tag and br. drawText or refreshText
 * set the colour, spacing and size, then call text(), which rebuilds the words and requests
 * layout. onMeasure then fills lines through measureHeight and sizes the view. onDraw draws each
 * line and stores each word's hit box, and onTouchEvent searches those boxes for a URL to send to
 * the listener. Hit boxes therefore exist only after a draw.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理a标记逻辑
 */
public class AlignTextView extends View {
    /**
     * textSize, lineSpacing and the paddings are in pixels, already scaled from sp or dp.
     * textHeight is the bold font's top-to-bottom height.
     */
    private float textSize, lineSpacing, paddingWidth, paddingHeight, textHeight;
    private int textColor;
    /**
     * Holds the baseline y of each drawn line. It is rebuilt on every onDraw, and the next line's
     * hit box starts at the previous entry.
     */
    private final ArrayList<Float> heights = new ArrayList<Float>();
    private final List<Line> lines = new ArrayList<Line>();
    /**
     * Holds one Word per visible character, plus empty words for size tags and empty tags, and
     * marker words for line breaks.
     */
    private final List<Word> words = new ArrayList<Word>();
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private AlListener<String> listener;
    private long actionDownTime;
    /**
     * Pixel values of 1sp and 1dp, used as multipliers for the sizes passed in.
     */
    private final float SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    private final float DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    private static class Block {
        /**
         * matchText is the whole tag as matched. content is either the text inside the tag, "" for
         * a size tag, or "enter" for a line break.
         */
        String matchText, content, url;
        int color;
        boolean bold;
    }

    private static class Word {
        /**
         * widths holds the word's [left, right] x range and heights its [top, bottom] y range.
         * Both are filled by drawLine. enter marks a line break.
         */
        String word, url;
        float width;
        int color;
        boolean bold;
        boolean enter;
        float[] widths;
        float[] heights;

        Word(int color) {
            this.color = color;
        }
    }

    private static class Line {
        Word[] words;
        /**
         * Extra space added after every word of this line, so that a wrapped line fills the
         * visible width.
         */
        float padding;
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView();
    }

    /**
     * Alternatives and their capture groups: 1-2 are colour and text of a coloured font tag, 3-4
     * the same inside b, 5 is plain bold text, 6-7 are href and text, 8-10 are href, style colour
     * and text, and 11 is the font size. br has no group. Content uses \S, so a tag whose text
     * contains whitespace does not match and is shown as literal characters.
     */
    private static final String pattern = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>" +
            "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>" +
            "|<b\\s*?>(\\S*?)</b\\s*?>" +
            "|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>" +
            "|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>" +
            "|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>" +
            "|<br\\s*?/\\s*?>";

    /**
     * An unparsable colour falls back to the text colour that is current at parse time.
     */
    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * Works in two passes. First it collects a Block for every tag match, then it walks the text,
     * turning untagged characters into plain words and each block into its styled words.
     */
    private void buildWords() {
        words.clear();

        Pattern p = Pattern.compile(pattern);
        ArrayList<Block> blocks = new ArrayList<Block>();
        Matcher m = p.matcher(text);
        while (m.find()) {
            Block block = new Block();
            block.matchText = m.group(0);
            // Only the br alternative leaves this default, which later becomes a line-break word.
            String content = "enter";
            if (m.group(1) != null) {
                block.color = parseColor(m.group(1));
                content = m.group(2);
            } else if (m.group(3) != null) {
                block.color = parseColor(m.group(3));
                content = m.group(4);
                block.bold = true;
            } else if (m.group(5) != null) {
                content = m.group(5);
                block.bold = true;
                block.color = textColor;
            } else if (m.group(6) != null) {
                block.url = m.group(6);
                content = m.group(7);
                block.color = textColor;
            } else if (m.group(8) != null) {
                block.url = m.group(8);
                block.color = parseColor(m.group(9));
                content = m.group(10);
            } else if (m.group(11) != null) {
                float size;
                try {
                    size = Float.parseFloat(m.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                    size = 13;
                }
                textSize(size);
                content = "";
            }
            block.content = content;
            blocks.add(block);
        }

        // build words state from text, fill unmatched words with textColor
        int offset = 0;
        for (Block block : blocks) {
            // Matches were found left to right, so searching from offset finds the same occurrence
            // that the matcher found.
            int nextIndex = text.indexOf(block.matchText, offset);
            while (offset < nextIndex) {
                Word w = new Word(textColor);
                w.word = String.valueOf(text.charAt(offset));
                words.add(w);
                offset++;
            }
            // An empty tag still adds one zero-width word, so every block leaves at least one
            // word.
            if (block.content.isEmpty()) {
                // 空内容保留一个空字
                Word w = new Word(textColor);
                w.word = "";
                words.add(w);
            } else if (block.content.equals("enter")) {
                // 换行
                Word w = new Word(textColor);
                w.word = "";
                w.enter = true;
                words.add(w);
            } else {
                // After build blocks, now build words
                for (char c : block.content.toCharArray()) {
                    Word w = new Word(textColor);
                    w.word = String.valueOf(c);
                    w.color = block.color;
                    w.bold = block.bold;
                    w.url = block.url;
                    words.add(w);
                }
            }
            // Skips past the tag text, so that tag markup is never rendered.
            offset = nextIndex + block.matchText.length();
        }
        // Characters after the last tag become plain words.
        while (offset < text.length()) {
            Word w = new Word(textColor);
            w.word = String.valueOf(text.charAt(offset));
            words.add(w);
            offset++;
        }
    }

    /**
     * Draws the words left to right, advancing by each word's width plus the line padding. Each
     * word's hit box spans from its x to the next word's x, and from the previous line's baseline
     * (0 for the first line) to this line's baseline y.
     */
    private void drawLine(Canvas canvas, Line line, float y, int index) {
        float x = paddingWidth;
        for (int i = 0, N = line.words.length; i < N; ++i) {
            // memorize position for click event of html span
            Word word = line.words[i];
            paint.setTypeface(word.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(word.color);
            canvas.drawText(word.word, x, y, paint);
            word.widths = new float[]{x, x + word.width + line.padding};
            word.heights = new float[]{index == 0 ? 0f : heights.get(index - 1), y};
            x += word.width + line.padding;
        }
    }

    private void initView() {
        // Defaults are 13sp text, spacing of 10% of the text size, no padding and black text.
        textSize = 13 * SP;
        lineSpacing = textSize * 0.1f;
        paddingWidth = DP * 0;
        paddingHeight = DP * 0;
        textColor = Color.BLACK;
        text = "";
        buildWords();
        measureTextHeight();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * The spacing argument is in dp.
     */
    private void lineSpacing(float spacing) {
        this.lineSpacing = spacing * DP;
    }

    /**
     * Wraps the words greedily. When adding a word pushes the width past the visible width, the
     * line closes before that word, and the leftover space is shared among its words as padding.
     * For example, with a visible width of 100 and words 30 wide, the fourth word brings the total
     * to 120, so padding = (100-120+30)/3 ≈ 3.33, and the next line starts with width 30.
     */
    private float measureHeight(float visibleWidth) {
        lines.clear();
        visibleWidth -= paddingWidth * 2;
        int start = 0;
        float lineWidth = 0;
        int lineCount = 0;

        for (int i = 0, N = words.size(); i < N; ++i) {
            Word word = words.get(i);
            // The break word itself goes on no line, so it is never drawn and never gets a hit
            // box.
            if (word.enter) {
                lines.add(newLine(start, i, 0));
                start = i + 1;
                lineCount += 1;
                lineWidth = 0;
            } else {
                paint.setTypeface(word.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                word.width = paint.measureText(word.word);
                lineWidth += word.width;
                if (lineWidth > visibleWidth) {
                    float padding = (visibleWidth - lineWidth + word.width) / (i - start);
                    lines.add(newLine(start, i, padding));
                    start = i;
                    lineWidth = word.width;
                    lineCount += 1;
                }
            }
        }
        // The last line is always added, even when empty, so lines is never empty after this
        // method.
        lines.add(newLine(start, words.size(), 0));
        // For example, 3 lines with textHeight 20 and spacing 2 give 3*20 + 2*2 = 64, plus the top
        // and bottom padding.
        float totalHeight = (lineCount + 1) * textHeight;
        totalHeight += lineCount * lineSpacing;
        totalHeight += paddingHeight * 2;
        return totalHeight;
    }

    /**
     * Bold metrics are used for every line, so line height does not depend on which words are
     * bold.
     */
    private void measureTextHeight() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = paint.getFontMetrics();
        textHeight = (fm.bottom - fm.top);
    }

    /**
     * Returns the widest line, counting padding on both sides. Collections.max is given a
     * non-empty list because measureHeight always adds a line.
     */
    private float measureWidth() {
        ArrayList<Float> widths = new ArrayList<Float>();
        for (Line line : lines) {
            float width = 0;
            width += paddingWidth * 2;
            for (Word word : line.words) {
                width += word.width + line.padding;
            }
            widths.add(width);
        }
        return Collections.max(widths);
    }

    /**
     * Copies words from start up to but not including end. Equal bounds give an empty line.
     */
    private Line newLine(int start, int end, float padding) {
        Line line = new Line();
        line.words = new Word[end - start];
        line.padding = padding;
        for (int i = start; i < end; ++i)
            line.words[i - start] = words.get(i);
        return line;
    }

    /**
     * A null text is ignored, and the previous text stays shown.
     */
    private void text(String text) {
        if (text == null) {
            return;
        }
        this.text = text;
        buildWords();
        // Runs after buildWords so that textHeight follows any size tag in the markup.
        measureTextHeight();
        requestLayout();
    }

    private void textColor(int color) {
        textColor = color;
        paint.setColor(textColor);
    }

    /**
     * This sets only the paint size. textHeight is updated later, when text() calls
     * measureTextHeight.
     */
    private void textSize(float size) {
        textSize = size * SP;
        paint.setTextSize(textSize);
    }

    /**
     * color is a resource id resolved through Res. lineSpacing is in dp and size in sp. The view
     * is hidden when the text is empty.
     */
    public void drawText(String text, int color, float lineSpacing, int size) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        textColor(Res.getColor(color));
        lineSpacing(lineSpacing);
        textSize(size);
        text(text);
    }

    public void setOnALabelClick(AlListener<String> listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        heights.clear();
        // The first baseline uses textSize as an estimate of the ascent.
        float y = paddingHeight + textSize;
        for (int i = 0; i < lines.size(); ++i) {
            Line line = lines.get(i);
            drawLine(canvas, line, y, i);
            heights.add(y);
            y += textHeight + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used. The view is then measured exactly to its
        // content width and height.
        float visibleWidth = MeasureSpec.getSize(widthMeasureSpec);
        float totalHeight = measureHeight(visibleWidth);
        float totalWidth = measureWidth();
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) totalHeight, MeasureSpec.EXACTLY));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // performClick is called on the down event so that accessibility click handling
                // still runs.
                actionDownTime = System.currentTimeMillis();
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                long actionUpTime = System.currentTimeMillis();
                long durationTime = actionUpTime - actionDownTime;
                int actionDurationTime = 500;
                // Presses longer than 500 ms are treated as non-clicks and ignored.
                if (durationTime <= actionDurationTime) {
                    float x = event.getX();
                    float y = event.getY();
                    for (Word word : words) {
                        // Words that were never drawn have no hit box, for example before the
                        // first draw or break words.
                        if (word.widths == null || word.heights == null) {
                            continue;
                        }
                        boolean isOnWidth = rangeInDefined(x, word.widths[0], word.widths[1]);
                        boolean isOnHeight = rangeInDefined(y, word.heights[0], word.heights[1]);
                        // The first linked word whose box contains the touch point gets its URL
                        // sent to the listener, and the method then returns false.
                        if (isOnWidth && isOnHeight && !TextUtils.isEmpty(word.url)) {
                            if (this.listener != null) {
                                this.listener.onFinished(new AlResult<String>(AlResult.OK, word.url));
                                return false;
                            }
                        }
                    }
                }
                break;
            default:
                // Move, cancel and other actions are consumed without further handling.
                return true;
        }
        return true;
    }

    /**
     * Argument is in dp. The new padding is applied only at the next measure and draw.
     */
    public void paddingH(float paddingHorizontal) {
        this.paddingWidth = DP * paddingHorizontal;
    }

    public void paddingV(float paddingVertical) {
        this.paddingHeight = DP * paddingVertical;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returns true only when min <= current <= max. For example, with min 10 and max 20, current
     * 15 gives 15 == 15, while current 25 gives 25 vs 20, which is false.
     */
    public boolean rangeInDefined(float current, float min, float max) {
        return Math.max(min, current) == Math.min(current, max);
    }

    /**
     * Same as drawText, plus invalidate to force an immediate redraw.
     */
    public void refreshText(String text, int color, float lineSpacing, int size) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        textColor(Res.getColor(color));
        lineSpacing(lineSpacing);
        textSize(size);
        text(text);
        invalidate();
    }
}
