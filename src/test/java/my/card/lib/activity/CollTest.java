/*
 * Each test prepares the shared application: the card mode, and a SoundManager that records every
 * playSound2 path before really playing it. It then starts lite.Coll through Start. The checks
 * read the grid's child cells directly, through their picture, their background resource id and
 * their scale. Taps go through performItemClick or the long-click listener. Their effect shows in
 * the played list, the last created MediaPlayer, the next started activity or the activity's
 * result. Start idles the main looper once, so the tasks posted during setup have already run
 * before a test inspects anything.
 */
package my.card.lib.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import my.card.lib.R;
import my.card.lib.app.AppData;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;

/** The collection screen (lite.Coll, as the manifest starts it) over activity.Coll's code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollTest {
    my.card.lib.lite.app.GlobalVariable app = (my.card.lib.lite.app.GlobalVariable) RuntimeEnvironment.getApplication();
    /**
     * Asset paths in the order in which playSound2 was called.
     */
    ArrayList<String> played = new ArrayList<>();
    android.media.MediaPlayer player;   // the last one created

    ActivityController<my.card.lib.lite.Coll> Start(VM_Card2.CardMode mode, String from) {
        // The mode is stored before the activity is built, so the screen is created under that
        // mode.
        app.vm_card.card_mode = mode;
        // Speech assets get a 5 s media info; playSound2 calls are recorded, then run for real
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The create listener overwrites player each time, so player always holds the newest
        // MediaPlayer.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // The override only records the path, then hands over to the real playback.
        app.mSoundManager = new SoundManager(app) {
            @Override
            public void playSound2(Context ctx, String assetPath) {
                played.add(assetPath);
                super.playSound2(ctx, assetPath);
            }
        };
        Intent intent = new Intent(app, my.card.lib.lite.Coll.class);
        // With from set to null, the screen starts without the FROM extra.
        if (from != null) intent.putExtra("FROM", from);
        ActivityController<my.card.lib.lite.Coll> c = Robolectric.buildActivity(my.card.lib.lite.Coll.class, intent).setup();
        // An idle of 0 ms runs only the tasks that are already due.
        Idle(0);
        return c;
    }

    static void Idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String Text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts the cells that exist, not adapter positions. The two match here because
     * all 8 cells are present, as the first test checks.
     */
    static ImageView Pic(Coll a, int pos) {
        return (ImageView) a.gvCards.getChildAt(pos).findViewById(R.id.ivObjectSamll);
    }

    static int Bg(Coll a, int pos) {
        // This is the resource id the background drawable was created from, so tests can compare
        // it with R.drawable ids.
        return shadowOf(a.gvCards.getChildAt(pos).getBackground()).getCreatedFromResId();
    }

    @Test
    public void GridShowsEveryCardWithItsPictureAndCount() {
        // The demo pictures have clear corners, so they are laid on white to show the rounding
        app.objAppData = new AppData(app) {
            @Override
            public Bitmap getCardBitmap(String[] ary, int idx) {
                // The bitmap is copied as mutable because a Canvas needs one. DST_OVER paints
                // white only beneath the pixels already there, so clear areas become white and the
                // picture itself is left as it was.
                Bitmap b = super.getCardBitmap(ary, idx).copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(b).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
                return b;
            }
        };
        // This is the colour at (200,200) of card 0's full picture. It is compared below with
        // (50,50) of the 100px thumbnail, the same relative point.
        int circleColor = app.objAppData.getCardBitmap(null, 0).getPixel(200, 200);
        Coll a = Start(VM_Card2.CardMode.Normal, null).get();
        // The demo data has 8 cards. Normal mode shows the count as "x8", has no second title and
        // hides the progress ring.
        assertEquals(8, a.gvCards.getChildCount());
        assertEquals("x8", Text(a, R.id.tvTitle));
        assertEquals("", Text(a, R.id.tvTitle2));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cpbCardPer).getVisibility());
        // circle (bg code Y) is rounded: its corner is clear; square (N) keeps its corner
        Bitmap circle = ((BitmapDrawable) Pic(a, 0).getDrawable()).getBitmap();
        Bitmap square = ((BitmapDrawable) Pic(a, 1).getDrawable()).getBitmap();
        assertEquals(100, circle.getWidth());
        assertEquals(circleColor, circle.getPixel(50, 50));
        // The top byte is alpha, so 0 at (0,0) means the rounded corner was cut out. The white
        // laid under the source picture shows the transparency comes from the rounding.
        assertEquals(0, circle.getPixel(0, 0) >>> 24);
        assertEquals(Color.WHITE, square.getPixel(0, 0));
        // triangle and hexagon (flip code Y) are mirrored
        assertEquals(-1f, Pic(a, 2).getScaleX(), 0f);
        // Position 6 is mirrored just like position 2, while position 1 keeps its normal scale of
        // 1.
        assertEquals(-1f, Pic(a, 6).getScaleX(), 0f);
        assertEquals(1f, Pic(a, 1).getScaleX(), 0f);
        assertEquals(R.drawable.cardslist_item_bg_3, Bg(a, 1));
        // In Normal mode the cell picture gets no colour filter.
        assertNull(Pic(a, 1).getColorFilter());
    }

    @Test
    public void VisualMemoryGridShowsProgressAndCardStates() {
        app.vm_card.SetCardKeyValue("circle", VM_Card2.FinishPuzzle, true);
        app.vm_card.SetCardKeyValue("square", VM_Card2.ClickSpeech, true);
        Coll a = Start(VM_Card2.CardMode.VisualMemory, null).get();
        // One card out of 8 is finished. 1/8 is 12.5%, which is shown as "13%".
        assertEquals("1/8", Text(a, R.id.tvTitle));
        assertEquals("13%", Text(a, R.id.tvTitle2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cpbCardPer).getVisibility());
        // Three card states lead to three backgrounds. A finished card gets bg_finish, a card that
        // was only spoken gets bg_2, and an untouched card gets the plain bg.
        assertEquals(R.drawable.cardslist_item_bg_finish, Bg(a, 0));
        assertEquals(R.drawable.cardslist_item_bg_2, Bg(a, 1));
        assertEquals(R.drawable.cardslist_item_bg, Bg(a, 2));
        // The filter follows the same states: none when finished, a ColorMatrix when spoken, and a
        // PorterDuff tint when untouched.
        assertNull(Pic(a, 0).getColorFilter());
        assertTrue(Pic(a, 1).getColorFilter() instanceof ColorMatrixColorFilter);
        assertTrue(Pic(a, 2).getColorFilter() instanceof PorterDuffColorFilter);
    }

    @Test
    public void TapPlaysSpeechAndRubberBand() {
        Coll a = Start(VM_Card2.CardMode.Normal, null).get();
        View cell = a.gvCards.getChildAt(1);
        // While paused, animation frames advance only when Idle moves the clock, so each 15 ms
        // step below is a single frame.
        ShadowChoreographer.setPaused(true);   // frames follow the clock instead of running ahead
        a.gvCards.performItemClick(cell, 1, 1);
        assertEquals("[shapes/speech/en/square.wav]", played.toString());
        for (int i = 0; i < 20; i++) Idle(15);   // one frame each
        // After 20 × 15 = 300 ms the cell is stretched wide and squashed low.
        assertTrue(cell.getScaleX() > 1.1f && cell.getScaleY() < 0.9f);
        for (int i = 0; i < 60; i++) Idle(15);
        // After another 60 × 15 = 900 ms the scale has settled back to 1.
        assertEquals(1f, cell.getScaleX(), 0.001f);
        // 1200 ms have passed in total, which is less than the 5000 ms the media lasts, so the
        // player is still STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // In Normal mode a tap only plays speech and opens no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void VisualMemoryTapOpensUnfinishedCardOnly() {
        app.vm_card.SetCardKeyValue("circle", VM_Card2.FinishPuzzle, true);
        Coll a = Start(VM_Card2.CardMode.VisualMemory, null).get();
        // finished: speech as in Normal mode
        a.gvCards.performItemClick(a.gvCards.getChildAt(0), 0, 0);
        // A finished card in VisualMemory mode plays its speech, just as in Normal mode.
        assertEquals("[shapes/speech/en/circle.wav]", played.toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // not finished: the card screen opens at it
        a.gvCards.performItemClick(a.gvCards.getChildAt(3), 3, 3);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("my.card.lib.lite.Card", next.getComponent().getClassName());
        // PageNo is the tapped position, 3.
        assertEquals(3, next.getIntExtra("PageNo", -1));
        // Opening the card screen plays no sound, so only the first tap's speech is in the list.
        assertEquals(1, played.size());
    }

    @Test
    public void LongPressOpensCardOrReturnsItToCardMenu() {
        // When FROM is CARD_MENU, a long press ends the screen with RESULT_OK and the card's
        // position as CardNo, and starts nothing.
        Coll a = Start(VM_Card2.CardMode.Normal, "CARD_MENU").get();
        a.gvCards.getOnItemLongClickListener().onItemLongClick(a.gvCards, a.gvCards.getChildAt(5), 5, 5);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("CardNo", -1));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Without FROM, a long press keeps the screen and opens Card at that position.
        Coll b = Start(VM_Card2.CardMode.Normal, null).get();
        b.gvCards.getOnItemLongClickListener().onItemLongClick(b.gvCards, b.gvCards.getChildAt(2), 2, 2);
        assertFalse(b.isFinishing());
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals("my.card.lib.lite.Card", next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("PageNo", -1));
    }

    @Test
    public void CloseButtonAndMediaPlayerLifecycle() {
        ActivityController<my.card.lib.lite.Coll> c = Start(VM_Card2.CardMode.Normal, null);
        Coll a = c.get();
        // The player is created when the screen starts. Pausing releases it, so its state is END
        // and the field becomes null. Resuming builds a new one.
        android.media.MediaPlayer first = a.mp;
        assertNotNull(first);
        c.pause();
        assertNull(a.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        c.resume();
        assertNotNull(a.mp);
        assertNotSame(first, a.mp);
        // The close button finishes the screen.
        a.findViewById(R.id.ibCollClose).performClick();
        assertTrue(a.isFinishing());
    }
}
