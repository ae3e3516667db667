/*
 * Cuts a bitmap into Rows x Cols equal pieces and keeps aryOrder, a permutation that maps each
 * cell to the piece in it. The expected order is SetupPuzzle, then StartPuzzle, which restores a
 * saved permutation or shuffles and posts Start. Start then either marks the board ready at once
 * or runs an animation that slides the pieces from their home cells to their cells. A drag lifts
 * the piece of one cell and swaps it with the cell where the finger is raised, and the puzzle is
 * solved when aryOrder is the identity. Every rectangle is recomputed from the view size on each
 * draw, so size changes need no stored layout.
 */
package my.card.lib.puzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

import my.card.lib.common.MyTools;

/**
 * The jigsaw puzzle: the picture cut into Rows x Cols pieces with rounded corners and shuffled;
 * dragging a piece onto another swaps the two, and the puzzle is done when every piece is home.
 * The board lies on a background frame, with the foreground drawn over it. Unfinished boards are
 * kept in preferences under SaveKey.
 */
public class Puzzle_Jigsaw extends View {

    public interface OnPuzzleListener {
        void onReady();

        void onSuccess();

        void onMove(int x);
    }

    static final String PREFS_NAME = "Puzzle_Jigsaw";     //暫存的拼圖, 以 SaveKey 為鍵
    /**
     * Milliseconds: the slide lasts 600 ms, optionally after the whole picture is shown for 1000
     * ms.
     */
    static final int START_ANIM_MS = 600, START_ANIM_DELAY_MS = 1000;

    public int RoundCorner = 0;                 //拼圖塊圓角 (圖片像素)
    public boolean isLandscape = false;         //圖片已轉向 (橫向卡片), 由畫面讀取
    public boolean isTestMode = false;          //測試模式: 拼圖塊上顯示編號
    public boolean isHintEnabled = false;       //拖動時標示拼圖塊的正確位置
    public float scale_ratio = 1.0f;            //拼圖大小比例
    public float shrink_ratio = 1.0f;           //拼圖寬度比例
    public boolean isAutoSize = false;          //拼圖縮放至畫面大小
    public boolean isPlayStartAnim = false;     //開始時拼圖塊由原位移到打散的位置
    public boolean StartAnimDelay = false;      //開始動畫前先顯示完整圖片一下
    public Bitmap BackgroundBitmap = null;
    public int BackgroundResId = 0;             //沒有 BackgroundBitmap 時使用
    public Bitmap ForegroundBitmap = null;
    public String SaveKey = "";

    int Rows = 0, Cols = 0;
    Bitmap bmpPicture = null;
    Bitmap[] aryPieces = null;                  //第 i 塊屬於第 i 格
    int[] aryOrder = null;                      //aryOrder[格] = 該格的拼圖塊
    Bitmap bmpBackgroundRes = null;
    boolean isReady = false;
    boolean isSolved = false;
    int MoveCount = 0;
    float StartAnimProgress = 1f;               //0: 拼圖塊在原位, 1: 在目前的格子
    ValueAnimator StartAnim = null;

    /**
     * This is -1 when no drag is in progress. onDraw leaves this cell out of the grid and draws
     * its piece last, under the finger.
     */
    int DragCell = -1;
    /**
     * Down* is the finger position at the press and Drag* is the latest position. The dragged
     * piece is offset by their difference.
     */
    float DownX, DownY, DragX, DragY;

    OnPuzzleListener mListener = null;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The background frame reaches this far past the board on every side, and auto-size leaves
     * room for it.
     */
    float FrameMargin;

    Runnable StartRunnable = new Runnable() {
        @Override
        public void run() {
            Start();
        }
    };

    public Puzzle_Jigsaw(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        FrameMargin = 8 * dp;
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setStrokeWidth(3 * dp);
        hintPaint.setColor(0xFFFFEB3B);
        textPaint.setColor(Color.RED);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnPuzzleListener(OnPuzzleListener listener) {
        mListener = listener;
    }

    /**
     * Cuts bmp into rows x cols pieces, each with RoundCorner corners, all at home.
     */
    public void SetupPuzzle(int rows, int cols, Bitmap bmp) {
        FreePieces();
        Rows = rows;
        Cols = cols;
        bmpPicture = bmp;
        // Integer division drops leftover pixels. A 1001x750 bitmap cut into 3 rows x 4 columns
        // gives 250x250 pieces and loses the last pixel column.
        int pw = bmp.getWidth() / cols, ph = bmp.getHeight() / rows;
        aryPieces = new Bitmap[rows * cols];
        aryOrder = new int[rows * cols];
        for (int i = 0; i < aryPieces.length; i++) {
            // Piece i comes from column i % cols and row i / cols, so piece indices are row-major
            // and equal their home cell numbers.
            Bitmap piece = Bitmap.createBitmap(bmp, (i % cols) * pw, (i / cols) * ph, pw, ph);
            aryPieces[i] = (RoundCorner > 0) ? MyTools.RoundCornerImage(piece, RoundCorner) : piece;
            aryOrder[i] = i;
        }
        // A new board is not touchable until StartPuzzle and Start have marked it ready.
        isReady = false;
        isSolved = false;
        MoveCount = 0;
        invalidate();
    }

    /**
     * Restores the board saved under SaveKey, or shuffles; play starts once the view runs.
     */
    public void StartPuzzle() {
        if (aryOrder == null) return;
        // The saved text must hold one integer per cell of the current size. Parsing throws on a
        // shorter or non-numeric string, so each SaveKey should belong to one board size.
        String saved = Prefs().getString(SaveKey, null);
        if (saved != null) {
            String[] ary = saved.split(",");
            for (int i = 0; i < aryOrder.length; i++) aryOrder[i] = Integer.parseInt(ary[i]);
        } else {
            Shuffle();
        }
        // A progress of 0 draws every piece in its home cell, so the whole picture shows until the
        // animation begins.
        StartAnimProgress = isPlayStartAnim ? 0f : 1f;
        removeCallbacks(StartRunnable);
        // Posting defers Start until the current message is done. StartPuzzle2 removes this
        // pending call and starts right away.
        post(StartRunnable);
        invalidate();
    }

    /**
     * Starts play now (after StartPuzzle), e.g. once the board is shown again.
     */
    public void StartPuzzle2() {
        removeCallbacks(StartRunnable);
        Start();
    }

    void Start() {
        // Any earlier animation is cancelled with its listeners detached, so it cannot call
        // OnReady a second time.
        StopAnim();
        if (aryOrder == null) return;
        if (!isPlayStartAnim) {
            OnReady();
            return;
        }
        StartAnim = ValueAnimator.ofFloat(0f, 1f);
        StartAnim.setDuration(START_ANIM_MS);
        StartAnim.setStartDelay(StartAnimDelay ? START_ANIM_DELAY_MS : 0);
        StartAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                StartAnimProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        StartAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                StartAnim = null;
                OnReady();
            }
        });
        StartAnim.start();
    }

    void OnReady() {
        // Forcing the progress to 1 puts every piece in its own cell even when no animation ran.
        StartAnimProgress = 1f;
        isReady = true;
        invalidate();
        if (mListener != null) mListener.onReady();
    }

    void StopAnim() {
        if (StartAnim == null) return;
        StartAnim.removeAllListeners();
        StartAnim.removeAllUpdateListeners();
        StartAnim.cancel();
        StartAnim = null;
    }

    void Shuffle() {
        Random rnd = new Random();
        // This is a Fisher-Yates shuffle, repeated whenever it yields the solved order, so play
        // never starts already solved.
        do {
            for (int i = aryOrder.length - 1; i > 0; i--) {
                int j = rnd.nextInt(i + 1);
                int t = aryOrder[i];
                aryOrder[i] = aryOrder[j];
                aryOrder[j] = t;
            }
        } while (IsAllHome());
    }

    boolean IsAllHome() {
        for (int i = 0; i < aryOrder.length; i++)
            if (aryOrder[i] != i) return false;
        return true;
    }

    SharedPreferences Prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the unfinished board under SaveKey; a finished board is not kept.
     */
    public void SaveData() {
        if (aryOrder == null || SaveKey.isEmpty()) return;
        // A solved board deletes its saved entry, so the next StartPuzzle with this key shuffles
        // again.
        if (isSolved) {
            RemoveData();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Example: a 2x2 order [2,0,3,1] is stored as "2,0,3,1".
        for (int i = 0; i < aryOrder.length; i++) sb.append(i > 0 ? "," : "").append(aryOrder[i]);
        Prefs().edit().putString(SaveKey, sb.toString()).commit();
    }

    public void RemoveData() {
        if (SaveKey.isEmpty()) return;
        Prefs().edit().remove(SaveKey).commit();
    }

    /**
     * Clears the board and its layers for a new SetupPuzzle.
     */
    public void Reset() {
        StopAnim();
        removeCallbacks(StartRunnable);
        FreePieces();
        aryOrder = null;
        bmpPicture = null;
        BackgroundBitmap = null;
        BackgroundResId = 0;
        bmpBackgroundRes = null;
        ForegroundBitmap = null;
        isReady = false;
        isSolved = false;
        DragCell = -1;
        invalidate();
    }

    public void Dispose() {
        StopAnim();
        removeCallbacks(StartRunnable);
        FreePieces();
    }

    void FreePieces() {
        if (aryPieces == null) return;
        // Recycled bitmaps must not be drawn again. Nulling the array makes onDraw and
        // onTouchEvent return early.
        for (Bitmap b : aryPieces) b.recycle();
        aryPieces = null;
    }

    /******************* 畫面 *******************/
    RectF BoardRect() {
        float w = bmpPicture.getWidth(), h = bmpPicture.getHeight();
        if (isAutoSize) {
            // Example: a 400x300 picture in a 1000x800 view with an 8-pixel margin gives s =
            // min(984/400, 784/300) = 2.46, so the board is 984x738.
            float s = Math.min((getWidth() - 2 * FrameMargin) / w, (getHeight() - 2 * FrameMargin) / h);
            w *= s;
            h *= s;
        }
        // shrink_ratio narrows only the width: 0.8 turns 984 into 787.2 while the height stays 738
        // when scale_ratio is 1.
        w *= scale_ratio * shrink_ratio;
        h *= scale_ratio;
        float l = (getWidth() - w) / 2, t = (getHeight() - h) / 2;
        return new RectF(l, t, l + w, t + h);
    }

    RectF CellRect(int cell) {
        RectF b = BoardRect();
        // Cells are equal fractions of the board rectangle, so pieces are stretched to the board
        // size whatever their pixel size.
        float cw = b.width() / Cols, ch = b.height() / Rows;
        float l = b.left + (cell % Cols) * cw, t = b.top + (cell / Cols) * ch;
        return new RectF(l, t, l + cw, t + ch);
    }

    int CellAt(float x, float y) {
        RectF b = BoardRect();
        if (!b.contains(x, y)) return -1;
        // Example: board left 0, width 900 and 3 columns give x = 450 → 1.5 → column 1. min stops
        // float rounding at the right or bottom edge from producing column Cols or row Rows.
        int c = Math.min(Cols - 1, (int) ((x - b.left) * Cols / b.width()));
        int r = Math.min(Rows - 1, (int) ((y - b.top) * Rows / b.height()));
        return r * Cols + c;
    }

    Bitmap Background() {
        if (BackgroundBitmap != null) return BackgroundBitmap;
        // The resource is decoded once and cached until Reset clears it.
        if (bmpBackgroundRes == null && BackgroundResId != 0)
            bmpBackgroundRes = BitmapFactory.decodeResource(getResources(), BackgroundResId);
        return bmpBackgroundRes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (aryPieces == null) return;

        RectF board = BoardRect();
        Bitmap bg = Background();
        if (bg != null) {
            RectF frame = new RectF(board);
            // A negative inset grows the rectangle, so the frame surrounds the board by
            // FrameMargin.
            frame.inset(-FrameMargin, -FrameMargin);
            canvas.drawBitmap(bg, null, frame, paint);
        }

        for (int cell = 0; cell < aryOrder.length; cell++) {
            if (cell == DragCell) continue;
            // During the start animation a piece moves from its home to its cell.
            RectF home = CellRect(aryOrder[cell]), to = CellRect(cell);
            // Linear interpolation: a home left of 0 and a target left of 300 at p = 0.5 put the
            // piece's left edge at 150.
            float p = StartAnimProgress;
            DrawPiece(canvas, aryOrder[cell], new RectF(home.left + (to.left - home.left) * p, home.top + (to.top - home.top) * p,
                    home.right + (to.right - home.right) * p, home.bottom + (to.bottom - home.bottom) * p));
        }

        // The foreground covers the grid pieces but not the dragged piece, which is drawn after
        // it.
        if (ForegroundBitmap != null) canvas.drawBitmap(ForegroundBitmap, null, board, paint);

        if (DragCell >= 0) {
            // aryOrder[DragCell] is the piece id, which equals its home cell, so the outline marks
            // where the dragged piece belongs.
            if (isHintEnabled) canvas.drawRect(CellRect(aryOrder[DragCell]), hintPaint);
            RectF r = CellRect(DragCell);
            // Example: pressing at (100,100) and moving to (160,90) shifts the piece 60 right and
            // 10 up from its cell.
            r.offset(DragX - DownX, DragY - DownY);
            DrawPiece(canvas, aryOrder[DragCell], r);
        }
    }

    void DrawPiece(Canvas canvas, int piece, RectF r) {
        // The 1-pixel inset on each side leaves a thin gap between neighbouring pieces.
        r.inset(1, 1);
        canvas.drawBitmap(aryPieces[piece], null, r, paint);
        if (isTestMode) {
            textPaint.setTextSize(r.height() / 3);
            // Numbers are 1-based, and the baseline is lowered by an eighth of the height so the
            // digits sit near the centre.
            canvas.drawText(String.valueOf(piece + 1), r.centerX(), r.centerY() + r.height() / 8, textPaint);
        }
    }

    /******************* 拖動 *******************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused during the start animation, after solving, and with no pieces, so
        // they can reach other views.
        if (!isReady || isSolved || aryPieces == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                DragCell = CellAt(x, y);
                // Returning false on a press outside the board means the view receives no further
                // events from that gesture.
                if (DragCell < 0) return false;
                DownX = DragX = x;
                DownY = DragY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                DragX = x;
                DragY = y;
                break;
            case MotionEvent.ACTION_UP:
                int target = CellAt(x, y);
                int from = DragCell;
                DragCell = -1;
                // A release outside the board or on the starting cell changes nothing and is not
                // counted as a move.
                if (from >= 0 && target >= 0 && target != from) {
                    // Example: if cell 0 holds piece 3 and cell 3 holds piece 0, this swap sends
                    // both pieces home.
                    int t = aryOrder[from];
                    aryOrder[from] = aryOrder[target];
                    aryOrder[target] = t;
                    MoveCount++;
                    if (mListener != null) mListener.onMove(MoveCount);
                    if (IsAllHome()) {
                        isSolved = true;
                        if (mListener != null) mListener.onSuccess();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the drag, and the piece is drawn back in its own cell.
                DragCell = -1;
                break;
        }
        invalidate();
        return true;
    }
}
