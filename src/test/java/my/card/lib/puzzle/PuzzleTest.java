/*
 * Robolectric tests of the Puzzle activity, started by intents carrying CardNo, CardType and
 * PuzzleMode, with native graphics so bitmap pixels are real. Helpers start the activity and
 * advance the main looper's clock. Other helpers dispatch touches at Puzzle_Jigsaw cell centres,
 * so a drag swaps two pieces and a solve is a series of swaps. The tests cover closing on bad
 * input, choosing and saving the mode in myDB under PuzzleMode_v4, the flip game, jigsaw layout
 * and swapping, per-mode boards in SharedPreferences, and the finish path of counters, speech and
 * delayed close.
 */
package my.card.lib.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import my.card.lib.R;
import my.card.lib.activity.Puzzle;
import my.card.lib.common.Promo_Manager;
import my.card.lib.common.SoundManager;

/**
 * NATIVE graphics mode is needed because the tests read pixel colours from the puzzle and
 * background bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {
    my.card.lib.lite.app.GlobalVariable app;

    @Before
    public void setUp() {
        app = (my.card.lib.lite.app.GlobalVariable) RuntimeEnvironment.getApplication();
    }

    /**
     * CardType is always "a" here. Per the test below, a mode extra of 0 leaves the saved mode in
     * use.
     */
    Puzzle Start(int cardNo, int mode) {
        Intent i = new Intent(app, Puzzle.class).putExtra("CardNo", cardNo).putExtra("CardType", "a").putExtra("PuzzleMode", mode);
        Puzzle a = Robolectric.buildActivity(Puzzle.class, i).setup().get();
        Idle(3000);                         // start animation, onReady and its speech
        return a;
    }

    /**
     * idleFor advances Robolectric's clock and runs due tasks, with no real waiting.
     */
    static void Idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void Touch(View v, int action, RectF r) {
        // Down time, event time and meta state are 0, and the point is the rect's centre. The
        // event goes back to the pool once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Down on cell from, then move and up on cell to: one swap of the two cells' pieces, as the
     * swap test checks.
     */
    static void Drag(Puzzle_Jigsaw j, int from, int to) {
        Touch(j, MotionEvent.ACTION_DOWN, j.CellRect(from));
        Touch(j, MotionEvent.ACTION_MOVE, j.CellRect(to));
        Touch(j, MotionEvent.ACTION_UP, j.CellRect(to));
    }

    // Drags every piece home
    static void Solve(Puzzle_Jigsaw j) {
        // For each cell in turn, the piece at index k that belongs there is dragged in, swapping
        // it with the one there. For example, {2,0,1}: cell 0 drags 1→0 giving {0,2,1}; cell 1
        // drags 2→1 giving {0,1,2}; cell 2 is skipped. Placed cells are never moved again.
        for (int cell = 0; cell < j.aryOrder.length; cell++)
            for (int k = 0; k < j.aryOrder.length; k++)
                if (k != cell && j.aryOrder[k] == cell) Drag(j, k, cell);
    }

    @Test
    public void noExtrasOrNoPicture_closes() {
        Puzzle a = Robolectric.buildActivity(Puzzle.class, new Intent(app, Puzzle.class)).setup().get();
        assertTrue(a.isFinishing());

        // Card 1 of type b is expected to close in mode 1 but stay open in the flip game. Choosing
        // mode 1 from the mode bar then closes it too.
        Intent b = new Intent(app, Puzzle.class).putExtra("CardNo", 1).putExtra("CardType", "b");
        assertTrue(Robolectric.buildActivity(Puzzle.class, b.putExtra("PuzzleMode", 1)).setup().get().isFinishing());
        // Saving mode 0 makes the mode-0 extra below use the flip game.
        app.myDB.putInt("PuzzleMode_v4", 0);
        a = Robolectric.buildActivity(Puzzle.class, b.putExtra("PuzzleMode", 0)).setup().get();
        assertFalse(a.isFinishing());                       // the flip game
        a.ctlPuzzleMode.getChildAt(1).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void mode_fromExtraElseSaved_onlySupportedEnabled_saved() {
        app.myDB.putInt("PuzzleMode_v4", 3);
        assertEquals(3, Start(1, 0).Puzzle_Mode);           // extra 0 keeps the saved mode

        // Asking for mode 4 on a card with three modes gives the highest allowed mode, 2, and that
        // mode is what gets saved.
        Puzzle a = Start(2, 4);                             // triangle: 3 modes
        assertEquals(2, a.Puzzle_Mode);
        assertTrue(a.ctlPuzzleMode.getChildAt(2).isEnabled());
        assertFalse(a.ctlPuzzleMode.getChildAt(3).isEnabled());
        assertEquals(2, app.myDB.getInt("PuzzleMode_v4", -1));

        // A nonzero extra overrides the saved mode and replaces it.
        assertEquals(1, Start(1, 1).Puzzle_Mode);
        assertEquals(1, app.myDB.getInt("PuzzleMode_v4", -1));
    }

    @Test
    public void flipMode_findTarget_succeeds() {
        app.myDB.putInt("PuzzleMode_v4", 0);
        Puzzle a = Start(4, 0);
        assertEquals(View.VISIBLE, a.objPuzzleFlip.getVisibility());
        assertEquals(View.GONE, a.objPuzzleJigsaw.getVisibility());

        ArrayList<ImageView> cards = new ArrayList<>();
        for (int r = 0; r < a.objPuzzleFlip.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) a.objPuzzleFlip.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) cards.add((ImageView) row.getChildAt(c));
        }
        assertEquals(4, cards.size());
        ImageView target = null;
        // Each card's tag is a card index. Clicking every card but the one tagged 4 must not
        // finish the puzzle.
        for (ImageView iv : cards) {
            if ((Integer) iv.getTag() == 4) target = iv;
            else iv.performClick();
        }
        assertFalse(app.PuzzleFinish);
        target.performClick();
        assertTrue(app.PuzzleFinish);
        assertEquals(4, app.PuzzleFinish_CardIDX);
    }

    @Test
    public void jigsaw_landscapeBlackCard_swapAndSolve() {
        ArrayList<Integer> sounds = new ArrayList<>();
        // Records each requested sound id instead of playing it.
        app.mSoundManager = new SoundManager(app) {
            @Override
            public void playSound(int sound) {
                sounds.add(sound);
            }
        };
        Puzzle a = Start(7, 1);                             // oval 480x300, background r
        Puzzle_Jigsaw j = a.objPuzzleJigsaw;
        assertEquals(View.VISIBLE, j.getVisibility());
        assertTrue(j.isLandscape && a.ctlPuzzleMode.isLandscape);
        // The landscape 480x300 card is expected as a 300x480 picture.
        assertEquals(300, j.bmpPicture.getWidth());
        assertEquals(480, j.bmpPicture.getHeight());
        assertEquals(Color.BLACK, j.bmpPicture.getPixel(150, 240));     // visual memory, card not yet heard
        assertEquals(9, j.aryPieces.length);
        Bitmap bg = j.BackgroundBitmap;                     // landscape r2, in grey
        assertTrue(bg.getWidth() > bg.getHeight());
        int p = bg.getPixel(1, 1);
        // Equal red, green and blue at (1,1) show the background is drawn in grey.
        assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        assertNull(j.ForegroundBitmap);

        int[] before = j.aryOrder.clone();
        Drag(j, 0, 1);
        assertEquals(before[0], j.aryOrder[1]);
        assertEquals(before[1], j.aryOrder[0]);
        // The last sound after a swap is the page-turn sound.
        assertEquals(Integer.valueOf(SoundManager.SOUNDPOOLSND_TURN_PAGE), sounds.get(sounds.size() - 1));

        Solve(j);
        assertTrue(app.PuzzleFinish);
        assertEquals(7, app.PuzzleFinish_CardIDX);
    }

    @Test
    public void modeChange_savesBoard_sameModeDiscards_layersFollow() {
        app.myDB.putInt("PuzzleMode_v4", 0);
        Puzzle a = Start(3, 0);                             // star: foreground only in mode 2
        a.ctlPuzzleMode.getChildAt(1).performClick();
        Idle(3000);
        Puzzle_Jigsaw j = a.objPuzzleJigsaw;
        assertEquals(View.GONE, a.objPuzzleFlip.getVisibility());
        assertEquals(View.VISIBLE, j.getVisibility());
        // Mode 1 gives 9 pieces and no foreground; mode 2 gives 12 pieces and a foreground.
        assertEquals(9, j.aryPieces.length);
        assertNull(j.ForegroundBitmap);
        int[] order3x3 = j.aryOrder.clone();

        a.ctlPuzzleMode.getChildAt(2).performClick();
        Idle(3000);
        assertEquals(2, app.myDB.getInt("PuzzleMode_v4", -1));
        assertEquals(12, j.aryPieces.length);
        assertNotNull(j.ForegroundBitmap);
        android.content.SharedPreferences sp = app.getSharedPreferences(Puzzle_Jigsaw.PREFS_NAME, 0);
        // Leaving a mode saves its board under PJ:<card>:<columns>x<rows>.
        assertNotNull(sp.getString("PJ:star:3x3", null));

        a.ctlPuzzleMode.getChildAt(1).performClick();       // back: the 3x3 board is restored
        Idle(3000);
        assertArrayEquals(order3x3, j.aryOrder);
        assertNull(j.ForegroundBitmap);
        assertNotNull(sp.getString("PJ:star:4x3", null));

        a.ctlPuzzleMode.getChildAt(1).performClick();       // same mode again: starts over
        // Clicking the current mode deletes its saved board.
        assertNull(sp.getString("PJ:star:3x3", null));
    }

    @Test
    public void success_recordsAndSpeaksBothLanguages_thenCloses() {
        // Every clip reports 300 ms with no preparation delay, so each Idle(300) covers one clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app.objAppData.SaveCardTextLangIdx(2, 1);
        int[] heard = {-1};
        app.onPuzzleFinishListener = n -> heard[0] = n;
        // Both counters outlive a single activity, so the test compares against their values
        // before the solve.
        int count = app.PuzzleFinishCount, session = Promo_Manager.puzzleFinishTempCount;

        Puzzle a = Start(1, 1);
        Solve(a.objPuzzleJigsaw);
        // Once solved, the close button is hidden and mode clicks are ignored.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ibPuzzleClose).getVisibility());
        a.ctlPuzzleMode.getChildAt(2).performClick();
        assertEquals(1, a.Puzzle_Mode);
        assertEquals(count + 1, app.PuzzleFinishCount);
        assertEquals(count + 1, app.myDB.getInt("PuzzleFinishCount", 0));
        assertEquals(session + 1, Promo_Manager.puzzleFinishTempCount);
        assertTrue(app.PuzzleFinish);
        assertEquals(1, app.PuzzleFinish_CardIDX);
        assertTrue(app.vm_card.isFinishCheck("square"));
        assertEquals(1, heard[0]);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mpSpeech1).getState());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(a.mpSpeech2).getState());
        // Speech 2 starts only after speech 1's 300 ms.
        Idle(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mpSpeech2).getState());
        Idle(300);
        // The close waits Time_DelayClose after the second clip ends: 300 + 300 + Time_DelayClose
        // - 1 ms is not yet enough, and one more millisecond is.
        Idle(Puzzle.Time_DelayClose - 1);
        assertFalse(a.isFinishing());
        Idle(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void success_missingSpeech_stillCloses() {
        Puzzle a = Start(1, 1);
        // Set before solving, so the finish path meets a speech file that does not exist and must
        // still reach the timed close.
        a.PlaySoundFile_1 = "shapes/speech/none.wav";
        Solve(a.objPuzzleJigsaw);
        Idle(Puzzle.Time_DelayClose - 1);
        assertFalse(a.isFinishing());
        Idle(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeButton_savesAndCloses_backDoesNothing() {
        Puzzle a = Start(1, 2);
        int[] order = a.objPuzzleJigsaw.aryOrder.clone();
        // Back is ignored; only the close button ends the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ibPuzzleClose).performClick();
        assertTrue(a.isFinishing());

        // Closing saved the board, so a new start of the same card and mode restores the same
        // order.
        assertArrayEquals(order, Start(1, 2).objPuzzleJigsaw.aryOrder);
    }
}
