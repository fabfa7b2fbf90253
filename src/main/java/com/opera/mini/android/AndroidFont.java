package com.opera.mini.android;

import android.graphics.Paint;
import android.text.TextPaint;

import com.opera.mini.generic.FontAdapter;

/** A font over an Android TextPaint; its text is drawn by the system. */
public final class AndroidFont implements FontAdapter {
    private final TextPaint paint;

    public AndroidFont(float size) {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
    }

    public TextPaint getPaint() {
        return paint;
    }

    public boolean useSystemRendering() {
        return true;
    }

    /** Distance from the top of the line to the baseline. */
    public int getBaselineOffset() {
        // ascent() is negative, above the baseline; rounding up keeps glyph tops inside the line.
        return (int) Math.ceil(-paint.ascent());
    }

    @Override
    public int getBaseline() {
        return getBaselineOffset();
    }

    /** Line height: ascent plus descent. */
    int getHeight() {
        // Rounded up: descent 4.2 and ascent -14.8 give 19.
        return (int) Math.ceil(paint.descent() - paint.ascent());
    }
}
