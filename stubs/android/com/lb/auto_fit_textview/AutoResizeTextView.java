// Stand-in for com.lb.auto_fit_textview.AutoResizeTextView, written from the app's calls
// (XML inflation, setMinTextSize, setTextSize, setText), because no registry serves that library.
package com.lb.auto_fit_textview;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text size, down to the minimum text size, until the text fits its
 * width within its line limit (maxLines / singleLine) and, when the height is bounded, its height.
 * The size set with setTextSize (or in XML) is the largest size used.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        // No shrinking until a minimum is set.
        minTextSize = maxTextSize;
    }

    /**
     * Sets the smallest text size in pixels.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    /**
     * The given size becomes the largest size; the text may be shown smaller.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A view of fixed size is not measured again by itself when only its text changes.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxTextSize <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (availableWidth <= 0) {
            return;
        }
        float size = findFittingTextSize(availableWidth, availableHeight);
        if (Math.abs(size - getTextSize()) >= 0.5f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The largest size between the minimum and maximum text size (in steps of half a pixel) at
     * which the text fits, or the minimum.
     */
    private float findFittingTextSize(int width, int height) {
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        if (fits(high, width, height)) {
            return high;
        }
        while (high - low > 0.5f) {
            float middle = (low + high) / 2;
            if (fits(middle, width, height)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private boolean fits(float size, int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0) {
            return true;
        }
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int maxLines = TextViewCompat.getMaxLines(this);
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
