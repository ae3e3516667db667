/*
 * Keeps a list of finger strokes and draws them over whatever lies below. Each stroke is a Path
 * stored with the pen colour that was current when it began. A touch down starts a new stroke,
 * each move extends the newest one, and every touch event asks for a redraw. onDraw then replays
 * all strokes in the order they were made, so later strokes paint over earlier ones.
 */
package my.card.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A clear layer over the card to draw on with a finger. While disabled it takes no touches, so
 * they reach the views below.
 */
public class DrawView extends View {
    /**
     * alPaths and alColors are parallel lists: index i of one belongs to index i of the other.
     * Only ACTION_DOWN adds to them, one entry each, and only Clear empties them.
     */
    ArrayList<Path> alPaths = new ArrayList<>();
    ArrayList<Integer> alColors = new ArrayList<>();
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int PenColor = Color.RED;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke width is 6dp turned into pixels, so a screen with density 2 gets a 12px line.
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /**
     * Only strokes started after this call use the new colour, because each earlier stroke keeps
     * the colour stored with it.
     */
    public void setPenColor(int color) {
        PenColor = color;
    }

    public void Clear() {
        alPaths.clear();
        alColors.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets the event pass on to the views beneath this layer.
        if (!isEnabled())
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path p = new Path();
                p.moveTo(ev.getX(), ev.getY());
                alPaths.add(p);
                alColors.add(PenColor);
                break;
            case MotionEvent.ACTION_MOVE:
                // If Clear runs in the middle of a stroke, the moves that follow find no path and
                // are dropped until the next touch down.
                if (!alPaths.isEmpty())
                    alPaths.get(alPaths.size() - 1).lineTo(ev.getX(), ev.getY());
                break;
        }
        invalidate();
        // Claiming the gesture on ACTION_DOWN is what keeps the later ACTION_MOVE events coming to
        // this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < alPaths.size(); i++) {
            // Every stroke shares one Paint, so its colour has to be set again before each path is
            // drawn.
            mPaint.setColor(alColors.get(i));
            canvas.drawPath(alPaths.get(i), mPaint);
        }
    }
}
