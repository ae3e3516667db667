/*
 * Keeps the selection state shared with EcoGallery: mSelectedPosition starts at INVALID_POSITION,
 * a subclass changes it and then calls FireSelected so the registered listener hears of the
 * change. The subclass supplies the adapter and the selected view through the abstract getters,
 * and FireSelected reads both to report the item's view and id.
 */
package my.card.lib.EcoGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * An adapter view that keeps one selected item and tells its OnItemSelectedListener when the
 * selection changes.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Stays INVALID_POSITION until a subclass stores a choice, since no method here writes it.
     */
    int mSelectedPosition = INVALID_POSITION;

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    // Tells the listener about the current selection
    void FireSelected() {
        if (mOnItemSelectedListener == null)
            return;
        // When a position is selected, getAdapter() is called and used for the item id, so a
        // selection needs an adapter at this point.
        if (mSelectedPosition == INVALID_POSITION)
            mOnItemSelectedListener.onNothingSelected(this);
        else
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    getAdapter().getItemId(mSelectedPosition));
    }
}
