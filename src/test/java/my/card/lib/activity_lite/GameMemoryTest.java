/*
 * Starts lite Game_Memory_Main with PackIdx 0 and a given LevelPos. It then reads the game's own
 * arrays: aryCardNo (card number per position), isOpen, ivCards and firstPos. The helpers find
 * positions that match or differ by comparing aryCardNo values, and they tell a face-down card by
 * the resource its drawable came from. Cards are turned with performClick. Timed turn-backs run by
 * moving the main looper clock, so a test controls when a mismatched pair closes.
 */
package my.card.lib.activity_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import my.card.lib.R;
import my.card.lib.lite.app.GlobalVariable;

@RunWith(RobolectricTestRunner.class)
public class GameMemoryTest {
    GlobalVariable app;

    @Before
    public void setUp() {
        // The application object is an instance of the lite GlobalVariable.
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    ActivityController<my.card.lib.lite.Game_Memory_Main> Start(int levelPos) {
        Intent intent = new Intent(app, my.card.lib.lite.Game_Memory_Main.class);
        intent.putExtra("PackIdx", 0);
        intent.putExtra("LevelPos", levelPos);
        return Robolectric.buildActivity(my.card.lib.lite.Game_Memory_Main.class, intent).setup();
    }

    static void Idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first other position that holds the same card number, or -1 if there is none.
     */
    static int Partner(Game_Memory_Main g, int pos) {
        for (int i = 0; i < g.aryCardNo.length; i++)
            if (i != pos && g.aryCardNo[i] == g.aryCardNo[pos]) return i;
        return -1;
    }

    /**
     * Returns the first position whose card number differs from the one at pos, or -1 when every
     * position holds the same number.
     */
    static int Other(Game_Memory_Main g, int pos) {
        for (int i = 0; i < g.aryCardNo.length; i++)
            if (g.aryCardNo[i] != g.aryCardNo[pos]) return i;
        return -1;
    }

    /**
     * A face-up card shows a BitmapDrawable instead, so its created-from id is not
     * memory_card_back.
     */
    static boolean FaceDown(Game_Memory_Main g, int pos) {
        return shadowOf(g.ivCards[pos].getDrawable()).getCreatedFromResId() == R.drawable.memory_card_back;
    }

    /**
     * Opens a closed card and then its partner, so each pair matches at once and no turn-back is
     * left waiting. Cards opened earlier in the loop are already open and are skipped.
     */
    void OpenAll(Game_Memory_Main g) {
        for (int i = 0; i < g.aryCardNo.length; i++)
            if (!g.isOpen[i]) {
                g.ivCards[i].performClick();
                g.ivCards[Partner(g, i)].performClick();
            }
    }

    @Test
    public void levelDealsItsCardsFaceDownInPairs() {
        Game_Memory_Main g = Start(1).get();
        // Level 1 deals 8 cards.
        assertEquals(8, g.glCards.getChildCount());
        int[] count = new int[8];
        for (int pos = 0; pos < 8; pos++) {
            assertTrue(FaceDown(g, pos));
            count[g.aryCardNo[pos]]++;
        }
        // Each card number appears exactly twice or not at all. count has 8 slots, so card numbers
        // must stay between 0 and 7, or the line above throws.
        for (int c : count) assertTrue(c == 0 || c == 2);

        // A turned card shows its category picture.
        g.ivCards[3].performClick();
        // sameAs compares the pixels with the full card bitmap for that position's card number.
        assertTrue(((BitmapDrawable) g.ivCards[3].getDrawable()).getBitmap()
                .sameAs(app.objAppData.getCardBitmap(null, g.aryCardNo[3])));
    }

    @Test
    public void matchStaysOpenDifferTurnsBackThirdTapWaits() {
        Game_Memory_Main g = Start(1).get();
        // a and b hold the same card. c holds a different one.
        int a = 0, b = Partner(g, 0), c = Other(g, 0);
        g.ivCards[a].performClick();
        g.ivCards[c].performClick();
        // b stays closed because a tap is ignored while two cards that do not match are open.
        g.ivCards[b].performClick(); // third tap while a and c are open
        assertTrue(g.isOpen[a] && g.isOpen[c] && !g.isOpen[b]);

        // Once TurnBackDelay has passed, both cards of the mismatch are face down and closed
        // again.
        Idle(Game_Memory_Main.TurnBackDelay);
        assertTrue(FaceDown(g, a) && FaceDown(g, c) && !g.isOpen[a] && !g.isOpen[c]);

        g.ivCards[b].performClick();
        g.ivCards[a].performClick();
        Idle(2000);
        // A matched pair stays open even after 2000 ms.
        assertTrue(g.isOpen[a] && g.isOpen[b] && !FaceDown(g, a));
        g.ivCards[a].performClick(); // an open card is not turned again
        g.ivCards[c].performClick();
        // The tap on open card a did nothing, so c became the new first card of a turn.
        assertTrue(g.isOpen[c] && g.firstPos == c);
    }

    @Test
    public void allPairsOpenEndsRoundCountsMemoryAndAd() {
        // Five games have been played before this one. The banner is still hidden, and ending this
        // round raises the count to 6 and shows it.
        for (int i = 0; i < 5; i++) app.objAppData.AddMemoryCount();
        my.card.lib.lite.Game_Memory_Main lg = Start(0).get();
        Game_Memory_Main g = lg;
        assertEquals(View.GONE, lg.rlAdView.getVisibility()); // 5 games: banner not yet allowed

        OpenAll(g);
        assertEquals(6, app.objAppData.GetMemoryCount());
        // Together with the 1.6 for 8 cards in the next test, this fits 0.2 per dealt card: 4 ×
        // 0.2 = 0.8.
        assertEquals(0.8f, lg.objADMgr.FullAdCount, 0.001f); // 4 cards weigh 0.8
        assertEquals(View.VISIBLE, lg.rlAdView.getVisibility());
        assertEquals(View.VISIBLE, g.tvGameDone.getVisibility());
    }

    @Test
    public void restartDealsAgainAndCountsAd() {
        for (int i = 0; i < 6; i++) app.objAppData.AddMemoryCount();
        my.card.lib.lite.Game_Memory_Main lg = Start(1).get();
        Game_Memory_Main g = lg;
        // Leaving a mismatched pair open means a turn-back is still waiting when the restart
        // comes.
        int a = 0, c = Other(g, 0);
        g.ivCards[a].performClick();
        g.ivCards[c].performClick();

        HashSet<String> deals = new HashSet<String>();
        deals.add(Arrays.toString(g.aryCardNo));
        g.findViewById(R.id.btnRestart).performClick();
        // The restart itself adds 8 × 0.2 = 1.6.
        assertEquals(1.6f, lg.objADMgr.FullAdCount, 0.001f); // 8 cards weigh 1.6
        assertEquals(8, g.glCards.getChildCount());
        for (int pos = 0; pos < 8; pos++) assertTrue(FaceDown(g, pos) && !g.isOpen[pos]);

        // The old pair's turn-back does not touch the new deal.
        g.ivCards[a].performClick();
        // The 2000 ms is longer than a turn-back wait, yet card a of the new deal stays open.
        Idle(2000);
        assertTrue(g.isOpen[a]);

        // This collects 11 deals in total. More than one distinct deal shows that positions are
        // shuffled.
        for (int i = 0; i < 10; i++) {
            deals.add(Arrays.toString(g.aryCardNo));
            g.OnGameRestart();
        }
        assertTrue(deals.size() > 1); // shuffled
    }

    @Test
    public void levelWithoutDataClosesScreen() {
        // Level 4 has no data, so the screen finishes during setup. The controller then takes it
        // through pause, stop and destroy.
        ActivityController<my.card.lib.lite.Game_Memory_Main> ctl = Start(4);
        assertTrue(ctl.get().isFinishing());
        ctl.pause().stop().destroy();
    }
}
