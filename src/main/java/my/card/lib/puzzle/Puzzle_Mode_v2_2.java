package my.card.lib.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The puzzle mode control: one button per mode (2x3, 3x3, 3x4, 4x4, 4x5, columns x rows). Modes
 * the card does not support are greyed out; tapping an enabled mode fires onModeChange while the
 * control is clickable.
 */
public class Puzzle_Mode_v2_2 extends LinearLayout {

    public interface OnModeChangeListener {
        void onModeChange(int mode);
    }

    /**
     * Each mode value must equal its index, because onClick looks up aryModesEnabled by mode while
     * RefreshUI uses the index.
     */
    public static int[] aryModeValue = new int[]{0, 1, 2, 3, 4};
    static final int[][] aryModeSize = new int[][]{{2, 3}, {3, 3}, {3, 4}, {4, 4}, {4, 5}};   //列 x 行

    static final int COLOR_SELECTED = 0xFFFF9800, COLOR_ENABLED = 0xFF1976D2, COLOR_DISABLED = 0xFFBDBDBD;

    public int PuzzleMode = 0;
    public boolean isLandscape = false;         //拼圖轉向時, 按鈕文字跟著轉向

    /**
     * There is one entry per mode. Non-zero means the mode is enabled.
     */
    int[] aryModesEnabled = new int[]{1, 1, 1, 1, 1};
    TextView[] aryButtons = new TextView[aryModeValue.length];
    OnModeChangeListener mListener = null;

    public Puzzle_Mode_v2_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The control itself is clickable; the screen turns that off to block mode changes.
        setClickable(true);

        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < aryModeValue.length; i++) {
            final int mode = aryModeValue[i];
            TextView btn = new TextView(context);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(16);
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.setMargins((int) (2 * dp), (int) (2 * dp), (int) (2 * dp), (int) (2 * dp));
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This checks the whole control's clickable flag, not the button's.
                    if (!isClickable() || aryModesEnabled[mode] == 0) return;
                    if (mListener != null) mListener.onModeChange(mode);
                }
            });
            aryButtons[i] = btn;
            addView(btn, lp);
        }
        RefreshUI();
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        mListener = listener;
    }

    public void SetPuzzleModesEnabled(int[] aryEnabled) {
        // The copy keeps later changes to the caller's array from having any effect. The array
        // needs at least one entry per mode or RefreshUI throws.
        aryModesEnabled = aryEnabled.clone();
        RefreshUI();
    }

    /**
     * Selects the mode when it is enabled; otherwise the nearest enabled mode below it, or else the
     * first enabled one.
     */
    public void SetPuzzleMode(int mode) {
        // The value is clamped, then moved down, then up. With {0,0,1,1,0} enabled, 4 becomes 3
        // and 1 becomes 2. With none enabled it ends on the last mode. onModeChange is not fired.
        int m = Math.max(0, Math.min(mode, aryModeValue.length - 1));
        while (m > 0 && aryModesEnabled[m] == 0) m--;
        while (m < aryModeValue.length - 1 && aryModesEnabled[m] == 0) m++;
        PuzzleMode = aryModeValue[m];
        RefreshUI();
    }

    public void RefreshUI() {
        for (int i = 0; i < aryButtons.length; i++) {
            TextView btn = aryButtons[i];
            boolean enabled = aryModesEnabled[i] != 0;
            // A landscape board is seen with the phone turned, so its columns and rows swap.
            int[] size = aryModeSize[i];
            btn.setText(isLandscape ? (size[1] + "x" + size[0]) : (size[0] + "x" + size[1]));
            // The turned text reads upright when the phone is held sideways.
            btn.setRotation(isLandscape ? 90 : 0);
            btn.setEnabled(enabled);
            // Disabled grey wins over the selected colour.
            btn.setBackgroundColor(!enabled ? COLOR_DISABLED : (aryModeValue[i] == PuzzleMode ? COLOR_SELECTED : COLOR_ENABLED));
            btn.setTextColor(enabled ? Color.WHITE : 0xFF757575);
        }
    }
}
