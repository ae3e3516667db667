/*
 * Each test creates a Promo_Manager on the application and resets its static temporary counters.
 * It then loads config lines through Cfg.Load and checks the yes/no decisions behind the rate,
 * update, more-app and quit features. The counters are static fields such as
 * puzzleFinishTempCount, so they are shared by every instance. Loading a config again in the
 * middle of a test changes later decisions for the same manager.
 */
package my.card.lib.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import my.card.lib.Cfg;
import my.card.lib.app.AppData;
import my.card.lib.app.GlobalVariable;

/** The common Promo_Manager, as a non-lite app joins it. */
@RunWith(RobolectricTestRunner.class)
public class PromoManagerTest {
    GlobalVariable gv;
    Promo_Manager pm;

    @Before
    public void setUp() {
        gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        pm = new Promo_Manager(gv);
        // The temporary counters are static, so they are cleared here before each test.
        pm.ResetTempCount();
    }

    @Test
    public void rateButtonAndSmartRatingFollowTheFlagAndCounters() throws Exception {
        Cfg.Load(gv, "smart_rate_flag=Y;3;2;20;0;4");
        assertFalse(pm.isShowCardMenuRateUsButton());
        gv.ClickSpeechCount = 2;
        // A ClickSpeechCount of 2 does not show the rate button, but 3 does. A new instance also
        // reports it, so the result is not kept only in pm.
        pm.ProcShowMenuRateUsButton();
        assertFalse(pm.isShowCardMenuRateUsButton());
        gv.ClickSpeechCount = 3;
        pm.ProcShowMenuRateUsButton();
        assertTrue(new Promo_Manager(gv).isShowCardMenuRateUsButton());

        assertFalse(pm.isShowSmartRatingDialog());
        Promo_Manager.puzzleFinishTempCount = 2;
        // A puzzleFinishTempCount of 2 is enough to reach the smart rating dialog under this
        // config.
        assertTrue(pm.isShowSmartRatingDialog());
        assertEquals(4, pm.getStarsToPlayStoreAtSmartRateDialog());
        gv.objAppData.SaveSmartRating(3);
        // Once a rating of 3 is saved, the dialog is not shown again and the app counts as rated.
        assertFalse(pm.isShowSmartRatingDialog());
        assertTrue(pm.getHasRateUs());

        // With flag N, even a speech count of 10 does not reach smart rating, and the star
        // threshold falls back to 5.
        Cfg.Load(gv, "smart_rate_flag=N;3;2");
        pm.ResetTempCount();
        Promo_Manager.SpeechTempCount = 10;
        assertFalse(pm.isReachSmartRating());
        assertEquals(5, pm.getStarsToPlayStoreAtSmartRateDialog());
    }

    @Test
    public void pureVersionAndHomeButtons() throws Exception {
        assertFalse(pm.isPureVer());
        assertFalse(pm.isShowHomeUpdateButton());
        // The message says a kids category hides the more-app button while no config is loaded.
        assertFalse("kids category without a loaded config", new Promo_Manager(gv).isShowMoreAppButton());

        Cfg.Load(gv, "update_ver=3.0", "pure_ver=2.6");
        // With update_ver 3.0 the update button shows. pure_ver 2.6 does not make the app pure,
        // and the more-app button shows.
        assertTrue(pm.isShowHomeUpdateButton());
        assertFalse(pm.isPureVer());
        assertTrue(pm.isShowMoreAppButton());

        Cfg.Load(gv, "update_ver=2.5", "pure_ver=2.5");
        assertFalse(pm.isShowHomeUpdateButton());
        // With both values at 2.5 the update button is hidden, the app counts as pure and the
        // more-app button is hidden.
        assertTrue(pm.isPureVer());
        assertFalse(pm.isShowMoreAppButton());
    }

    @Test
    public void askRatingAndQuitDialogs() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        pm.ShowAskRatingDialog(act);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button stores "YES" and starts the store page for this package
        // from the application.
        assertEquals("YES", pm.getHasGotoRateFlag());
        Intent store = shadowOf(gv).getNextStartedActivity();
        assertEquals("market://details?id=" + gv.getPackageName(), store.getDataString());

        // When the neutral button is pressed, a different dialog opens.
        gv.objAppData.TestMode = "Y"; // shows the rate button
        pm.showQuitDialog(act);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        quit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(quit, ShadowDialog.getLatestDialog()); // the smart rating dialog

        pm.showQuitDialog(act);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertTrue("the next start builds the app afresh", ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void inAppReviewInTestModeRaisesTheStoredCount() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Cfg.Load(gv, "rate_quiz_flag=Y;1;0");
        gv.objAppData.TestMode = "Y";
        // Under this config a QuizCorrectTempCount of 0 gives no review and 2 gives one. In test
        // mode the stored count rises to 1, and no second review is shown in the same session.
        assertFalse(pm.ProcInAppReview(act, act, AppData.MyActivitys.Quiz, true));
        Promo_Manager.QuizCorrectTempCount = 2;
        assertTrue(pm.ProcInAppReview(act, act, AppData.MyActivitys.Quiz, true));
        Cfg.WaitFor(() -> pm.getInAppReviewCount() == 1);
        assertFalse("shown once a session", pm.isShowInAppReviewAtQuizSuccess());
    }
}
