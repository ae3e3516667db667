/*
 * Robolectric tests that drive the library's dialogs through their views: the main menu and its
 * about, pro, rate, share, more-apps, update, sound and language actions, the app grid with its
 * loading and failure paths, the speech-language picker, the quit rating stars, the web view
 * dialog and the TV-off animation. Each test builds a fresh activity and clicks views. It then
 * advances the main looper's fake clock with Idle, or polls real background work with WaitFor, and
 * checks visibility, texts, toasts and the next started intent. Each click that starts an activity
 * is followed by exactly one Started() call, because Started() consumes the queued intent.
 */
package my.card.lib.dialog;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.webkit.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import my.card.lib.R;
import my.card.lib.app.GlobalVariable;
import my.card.lib.common.*;
import my.card.lib.dialog.MainMenu.MenuItems;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The store page that the update button and high ratings are expected to open; it is compared
     * against the output of Started().
     */
    static final String STORE = "market://details?id=my.card.lib.lite";
    GlobalVariable gv;
    AppCompatActivity act;

    @Before
    public void setUp() {
        // The cast requires the test application to be GlobalVariable; setup() creates, starts and
        // resumes the activity, so dialogs can be shown on it at once.
        gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() { SoundManager.isSoundTurnedOff = false; }  // a static: reset for later tests

    /**
     * Runs the main-looper tasks that fall due within the next ms milliseconds of fake time, such
     * as delayed closes and animation steps.
     */
    static void Idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void WaitFor(BooleanSupplier done) throws Exception {
        // Busy-waits on work done by real background threads. Every 10 ms of wall time it drains
        // tasks already queued on the main looper, so results posted back by a loader get
        // delivered. There is no timeout, so a condition that never turns true hangs the test.
        while (!done.getAsBoolean()) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
    }

    static String TempUri(String text) throws Exception {
        // Writes the text to a new temp file and returns its file: URI, so the config and app-list
        // loaders read local content instead of a network address.
        File f = File.createTempFile("dlg", ".txt");
        Files.writeString(f.toPath(), text);
        return f.toURI().toString();
    }

    void LoadConfig(String text) throws Exception {
        // Swaps in a ConfigManager that reads the given text, then blocks until it reports
        // success; a config that never loads leaves WaitFor spinning.
        gv.mConfigManager = new ConfigManager(gv, TempUri(text));
        gv.mConfigManager.Load(null);
        WaitFor(gv.mConfigManager::isConfigLoadSuccess);
    }

    // Data of the next started activity (store pages), or the shared text of a chooser
    String Started() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // sees the next start or null. A chooser carries the share text inside its wrapped
        // EXTRA_INTENT, which is why that intent is unwrapped.
        Intent i = shadowOf(gv).getNextStartedActivity();
        if (i == null || !Intent.ACTION_CHOOSER.equals(i.getAction())) return i == null ? null : i.getDataString();
        return ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Fails with a cast or null error if the id is not a text view in that dialog.
     */
    static String Text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    @Test
    public void mainMenuShowsItemsAndPanels() {
        MainMenu mm = new MainMenu(act);
        // Hides three entries so that the loop below checks both VISIBLE and GONE rows.
        mm.MenuItemsVisibleSet.removeAll(EnumSet.of(MenuItems.MoreApps2, MenuItems.Update, MenuItems.Settings));
        mm.ShowMainMenuDialog();
        View[] rows = {mm.llBtnAbout, mm.llBtnMoreApps, mm.llBtnMoreApps2, mm.llBtnRate, mm.llBtnShare,
                mm.llBtnProVersion, mm.llBtnUpdate, mm.llBtnSettings};  // MenuItems order
        // Index i of rows must match MenuItems.values()[i]; if the enum order differs from the
        // array, every check after that point compares the wrong row.
        for (int i = 0; i < rows.length; i++)
            assertEquals(mm.MenuItemsVisibleSet.contains(MenuItems.values()[i]) ? VISIBLE : GONE, rows[i].getVisibility());
        Dialog d = mm.mDialog;
        assertTrue(d.isShowing());

        View svRoot = d.findViewById(R.id.svRoot);
        mm.llBtnAbout.performClick();
        // 400 ms of fake time lets the switch to the about panel finish before the root's
        // visibility is read.
        Idle(400);
        assertEquals(INVISIBLE, svRoot.getVisibility());
        assertEquals("Shapes Cards (2.5)", Text(d, R.id.tvAppTitle));
        assertEquals(act.getString(R.string.AboutMsg), Text(d, R.id.tvAppDesc));
        // The back click shows the menu root at once, but the about panel is hidden only after the
        // 400 ms idle that follows.
        d.findViewById(R.id.ivBack1).performClick();
        assertEquals(VISIBLE, svRoot.getVisibility());
        Idle(400);
        assertEquals(INVISIBLE, d.findViewById(R.id.llAboutDialog).getVisibility());

        mm.llBtnProVersion.performClick();
        Idle(400);
        assertEquals(INVISIBLE, svRoot.getVisibility());
        assertEquals("Get Pro", Text(d, R.id.tvProVersionTitle));
        assertEquals(act.getString(R.string.ProMsg), Text(d, R.id.tvProVersionDesc));
        assertEquals("Shapes Cards Pro", Text(d, R.id.tvProAppName));
        // The pro button is expected to open the pro package's store page directly, so Started()
        // returns its data string rather than chooser text.
        d.findViewById(R.id.llGotoProVer).performClick();
        assertEquals("market://details?id=my.card.lib.pro", Started());
    }

    @Test
    public void mainMenuButtons() {
        MainMenu mm = new MainMenu(act);
        mm.ShowMainMenuDialog();
        // Without pure_ver, rate opens the rating dialog, found here by its first star, and starts
        // no activity.
        mm.llBtnRate.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ibStar1));
        assertNull(Started());
        mm.llBtnShare.performClick();
        // Share goes through a chooser, so Started() returns its EXTRA_TEXT; with no iAppId set,
        // the text has no App Store line.
        String text = Started();
        assertTrue(text.contains("Shapes Cards\n\n(Android)\nhttps://play.google.com/store/apps/details?id=my.card.lib.lite"));
        assertFalse(text.contains("iOS"));
        mm.llBtnMoreApps.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gvMyApps));
        // The second more-apps entry opens a publisher search page instead of a dialog, and update
        // opens the store page.
        mm.llBtnMoreApps2.performClick();
        assertEquals("market://search?q=pub:My Card Apps", Started());
        mm.llBtnUpdate.performClick();
        assertEquals(STORE, Started());

        // The first tap turns sound off in both SoundManager's static flag and gv.vm_card and
        // swaps the icon; the second tap turns it back on. The icon is checked through the
        // resource id its shadow recorded.
        mm.ibtnSoundEffect.performClick();
        assertTrue(SoundManager.isSoundTurnedOff && gv.vm_card.isSoundTurnedOff);
        assertEquals(R.drawable.sound_effect_off, shadowOf(mm.ibtnSoundEffect.getDrawable()).getCreatedFromResId());
        mm.ibtnSoundEffect.performClick();
        assertFalse(SoundManager.isSoundTurnedOff);
        assertEquals(R.drawable.sound_effect_on, shadowOf(mm.ibtnSoundEffect.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mainMenuPureVersionIosLinkAndConfigText() throws Exception {
        // With pure_ver set, the version text turns dark orange, rate goes straight to the store
        // page, and more apps goes to the publisher search instead of the grid.
        LoadConfig("pure_ver=2.5");
        MainMenu mm = new MainMenu(act);
        mm.ShowMainMenuDialog();
        assertEquals(act.getColor(R.color.holo_orange_dark), mm.tvAppVerInfo.getCurrentTextColor());
        mm.llBtnRate.performClick();
        assertEquals(STORE, Started());
        mm.llBtnMoreApps.performClick();
        assertEquals("market://search?q=pub:My Card Apps", Started());

        // with an iAppId the share text gets the App Store link too
        Resources r = act.getResources();
        // A Resources copy that answers R.string.iAppId with a fixed id and defers every other id,
        // so OpenShareDialog sees an App Store id without touching the real resources. The
        // ContextWrapper below hands it out.
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) { return id == R.string.iAppId ? "123456" : super.getString(id); }
        };
        mm.OpenShareDialog(new ContextWrapper(act) {
            @Override
            public Resources getResources() { return res; }
        });
        assertTrue(Started().endsWith("details?id=my.card.lib.lite\n\n (iOS)\nhttps://apps.apple.com/app/123456"));

        // A long press shows the raw config text as a toast only once gv.isVerLogoLongClick is
        // true; before that, no toast appears at all.
        mm.tvAppVerInfo.performLongClick();
        assertEquals(0, ShadowToast.shownToastCount());
        gv.isVerLogoLongClick = true;
        mm.tvAppVerInfo.performLongClick();
        assertEquals("pure_ver=2.5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainMenuLanguageChangeRebuildsMenu() {
        MainMenu mm = new MainMenu(act);
        // A one-element array lets the lambda count close events.
        int[] closed = {0};
        mm.setOnDialogEventListener(() -> closed[0]++);
        mm.ShowMainMenuDialog();
        Idle(100);
        Dialog old = mm.mDialog;
        mm.llBtnLanguage.performClick();  // the language picker
        Idle(100);
        ListView picker = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the picker is expected to be French. The click switches the app language,
        // closes the old menu and puts a rebuilt French menu in mm.mDialog.
        picker.performItemClick(picker.getChildAt(1), 1, 1);
        Idle(100);
        assertEquals("fr", LangLib.GetLanguageId(act));
        assertFalse(old.isShowing());
        assertTrue(mm.mDialog != old && mm.mDialog.isShowing() && mm.isLangChanged);
        assertEquals("Français", mm.tvLang.getText().toString());
        assertEquals("À propos", ((TextView) mm.llBtnAbout.getChildAt(0)).getText().toString());
        assertEquals(0, closed[0]);  // the rebuild is not a close
        // Clicking the outer layout closes the menu; only then does the listener fire, and only
        // once.
        mm.llMain.performClick();
        Idle(100);
        assertFalse(mm.mDialog.isShowing());
        assertEquals(1, closed[0]);
    }

    @Test
    public void myAppsReloadBindsAndOpensStorePage() throws Exception {
        // The app list has two package;name lines, the second with an extra Y field; myapps_url
        // points the config at it.
        LoadConfig("myapps_url=" + TempUri("com.a.one;One\ncom.b.two;Two;Y"));
        MyAppsGridView mg = new MyAppsGridView(act);
        mg.ShowDialog(true);
        // The load runs for real. The bar stays visible until the 1000 ms idle below, which hides
        // it and binds the two items.
        WaitFor(() -> gv.myAppBar.LoadSuccessed);
        assertEquals(VISIBLE, mg.loadingBar.getVisibility());
        Idle(1000);
        assertEquals(GONE, mg.loadingBar.getVisibility());
        assertEquals(2, mg.gvMyApps.getAdapter().getCount());
        Idle(100);
        // The earlier 100 ms idle lets the grid lay out its cells so that getChildAt(1) exists.
        // Item 1 opens the second package's store page.
        mg.gvMyApps.performItemClick(mg.gvMyApps.getChildAt(1), 1, 1);
        assertEquals("market://details?id=com.b.two", Started());
        mg.CancelDialog();

        // A second grid shown with false reuses the list loaded above: no loading bar, and the
        // same two items.
        MyAppsGridView mg2 = new MyAppsGridView(act);
        mg2.ShowDialog(false);
        assertEquals(GONE, mg2.loadingBar.getVisibility());
        assertEquals(2, mg2.gvMyApps.getAdapter().getCount());
    }

    @Test
    public void myAppsLoadFailTimeoutAndClose() throws Exception {
        String fail = act.getString(R.string.LoadFail);
        // A file URI that does not exist makes the load fail; after a 1000 ms idle, a dialog shows
        // the LoadFail message.
        LoadConfig("myapps_url=" + new File("no/such/apps.txt").toURI());
        new MyAppsGridView(act).ShowDialog(true);
        WaitFor(() -> gv.myAppBar.LoadFailed);
        Idle(1000);
        assertEquals(fail, Text(ShadowDialog.getLatestDialog(), android.R.id.message));

        // a server that never answers: the failure shows after 10 s of polling
        try (ServerSocket ss = new ServerSocket(0)) {
            // ServerSocket(0) binds a free port but never accepts, so the request hangs. After
            // 9500 ms the grid is still the latest dialog; 1000 ms more brings the failure
            // message.
            LoadConfig("myapps_url=http://127.0.0.1:" + ss.getLocalPort() + "/apps.txt");
            MyAppsGridView mg = new MyAppsGridView(act);
            mg.ShowDialog(true);
            Idle(9500);
            assertSame(mg.mDialog, ShadowDialog.getLatestDialog());
            Idle(1000);
            assertEquals(fail, Text(ShadowDialog.getLatestDialog(), android.R.id.message));

            // closing stops the polling: no failure message later
            MyAppsGridView mg2 = new MyAppsGridView(act);
            mg2.ShowDialog(true);
            // After closing, 12000 ms runs past the 10 s limit, yet the closed grid stays the
            // latest dialog, so no failure dialog was created.
            mg2.ibClose.performClick();
            Idle(12000);
            assertFalse(mg2.mDialog.isShowing());
            assertSame(mg2.mDialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void pickSpeechLangListsMarksAndReports() {
        // With index 1 saved for slot 2, the test expects row 2 to be marked. After tapping row 1,
        // the listener receives 1 and the mark moves to row 1.
        gv.objAppData.SaveCardTextLangIdx(2, 1);
        PickSpeechLangDialog p = new PickSpeechLangDialog(act, 2);
        List<Integer> picked = new ArrayList<>();
        p.setOnSpeechLangDialogListener(new PickSpeechLangDialog.OnSpeechLangDialogListener() {
            public void onClosed() { }
            public void onLangSelected(int pos) { picked.add(pos); }
        });
        p.ShowDialog();
        ListView lv = p.mDialog.findViewById(R.id.lvLangs);
        AssertRows(lv, 2, "(none)", "English", "Français");
        lv.performItemClick(null, 1, 0);
        assertEquals(List.of(1), picked);
        AssertRows(lv, 1, "(none)", "English", "Français");

        // Slot 1 has no "(none)" row, so English is row 0 and is the marked row.
        PickSpeechLangDialog p1 = new PickSpeechLangDialog(act, 1);
        p1.ShowDialog();
        AssertRows(p1.mDialog.findViewById(R.id.lvLangs), 0, "English", "Français");
    }

    // The rows' names, and the speech mark on row marked only
    static void AssertRows(ListView lv, int marked, String... names) {
        // getView is called with a null convert view, so each row is inflated fresh, whatever the
        // list has laid out.
        assertEquals(names.length, lv.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tvLangText)).getText().toString());
            assertEquals(i == marked ? VISIBLE : INVISIBLE, row.findViewById(R.id.ivLangSpeech).getVisibility());
        }
    }

    @Test
    public void quitDialogStoresRatingAndOpensStoreAtThreshold() {
        QuitDialog q = new QuitDialog(act);
        q.ShowDialog();
        // Star index 2 is a 3-star rating: it is stored, thanked by a toast and opens no store
        // page, and the dialog closes within 600 ms.
        q.ibStars[2].performClick();
        assertEquals(3, gv.objAppData.getSmartRating());
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertNull(Started());
        Idle(600);
        assertFalse(q.mDialog.isShowing());

        QuitDialog q2 = new QuitDialog(act);
        q2.ShowDialog();
        // Star index 4, five stars, opens the store page.
        q2.ibStars[4].performClick();
        assertEquals(5, gv.objAppData.getSmartRating());
        assertEquals(STORE, Started());
    }

    @Test
    public void webViewLoadsToastsAndCloses() {
        String url = "https://example.com/help";
        WebViewDialog w = new WebViewDialog(act);
        w.ShowDialog(url);
        WebView wv = w.mDialog.findViewById(R.id.webView1);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // The client's callbacks are called directly to drive the loading states: page start
        // toasts LoadingText, and an error toasts LoadFail.
        c.onPageStarted(wv, url, null);
        assertEquals(act.getString(R.string.LoadingText), ShadowToast.getTextOfLatestToast());
        c.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals(act.getString(R.string.LoadFail), ShadowToast.getTextOfLatestToast());
        // Closing dismisses the dialog and cancels the latest toast.
        w.ibClose.performClick();
        assertFalse(w.mDialog.isShowing());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void tvOffAnimationScalesAndEnds() {
        FrameLayout parent = new FrameLayout(act);
        View v = new View(act);
        parent.addView(v, new FrameLayout.LayoutParams(200, 100));
        // The 200x100 view sits in a FrameLayout used as the content view; the idle lets layout
        // run, which puts the view's centre at (100,50).
        act.setContentView(parent);
        Idle(100);
        TVOffAnimation a = new TVOffAnimation();
        v.startAnimation(a);
        parent.draw(new Canvas());  // the view initialises its animation when drawn
        assertEquals(500, a.getDuration());
        assertTrue(a.getFillAfter());
        long t0 = a.getStartTime();
        // half time: 1 + 0.5*10/16 wide, 1 - 0.5/0.8 + 0.01 high; at 0.8 of the time the line shrinks
        AssertScale(a, t0 + 250, 1.3125f, 0.385f);
        // At 400 ms, the expected width factor is the formula written in the call, and the height
        // stays at its 0.01 floor.
        AssertScale(a, t0 + 400, (1 - 0.9045f) * 7.5f, 0.01f);
        // At 600 ms, past the 500 ms duration, the width is 0 and the animation has ended;
        // fill-after keeps these final values.
        AssertScale(a, t0 + 600, 0f, 0.01f);
        assertTrue(a.hasEnded());
    }

    // Scale at time, about the view's centre (100,50)
    static void AssertScale(TVOffAnimation a, long time, float sx, float sy) {
        Transformation t = new Transformation();
        // getTransformation fills t's matrix for that time. Mapping the centre checks that the
        // scale pivots on the view's middle, which must stay at (100,50). The 0.005 tolerance
        // absorbs float rounding.
        a.getTransformation(time, t);
        float[] m = new float[9], centre = {100, 50};
        t.getMatrix().getValues(m);
        t.getMatrix().mapPoints(centre);
        assertArrayEquals(new float[]{sx, sy, 100, 50}, new float[]{m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], centre[0], centre[1]}, 0.005f);
    }
}
