/*
 * Tests the smart rating dialog after loading a config with the smart rate flag. A 3-star tap
 * stores 3, shows the thank-you toast, starts nothing and closes the dialog within 600 ms. A
 * 4-star tap on a new dialog stores 4 and opens the store page of the app's own package.
 */
package my.card.lib.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.card.lib.Cfg;
import my.card.lib.R;
import my.card.lib.app.GlobalVariable;

@RunWith(RobolectricTestRunner.class)
public class SmartRatingDialogTest {
    @Test
    public void starTapStoresTheRatingAndHighOnesOpenTheStore() throws Exception {
        GlobalVariable gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With this config, four stars is already enough to open the store page, as the second tap
        // shows.
        Cfg.Load(gv, "smart_rate_flag=Y;50;10;20;0;4");

        SmartRatingDialog dlg = new SmartRatingDialog(act);
        dlg.ShowDialog();
        dlg.ibStars[2].performClick();
        assertEquals(3, gv.objAppData.getSmartRating());
        assertEquals(act.getString(R.string.ThankYouText), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gv).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(dlg.mDialog.isShowing());

        dlg = new SmartRatingDialog(act);
        dlg.ShowDialog();
        dlg.ibStars[3].performClick();
        assertEquals(4, gv.objAppData.getSmartRating());
        assertEquals("market://details?id=" + gv.getPackageName(), shadowOf(gv).getNextStartedActivity().getDataString());
    }
}
