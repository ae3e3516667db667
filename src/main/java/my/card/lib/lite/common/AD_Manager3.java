/*
 * Decides whether and where to show AdMob banner and interstitial ads, and drives their loading
 * and display. A screen builds the manager, calls InitAdmob, then InitBannerAD followed by
 * RequestBannerAd for the banner, and InitFullAD before counting toward interstitials. Card, Quiz
 * and Memory screens call the Count methods with a weight, which add to one shared FullAdCount;
 * when a place's threshold is reached, LoadFullAD either shows a loaded ad or starts a load.
 * Remote config supplies the ad unit ids, per-place on/off flags, thresholds and rating tags, with
 * coded defaults where a list entry is missing. onResume, onPause and onDestroy pass the activity
 * lifecycle on to the banner view.
 */
package my.card.lib.lite.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.card.lib.common.ConfigManager;
import my.card.lib.common.MyTools;
import my.card.lib.lite.R;
import my.card.lib.lite.app.GlobalVariable;

public class AD_Manager3 {
    static String Admob_BannerAd_Id_Test = "ca-app-pub-3940256099942544/6300978111";
    static String Admob_FullAd_Id_Test = "ca-app-pub-3940256099942544/1033173712";
    static String Admob_RewardAd_Id_Test = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Static, so it is shared by all instances; InitAdmob sets it, and both request paths pass it
     * to setTestDeviceIds when they build the request configuration.
     */
    static List<String> testDeviceIds; // forTest
    private static final String LOG_TAG = "AdMob:";
    /**
     * Set by the constructor and onResume, cleared by onPause and onDestroy; ReloadBannerAD checks
     * it so that a banner is only rebuilt while the screen is active.
     */
    public boolean isActive = false;
    /**
     * Sizes both unit id arrays. Index 1 is tried first in high-ad countries and after any
     * successful load; index 0 is the fallback after a failure.
     */
    final int ADCount = 2; // 共計有多少廣告
    public AdView AdView_AdMob;
    String[] aryBannerAdId = new String[ADCount];
    /**
     * An empty value means the next RequestBannerAd picks the unit from the country check; the
     * listener overwrites it after each load or failure.
     */
    String BannerAdId = "";
    public InterstitialAd FullAD_AdMob;
    String[] aryFullAdId = new String[ADCount];
    String FullAdId = "";
    /**
     * Counts successful loads on unit [0]; InitBannerAD resets it, so each rebuilt banner starts
     * counting from zero.
     */
    int Ad1ReloadCount = 0;
    /**
     * 取用高原生廣告的國別
     */
    boolean isHighAdCountry = true;
    public AD_Banner_Place AdBannerPlace = AD_Banner_Place.Card;
    boolean isFullAdLoading = false;
    /**
     * A load marked in progress for longer than this is treated as stale, and LoadFullAD may start
     * a new one.
     */
    int FullAdLoadTimeout = 15; // seconds
    boolean isFullAdLoadSuccess = false;
    /**
     * One counter for all three full-ad places, so Card, Quiz and Memory weights add together.
     * ShowFullAD, InitFullAD and a banner click each reset it to 0.
     */
    public float FullAdCount = 0;
    /**
     * Records a reload that was asked for while paused, so that onResume can carry it out.
     */
    boolean ReloadBannerAD_Flag = false;
    public boolean isClickAd = false;
    int LoadFullAdDelayTime = 100;
    LinearLayout llAD;
    Context mContext;
    GlobalVariable gv;
    InterstitialAdLoadCallback FullAdEventListener;
    FullScreenContentCallback FullAdContentCallback;
    /**
     * Start of the gap that isReachFullAdMinSecs measures. It is set by InitFullAD and again
     * whenever an interstitial is dismissed.
     */
    Date dtLatestFullAdClose;
    /**
     * Time the last interstitial load was started; it is compared with FullAdLoadTimeout to tell a
     * running load from a stale one.
     */
    Date dtProcFullAdLoad;
    private OnAD_ManagerListener onADManager_Listener;

    public AD_Manager3(Context context) {
        mContext = context;
        // The application object must be a GlobalVariable, or this cast throws ClassCastException;
        // every config and promo lookup below goes through gv.
        gv = (GlobalVariable) mContext.getApplicationContext();

        // This one container is returned by every InitBannerAD call, and reloads swap only its
        // child view, so a caller adds it to the layout once.
        llAD = new LinearLayout(mContext);
        llAD.setOrientation(LinearLayout.VERTICAL);
        isActive = true;

        // 判斷目前國別是否為高原生廣告
        String strCurrCountry = Locale.getDefault().getCountry().toLowerCase();
        String cfgCountry = cfg_Ad_High_County_list();
        // A substring test on the configured list: with "jp;tw" and locale country "TW"
        // (lowercased to "tw") the country counts as high. An empty list makes every country high.
        if (cfgCountry.isEmpty() == false && cfgCountry.contains(strCurrCountry) == false) {
            isHighAdCountry = false;
        } else {
            isHighAdCountry = true;
        }
    }

    /**
     * 初始化 Admob 功能
     */
    public void InitAdmob(Context context) {
        mContext = context;
        // With ads removed, neither the device list nor the SDK is set up here.
        if (isRemoveAD())
            return;

        Log.d(LOG_TAG, "MobileAds.initialize");
        // Fixed device ids; the request paths read this list when they build their configuration.
        testDeviceIds = Arrays.asList("1061E984275358795925E941ED30DE63",
                                      "E49FA4B030DEE821464A104782E385C3",
                                      "F36CA1FB6098DB4B814FA893262B0826",
                                      "B7DF43ACFFD3350AC25C27BB1E6E9A12",
                                      "18241724AF29F96BC7D399AA9F6EBA56",
                                      "47636CA8D00DB7AF949EA31D4F679C5E",
                                      "61C14D7EE7BA97B147901F5D34886C07",
                                      "624835434D506250119CEF9FAFF10D4C",
                                      "B0382794E70725480279D4B94B34562B"
        );

        // Starts the Mobile Ads SDK with whatever context was passed in last.
        MobileAds.initialize(mContext);
    }

    public void setOnADManagerListener(OnAD_ManagerListener listener) {
        onADManager_Listener = listener;
    }

    public boolean isAdEnabled() {
        // 廣告開關

        String strEnabled = mContext.getResources().getString(R.string.ad_enabled);
        // An empty resource value counts as enabled. The comparison is case-sensitive, so "y"
        // turns ads off just as "N" does.
        if (strEnabled.isEmpty() || strEnabled.equals("Y")) // 預設為顯示廣告
        {
            return true;
        }

        return false;
    }

    public boolean isRemoveAD() {
        boolean isRemoveADFlag = false;
        // The checks run in order and any one of them removes ads: pure version, the static off
        // flag, the resource switch, then an installed pro package. The cheaper checks come before
        // the package lookup.
        if (gv.objPromoMgr.isPureVer() == true)
            isRemoveADFlag = true;
        else if (AD_Off_Flag)
            isRemoveADFlag = true;
        else if (isAdEnabled() == false)
            isRemoveADFlag = true;
        else if (MyTools.CheckAppExist(mContext, mContext.getString(R.string.ProVerPkgName)) == true)
            isRemoveADFlag = true;

        return isRemoveADFlag;
    }

    public boolean isCardLock(int idx) {
        // idx is boxed, so contains compares by value against the configured integer list.
        ArrayList<Integer> aryCards = cfg_LockCardsIdx();
        if (aryCards.contains(idx))
            return true;
        else
            return false;
    }

    // ==========取 Config 資料==========

    /**
     * 取得純美化版設定
     */
    public String cfg_PureVerStr() {
        return gv.mConfigManager.get(ConfigManager.ConfigKey.pure_ver, "");
    }

    /**
     * 取得 App 可離線卡數
     */
    public int cfg_OfflineCards() {
        return gv.mConfigManager.get(ConfigManager.ConfigKey.offline_cards, 5);
    }

    /**
     * 取得 Card 廣告參數 - List: 0 廣告開關(Y/N), 1: 最少使用安裝天數, 2: 累計語音達幾次則顯示廣告(如 60), 3: 累計拼圖達幾次則顯示廣告(如12), 4: 累計完成字卡幾次則顯示廣告(如6)
     */
    public ArrayList<String> cfg_AdCardFlagList() {
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_card_flag, "");
    }

    /**
     * 取得廣告開關模式：F 總是開, N 總是不開, R 嚴格
     */
    public String cfg_AdCardFlag() {
        // With no config list, "Y" is returned. That matches neither "F", "N" nor "R", so the
        // count-based checks in isShowCardBannerAd decide.
        String result = "Y"; // 預設開啟
        ArrayList<String> list = cfg_AdCardFlagList();
        if (list != null && list.size() > 0)
            result = list.get(0);
        return result;
    }

    /**
     * 取得最少安裝天數才啟動廣告顯示
     */
    public int cfg_AdCardMinInstallDays() {
        int iVal = 0;
        ArrayList<String> arr = cfg_AdCardFlagList();
        if (arr == null || arr.size() <= 1)
            return iVal;

        String strVal = arr.get(1);
        // Entry 1 as an integer, with 0 as the fallback handed to TryParseInt. The other numeric
        // getters below follow the same pattern at their own index and default.
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得至少累計達幾次語音才顯示廣告(要檢查卡片廣告開關必須開啟)
     */
    public int cfg_AdCardMinSpeechCount() {
        int iVal = 60;
        ArrayList<String> arr = cfg_AdCardFlagList();
        if (arr == null || arr.size() <= 2)
            return iVal;

        String strVal = arr.get(2);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得至少累計達幾次拼圖才顯示廣告(要檢查卡片廣告開關必須開啟)
     */
    public int cfg_AdCardMinPuzzleCount() {
        int iVal = 12;
        ArrayList<String> arr = cfg_AdCardFlagList();
        if (arr == null || arr.size() <= 3)
            return iVal;

        String strVal = arr.get(3);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得至少累計達幾次完成字卡才顯示廣告(要檢查卡片廣告開關必須開啟)
     */
    public int cfg_AdCardMinVMFinishCount() {
        int iVal = 6;
        ArrayList<String> arr = cfg_AdCardFlagList();
        if (arr == null || arr.size() <= 4)
            return iVal;

        String strVal = arr.get(4);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得 Quiz 廣告參數 - List: 0 廣告開關(Y/N), 1: 最少使用安裝天數, 2: 選單點擊達幾次則顯示廣告(如 5), 3: Quiz全螢幕廣告顯示頻率(10), 4: 網路不良的提示(10)
     */
    public ArrayList<String> cfg_AdQuizFlagList() {
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_quiz_flag, "");
    }

    /**
     * 取得廣告開關模式：F 總是開, N 總是不開, R 嚴格
     */
    public String cfg_AdQuizFlag() {
        String result = "Y"; // 預設開啟
        ArrayList<String> list = cfg_AdQuizFlagList();
        if (list != null && list.size() > 0)
            result = list.get(0);
        return result;
    }

    /**
     * 取得最少安裝天數才啟動廣告顯示
     */
    public int cfg_AdQuizMinInstallDays() {
        int iVal = 0;
        ArrayList<String> arr = cfg_AdQuizFlagList();
        if (arr == null || arr.size() <= 1)
            return iVal;

        String strVal = arr.get(1);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得至少累計達幾次選單點擊才顯示廣告(要檢查卡片廣告開關必須開啟)
     */
    public int cfg_AdQuizBannerTryCount() {
        int iVal = 5;
        ArrayList<String> arr = cfg_AdQuizFlagList();
        if (arr == null || arr.size() <= 2)
            return iVal;

        String strVal = arr.get(2);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得Quiz全螢幕廣告顯示頻率
     */
    public int get_QuizFullAdShowCount() {
        // Threshold that CountQuizFullAd compares FullAdCount against; with the list "Y;0;5" there
        // is no entry 3, so 10 is used.
        int iVal = 10;
        ArrayList<String> arr = cfg_AdQuizFlagList();
        if (arr == null || arr.size() <= 3)
            return iVal;

        String strVal = arr.get(3);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得網路不良的提示
     */
    public int get_QuizNeedInternetHint() {
        int iVal = 10;
        ArrayList<String> arr = cfg_AdQuizFlagList();
        if (arr == null || arr.size() <= 4)
            return iVal;

        String strVal = arr.get(4);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    /**
     * 取得評論推薦事項
     */
    public ArrayList<String> cfg_RatePromoteFlag() {
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_promote_flag, "");
    }

    /**
     * 取得首頁推薦事項
     */
    public ArrayList<String> cfg_HomePromoteFlag() {
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.home_promote_flag, "");
    }

    /**
     * 取得 AdMob 分級設定
     */
    public String cfg_Ad_Rating() {
        return gv.mConfigManager.get(ConfigManager.ConfigKey.ad_rating, "");
    }

    /**
     * 廣告顯示或隱藏：共有 Index 0~5 共 6 個值
     */
    public ArrayList<String> cfg_AD_Banner_OnOff_Flag() {
        // Indexed by AD_Banner_Place ordinal (Home 0 through Game_Memory 5); getAdBannerType reads
        // it.
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_banner_on_off_flag_v3, "");
    }

    /**
     * 廣告顯示或隱藏：共有 Index 0~2 共 3 個值
     */
    public ArrayList<String> cfg_AD_Full_OnOff_Flag() {
        // Indexed by AD_Full_Place ordinal (Card 0, Quiz 1, Memory 2); isAdFullEnabled reads it.
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_full_on_off_flag, "");
    }

    /**
     * 取得鎖定內容的索引
     */
    public ArrayList<Integer> cfg_LockCardsIdx() {
        return gv.mConfigManager.getIntList(ConfigManager.ConfigKey.lock_cards_idx, "");
    }

    /**
     * 取得顯示高原生廣告的國別
     */
    public String cfg_Ad_High_County_list() {
        return gv.mConfigManager.get(ConfigManager.ConfigKey.ad_high_country_list, "");
    }

    public ArrayList<Integer> cfg_FullAdReqMinSecs() {
        // Minimum seconds between interstitials, by AD_Full_Place ordinal; with the default
        // "30;20" Card needs 30, Quiz 20, and Memory (index 2) falls back to 30 in
        // getFullAdReqMinSecs.
        return gv.mConfigManager.getIntList(ConfigManager.ConfigKey.ad_full_req_min_secs, "30;20");
    }

    // AD Place
    public BannerType getAdBannerType(AD_Banner_Place currAdPlace) {
        // Banner 原生廣告開關：0=首頁,1=收錄單字,2=卡牌,3=拼圖,4=問答,5=翻牌遊戲
        ArrayList<String> aryADOnOffFlag = cfg_AD_Banner_OnOff_Flag();
        // A place beyond the end of the list gets a normal banner. With "N;Y;C", Home is hidden,
        // Collection normal, Card collapsible, and Puzzle (index 3) normal.
        if (currAdPlace.ordinal() >= aryADOnOffFlag.size())
            return BannerType.normal;

        String strFlag = aryADOnOffFlag.get(currAdPlace.ordinal());
        // "N" and "C" match in either case; any other value, including "Y", gives a normal banner.
        switch (strFlag) {
            case "N", "n" -> { // not show
                return BannerType.hidden;
            }
            case "C", "c" -> { // collapsible
                return BannerType.collapsible;
            }
            default -> { // normal
                return BannerType.normal;
            }
        }
    }

    public View InitBannerAD() // 初始化 Banner Ads
    {
        // A fresh banner restarts the count of loads on unit [0] that triggers a rebuild.
        Ad1ReloadCount = 0; // 重置

        // Both ids are read again on each build, so a config change takes effect on the next
        // reload; a missing key gives the same id in both slots.
        aryBannerAdId[0] = gv.mConfigManager.get(ConfigManager.ConfigKey.ad_banner_admob_0,
                                                 Admob_BannerAd_Id_Test);
        aryBannerAdId[1] = gv.mConfigManager.get(ConfigManager.ConfigKey.ad_banner_admob_1,
                                                 Admob_BannerAd_Id_Test);

        // 判斷廣告開關
        if (getAdBannerType(AdBannerPlace) == BannerType.hidden)
            return llAD;

        // In test mode the id is set here before RequestBannerAd, so the country choice there,
        // which only fills an empty id, is skipped.
        if (gv.objAppData.isTestMode())
            BannerAdId = Admob_BannerAd_Id_Test;

        // Step 1. Begin by loading the AdMob Banner Ad.
        AdSize adSize = getAdSize();
        // A new AdView each time; ReloadBannerAD destroys the old one before calling this.
        AdView_AdMob = new AdView(mContext);
        AdView_AdMob.setAdSize(adSize);
        // Drops any earlier AdView so the container holds only the current one.
        llAD.removeAllViews();
        llAD.addView(AdView_AdMob);

        // Attaches the listener without loading anything; the caller must still call
        // RequestBannerAd.
        ProcBannerEvent(); // Life-cycle

        // Returns the shared container, including when the banner is hidden and no AdView is
        // created.
        return llAD;
    }

    private AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive size: 1080 px at density 2.75 gives 392 dp,
        // truncated.
        int adWidth = (int) (widthPixels / density);

        // Step 3 - Get adaptive ad size and return for setting on the ad view.
        AdSize adSize;
        // xlarge screens get the large anchored adaptive size; all others get the size for the
        // current orientation.
        if (MyTools.GetScreenSize(mContext).contains("xlarge"))
            adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(mContext, adWidth);
        else
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
        return adSize;
    }

    public void RequestBannerAd() {
        // 判斷廣告開關
        if (getAdBannerType(AdBannerPlace) == BannerType.hidden)
            return;

        // Guards against a request before InitBannerAD or after onDestroy.
        if (AdView_AdMob == null)
            return;

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // Replaces the whole global request configuration with one holding only the device list,
        // so a rating set earlier is cleared when the rating tag is now empty.
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

        // Set ContentRating
        String strAdRating = getRatingAdTag();
        // With a rating tag, the configuration is rebuilt on top of the one above, adding the
        // child-directed tag and the maximum content rating.
        if (strAdRating.isEmpty() == false) {
            // Set maximum ad content rating settings
            MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration()
                                                       .toBuilder()
                                                       .setTagForChildDirectedTreatment(
                                                               RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                                       .setMaxAdContentRating(strAdRating)
                                                       .build());
        }

        // Picks unit [1] for high countries and [0] otherwise, but only when no id is already
        // chosen.
        if (isHighAdCountry && BannerAdId.isEmpty())
            BannerAdId = aryBannerAdId[1];
        if (BannerAdId.isEmpty())
            BannerAdId = aryBannerAdId[0];

        Log.d(LOG_TAG, "RequestBannerAd() :" + BannerAdId);

        AdRequest adRequest;
        // A collapsible banner is requested through the AdMob adapter extras bundle, anchored at
        // the bottom.
        if (getAdBannerType(AdBannerPlace) == BannerType.collapsible) {
            Bundle extras = new Bundle();
            extras.putString("collapsible", "bottom");
            Log.d(LOG_TAG, "Request Collapsible Banner");
            adRequest = adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = adBuilder.build();
        }

        // Sets the unit id just before loading, because the rebuilt AdView has no unit id yet.
        AdView_AdMob.setAdUnitId(BannerAdId);
        AdView_AdMob.loadAd(adRequest); // Start loading the ad in the background.
        // Made visible at request time, before the load result is known.
        AdView_AdMob.setVisibility(View.VISIBLE);
    }

    public void ProcBannerEvent() {
        // With ads removed, no listener is attached, so banner fallbacks and reload counting do
        // not run.
        if (isRemoveAD()) {
            return;
        }

        if (AdView_AdMob == null) {
            return;
        }

        AdListener bannerAdListener = new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d(LOG_TAG, AdBannerPlace.name() + ":onBannerAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(LOG_TAG,
                      AdBannerPlace.name() + ":onBannerAdFailedToLoad: " + adError.getResponseInfo());
                // Only a failure on unit [1] falls back to unit [0] and rebuilds. A failure on
                // unit [0], or on both when they are the same unit, stops here: no loop.
                if (BannerAdId.equals(aryBannerAdId[1]) && !BannerAdId.equals(aryBannerAdId[0])) {
                    // Switches to the base unit and rebuilds the whole view, since setAdUnitId is
                    // applied to a fresh AdView in RequestBannerAd.
                    BannerAdId = aryBannerAdId[0];
                    ReloadBannerAD();
                }
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
                Log.d(LOG_TAG, AdBannerPlace.name() + ":onAdClicked");
                // A banner click also clears the shared interstitial counter, so the user must
                // earn a full threshold again before the next full-screen ad.
                isClickAd = true;
                FullAdCount = 0;
            }

            @Override
            public void onAdOpened() {
                Log.d(LOG_TAG, AdBannerPlace.name() + ":onBannerAdOpened");
                // The first time a collapsible banner opens, a notice dialog is shown once; the
                // stored boolean keeps it from appearing again.
                if (AdView_AdMob.isCollapsible() &&
                        gv.myDB.getBoolean("HasShowCollapsibleADMsg") == false) {
                    gv.myDB.putBoolean("HasShowCollapsibleADMsg", true);
                    MyTools.ShowDialog2(mContext, R.string.InfoTitle2, R.string.AD_Warning_Msg);
                }
            }

            @Override
            public void onAdLoaded() {
                Log.d(LOG_TAG, AdBannerPlace.name() + ":onBannerAdLoaded");
                // After any successful load, the next request goes back to unit [1].
                BannerAdId = aryBannerAdId[1];
                if (aryBannerAdId[0].equals(AdView_AdMob.getAdUnitId())) {
                    Ad1ReloadCount++;
                    // Once unit [0] has loaded the configured number of times (default 5), the
                    // banner is rebuilt, and that rebuild requests unit [1] again.
                    if (Ad1ReloadCount >= gv.mConfigManager.get(
                            ConfigManager.ConfigKey.ad_banner1_reload_count, 5))
                        ReloadBannerAD();
                }
            }
        };

        // Replaces any earlier listener on this view.
        AdView_AdMob.setAdListener(bannerAdListener);
    }

    void ReloadBannerAD() {
        if (isActive) {
            if (AdView_AdMob != null) {
                // The listener is removed before destroy, so the old view raises no further
                // callbacks into this manager.
                AdView_AdMob.setAdListener(null);
                AdView_AdMob.destroy();
            }
            AdView_AdMob = null;

            // Rebuilds and requests again; InitBannerAD reuses llAD, so the new view appears in
            // the same spot.
            InitBannerAD();
            RequestBannerAd();
        } else {
            // While paused, the reload is deferred; onResume runs it.
            ReloadBannerAD_Flag = true;
        }
    }

    public boolean isShowCardBannerAd() {
        boolean isShow = false;

        if (isRemoveAD())
            return false;

        // Test mode shows the banner whatever the config flag says.
        if (gv.objAppData.isTestMode())
            return true;

        Log.d("admob:", "isShowCardBannerAD:" + cfg_AdCardFlagList().toString());

        String strAdOpen = cfg_AdCardFlag();
        // "F" forces the banner and "N" suppresses it; any other value goes on to the checks
        // below.
        if (strAdOpen.equals("F"))
            return true;

        if (strAdOpen.equals("N"))
            return false;

        // In strict mode, a user who has neither rated the app nor had an in-app review shown sees
        // no banner; otherwise the counts below decide.
        if (strAdOpen.equals("R")) {
            Log.d("admob:", strAdOpen + ":" + gv.objPromoMgr.getHasRateUs() + "," +
                    gv.objPromoMgr.getInAppReviewCount());
            if (gv.objPromoMgr.getHasRateUs() == false &&
                    gv.objPromoMgr.getInAppReviewCount() == 0)
                return false;
        }

        // Either promo counter reaching its threshold is enough to show the banner.
        if (gv.objPromoMgr.isCardAdReachVMCount() || gv.objPromoMgr.isCardAdReachNormalCount())
            isShow = true;

        return isShow;
    }

    public boolean isShowPuzzleBannerAd() {
        return isShowCardBannerAd();
    }

    public boolean isShowCollBannerAd() {
        boolean isShow = false;

        // The collection screen shows a banner when either the card or the quiz rules allow it.
        if (isShowCardBannerAd() == true || isShowQuizBannerAD())
            isShow = true;

        return isShow;
    }

    public boolean isShowGameMemoeyBannerAd() {
        return isShowMemoryBannerAD();
    }

    public boolean isAdFullEnabled(AD_Full_Place adFullPlace) {
        if (isRemoveAD()) {
            return false;
        }

        ArrayList<String> aryADOnOffFlag = cfg_AD_Full_OnOff_Flag();
        // A place not covered by the list defaults to enabled.
        if (adFullPlace.ordinal() >= aryADOnOffFlag.size())
            return true;
        // Only an exact "Y" enables a place, unlike banner flags, where "n" and "N" both hide.
        return aryADOnOffFlag.get(adFullPlace.ordinal()).equals("Y");
    }

    // 累計廣告次數
    public float AddFullCount(float iCount) {
        // Weights may be fractional; Memory passes float weights, while Card and Quiz pass ints
        // that are widened to float.
        FullAdCount = FullAdCount + iCount;

        return FullAdCount;
    }

    public void InitFullAD() {
        if (isRemoveAD()) {
            return;
        }

        // Missing keys give the same id in both slots.
        aryFullAdId[0] = gv.mConfigManager.get(ConfigManager.ConfigKey.ad_full_admob_0,
                                               Admob_FullAd_Id_Test);
        aryFullAdId[1] = gv.mConfigManager.get(ConfigManager.ConfigKey.ad_full_admob_1,
                                               Admob_FullAd_Id_Test);

        // Resets all interstitial state, so this must run before the Count methods; it also sets
        // the close time to now, which delays the first show by the minimum gap.
        FullAdCount = 0;
        isFullAdLoading = false;
        isFullAdLoadSuccess = false;
        dtProcFullAdLoad = new Date();
        dtLatestFullAdClose = new Date();
        FullAD_AdMob = null;
        isClickAd = false;
        // Builds the callbacks that LoadFullAD depends on; without them its runnable skips the
        // load.
        ProcFullAdEvent();
    }

    public void ProcFullAdEvent() {
        if (isRemoveAD()) {
            return;
        }

        // Display callbacks; they are attached to each interstitial once it loads.
        FullAdContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Log.d(LOG_TAG, "onAdClicked()");

                isClickAd = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(LOG_TAG, "onAdDismissedFullScreenContent()");

                // Dismissal clears the ad and starts the minimum-gap timer checked by
                // isReachFullAdMinSecs.
                FullAD_AdMob = null;
                dtLatestFullAdClose = new Date();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent():" + adError.getMessage());

                FullAD_AdMob = null;
            }

            @Override
            public void onAdImpression() {
                Log.d(LOG_TAG, "onAdImpression()");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The instance is cleared as soon as it shows, so isFullADReady turns false and
                // the same ad cannot be shown twice.
                FullAD_AdMob = null;

                Log.d(LOG_TAG, "onAdShowedFullScreenContent()");
            }
        };

        FullAdEventListener = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // On a failed load, the next attempt uses unit [0]. Clearing isFullAdLoading lets
                // LoadFullAD retry without waiting for the timeout.
                Log.d(LOG_TAG, "admob:onFullAdFailedToLoad:" + loadAdError.getMessage());
                FullAD_AdMob = null;
                isFullAdLoading = false;
                FullAdId = aryFullAdId[0];
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d(LOG_TAG, "admob:onFullAdLoaded");
                // Keeps the ad for a later show and attaches the display callbacks; the next load
                // will use unit [1].
                FullAD_AdMob = interstitialAd;
                FullAD_AdMob.setFullScreenContentCallback(FullAdContentCallback);
                isFullAdLoadSuccess = true;
                isFullAdLoading = false;
                FullAdId = aryFullAdId[1];
            }
        };
    }

    public boolean isShowCardFullAd() {
        if (isRemoveAD()) {
            return false;
        }

        // 廣告開關
        if (isAdFullEnabled(AD_Full_Place.Card) == false)
            return false;

        // 原生廣告已開出才能開啟 CardFullAD
        if (isShowCardBannerAd() == false)
            return false;

        // Card interstitials require the card banner rules to pass as well as the full-ad flag.
        return true;
    }

    public boolean CountCardFullAd(Context context, int iFullAdWeight) {
        if (isShowCardFullAd() == false)
            return false;

        AddFullCount(iFullAdWeight);

        // With a weight of 3 and the default threshold of 10, the fourth call brings the count to
        // 12 and triggers LoadFullAD.
        int iAdShowCount = gv.mConfigManager.get(ConfigManager.ConfigKey.ad_full_count, 10);
        Log.d(LOG_TAG, "CountCardFullAd=" + FullAdCount + "/" + iAdShowCount);
        // Returns true when the threshold is reached, even if LoadFullAD only starts a load or
        // waits out the gap.
        if (FullAdCount >= iAdShowCount) {
            LoadFullAD(context, AD_Full_Place.Card);
            return true;
        } else
            return false;
    }

    public boolean LoadFullAD(Context context, AD_Full_Place adFullPlace) {
        if (isRemoveAD()) {
            return false;
        }

        Log.d(LOG_TAG, "LoadFullAD()");

        // A ready ad is shown only after the per-place gap since the last close; before that, the
        // call returns false and keeps the ad.
        if (isFullADReady() == true)
        {
            // 檢查是否已達 Full 廣告最小的 min 秒數
            if (isReachFullAdMinSecs(adFullPlace)) {
                return ShowFullAD(context);
            }
            return false;
        }

        // 載入中且未逾時，不重複載入
        if (isFullAdLoading && MyTools.GetSecsBetweenTwoDate(new Date(),
                                                             dtProcFullAdLoad) <= FullAdLoadTimeout) {
            // A load started within the last FullAdLoadTimeout seconds is still treated as
            // running, so no second request is made.
            return false;
        }

        // The load is posted to the Looper of the calling thread, so this method must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                // Builds the same global request configuration as RequestBannerAd: device list
                // first, then the rating on top.
                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                                                          .setTestDeviceIds(testDeviceIds)
                                                          .build());
                // Set ContentRating
                String strAdRating = getRatingAdTag();
                if (strAdRating.isEmpty() == false) {
                    // Set maximum ad content rating settings
                    MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration()
                                                               .toBuilder()
                                                               .setTagForChildDirectedTreatment(
                                                                       RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                                               .setMaxAdContentRating(strAdRating)
                                                               .build());
                }
                // Test mode replaces the chosen id on every attempt, including after
                // onAdFailedToLoad has reset it to [0].
                if (gv.objAppData.isTestMode()) {
                    FullAdId = Admob_FullAd_Id_Test;
                }
                AdRequest adRequest = adBuilder.build();

                // Any ad already held is dropped before a new load starts.
                FullAD_AdMob = null;
                if (FullAdEventListener != null) {
                    // The unit is chosen as for the banner: [1] for high countries when none is
                    // set, otherwise [0].
                    if (isHighAdCountry && FullAdId.isEmpty())
                        FullAdId = aryFullAdId[1];
                    if (FullAdId.isEmpty())
                        FullAdId = aryFullAdId[0];

                    // The start time and flag are set before load so the timeout check in later
                    // calls sees this attempt.
                    dtProcFullAdLoad = new Date();
                    isFullAdLoading = true;
                    InterstitialAd.load(context, FullAdId, adRequest, FullAdEventListener);

                    Log.d(LOG_TAG, "LoadFullAD/InterstitialAd.load : " + FullAdId);
                }
                isFullAdLoadSuccess = false;
            }
        };
        // Loading happens later, so this path always returns false; a later call, once the ad is
        // ready, is what shows it.
        handler.post(runnable);

        return false;
    }

    public boolean isFullADReady() {
        return (FullAD_AdMob != null);
    }

    public boolean ShowFullAD(Context context) {
        if (isRemoveAD()) {
            return false;
        }

        // Resets the counter before show so the next interstitial needs a full threshold again;
        // context must be an Activity for the cast.
        if (FullAD_AdMob != null) {
            FullAdCount = 0;
            isFullAdLoadSuccess = false;
            FullAD_AdMob.show((Activity) context);
            return true;
        } else
            return false;
    }

    // ========== Quiz Ad ==========
    public boolean isShowQuizBannerAD() {
        boolean isShow = false;

        if (isRemoveAD())
            return false;

        // Test mode returns true before the config flag is read, so even "N" cannot hide the quiz
        // banner in test mode.
        if (gv.objAppData.isTestMode())
            return true;

        Log.d("admob:", "isShowQuizBannerAD:" + cfg_AdQuizFlagList().toString());

        String strAdOpen = cfg_AdQuizFlag();
        if (strAdOpen.equals("F"))
            return true;

        if (strAdOpen.equals("N"))
            return false;

        if (strAdOpen.equals("R")) {
            Log.d("admob:", strAdOpen + ":" + gv.objPromoMgr.getHasRateUs() + "," +
                    gv.objPromoMgr.getInAppReviewCount());
            if (gv.objPromoMgr.getHasRateUs() == false &&
                    gv.objPromoMgr.getInAppReviewCount() == 0)
                return false;
        }

        Log.d("admob:",
              strAdOpen + ":" + gv.objAppData.GetQuizCount() + "/" + cfg_AdQuizBannerTryCount());
        // The count must be strictly greater than the try count: with "Y;3;5", six quizzes after 3
        // install days show the banner, and five do not.
        if (gv.objAppData.GetQuizCount() > cfg_AdQuizBannerTryCount() &&
                MyTools.GetAppInstallDays(mContext) >= cfg_AdQuizMinInstallDays())
            isShow = true;

        return isShow;
    }

    /**
     * Needs the Quiz full-ad flag and the quiz banner rules; unlike the Card check, it has no
     * isRemoveAD call of its own, but both callees return false when ads are removed.
     */
    public boolean isShowQuizFullAd() {
        // 廣告開關
        if (isAdFullEnabled(AD_Full_Place.Quiz) == false)
            return false;

        // 原生廣告已開出才能開啟 QuizFullAD
        return isShowQuizBannerAD();
    }

    public boolean CountQuizFullAd(Context context, int iFullAdWeight) {
        if (isShowQuizFullAd() == false)
            return false;

        AddFullCount(iFullAdWeight);

        Log.d(LOG_TAG, "CountQuizFullAd=" + FullAdCount + "/" + get_QuizFullAdShowCount());
        // Returns whatever LoadFullAD returns, so it is true only when a ready ad is actually
        // shown.
        if (FullAdCount >= get_QuizFullAdShowCount()) {
            return LoadFullAD(context, AD_Full_Place.Quiz);
        }

        return false;
    }

    // ========== Game - Memory Ad ==========
    public boolean isShowMemoryBannerAD() {
        boolean isShow = false;

        if (isRemoveAD()) {
            return false;
        }

        Log.d("admob:", "isShowMemoryBannerAD:" + cfg_AdMemoryFlagList().toString());

        String strAdOpen = cfg_AdMemoryFlag();
        // Memory has no strict "R" mode; "R" goes to the count checks like "Y".
        if (strAdOpen.equals("F")) {
            return true;
        }

        if (strAdOpen.equals("N")) {
            return false;
        }

        Log.d("admob:", strAdOpen + ":" + gv.objAppData.GetMemoryCount() + "/" +
                cfg_AdMemoryBannerTryCount());

        // Test mode is checked after the flag here, so "N" hides the memory banner even in test
        // mode.
        if (gv.objAppData.isTestMode()) {
            return true;
        }

        // Same rule as the quiz banner: a game count strictly above the try count, and enough
        // install days.
        if (gv.objAppData.GetMemoryCount() > cfg_AdMemoryBannerTryCount() &&
                MyTools.GetAppInstallDays(mContext) >= cfg_AdMemoryMinInstallDays()) {
            isShow = true;
        }

        return isShow;
    }

    /**
     * Checks only the full-ad flag, play count and install days; the memory flag's "F" or "N" mode
     * is not consulted.
     */
    public boolean isShowMemoryFullAd() {
        if (isRemoveAD()) {
            return false;
        }

        // 廣告開關
        if (isAdFullEnabled(AD_Full_Place.Memory) == false) {
            return false;
        }

        // 檢查安裝天數、遊戲次數，以顯示 Memory Full Ad
        if (gv.objAppData.GetMemoryCount() <= cfg_AdMemoryBannerTryCount() ||
                MyTools.GetAppInstallDays(mContext) < cfg_AdMemoryMinInstallDays()) {
            return false;
        }

        return true;
    }

    public boolean CountMemoryFullAd(Context context, float iFullAdWeight) {
        if (isShowMemoryFullAd() == false) {
            return false;
        }

        float iAdShowCount = get_MemoryFullAdShowCount();
        // A configured show count of 0 turns memory interstitials off before anything is counted.
        if (iAdShowCount == 0) {
            return false;
        }

        // With a weight of 0.5 and the default count of 8, the sixteenth finished game reaches the
        // threshold.
        AddFullCount(iFullAdWeight);

        Log.d(LOG_TAG, "CountMemoryFullAd=" + FullAdCount + "/" + iAdShowCount);
        if (FullAdCount >= iAdShowCount) {
            return LoadFullAD(context, AD_Full_Place.Memory);
        }
        return false;
    }

    public ArrayList<String> cfg_AdMemoryFlagList() {
        return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_memory_flag, "");
    }

    /**
     * 取得廣告開關模式：F 總是開, N 總是不開
     */
    public String cfg_AdMemoryFlag() {
        // The default "Y" sends isShowMemoryBannerAD to its count checks.
        String strAdOpen = "Y";
        ArrayList<String> aryAdOpenList = cfg_AdMemoryFlagList();
        if (aryAdOpenList != null && aryAdOpenList.size() > 0)
            strAdOpen = aryAdOpenList.get(0);
        return strAdOpen;
    }

    /**
     * 取得最少安裝天數才啟動廣告顯示
     */
    public int cfg_AdMemoryMinInstallDays() {
        int iVal = 0;
        ArrayList<String> aryAdOpenList = cfg_AdMemoryFlagList();
        if (aryAdOpenList == null || aryAdOpenList.size() <= 1)
            return iVal;

        String strVal = aryAdOpenList.get(1);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    public int cfg_AdMemoryBannerTryCount() {
        int iVal = 5; // default 5
        ArrayList<String> ary = cfg_AdMemoryFlagList();
        if (ary == null || ary.size() <= 2)
            return iVal;

        String strVal = ary.get(2);
        iVal = MyTools.TryParseInt(strVal, iVal);
        return iVal;
    }

    public float get_MemoryFullAdShowCount() {
        float iVal = 8; // default 8
        ArrayList<String> ary = cfg_AdMemoryFlagList();
        if (ary == null || ary.size() <= 3)
            return iVal;

        String strVal = ary.get(3);
        // Parsed as a float, so thresholds such as 7.5 work with fractional weights.
        iVal = MyTools.TryParseFloat(strVal, iVal);
        return iVal;
    }

    public String getRatingAdTag() {
        String ratingTag = cfg_Ad_Rating();
        if (ratingTag.isEmpty() == false) {
            String[] split = ratingTag.split(";");
            // The format is rating;version;rating. Fewer than three parts gives no rating, and the
            // request configs then skip the child-directed tag.
            if (split.length < 3)
                return "";

            // App version and threshold are compared as floats; a value that does not parse as a
            // number makes Float.parseFloat throw NumberFormatException.
            float appVer = Float.parseFloat(MyTools.GetAppVerStr(mContext));
            float cfgDest = Float.parseFloat(split[1]);
            // With "PG;2.5;G", app version 2.6 gets "PG" and version 2.4 gets "G".
            if (appVer >= cfgDest)
                return split[0];
            else
                return split[2];
        }
        return "";
    }

    public String getAd_ErrorReason(int iErrorCode) {
        String strErrorCode = "";
        switch (iErrorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
                strErrorCode = "Internal error";
                break;
            }
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                strErrorCode = "Invalid request";
                break;
            }
            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                strErrorCode = "Network Error";
                break;
            }
            case AdRequest.ERROR_CODE_NO_FILL: {
                strErrorCode = "No fill";
                break;
            }
        }
        // Codes outside the four listed give an empty string.
        return strErrorCode;
    }

    boolean isReachFullAdMinSecs(AD_Full_Place adFullPlace) {
        boolean isReachMinSecs;

        Date dtNow = new Date();
        // Seconds since the last close, as computed by MyTools; InitFullAD and
        // onAdDismissedFullScreenContent set the reference time.
        long diffSecs = MyTools.GetSecsBetweenTwoDate(dtNow, dtLatestFullAdClose);
        int iPromoReqMinSecs = getFullAdReqMinSecs(adFullPlace);
        // Strictly greater: with a 30-second minimum, a gap of exactly 30 seconds still blocks the
        // show.
        isReachMinSecs = (diffSecs > iPromoReqMinSecs);
        Log.d("AdMob>isReachMinSecs:", "Secs:" + diffSecs + "/ReqMinSecs:" + iPromoReqMinSecs);
        return isReachMinSecs;
    }

    int getFullAdReqMinSecs(AD_Full_Place adFullPlace) {
        ArrayList<Integer> aryFullAdReqMinSecs = cfg_FullAdReqMinSecs();
        // Places not covered by the config list fall back to 30 seconds.
        if (adFullPlace.ordinal() >= aryFullAdReqMinSecs.size())
            return 30;

        return aryFullAdReqMinSecs.get(adFullPlace.ordinal());
    }

    public void onResume(Context context) {
        mContext = context;
        isActive = true;
        // A reload deferred while paused runs now, instead of resuming the view that would be
        // destroyed anyway.
        if (ReloadBannerAD_Flag) {
            ReloadBannerAD_Flag = false;
            ReloadBannerAD();
        } else if (AdView_AdMob != null) {
            // Resumes the existing view only when no reload is pending.
            AdView_AdMob.resume();
        }
    }

    public void onPause() {
        // Clearing isActive makes any reload triggered by a banner callback during the pause wait
        // for onResume.
        isActive = false;
        if (AdView_AdMob != null) {
            AdView_AdMob.pause();
        }
    }

    public enum AD_Banner_Place {
        Home, Collection, Card, Puzzle, Quiz, Game_Memory
    }

    enum BannerType {
        hidden, normal, collapsible
    }

    public enum AD_Full_Place {
        Card, Quiz, Memory
    }

    public interface OnAD_ManagerListener {
        void onLoadAdDataFinish();

        void onLoadAdDataFail();

        void onFullADClose();
    }

    /**
     * Static, so turning it on removes ads for every manager instance through isRemoveAD.
     */
    public static boolean AD_Off_Flag = false;

    public void onDestroy() {
        // Clears isActive so no reload rebuilds the view after it is destroyed; the listener is
        // left on the destroyed view.
        isActive = false;
        if (AdView_AdMob != null) {
            AdView_AdMob.destroy();
            AdView_AdMob = null;
        }
    }
}
