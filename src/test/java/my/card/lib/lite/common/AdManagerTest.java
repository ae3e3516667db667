/*
 * Robolectric tests of AD_Manager3 with a real AppCompatActivity and the app's GlobalVariable,
 * configured through Cfg.Load key=value strings. They check when ads are removed, which banner
 * place gets a banner and which unit, how card, memory and quiz activity count towards a
 * full-screen ad, and how the rating tag is chosen. AdView answers loads through tasks posted to
 * the main looper, so the tests drive every load by idling or stepping that Looper. AD_Off_Flag is
 * static, which is why tearDown resets it.
 */
package my.card.lib.lite.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.card.lib.Cfg;
import my.card.lib.lite.app.GlobalVariable;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    GlobalVariable gv;
    AppCompatActivity act;
    AD_Manager3 ad;

    @Before
    public void setUp() {
        gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ad = new AD_Manager3(act);
        ad.InitAdmob(act);
    }

    @After
    public void tearDown() {
        // AD_Off_Flag is static, so leaving it true would remove ads in every later test run in
        // the same JVM.
        AD_Manager3.AD_Off_Flag = false;
    }

    @Test
    public void adsAreRemovedByPureVersionOffFlagOrInstalledPro() throws Exception {
        // The four removal causes are checked one at a time: none, the off flag, an installed
        // package my.card.lib.pro, then pure_ver. Each earlier cause is undone first so that each
        // true comes from one cause alone.
        assertFalse(ad.isRemoveAD());
        AD_Manager3.AD_Off_Flag = true;
        assertTrue(ad.isRemoveAD());
        AD_Manager3.AD_Off_Flag = false;
        PackageInfo pro = new PackageInfo();
        pro.packageName = "my.card.lib.pro";
        // Registering the package with the shadow package manager makes it look installed. It is
        // removed again so the next true depends only on pure_ver.
        shadowOf(act.getPackageManager()).installPackage(pro);
        assertTrue(ad.isRemoveAD());
        shadowOf(act.getPackageManager()).removePackage("my.card.lib.pro");
        Cfg.Load(gv, "pure_ver=2.5");
        assertTrue(ad.isRemoveAD());
        assertFalse(ad.isShowCardBannerAd());
    }

    @Test
    public void bannerPlaceFlagsAndUnitFallback() throws Exception {
        // Unit 0 starts with ca-app-pub- and unit 1 does not, so AdView fails unit 1 and loads
        // unit 0.
        Cfg.Load(gv, "ad_banner_on_off_flag_v3=Y;N;C", "ad_banner_admob_0=ca-app-pub-0/unit0",
                "ad_banner_admob_1=unit1-not-valid");
        ad.AdBannerPlace = AD_Manager3.AD_Banner_Place.Collection;
        assertEquals(0, ((LinearLayout) ad.InitBannerAD()).getChildCount());
        // No AdView is created for a place that got no banner.
        ad.RequestBannerAd();
        assertNull(ad.AdView_AdMob);

        ad.AdBannerPlace = AD_Manager3.AD_Banner_Place.Card;
        LinearLayout ll = (LinearLayout) ad.InitBannerAD();
        ad.RequestBannerAd();
        // Unit 1 is tried first.
        assertEquals("unit1-not-valid", ad.AdView_AdMob.getAdUnitId());
        // Idling runs the posted load. Unit 1 fails, and the manager is expected to retry with
        // unit 0, whose load also runs within this same idle call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed unit 1 falls back to unit 0", "ca-app-pub-0/unit0", ad.AdView_AdMob.getAdUnitId());
        assertSame(ll.getChildAt(0), ad.AdView_AdMob);
        assertTrue("collapsible at the Card place", ad.AdView_AdMob.isCollapsible());
        assertEquals("a loaded ad makes unit 1 preferred again", "unit1-not-valid", ad.BannerAdId);

        // A fallback load counts whatever String instance the view gives back for unit 0.
        ad.AdView_AdMob.setAdUnitId(new String("ca-app-pub-0/unit0"));
        // Unit 0's loads are counted: the fallback above makes 1 and this one makes 2, with the id
        // a distinct but equal String.
        ad.AdView_AdMob.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ad.Ad1ReloadCount);

        // Both units the same and failing: one failure, no endless rebuilding.
        Cfg.Load(gv, "ad_banner_on_off_flag_v3=Y;N;C", "ad_banner_admob_0=unit1-not-valid",
                "ad_banner_admob_1=unit1-not-valid");
        ad.InitBannerAD();
        ad.RequestBannerAd();
        // Only the single posted failure is run. An idle looper afterwards shows that the failure
        // posted no further load of the identical unit.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void fullAdCountsToLoadThenShows() throws Exception {
        // With ad_full_count=3, the third counted card is the one that starts the load.
        Cfg.Load(gv, "ad_card_flag=F", "ad_full_count=3");
        ad.InitFullAD();
        assertFalse(ad.CountCardFullAd(act, 1));
        assertFalse(ad.CountCardFullAd(act, 1));
        assertTrue(ad.CountCardFullAd(act, 1));
        // The load is posted, so readiness turns true only after the looper runs.
        assertFalse(ad.isFullADReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFullADReady());
        assertFalse("too soon after the last full ad", ad.LoadFullAD(act, AD_Manager3.AD_Full_Place.Card));
        assertTrue(ad.ShowFullAD(act));
        // The third argument is a delta, so FullAdCount is compared as a floating-point value.
        // Showing the ad resets it and uses up the loaded ad.
        assertEquals(0, ad.FullAdCount, 0);
        assertFalse(ad.isFullADReady());

        Cfg.Load(gv, "ad_card_flag=N", "ad_full_count=3");
        ad.InitFullAD();
        // With the card flag off, even a step of 5 neither starts a load nor counts.
        assertFalse(ad.CountCardFullAd(act, 5));
        assertEquals(0, ad.FullAdCount, 0);
    }

    @Test
    public void memoryAndQuizGates() throws Exception {
        Cfg.Load(gv, "ad_memory_flag=Y;0;2;1.5", "ad_quiz_flag=R;0;5");
        gv.objAppData.AddMemoryCount();
        gv.objAppData.AddMemoryCount();
        // After two memory counts, neither the banner nor a full ad is expected; the third count
        // turns the banner on.
        assertFalse(ad.isShowMemoryBannerAD());
        assertFalse(ad.CountMemoryFullAd(act, 2));
        gv.objAppData.AddMemoryCount();
        assertTrue(ad.isShowMemoryBannerAD());
        ad.InitFullAD();
        assertFalse(ad.CountMemoryFullAd(act, 1));
        // One counted step leaves FullAdCount at 1.
        assertEquals(1, ad.FullAdCount, 0);
        assertFalse("counted, then loading", ad.CountMemoryFullAd(act, 1));
        assertFalse("strict quiz mode waits for a rating", ad.isShowQuizBannerAD());

        Cfg.Load(gv, "ad_memory_flag=N", "ad_quiz_flag=F");
        gv.objAppData.TestMode = "Y";
        // TestMode Y does not override the memory flag N, but the quiz and collection banners
        // show.
        assertFalse(ad.isShowMemoryBannerAD());
        assertTrue(ad.isShowQuizBannerAD());
        assertTrue(ad.isShowCollBannerAd());
    }

    @Test
    public void ratingTagFollowsTheAppVersion() throws Exception {
        // With no ad_rating entry, the tag is empty.
        assertEquals("", ad.getRatingAdTag());
        Cfg.Load(gv, "ad_rating=T;2.5;G");
        // The first field is expected when the version field is 2.5, the third field when it is
        // not, and an empty tag when no third field exists.
        assertEquals("T", ad.getRatingAdTag());
        Cfg.Load(gv, "ad_rating=T;2.6;G");
        assertEquals("G", ad.getRatingAdTag());
        Cfg.Load(gv, "ad_rating=T;2.6");
        assertEquals("", ad.getRatingAdTag());
    }
}
