package com.belderen.sdkx4b.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TextView that wraps its text itself, one character at a time by width, and ends a cut-off last
 * line with "...". Font padding is off, so line height alone sets the spacing.
 */
public class AdaptableTextView extends TextView {
    public AdaptableTextView(Context context) {
        super(context);
        setIncludeFontPadding(false);
    }

    public AdaptableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
    }

    public AdaptableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces the height to line count times line height plus the vertical padding, whatever
        // super measured. Example: 3 lines at 40 px with no padding give 120 px.
        int requiredHeight = getTextLayout().getLineCount() * getLineHeight() + getPaddingTop() + getPaddingBottom();
        if (requiredHeight != getMeasuredHeight()) {
            // At this point you know you have to re-set the measured dimension of your view
            setMeasuredDimension(getMeasuredWidth(), requiredHeight);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // textLayout is null until the first measure or draw. It reads getText() when built, so
        // skipping the update before then loses nothing.
        if (textLayout != null) {
            textLayout.updateText(text.toString());
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDraw(Canvas canvas) {

        getTextLayout().drawText(canvas);
    }

    TextLayout textLayout;

    @SuppressLint("NewApi")
    public synchronized TextLayout getTextLayout() {
        // Built once, using the width and text colour at that moment. Later text changes re-split
        // with the same width, and size changes do not rebuild it.
        if (textLayout == null) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();


            textLayout = new TextLayout(getText().toString(), textPaint, getMeasuredWidth()
                    - getPaddingLeft() - getPaddingRight(), getLineHeight());
            textLayout.setMaxLines(getMaxLines());
        }
        return textLayout;
    }

    public class TextLayout {

        private TextPaint paint;
        private String text;
        ArrayList<String> lines = new ArrayList<String>();
        int lineHeight;
        int maxWidth;
        int maxLines;

        public TextLayout(String text, TextPaint paint, int maxWidth, int lineHeight) {
            super();
            this.lineHeight = lineHeight;
            this.maxWidth = maxWidth;
            this.paint = paint;
            this.text = text;
            splitLines();
        }

        /**
         * Breaks on '\n' and before the character that would overflow maxWidth; i-- makes that
         * character start the next line. A line holds at least one character, even one wider than
         * maxWidth. Example with maxWidth 100 and 30 px characters: "abcd" gives "abc" and "d".
         * Empty text gives no lines.
         */
        private void splitLines() {
            lines.clear();
            int startPos = 0;
            int totalWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                float[] widthArr = new float[1];
                String paintStr = String.valueOf(c);
                paint.getTextWidths(paintStr, widthArr);
                if (c == '\n') {
                    lines.add(text.substring(startPos, i));
                    startPos = i + 1;
                    totalWidth = 0;
                } else {
                    totalWidth += (int) Math.ceil(widthArr[0]);
                    if (totalWidth > maxWidth && i > startPos) {
                        lines.add(text.substring(startPos, i));
                        startPos = i;
                        totalWidth = 0;
                        i--;
                    } else {
                        if (i == (text.length() - 1)) {
                            lines.add(text.substring(startPos, text.length()));
                        }
                    }
                }
            }
        }

        public void drawText(Canvas canvas) {
            // A maxLines of 0 or less means no limit.
            int drawLineCount = maxLines > 0 && maxLines <= lines.size() ? maxLines : lines.size();
            for (int line = 0; line < drawLineCount; line++) {
                String lineStr = lines.get(line);
                // Only the last drawn line, and only when more lines follow, gets "...". It drops
                // one, two or three trailing characters, depending on how many are needed to free
                // the width of "...", and at most as many as the line has.
                if (line == drawLineCount - 1 && (line < lines.size() - 1)) {
                    float[] wArr = new float[3];
                    paint.getTextWidths("...", wArr);
                    int threeDotWidth = (int) Math.ceil(wArr[0] + wArr[1] + wArr[2]);
                    paint.getTextWidths(lineStr.substring(Math.max(0, lineStr.length() - 2), lineStr.length()), wArr);
                    if (wArr[1] > threeDotWidth) {
                        lineStr = lineStr.substring(0, Math.max(0, lineStr.length() - 1)) + "...";
                    } else if (wArr[1] + wArr[0] > threeDotWidth) {
                        lineStr = lineStr.substring(0, Math.max(0, lineStr.length() - 2)) + "...";
                    } else {
                        lineStr = lineStr.substring(0, Math.max(0, lineStr.length() - 3)) + "...";
                    }
                }
                // Baseline for a line. Example: textSize 30 and lineHeight 40 give top + 25 +
                // 40·line, which centres the glyphs in each line.
                canvas.drawText(lineStr, getPaddingLeft(), getPaddingTop() + paint.getTextSize() - (lineHeight - paint.getTextSize()) / 2 + (lineHeight * line), paint);
            }
        }

        public void updateText(String text) {
            this.text = text;
            splitLines();
        }

        public void setMaxLines(int maxLines) {
            this.maxLines = maxLines;
        }

        public int getLineCount() {
            return maxLines > 0 && maxLines <= lines.size() ? maxLines : lines.size();
        }
    }
}
