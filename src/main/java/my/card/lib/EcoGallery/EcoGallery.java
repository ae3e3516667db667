package my.card.lib.EcoGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

/**
 * Shows the selected item of its adapter full size; a swipe to the left selects the next item, a
 * swipe to the right the previous one, and the new item slides in from that side.
 */
public class EcoGallery extends EcoGalleryAdapterView<Adapter> {
    /**
     * Each slide, in or back, takes this long.
     */
    static final int SlideDuration = 250;   // ms

    Adapter mAdapter;
    View mSelectedView;
    float mDownX, mDownY;
    boolean isDragging = false;
    int mTouchSlop;

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * A new adapter redraws the selected position (the first one if none), without telling the
     * listener again.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // Only the selected item is ever a child, so a new adapter drops the old one's view.
        removeAllViews();
        mSelectedView = null;
        if (mSelectedPosition != INVALID_POSITION)
            ShowItem(0);
    }

    @Override
    public View getSelectedView() {
        return mSelectedView;
    }

    public void setSelection(int position) {
        SelectItem(position, 0);
    }

    // fromDir: 1 the item comes in from the right, -1 from the left, 0 without sliding
    void SelectItem(int position, int fromDir) {
        // With no adapter or no items, nothing is selected and the listener is not told.
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();
        if (count == 0)
            return;
        // The position is clamped into 0..count-1: asking for 7 of 5 items selects 4, and -3
        // selects 0.
        position = Math.max(0, Math.min(position, count - 1));
        // Selecting the current item again neither redraws it nor tells the listener.
        if (position == mSelectedPosition)
            return;
        mSelectedPosition = position;
        ShowItem(fromDir);
        // This comes after ShowItem so the listener gets the new view from getSelectedView.
        FireSelected();
    }

    void ShowItem(int fromDir) {
        removeAllViews();
        // No view is handed back for reuse, so the adapter builds a new one each time.
        mSelectedView = mAdapter.getView(mSelectedPosition, null, this);
        addView(mSelectedView);
        // Before the first layout the width is 0, and the item is placed without sliding.
        if (fromDir != 0 && getWidth() > 0) {
            // The item starts one full width off to the side: with a width of 1080 and fromDir 1,
            // it starts at 1080 and slides to 0.
            mSelectedView.setTranslationX(fromDir * getWidth());
            mSelectedView.animate().translationX(0).setDuration(SlideDuration);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are taken as given, whatever the spec mode, and every child gets exactly that
        // size.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, r - l, b - t);
    }

    // A sideways move is taken from the item's own views (a tap still reaches them)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Only a move past the touch slop that is wider than it is high is taken. Once
                // taken, it stays taken until the next down.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY))
                    isDragging = true;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and the child gets a
        // cancel.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is measured from the last down; on a down it is stale and not used.
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Here the vertical part is not checked, because the gesture already belongs to
                // the gallery.
                if (Math.abs(dx) > mTouchSlop)
                    isDragging = true;
                // the item follows the finger
                if (isDragging && mSelectedView != null)
                    mSelectedView.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging)
                    EndDrag(dx);
                isDragging = false;
                break;
        }
        // Always true, so the gallery keeps the gesture even when no child took the down.
        return true;
    }

    // A move of more than a sixth of the width turns to the next or previous item
    void EndDrag(float dx) {
        int count = (mAdapter == null) ? 0 : mAdapter.getCount();
        // With a width of 1080 the threshold is 180 px, so dx -200 goes to the next item. At the
        // first or last item the view springs back.
        if (dx < -getWidth() / 6f && mSelectedPosition < count - 1)
            SelectItem(mSelectedPosition + 1, 1);
        else if (dx > getWidth() / 6f && mSelectedPosition > 0)
            SelectItem(mSelectedPosition - 1, -1);
        else if (mSelectedView != null)
            mSelectedView.animate().translationX(0).setDuration(SlideDuration);
    }
}
