/*
 * Runs the lite Coll activity against configs written to temp files, checking which grid cells are
 * shown locked and when the banner appears. LoadConfig blocks on the real config load while
 * draining the main looper. Start creates the activity and idles once, so the grid's cells exist
 * before getChildAt is called.
 */
package my.card.lib.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import my.card.lib.common.ConfigManager;
import my.card.lib.common.VM_Card2;
import my.card.lib.lite.app.GlobalVariable;

/** The lite collection screen: locked cards and the banner. */
@RunWith(RobolectricTestRunner.class)
public class LiteCollTest {
    GlobalVariable gv = (GlobalVariable) RuntimeEnvironment.getApplication();

    void LoadConfig(String lines) throws Exception {
        File f = File.createTempFile("config", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), lines.getBytes("UTF-8"));
        gv.mConfigManager = new ConfigManager(gv, f.toURI().toString());
        gv.mConfigManager.Load(null);
        // There is no timeout, so a config that never loads hangs the test.
        while (!gv.mConfigManager.isConfigLoadSuccess()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Coll Start() {
        Coll a = Robolectric.buildActivity(Coll.class, new Intent(gv, Coll.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static boolean IsLockItem(View cell) {
        // A cell without the sflItem view is taken to be the lock item.
        return cell.findViewById(my.card.lib.R.id.sflItem) == null;
    }

    @Test
    public void LockedCardsShowLockItemAndProDialog() throws Exception {
        // Locks indices 2 and 5; card_mode is set before Coll starts so that the grid is built in
        // Normal mode.
        LoadConfig("lock_cards_idx=2;5\n");
        gv.vm_card.card_mode = VM_Card2.CardMode.Normal;
        Coll a = Start();
        assertTrue(IsLockItem(a.gvCards.getChildAt(2)));
        assertTrue(IsLockItem(a.gvCards.getChildAt(5)));
        assertFalse(IsLockItem(a.gvCards.getChildAt(1)));

        // Tapping locked cell 2 shows the pro dialog and starts nothing yet. Its negative button
        // then opens the pro store page with ACTION_VIEW once the looper idles.
        a.gvCards.performItemClick(a.gvCards.getChildAt(2), 2, 2);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals(a.getString(R.string.ProMsg), ((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=my.card.lib.pro", store.getDataString());

        // The lock lifts once a card is finished and an ad has been clicked
        gv.vm_card.SetCardKeyValue("heart", VM_Card2.FinishPuzzle, true);
        // With the heart card finished and isClickAd set, a freshly started Coll shows cell 2
        // unlocked.
        gv.objADMgr.isClickAd = true;
        assertFalse(IsLockItem(Start().gvCards.getChildAt(2)));
    }

    @Test
    public void BannerShowsOnlyWhenAllowedAndAdsNotRemoved() throws Exception {
        LoadConfig("ad_card_flag=F\n");
        Coll a = Start();
        // Flag F shows the banner holding one child, whose ad view has an ad unit id.
        assertEquals(View.VISIBLE, a.rlAdView.getVisibility());
        assertEquals(1, a.rlAdView.getChildCount());
        assertNotNull(a.objAD_Manager.AdView_AdMob.getAdUnitId());

        LoadConfig("ad_card_flag=F\npure_ver=1.0\n");
        // A pure_ver line hides the banner, and so do flags set to N for both banner and quiz.
        assertEquals(View.GONE, Start().rlAdView.getVisibility());

        LoadConfig("ad_card_flag=N\nad_quiz_flag=N\n");
        assertEquals(View.GONE, Start().rlAdView.getVisibility());
    }
}
