/*
 * Robolectric tests of the Promo_Manager held by GlobalVariable. They cover locked and promoted
 * cards and draw pen states, the promoted-apps bar and quit dialog, the one-time ad warning, the
 * rate prompt and the home page promote cards. Settings come from Cfg.Load strings. Usage counters
 * on GlobalVariable are set directly to cross each threshold. Dialogs are read back through
 * ShadowDialog, and it is reset between calls so that a null latest dialog proves nothing new was
 * shown.
 */
package my.card.lib.lite.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import my.card.lib.Cfg;
import my.card.lib.common.VM_Card2;
import my.card.lib.lite.R;
import my.card.lib.lite.app.GlobalVariable;

@RunWith(RobolectricTestRunner.class)
public class LitePromoManagerTest {
    GlobalVariable gv;
    Promo_Manager pm;
    AppCompatActivity act;

    @Before
    public void setUp() {
        gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        pm = gv.objPromoMgr;
        act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Marks the first count cards, by index from getCardName, as puzzle-finished in vm_card.
     */
    void FinishCards(int count) {
        for (int i = 0; i < count; i++)
            gv.vm_card.SetCardKeyValue(gv.objAppData.getCardName(null, i, true), VM_Card2.FinishPuzzle, true);
    }

    /** Loads the promoted apps from a file that the config names. */
    void LoadAppBar(String apps) throws Exception {
        // The list is written to a temp file and named by a file: URI, so the bar loads it
        // locally. Each line is a package, a label and an optional third field.
        File f = File.createTempFile("apps", ".txt");
        Files.writeString(f.toPath(), apps);
        Cfg.Load(gv, "myapps_url=" + f.toURI(), "show_myapps_flag=Y;0;3;3;9", "lock_cards_idx=3;5");
        gv.myAppBar.Start();
        // The checks that follow need the bar loaded, so this waits until LoadSuccessed is true.
        Cfg.WaitFor(() -> gv.myAppBar.LoadSuccessed);
    }

    @Test
    public void penLockAndPromoCardsFollowTheLockListAndExtraCards() throws Exception {
        Cfg.Load(gv, "lock_cards_idx=3;5", "offline_cards=2");
        gv.AdditionCardsCount = 1;
        // With one addition card, card 8 is expected to be a promo card and 7 not. Cards 3 and 5
        // come from lock_cards_idx, and 4 is not locked.
        assertTrue(pm.isPromoCard(8));
        assertFalse(pm.isPromoCard(7));
        assertTrue(pm.isLockCard(3));
        assertFalse(pm.isLockCard(4));
        // Expected pen states: GONE for promo card 8 and for card 0 while no card is finished, and
        // GONE2 for locked card 5. After two finished cards the state is LOCK, and after eight it
        // is NORMAL.
        assertEquals(Promo_Manager.DrawPenState.GONE, pm.getDrawPenState(8));
        assertEquals(Promo_Manager.DrawPenState.GONE2, pm.getDrawPenState(5));
        assertEquals(Promo_Manager.DrawPenState.GONE, pm.getDrawPenState(0));
        FinishCards(2);
        assertEquals(Promo_Manager.DrawPenState.LOCK, pm.getDrawPenState(0));
        assertTrue("still locked until an ad is clicked", pm.isLockCard(3));
        // A clicked ad unlocks the lock list.
        gv.objADMgr.isClickAd = true;
        assertFalse(pm.isLockCard(3));
        FinishCards(8);
        assertEquals(Promo_Manager.DrawPenState.NORMAL, pm.getDrawPenState(0));
        gv.AdditionCardsCount = 0;
        // With no addition cards, no index is promo, even one far past the deck.
        assertFalse(pm.isPromoCard(100));
    }

    @Test
    public void appBarShowsOnceLoadedAndUsed() throws Exception {
        assertFalse(pm.isShowMyAppBar());
        LoadAppBar("my.app.one;One\nmy.app.two;Two;Y\n");
        // Loading alone is not enough: the bar waits for ClickSpeechCount 3, and TestMode Y shows
        // it even at 0.
        assertFalse(pm.isShowMyAppBar());
        gv.ClickSpeechCount = 3;
        assertTrue(pm.isShowMyAppBar());
        assertTrue(pm.isShowMoreAppsButton());
        gv.objAppData.TestMode = "Y";
        gv.ClickSpeechCount = 0;
        assertTrue(pm.isShowMyAppBar());
    }

    @Test
    public void adWarningShowsOnce() {
        pm.ShowADWarningDialog(act);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing ShadowDialog makes the null below prove the second call showed nothing. The
        // preference stored under CateID records the first showing.
        ShadowDialog.reset();
        pm.ShowADWarningDialog(act);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(gv.getSharedPreferences(gv.CateID, Context.MODE_PRIVATE).getBoolean("HasShowADWarningDialog", false));
    }

    @Test
    public void askRatePromoteAndLater() throws Exception {
        Cfg.Load(gv, "rate_promote_flag=Y;5;0;3");
        gv.ClickSpeechCount = 4;
        pm.ShowAskRatePromoteDialog(act);
        // Four speech clicks alone do not show the prompt; one finished puzzle more does.
        assertNull(ShadowDialog.getLatestDialog());
        gv.PuzzleFinishCount = 1;
        pm.ShowAskRatePromoteDialog(act);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.rate_no_later), dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs whatever the neutral button's click posted, before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LATER", pm.getHasGotoRateFlag());
        ShadowDialog.reset();
        pm.ShowAskRatePromoteDialog(act);
        assertNull("waits 3 days after later", ShadowDialog.getLatestDialog());
    }

    @Test
    public void homePagePromoteCardsAfterEnoughUse() throws Exception {
        assertFalse(pm.isShowHomePagePromoteCards());
        Cfg.Load(gv, "home_promote_flag=Y;0;4");
        gv.ClickSpeechCount = 2;
        gv.PuzzleFinishCount = 2;
        // Two speech clicks and two finished puzzles are not enough; one memory count more turns
        // the promote cards on.
        assertFalse(pm.isShowHomePagePromoteCards());
        gv.objAppData.AddMemoryCount();
        assertTrue(pm.isShowHomePagePromoteCards());
    }

    @Test
    public void quitDialogShowsTheAppsNotInstalled() throws Exception {
        // Three apps are listed, but the grid is expected to hold two, because the third is this
        // app's own package, which is installed.
        LoadAppBar("my.app.one;One\nmy.app.two;Two;Y\n" + gv.getPackageName() + ";This app\n");
        gv.ClickSpeechCount = 3;
        pm.showQuitDialog(act);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        GridView grid = dlg.findViewById(R.id.gvMyApps);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // The first grid item is expected to open the store page of my.app.two.
        assertEquals("market://details?id=my.app.two", shadowOf(gv).getNextStartedActivity().getDataString());
    }
}
