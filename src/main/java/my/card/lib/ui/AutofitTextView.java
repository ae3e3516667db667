package my.card.lib.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width.
 * The size from the layout is the largest size used; 8sp is the smallest.
 */
public class AutofitTextView extends TextView {

    float mMaxTextSize;
    float mMinTextSize;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taken after super() has applied the layout's text size. Every refit starts from it, so
        // shorter text can grow back to full size.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        setSingleLine(true);
    }

    // Largest size (px) from mMaxTextSize down, 1px at a time, at which the text fits width
    void Refit(int width) {
        int avail = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // TextView's constructor sets the text before mMaxTextSize is assigned, so it is still 0
        // on that call. Before layout the width is 0, so avail is not positive.
        if (avail <= 0 || mMaxTextSize <= 0) return;
        String text = getText().toString();
        // A copy, so that trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        while (size > mMinTextSize && paint.measureText(text) > avail) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Skipped when unchanged, so an unchanged size causes no new layout pass.
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        Refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects the fit of a single line, so height-only changes are ignored.
        if (w != oldw) Refit(w);
    }
}
