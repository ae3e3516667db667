/*
 * Decides whether promotional UI is shown and builds the related dialogs: the app bar, promo and
 * locked cards, the draw pen, and rate and quit prompts. It bases this on remote config lists,
 * usage counters on the shared GlobalVariable application object, and flags in SharedPreferences
 * keyed by the category id. The positional cfg_ShowMyApp* getters feed the counter checks, and
 * those feed isShowMyAppBar. isShowMyAppBar in turn drives showQuitDialog and the promo-card
 * checks. Many checks go through mygv.objPromoMgr rather than this, so they run on whatever
 * manager the global object holds.
 */
package my.card.lib.lite.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;

import my.card.lib.app.AppData;
import my.card.lib.common.ConfigManager;
import my.card.lib.common.MyTools;
import my.card.lib.common.SoundManager;
import my.card.lib.common.VM_Card2;
import my.card.lib.lite.R;
import my.card.lib.lite.app.GlobalVariable;

/**
 * Overrides isPureVer, showQuitDialog and InAppReview_Show of the base manager and adds
 * lite-specific gating on top of its config readers.
 */
public class Promo_Manager extends my.card.lib.common.Promo_Manager
{
    private static final String LOG_TAG = "Promo:";

    /**
     * Created by the first getInstance call and returned afterwards; contexts passed on later
     * calls are ignored.
     */
    static Promo_Manager mPromoMgr = null;
    GlobalVariable mygv;

    /**
     * isShowAskRatePromoteDialog resets this to false on every call.
     */
    public boolean checkAskRatePromo = false;

    /**
     * GONE hides the pen, GONE2 hides it on a locked card, LOCK shows it locked, and NORMAL makes
     * it usable.
     */
    public enum DrawPenState
    {
        GONE,
        GONE2,
        LOCK,
        NORMAL
    }

    public Promo_Manager(Context c)
    {
        super(c);
        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        mygv = (GlobalVariable) c.getApplicationContext();
    }

    public static Promo_Manager getInstance(Context c)
    {
        if (mPromoMgr == null)
            mPromoMgr = new Promo_Manager(c);
        return mPromoMgr;
    }

    /**
     * Promo and locked pages win first; after that, any unlock condition returns NORMAL. Example
     * with all unlock conditions false, 30 total cards and 10 offline cards: 12 finished gives
     * LOCK, while 8 finished gives GONE.
     */
    public DrawPenState getDrawPenState(int page)
    {
        if(!isSupportDrawPen)
            return DrawPenState.GONE;
        if(mygv.objPromoMgr.isPromoCard(page))
            return DrawPenState.GONE;
        else if(mygv.objPromoMgr.isLockCard(page))
            return DrawPenState.GONE2;
        else
        {
            if(getHasRateUs())
                return DrawPenState.NORMAL;
            else if(mygv.vm_card.card_mode == VM_Card2.CardMode.Normal)
                return DrawPenState.NORMAL;
            else if(mygv.objAppData.isTestMode()) //测试模式
                return DrawPenState.NORMAL;
            else if(!mygv.objAppData.needGetAllCardsToUnLockPen)
                return DrawPenState.NORMAL;
            else if(mygv.objAppData.getFinishCount() >= mygv.objAppData.getTotalCardsCount(null, true))
                return DrawPenState.NORMAL;
            else if(mygv.objAppData.getFinishCount() >= mygv.objADMgr.cfg_OfflineCards())
                return DrawPenState.LOCK;
            else
                return DrawPenState.GONE;
        }
    }


    @Override
    public boolean isPureVer()
    {
        // An empty version string, or one that parses to 0, means not pure. For example, a config
        // of "2.5" with an app version value of 2.6 returns true, but with 2.4 it returns false.
        if(!mygv.objADMgr.cfg_PureVerStr().isEmpty())
        {
            float ver = MyTools.TryParseFloat(mygv.objADMgr.cfg_PureVerStr(), 0);
            if(ver==0) return false;

            float cur_ver = MyTools.GetAppVerValue(ctx);
            if(cur_ver >= ver) return true;
        }
        return false;
    }

    public boolean isCardAdReachVMCount(){
        Log.d(LOG_TAG, "isCardAdReachVMCount:"+ mygv.vm_card.GetVMCardFinishCount()+ "/"
                + mygv.objADMgr.cfg_AdCardMinVMFinishCount());
        // The threshold is inclusive, so a finish count equal to the configured minimum already
        // qualifies.
        return mygv.vm_card.GetVMCardFinishCount() >= mygv.objADMgr.cfg_AdCardMinVMFinishCount();
    }

    public boolean isCardAdReachNormalCount(){
        Log.d(LOG_TAG, "isCardAdReachNormalCount:" + mygv.ClickSpeechCount + "/"
                + mygv.objADMgr.cfg_AdCardMinSpeechCount()
                + "," + mygv.PuzzleFinishCount + "/"
                + mygv.objADMgr.cfg_AdCardMinPuzzleCount());

        // Either counter alone is enough; with minimums of 40 speech clicks and 10 puzzles, 0
        // clicks and 10 puzzles passes.
        return mygv.ClickSpeechCount >= mygv.objADMgr.cfg_AdCardMinSpeechCount()
                || mygv.PuzzleFinishCount >= mygv.objADMgr.cfg_AdCardMinPuzzleCount();
    }


    public boolean isShowMyAppBarReachVMCount(){
        Log.d(LOG_TAG,"isShowMyAppBarReachVMCount:" + mygv.vm_card.GetVMCardFinishCount()
                + "/" + cfg_ShowMyAppBarVMCount());
        // The same inclusive comparison as the card-ad check, but against the my-app-bar VM count
        // from show_myapps_flag.
        return mygv.vm_card.GetVMCardFinishCount() >= cfg_ShowMyAppBarVMCount();
    }

    public boolean isShowMyAppBarReachNormalCount(){
        Log.d(LOG_TAG,"isShowMyAppBarReachNormalCount:" + mygv.ClickSpeechCount + "/"
                + cfg_ShowMyAppBarSpeechCount()
                + "," + mygv.PuzzleFinishCount + "/"
                + cfg_ShowMyAppBarPuzzleCount());
        return mygv.ClickSpeechCount >= cfg_ShowMyAppBarSpeechCount()
                || mygv.PuzzleFinishCount >= cfg_ShowMyAppBarPuzzleCount();
    }

    public boolean isPromoCard(int page)
    {
        // Without addition cards no page is a promo page; otherwise the last addition slots are.
        // With 20 cards and 2 additions, pages 21 and above qualify.
        if(mygv.AdditionCardsCount==0)
            return false;
        else
            return page >= (mygv.objAppData.getTotalCardsCount(null)+mygv.AdditionCardsCount-1);

    }

    public boolean HasProVersion(){
        // A non-empty package-name resource is the only thing that marks a paid edition as
        // existing.
        String proVer = ctx.getString(R.string.ProVerPackageName);
        return !proVer.isEmpty();
    }

    public void ShowADWarningDialog(Context c){
        // The shown-once flag lives in the per-category preferences, so each category shows the
        // warning at most once, and never once ads are removed.
        SharedPreferences sp = ctx.getSharedPreferences(mygv.CateID, Context.MODE_PRIVATE);
        boolean val = sp.getBoolean("HasShowADWarningDialog", false);
        if(!val && !mygv.objADMgr.isRemoveAD()) {
            mygv.objPromoMgr.cfg_ShowMyAppBarFlag0();
            int msgID = R.string.AD_Warning_Msg;
            // The alternative message is chosen when a pro package name is configured.
            if(HasProVersion()) //免费版才显示
                msgID = R.string.AD_Warning_Msg2;

            MyTools.ShowDialog2(c, R.string.InfoTitle, msgID);
            // The flag is written only after the dialog is requested, using a synchronous commit.
            sp.edit().putBoolean("HasShowADWarningDialog", true).commit();
        }
    }

    public boolean isShowMoreAppsButton(){
        return isShowMyAppBar();
    }

    public boolean isShowPromoCard(){ return isShowMyAppBar();}

    public boolean isShowPromoCard2(){ return isShowPromoCard();}

    public boolean isShowMyAppBar(){
        // Read up front even if the bar is missing; with an empty config list the flag defaults to
        // "N".
        String showMyApp = mygv.objPromoMgr.cfg_ShowMyAppBarFlag0();

        // Test mode is checked before ad removal, so testers see the bar even without ads. The
        // install-day and counter thresholds apply only when the flag is not "N".
        if (mygv.myAppBar == null)
            return false;
        else if (mygv.myAppBar.LoadSuccessed == false)
            return false;
        else if(mygv.objAppData.isTestMode()) //测试模式
            return true;
        else if(mygv.objADMgr.isRemoveAD()) //广告已除
            return false;
        else if(showMyApp.equals("N"))
            return false;
        else if(MyTools.GetAppInstallDays(ctx) < cfg_ShowMyAppBarMinDays())
            return false;
        else
            return isShowMyAppBarReachVMCount() || isShowMyAppBarReachNormalCount();
    }



    public boolean isLockCard(int page)
    {
        // Only pages the ad manager marks as locked can be locked. A pure version keeps them
        // locked, and so does a finish count below the bar's VM minimum. Otherwise a recorded ad
        // click unlocks them.
        if(mygv.objADMgr.isCardLock(page))
        {
            if(isPureVer()) return true;

            int minCount = mygv.objPromoMgr.cfg_ShowMyAppBarVMCount();
            if(mygv.objAppData.getFinishCount() < minCount)
                return true;
            else
                return !mygv.objADMgr.isClickAd;
        }
        return false;
    }

    /**
     * Positional fields follow: 0 is the show flag, 1 the minimum install days, 2 the speech
     * count, 3 the puzzle count and 4 the VM count. Each getter below uses its own default when
     * the field is absent.
     */
    public ArrayList<String> cfg_ShowMyAppsFlag(){ return gv.mConfigManager.getList(ConfigManager.ConfigKey.show_myapps_flag, ""); }


    public String cfg_ShowMyAppBarFlag0(){
        // For example, ["Y","3","40","10","2"] shows the bar after 3 install days once there are
        // 40 speech clicks, 10 puzzles or 2 VM finishes.
        ArrayList<String> al = cfg_ShowMyAppsFlag();

        if(al!=null && al.size()>0)
            return al.get(0);
        else
            return "N";
    }

    public int cfg_ShowMyAppBarMinDays(){
        ArrayList<String> al = cfg_ShowMyAppsFlag();

        if(al!=null && al.size()>1)
            return MyTools.TryParseInt(al.get(1), 1);
        return 1;
    }

    public int cfg_ShowMyAppBarSpeechCount(){
        ArrayList<String> al = cfg_ShowMyAppsFlag();

        if(al!=null && al.size()>2)
            return MyTools.TryParseInt(al.get(2), 40);
        return 40;
    }

    public int cfg_ShowMyAppBarPuzzleCount(){
        ArrayList<String> al = cfg_ShowMyAppsFlag();

        if(al!=null && al.size()>3)
            return MyTools.TryParseInt(al.get(3), 10);
        return 10;
    }

    public int cfg_ShowMyAppBarVMCount(){
        ArrayList<String> al = cfg_ShowMyAppsFlag();

        if(al!=null && al.size()>4)
            return MyTools.TryParseInt(al.get(4), 1);
        return 1;
    }


    /**
     * Has only a positive button, so closing it without rating relies on the dialog's default
     * cancel behaviour.
     */
    public void ShowRateDialog2(final Context c) {
        mygv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);

        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle(R.string.rate_title);
        dialog.setMessage(R.string.Rate_Promote_Msg3);


        dialog.setPositiveButton(R.string.RateIt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                mygv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                MyTools.GotoPlayMarket(c);
            }
        });


        dialog.show();
    }
    @Override
    public void showQuitDialog(final Activity act)
    {
        // Falls back to the base quit dialog when the bar is missing, promo cards are hidden, or
        // the bar failed to load.
        if (mygv.myAppBar == null || !mygv.objPromoMgr.isShowPromoCard2()
                || !(mygv.myAppBar == null || mygv.myAppBar.LoadSuccessed))
        {
            super.showQuitDialog(act);
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle(R.string.Exit_Msg);

        dialog.setCancelable(true);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyTools.QuitApp(act);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        // The neutral rate button goes straight to the store for a pure version and to the smart
        // rating dialog otherwise.
        if(gv.objPromoMgr.isShowCardMenuRateUsButton()){
            dialog.setNeutralButton(R.string.RateIt, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mygv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);


                    if (gv.objPromoMgr.isPureVer())
                        MyTools.GotoPlayMarket(act);
                    else
                        gv.objPromoMgr.ShowSmartRatingDialog(act);
                }
            });
        }

        // Nothing to promote: fall back to the plain quit dialog
        if(mygv.myAppBar.alObjs_NotExist.isEmpty() && mygv.myAppBar.alObjs_NotExist_New.isEmpty())
        {
            super.showQuitDialog(act);
            return;
        }

        // Reuses the promo-card layout inside the dialog. The loading bar and close button are
        // hidden because the dialog's own buttons replace them.
        RelativeLayout loGrid = (RelativeLayout) View.inflate(act, R.layout.promote_card_3, null);
        ProgressBar lb = loGrid.findViewById(R.id.loadingBar);
        lb.setVisibility(View.GONE);

        loGrid.setBackgroundResource(android.R.color.transparent);
        loGrid.setPadding(1, 0, 1, 0);

        ImageView ib = loGrid.findViewById(R.id.ibClose);
        ib.setVisibility(View.GONE);

        GridView gvMyApps = loGrid.findViewById(R.id.gvMyApps);

        // Extra-large screens get four grid columns; other sizes keep the layout's column count.
        if (MyTools.GetScreenSize(act).equals("xlarge"))
            gvMyApps.setNumColumns(4);

        gvMyApps.setAdapter(mygv.myAppBar.GetMyPromoteAppsGridViewAdapter(act, true));
        gvMyApps.setOnItemClickListener(mygv.myAppBar.AppItemClickListener);


        dialog.setView(loGrid);

        // Screen pixels size the window. On a 1080x1920 screen that is not extra-large, the window
        // becomes 1026x1632.
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        AlertDialog dlg = dialog.create();

        if (MyTools.GetScreenSize(act).equals("xlarge") && gvMyApps != null)
        {
            // The window size is applied after show(), so it overrides the default dialog size;
            // extra-large screens get 83% of the height instead of 85%.
            dlg.show();
            dlg.getWindow().setLayout((int)(screenWidth*0.95), (int)(screenHeight*0.83));
        }
        else
        {
            dlg.show();
            dlg.getWindow().setLayout((int)(screenWidth*0.95), (int)(screenHeight*0.85));
        }
    }


    Date getRateLaterDate() {
        // With no stored value it returns the current time, so a missing date counts as zero days
        // ago.
        long val = ctx.getSharedPreferences(mygv.CateID, Context.MODE_PRIVATE)
                .getLong("RateLaterDate", new Date().getTime());
        return new Date(val);
    }

    /**
     * Returns true only when the version is not pure, the user has neither rated nor been given an
     * in-app review, and none of the four rate flags has "Y" first. The smart-rate fallback string
     * begins with "Y".
     */
    public boolean isShowAskRatePromoteDialog(){
        checkAskRatePromo = false;
        if(isPureVer())
            return false;
        else
        {
            if(getHasRateUs())
                return false;
            else if(getInAppReviewCount() > 0)
                return false;
            else
            {
                ArrayList<String> al = gv.mConfigManager.getList(ConfigManager.ConfigKey.smart_rate_flag, "Y;50;10;20;0;5");
                if(al!=null && al.size()>0 && al.get(0).equals("Y"))
                    return false;

                al = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_card_flag, "N;60;0");
                if(al!=null && al.size()>0 && al.get(0).equals("Y"))
                    return false;

                al = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_puzzle_flag, "N;50;10;0");
                if(al!=null && al.size()>0 && al.get(0).equals("Y"))
                    return false;

                al = gv.mConfigManager.getList(ConfigManager.ConfigKey.rate_quiz_flag, "N;30;0");
                if(al!=null && al.size()>0 && al.get(0).equals("Y"))
                    return false;
            }
        }
        return true;
    }

    /**
     * Skipped for pure versions and once the stored rate flag is YES or NEVER.
     */
    public void ShowAskRatePromoteDialog(final Activity act){
        if(isPureVer())
            return;
        String rateFlag = getHasGotoRateFlag();
        if(rateFlag.equals("YES") || rateFlag.equals("NEVER"))
            return;
        else
        {
            ArrayList<String> al = mygv.objADMgr.cfg_RatePromoteFlag();
            // Fields: 0 must not start with N, 1 is the usage gap (default 50), 2 the minimum
            // install days (default 1), 3 the days to wait after "later" (default 3).
            if(al!=null && al.size()!=0 && (al.size()<=0 || !al.get(0).startsWith("N"))) //不是为N (不考虑 N，即不弹出)
            {
                int gap = 50;
                if(al.size()>1)
                    gap = MyTools.TryParseInt(al.get(1), 50);

                int days = 1;
                if(al.size()>2)
                    days = MyTools.TryParseInt(al.get(2), 1);

                int installLaterDays = 3;
                if(al.size()>3)
                    installLaterDays = MyTools.TryParseInt(al.get(3), 3);


                long installDays = MyTools.GetAppInstallDays(ctx);
                int msgID = R.string.Rate_Promote_Msg;
                int puzzleCount = mygv.PuzzleFinishCount + mygv.ClickSpeechCount;


                // After "later", only the wait since that choice matters. Otherwise it needs a
                // positive gap, puzzle plus speech count at or above it, and enough install days.
                // For example, 30 puzzles and 25 speech clicks against a gap of 50 shows the
                // prompt after one day.
                if(rateFlag.equals("LATER"))
                {
                    Date later = getRateLaterDate();
                    int val2 = MyTools.GetDaysBetweenTwoDate(new Date(), later);
                    if(val2 < installLaterDays)
                        return;
                }
                else
                {
                    if(gap <= 0 || puzzleCount < gap || installDays < days)
                        return;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                dialog.setTitle(R.string.rate_title);
                dialog.setMessage(msgID );

                dialog.setPositiveButton(R.string.RateIt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        mygv.mSoundManager.playSound(SoundManager.SOUNDPOOLSND_PRESS_BTN);
                        // The rated flag is saved only when a connection exists, but the store is
                        // opened either way.
                        if (MyTools.isInternetConnected(act))
                            SaveHasRateUs();


                        MyTools.GotoPlayMarket(act);
                    }
                });

                dialog.setNeutralButton(R.string.rate_no_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        // Stores LATER and the current time, which ShowAskRatePromoteDialog later
                        // compares against installLaterDays.
                        SharedPreferences sp = ctx.getSharedPreferences(mygv.CateID, Context.MODE_PRIVATE);
                        sp.edit().putString("HasGotoRate", "LATER").commit();
                        sp.edit().putLong("RateLaterDate", new Date().getTime()).commit();
                    }
                });

                dialog.show();
            }
        }
    }


    public boolean isShowHomePagePromoteCards(){
        ArrayList<String> al = mygv.objADMgr.cfg_HomePromoteFlag();
        // The cards need a first field of exactly "Y"; a list holding only that flag still returns
        // false, because the count check needs field 2.
        if(al==null || al.size()==0)
        {}
        else if (al.size()>0 && !al.get(0).equals("Y")) //不符合就不弹出
        {}
        else
        {
            if(al.size()>1)
            {
                int days = MyTools.TryParseInt(al.get(1), 1);

                Date d = MyTools.GetAppFirstInstallTime(ctx, "");
                int val = MyTools.GetDaysBetweenTwoDate(new Date(), d);
                if(val < days)
                    return false;
            }

            if(al.size()>2)
            {
                int gap = MyTools.TryParseInt(al.get(2), 40);
                // The comparison is strict. For example, with a gap of 40, 20 puzzles, 15 speech
                // clicks and 6 memory games total 41 and qualify, while exactly 40 does not.
                int total = mygv.PuzzleFinishCount + mygv.ClickSpeechCount + mygv.objAppData.GetMemoryCount();

                return total > gap;
            }
        }
        return false;
    }

    /**
     * Returns the raw ad_card_flag list with an empty fallback and leaves parsing to callers.
     */
    public ArrayList<String> cfg_AdCardFlag(){ return gv.mConfigManager.getList(ConfigManager.ConfigKey.ad_card_flag, ""); }

    @Override
    public void InAppReview_Show(Activity act, final AppData.MyActivitys actFrom)
    {
        super.InAppReview_Show(act, actFrom);
        // Logs the review event 2000 ms after the base call, so the count read inside reflects
        // that call. new Handler() binds to the calling thread's looper, so this must run on a
        // looper thread such as the main thread.
        new Handler().postDelayed(new Runnable() {
        @Override
            public void run() {
            // Without a source activity, nothing is logged.
            if (actFrom != null) {
                Bundle flurryParams = new Bundle();
                flurryParams.putString("from", actFrom.name());
                flurryParams.putInt("count", getInAppReviewCount());
                mygv.myFGA.logEvent_CUSTOM ("InAppReview", flurryParams);
            }
        }}, 2000);
    }
}
