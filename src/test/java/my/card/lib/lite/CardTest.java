/*
 * Robolectric tests, with native graphics so that real pixels can be read, that run the lite Card
 * activity. They cover swiping between cards and onto a trailing promo card, tapping cards for
 * speech under lock and offline rules, the puzzle launch and finish flow, the drawing pen, banner
 * and full-screen ad counting, the in-app review and the card menu. Each test loads config lines
 * through Cfg.Load, starts Card at a page through the PageNo extra, acts through views or touch
 * events, and advances the main looper's fake clock.
 */
package my.card.lib.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import my.card.lib.Cfg;
import my.card.lib.common.Promo_Manager;
import my.card.lib.common.VM_Card2;
import my.card.lib.lite.app.GlobalVariable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {
    GlobalVariable app;
    ActivityController<Card> ctl;

    @Before
    public void SetUp() {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Each test starts with the promo manager's temp counts reset; the speech test expects
        // SpeechTempCount to reach exactly 1.
        app.objPromoMgr.ResetTempCount();
    }

    static void Idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String TempFile(String text) throws Exception {
        // Writes the text to a temp file and returns its file: URI for use as myapps_url.
        File f = File.createTempFile("card", ".txt");
        Files.write(f.toPath(), text.getBytes());
        return f.toURI().toString();
    }

    // Promoted apps shown: the promo card comes last
    void LoadApps(String... more) throws Exception {
        // Turns the app grid on from the start and sets the banner flag to F, with a two-app list
        // whose second app carries a Y field. Any extra lines are passed after these.
        Cfg.Load(app, "show_myapps_flag=Y;0;0;0;0\nad_card_flag=F\nmyapps_url=" + TempFile("com.a;App A\ncom.b;App B;Y"), String.join("\n", more));
        // Loads the app list and blocks until it succeeds, so the promo card exists before Card
        // starts.
        app.myAppBar.Start();
        Cfg.WaitFor(() -> app.myAppBar.LoadSuccessed);
    }

    Card Start(int page) {
        // setup() runs create, start, resume and a first layout; ctl is kept so a test can pause
        // and resume the activity later.
        ctl = Robolectric.buildActivity(Card.class, new Intent(app, Card.class).putExtra("PageNo", page)).setup();
        return ctl.get();
    }

    // A finger moved dx sideways over the middle of the card
    static void Swipe(Card c, int dx) {
        int[] loc = new int[2];
        c.g.getLocationInWindow(loc);
        // The finger starts at the centre of the gallery in window coordinates.
        float x = loc[0] + c.g.getWidth() / 2f, y = loc[1] + c.g.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // Sends DOWN, two MOVEs and UP to the decor view, 20 ms apart, with x offsets 0, dx/2, dx,
        // dx. For dx=-200 that is a 200 px drag left, and the 300 ms idle lets the gallery settle.
        for (int i = 0; i < 4; i++)
            c.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], x + dx * Math.min(i, 2) / 2f, y, 0));
        Idle(300);
    }

    static void TapCard(Card c) {
        // Clicks the card image inside the gallery's selected item.
        c.g.getSelectedView().findViewById(R.id.ivCard).performClick();
    }

    static String DialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void BrowseSwipesThroughCardsThenPromoCard() throws Exception {
        LoadApps();
        Card c = Start(2);
        // The title shows the card name, then its position plus 1, out of 8; page 2 is the third
        // card.
        assertEquals("triangle  3/8", c.tvTitle.getText().toString());
        float count = c.objADMgr.FullAdCount;
        Swipe(c, -200);
        assertEquals(3, c.g.getSelectedItemPosition());
        // Each swipe onto a normal card adds one to the full-ad count.
        assertEquals(count + 1, c.objADMgr.FullAdCount, 0);
        assertEquals("star  4/8", c.tvTitle.getText().toString());
        Swipe(c, 200);
        assertEquals(2, c.g.getSelectedItemPosition());

        c.g.setSelection(7);
        count = c.objADMgr.FullAdCount;
        Swipe(c, -200);
        // Eight cards plus the promo card from LoadApps make nine items; a swipe past position 8
        // stays there.
        assertEquals(9, c.g.getAdapter().getCount());
        assertEquals(8, c.g.getSelectedItemPosition());
        assertEquals(c.getString(R.string.Publisher2), c.tvTitle.getText().toString());
        assertEquals(count, c.objADMgr.FullAdCount, 0);   // the promo card is not counted
        Swipe(c, -200);
        assertEquals(8, c.g.getSelectedItemPosition());  // the last card
    }

    @Test
    public void TapPlaysSpeechUnlessLockedOrOffline() throws Exception {
        // Cards from index 3 on are locked. With offline_cards=2, the test expects card 1 to play
        // without a network and card 2 to ask for one.
        Cfg.Load(app, "lock_cards_idx=3", "offline_cards=2");
        Card c = Start(0);
        TapCard(c);
        assertEquals(1, app.ClickSpeechCount);
        assertEquals(1, Promo_Manager.SpeechTempCount);
        // Tapping card 0 plays its speech, adds one to both counts and turns the card's state to
        // GrayScale.
        assertEquals(VM_Card2.CardImageStates.GrayScale, app.vm_card.GetCardState(0));

        c.g.setSelection(3);
        TapCard(c);
        assertEquals(c.getString(R.string.ProMsg), DialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Idle(0);
        assertEquals("market://details?id=my.card.lib.pro", shadowOf(c).getNextStartedActivity().getDataString());

        // Clearing the active network makes the taps below run as if offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.g.setSelection(2);
        TapCard(c);
        assertEquals(c.getString(R.string.NoInternetConnected), DialogMessage());
        c.g.setSelection(1);
        TapCard(c);
        assertEquals(2, app.ClickSpeechCount);
    }

    @Test
    public void PuzzleThenFinishAnimationAndAllPass() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // A local HTTP server on a free port records each request path and answers 200 with no
        // body; it receives the all-pass log request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // With lock_cards_idx=7, cards 0 to 6 are unlocked, which are the seven that the loop
        // below marks finished.
        Cfg.Load(app, "ad_card_flag=F", "ad_delay_show=2", "lock_cards_idx=7", "log_enabled=Y",
                "log_vmallpass_url=http://127.0.0.1:" + server.getAddress().getPort() + "/vm");
        app.getSharedPreferences("shapes", 0).edit().putString("PHONE_GUID", "0123456789abcdef").commit();
        Card c = Start(2);
        Idle(1200);
        assertEquals(View.VISIBLE, c.rlAdView.getVisibility());

        float count = c.objADMgr.FullAdCount;
        // The puzzle button starts Puzzle for a result with CardNo 2 and counts one full ad; 600
        // ms later the banner is gone.
        c.ibtnPuzzle.performClick();
        Intent puzzle = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals("my.card.lib.activity.Puzzle", puzzle.getComponent().getClassName());
        assertEquals(2, puzzle.getIntExtra("CardNo", -1));
        assertEquals(count + 1, c.objADMgr.FullAdCount, 0);
        Idle(600);
        assertEquals(View.GONE, c.rlAdView.getVisibility());

        // every unlocked card's puzzle finished, the last one just now
        for (int i = 0; i < 7; i++)
            app.vm_card.SetCardKeyValue(app.objAppData.getCardName(null, i, true), VM_Card2.FinishPuzzle, true);
        app.PuzzleFinish_CardIDX = 2;
        // PuzzleFinish_CardIDX names the card just finished. Pausing and resuming makes Card
        // handle it: the index is reset to -1, the all-pass state is saved, and the banner is
        // hidden until the later idle.
        ctl.pause().resume();
        Idle(1000);
        assertEquals(-1, app.PuzzleFinish_CardIDX);
        assertTrue(new VM_Card2(app, app.objAppData).isFinishAllPuzzles);
        assertEquals(View.GONE, c.rlAdView.getVisibility());
        Idle(2000);
        assertEquals(View.VISIBLE, c.rlAdView.getVisibility());
        // The log request arrives on another thread, so WaitFor polls for it before the server
        // stops.
        Cfg.WaitFor(() -> !requests.isEmpty());
        server.stop(0);
        assertTrue(requests.get(0).startsWith("/vm?cmd="));
    }

    @Test
    public void PenLockedUntilCardsFinishedThenDraws() throws Exception {
        Cfg.Load(app, "lock_cards_idx=3", "offline_cards=1");
        Card c = Start(1);
        // With offline_cards=1, card 1 shows neither pen nor info button.
        assertEquals(View.INVISIBLE, c.ibtnPen.getVisibility());   // none before the offline count
        assertEquals(View.INVISIBLE, c.ibtnInfo.getVisibility());
        app.vm_card.SetCardKeyValue("circle", VM_Card2.FinishPuzzle, true);
        c.g.setSelection(2);
        // After one puzzle is finished, card 2 shows a pen tagged LOCK and 7 in tvFun2. Tapping
        // the pen shows the lock message, and drawing stays disabled.
        assertEquals("LOCK", c.ibtnPen.getTag());
        assertEquals("7", c.tvFun2.getText().toString());
        c.ibtnPen.performClick();
        assertEquals(c.getString(R.string.DrawPen_Lock_Msg), DialogMessage());
        assertFalse(c.myDrawView.isEnabled());
        c.g.setSelection(3);
        // Card 3 is locked, so it has no pen at all.
        assertEquals(View.INVISIBLE, c.ibtnPen.getVisibility());

        for (int i = 0; i < 8; i++)
            app.vm_card.SetCardKeyValue(app.objAppData.getCardName(null, i, true), VM_Card2.FinishPuzzle, true);
        c.g.setSelection(2);
        assertEquals(View.GONE, c.tvFun2.getVisibility());
        c.ibtnPen.performClick();
        c.ibtnPalette.performClick();   // red to blue
        Swipe(c, -200);
        // With the pen on, the swipe draws instead of changing card. The test expects a blue pixel
        // 50 px left of centre, on the drawn stroke.
        assertEquals(2, c.g.getSelectedItemPosition());   // the finger drew instead
        Bitmap bmp = Bitmap.createBitmap(c.myDrawView.getWidth(), c.myDrawView.getHeight(), Bitmap.Config.ARGB_8888);
        c.myDrawView.draw(new Canvas(bmp));
        assertEquals(Color.BLUE, bmp.getPixel(c.myDrawView.getWidth() / 2 - 50, c.myDrawView.getHeight() / 2));

        c.ibtnPen.performClick();
        // Once the pen is off, the same swipe changes card again.
        Swipe(c, -200);
        assertEquals(3, c.g.getSelectedItemPosition());
    }

    @Test
    public void BannerFullAdAndReviewFollowCardChanges() throws Exception {
        // ad_full_count=3 is the number of counted cards after which the full-screen ad loads, as
        // the steps below show.
        LoadApps("ad_full_count=3", "ad_full_req_min_secs=-1;-1", "rate_card_flag=Y;2;0");
        // setup() runs the start animation through; the show at 10 ms after onResume waited for it
        Card c = Start(5);
        // Just after setup the banner is not yet visible; 100 ms of fake time shows it.
        assertNotEquals(View.VISIBLE, c.rlAdView.getVisibility());
        Idle(100);
        assertEquals(View.VISIBLE, c.rlAdView.getVisibility());

        c.g.setSelection(6);
        c.g.setSelection(7);   // the third counted card loads the full-screen ad
        Idle(100);
        assertTrue(c.objADMgr.isFullADReady());
        c.g.setSelection(8);
        // The promo card shows no banner and leaves the ready ad unused; moving back to a normal
        // card shows the ad and resets the count to 0.
        assertEquals(View.INVISIBLE, c.rlAdView.getVisibility());   // none on the promo card
        assertTrue(c.objADMgr.isFullADReady());
        c.g.setSelection(6);   // shows it
        assertFalse(c.objADMgr.isFullADReady());
        assertEquals(0, c.objADMgr.FullAdCount, 0);

        // TestMode "Y" switches to the fake review manager. With SpeechTempCount at 3, card 5
        // prepares the review and card 4 shows it. The count is updated asynchronously, hence
        // WaitFor.
        app.objAppData.TestMode = "Y";   // the fake review manager
        Promo_Manager.SpeechTempCount = 3;
        c.g.setSelection(5);   // gets the review ready
        Idle(100);
        c.g.setSelection(4);   // shows it
        Cfg.WaitFor(() -> app.objPromoMgr.getInAppReviewCount() == 1);
    }

    @Test
    public void CardMenuLanguagesAppsAndCollection() throws Exception {
        LoadApps("lock_cards_idx=3");
        Card c = Start(0);
        c.myCardMenu.ibtnLang1.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvLangs)).performItemClick(null, 1, 1);
        assertEquals(1, app.objAppData.getCardText1LangIdx());
        c.myCardMenu.ibtnLang2.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvLangs)).performItemClick(null, 1, 1);
        assertEquals(0, app.objAppData.getCardText2LangIdx());   // row 0 is "none"

        // The language buttons are disabled on locked card 3 and on promo card 8, and enabled
        // again on card 4.
        for (int pos : new int[] { 3, 8 }) {   // locked and promo cards
            c.g.setSelection(pos);
            assertFalse(c.myCardMenu.ibtnLang1.isEnabled() || c.myCardMenu.ibtnLang2.isEnabled());
        }
        c.g.setSelection(4);
        assertTrue(c.myCardMenu.ibtnLang1.isEnabled() && c.myCardMenu.ibtnLang2.isEnabled());

        c.myCardMenu.ibtnMoreApp.performClick();
        assertEquals(2, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvMyApps)).getAdapter().getCount());

        c.myCardMenu.ibtnColl.performClick();
        // The collection opens for a result with FROM set to CARD_MENU; a result carrying CardNo 6
        // selects card 6.
        Intent coll = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals("my.card.lib.lite.Coll", coll.getComponent().getClassName());
        assertEquals("CARD_MENU", coll.getStringExtra("FROM"));
        shadowOf(c).receiveResult(coll, Activity.RESULT_OK, new Intent().putExtra("CardNo", 6));
        assertEquals(6, c.g.getSelectedItemPosition());
    }
}
