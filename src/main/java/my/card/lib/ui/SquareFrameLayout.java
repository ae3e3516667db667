package my.card.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height equals its width (the cells of the collection grid).
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is also passed as the height spec, so height is measured under the same
        // constraint. A 120px column gives a 120px-tall cell.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
